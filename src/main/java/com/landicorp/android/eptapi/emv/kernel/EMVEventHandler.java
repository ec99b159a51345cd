package com.landicorp.android.eptapi.emv.kernel;

import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;

import java.util.List;

/**
 * EMV流程事件的处理接口，由{@link EMVKernel#startEMV startEMV()}传入。
 * <p>
 * 除{@link #onVerifyOfflinePin onVerifyOfflinePin()}外，所有回调都在主线程执行；处理完一个步骤后，
 * 用{@link EMVKernel#signalInNext signalInNext()}（或{@link EMVKernel#signalInTLV signalInTLV()}）继续流程，
 * 用{@link EMVKernel#stopEMV stopEMV()}中止流程。
 */
public interface EMVEventHandler {
    /**
     * 等待读卡。刷卡/插卡后（需要时先用{@link EMVKernel#signalInDriver signalInDriver()}设置卡驱动）继续流程。
     *
     * @param flag {@link EMVKernel#EMV_FLAG_NORMAL}、{@link EMVKernel#EMV_FLAG_SHOW_CARD_AGAIN}等
     */
    void onWaitCard(int flag);

    /**
     * 应用选择。
     *
     * @param reselect 是否为重新选择
     * @param candList 候选应用列表
     * @param selectedAid 之前选择的AID，可为{@code null}
     */
    void onAppSelection(boolean reselect, List<CandidateAIDInfo> candList, byte[] selectedAid);

    /** 最终选择完成，可设置该应用的交易参数。 */
    void onFinalSelect(FinalSelectData finalData);

    /** 读记录完成，可检查卡号等卡片数据。 */
    void onReadRecord(RecordData recordData);

    /** 持卡人验证。 */
    void onCardHolderVerify(CVMData cvm);

    /** 联机处理：把联机结果（如8A、91、71/72）作为TLV传回流程。 */
    void onOnlineProcess(TransactionData transData);

    /**
     * 流程结束。
     *
     * @param result 流程结果，{@link EMVKernel#EMV_RESULT_NORMAL}或其他EMV_RESULT_*代码
     * @param transData 交易数据，流程未产生时为{@code null}
     */
    void onEndProcess(int result, TransactionData transData);

    /** 流程输出的数据，如{@link EMVKernel#EMV_INS_DISPLAY}、{@link EMVKernel#EMV_INS_CLOSERF}。 */
    void onSendOut(int ins, byte[] data);

    /** 流程请求的数据，如{@link EMVKernel#EMV_INS_TLVDATA}。 */
    void onObtain(int ins, byte[] data);

    /**
     * 脱机PIN验证，在事件线程上执行，返回的结果随即交给流程。
     *
     * @param flag 验证方式标识
     * @param iccRandom 卡片随机数，没有时为{@code null}
     * @param capKey 该卡的CA公钥，可为{@code null}
     * @return 验证结果，不可为{@code null}
     */
    VerifyOfflinePinResult onVerifyOfflinePin(int flag, byte[] iccRandom, CAPKey capKey);
}
