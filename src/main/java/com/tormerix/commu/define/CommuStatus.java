package com.tormerix.commu.define;

/**
 * 
 * <p>Title: CommuStatus</p>
 * <p>Description: 一些通讯状态宏定义</p>
 *
 */
public class CommuStatus {
	
	/**
	 * 初始化状态
	 */
	public static final int INIT_COMMU = 0;
	/**
	 * 正在连接服务器
	 */
	public static final int CONNECTING = 1;
	/**
	 * 正在发送数据
	 */
	public static final int SENDING = 2;
	/**
	 * 正在接收数据
	 */
	public static final int RECVING = 3;
	/**
	 * 通讯完成
	 */
	public static final int FINISH = 4;
	
	/**
	 * 获取通讯状态的描述文字
	 * @param status 通讯状态
	 * @return 状态描述，未知状态返回"未知状态"
	 */
	public static String getStatusMsg(int status){
		// Values 0 to 4 map to fixed texts. Any other int, including negatives, gets the
		// unknown-status text rather than an exception.
		switch(status){
		case INIT_COMMU:
			return "初始化通讯";
		case CONNECTING:
			return "正在连接服务器";
		case SENDING:
			return "正在发送数据";
		case RECVING:
			return "正在接收数据";
		case FINISH:
			return "通讯完成";
		default:
			return "未知状态";
		}
	}
}
