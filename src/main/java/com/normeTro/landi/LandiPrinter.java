/*
 * Prints a Chinese e-invoice receipt on a Landi terminal printer: a merchant name, an item table,
 * invoice details and a QR code. printCodeInvoice drives the order: open a device session, check
 * the printer status, create the step list with init, queue steps (callPrintCodeInvoice,
 * feedLine), then startStepPrint. startStepPrint hands the steps to a Printer.Progress, and its
 * callbacks clear the list and close the session. The stepList field is the shared state: every
 * step-adding method returns false until init has created it. Table rows are laid out in printer
 * dots: printReceipt passes each row to printOneLineOfReceipt, which pads each cell with spaces or
 * wraps it through getSplitTexts.
 */
package com.normeTro.landi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.utils.QrCode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandiPrinter {
    /**
     * Null until init runs. Steps queued here do nothing until startStepPrint copies them into a
     * Progress, and the Progress callbacks clear the list when printing ends.
     */
    private List<Printer.Step> stepList;
    public static String TAG = "LandiPrinter";
    /**
     * Rebuilt on each startStepPrint call. Its callbacks refer back to stepList and logout.
     */
    private Printer.Progress progress;
    private Context context;
    /**
     * Always two decimals, with at least one integer digit; for example "3.5" prints as "3.50" and
     * "0.5" as "0.50".
     */
    private DecimalFormat priceFormat  = new DecimalFormat("############0.00");

    public LandiPrinter(Context context) {
        this.context = context;
    }

    public void printCodeInvoice(final JSONObject codeDetail){
        // The session must be open before getPrinterStatus can query the device. login prints and
        // swallows its exceptions, so a failed login shows up only as a status result.
        this.login();
        // A non-zero status, including the 1 returned on RequestException, aborts before any step
        // is queued, and ends the session that login opened.
        if (getPrinterStatus() !=0){
            Log.d(TAG, "printCodeInvoice: ");
            logout();
            return;
        }
        // Replaces any earlier list, so steps left over from an earlier run are dropped.
        init();
        if(!callPrintCodeInvoice(codeDetail))return;
        if(!feedLine(1))return;
        startStepPrint();
    }

    /**
     * Only queues a step. The JSON is read when the step runs, so a missing key (shmc, group,
     * kpjzsj, totalPrice, kpqqlsh, CodeUrl) or a non-numeric price throws from doPrint during
     * printing, not here. Returns false only if init has not run.
     */
    public boolean callPrintCodeInvoice(final JSONObject codeDetail){
        if (stepList == null) return false;
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                //商家名称
                Printer.Format format = new Printer.Format();
                format.setAscScale(Printer.Format.ASC_SC2x2);
                format.setAscSize(Printer.Format.ASC_DOT24x12);
                format.setHzScale(Printer.Format.HZ_SC2x2);
                format.setHzSize(Printer.Format.HZ_DOT24x24);
                printer.setFormat(format);
                String name = codeDetail.getString("shmc");
                format.setHzScale(Printer.Format.HZ_SC1x2);
                printer.printMid(name+"\n");
                //商品名称,单价,数量,总价
                Printer.Alignment alignment = Printer.Alignment.CENTER;
                format.setAscScale(Printer.Format.ASC_SC1x1);
                format.setAscSize(Printer.Format.ASC_DOT24x12);
                format.setHzScale(Printer.Format.HZ_SC1x1);
                format.setHzSize(Printer.Format.HZ_DOT24x24);
                printer.setFormat(format);
                printer.printText(alignment,"------------------------------ \n");
                List<ReceiptTextFormat> rows = new ArrayList<>();
                List<String> headerRow = new ArrayList<>();
                headerRow.add("商品名称");
                headerRow.add("单价");
                headerRow.add("数量");
                headerRow.add("总价");
                // The header uses the normal font (12-dot ASCII, 24-dot Chinese), so each
                // 2-character Chinese heading measures 48 dots.
                rows.add(new ReceiptTextFormat(headerRow, ReceiptTextFormat.FONT_NORMAL, ReceiptTextFormat.FONT_NORMAL));
                //循环填充其他
                String group = codeDetail.getString("group");
                // "group" holds a JSON array encoded as a string, not a nested array, so it is
                // parsed a second time here.
                JSONArray items = new JSONArray(group);
                for (int i = 0; i<items.length();i++){
                    JSONObject item = items.getJSONObject(i);
                    List<String> row = new ArrayList<>();
                    //商品名称
                    row.add(item.getString("spmc"));
                    //dj 单价
                    if (item.getString("dj").length()==0){
                        row.add(item.getString("dj"));
                    }else {
                        row.add(priceFormat.format(Float.parseFloat(item.getString("dj"))));
                    }
                    //数量
                    row.add(item.getString("spsl"));
                    //总价
                    if (item.getString("je").length()==0){
                        row.add(item.getString("je"));
                    }else {
                        row.add(priceFormat.format(Float.parseFloat(item.getString("je"))));
                    }
                    rows.add(new ReceiptTextFormat(row, ReceiptTextFormat.FONT_NORMAL, ReceiptTextFormat.FONT_NORMAL));
                }
                // Column widths in dots, 396 in total. Example: the header "商品名称" is 4 × 24 = 96
                // dots in a 130-dot column, padded by 34 / 12 = 2 spaces; "单价" is 48 dots, padded
                // by 42 / 12 = 3 spaces.
                printReceipt(rows, new int[]{130, 90, 80, 96},printer);
                // 电子发票，扫描，开票截止时间，，，二维码
                format.setAscScale(Printer.Format.ASC_SC1x1);
                format.setAscSize(Printer.Format.ASC_DOT24x12);
                format.setHzScale(Printer.Format.HZ_SC1x1);
                format.setHzSize(Printer.Format.HZ_DOT24x24);
                printer.setFormat(format);
                String openTime ="开票截止日期："+codeDetail.getString("kpjzsj");
                String totalPrice ="本次开票金额 ￥"+codeDetail.getString("totalPrice");
                String streamNo ="开票流水号："+codeDetail.getString("kpqqlsh");
                String describe = "";
                if (codeDetail.has("shbz")){
                    describe = "备注："+codeDetail.getString("shbz");
                }

                printer.feedLine(1);
                printer.printText("电子发票\n");
                printer.printText("请扫描以下二维码\n");
                printer.printText(openTime+"\n");
                printer.printText(totalPrice+"\n");
                printer.printText(streamNo+"\n");
                printer.printText(describe+"\n");
                printer.feedLine(1);
                String url = codeDetail.getString("CodeUrl");
                printer.printQrCode(Printer.Alignment.CENTER, new QrCode(url, 2), 300);
                printer.feedLine(1);
                printer.println(" ");
            }
        });
        return true;
    }


    /**
     * Each failure is only printed as a stack trace. Callers go on, and the status check that
     * follows is what stops a print.
     */
    public void login(){
        try {
            DeviceService.login(this.context );
        } catch (RequestException e) {
            e.printStackTrace();
        } catch (ServiceOccupiedException e) {
            e.printStackTrace();
        } catch (ReloginException e) {
            e.printStackTrace();
        } catch (UnsupportMultiProcess unsupportMultiProcess) {
            unsupportMultiProcess.printStackTrace();
        }
    }
    public void logout(){
        DeviceService.logout();
    }

    public void init(){
        stepList = new ArrayList<>();
    }

    // 查询打印机机打印状态
    // @return int
    public int getPrinterStatus() {
        // Starts at 1 so a failed query counts as not ready. printCodeInvoice treats any non-zero
        // value as not ready.
        int status = 1;
        try {
            status = Printer.getInstance().getStatus();// 上报的状态值;
        } catch (RequestException e) {
            status = 1;
            e.printStackTrace();

        }
        return status;
    }

    // 执行打印 - 添加打印机打印文本字符串
    // @return boolean
    public boolean addText() {
        if (stepList == null)return false;
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                Printer.Format format = new Printer.Format();
                format.setAscScale(Printer.Format.ASC_SC1x1);
                format.setAscSize(Printer.Format.ASC_DOT24x12);
                format.setHzScale(Printer.Format.HZ_SC1x1);
                format.setHzSize(Printer.Format.HZ_DOT24x24);
                printer.setFormat(format);
                printer.printText("百分号打印测试：%%12\n");
                printer.printMid("福建联迪商用设备有限公司\n");
                format.setAscScale(Printer.Format.ASC_SC1x1);
                format.setAscSize(Printer.Format.ASC_DOT16x8);
                format.setHzScale(Printer.Format.HZ_SC1x1);
                format.setHzSize(Printer.Format.HZ_DOT16x16);
                printer.setFormat(format);
                printer.printText(Printer.Alignment.LEFT, "福建联迪商用设备有限公司\n");
                printer.printText(Printer.Alignment.LEFT, "www.landicorp.com\n");
            }
        });

        return true;
    }

    // 执行打印 - 添加打印机出纸步骤（回车换行）
    // @return boolean
    public boolean feedLine(final int line) {
        if (stepList == null)return false;
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.feedLine(line);
                printer.println(" ");
            }
        });
        return true;
    }

    /**
     * Does nothing without init. The Progress's own doPrint is empty because all output comes from
     * the added steps, which run in list order.
     */
    public void startStepPrint(){
        if (stepList == null) return;

        progress = new Printer.Progress(){
            @Override
            public void doPrint(Printer printer) throws Exception {

            }

            @Override
            public void onFinish(int code) {
                // Success and failure both clear the list and end the session. A finished run
                // therefore leaves nothing to print again, and the next print must call init and
                // queue its steps anew.
                stepList.clear();
                if(code == 0){
                    Log.d(TAG, "onFinish: print success");
                    logout();
                } else {
                    Log.d(TAG, "onFinish: print failed");
                    logout();
                }
            }
            @Override
            public void onCrash() {
                Log.d(TAG, "onFinish: print failed");
                stepList.clear();
                logout();
            }
        };
        for(Printer.Step step : stepList){
            progress.addStep(step);
        }

        try {
            progress.start();
        } catch (RequestException e) {
            e.printStackTrace();
            Log.d(TAG, "request exception has ocurred");
            // No finish callback comes, so the session ends here.
            logout();
        }
    }

    /**
     * Each row becomes one printOneLineOfReceipt call, which may print several physical lines when
     * a cell wraps.
     */
    private void printReceipt(List<ReceiptTextFormat> texts, int[] columnWidth,Printer printer) throws Exception {
        int count = texts.size();
        for (int i = 0; i < count; i++) {
            ReceiptTextFormat textFormat = texts.get(i);
            printOneLineOfReceipt(textFormat.getTexts(), textFormat.getAscCharFormat(), textFormat.getChineseCharFormat(), columnWidth,printer);
        }
    }
    /**
     * 打印一行商品的信息
     * 超出列宽的文本需要根据每一列的宽度拆分成多行
     *
     * @param texts
     *            每一列的文本
     * @param ascCharFormat
     *            ASCII 字符大小,是上面ReceiptTextFormat 的 FONT_SMALL，
     *            FONT_NORMAL 或 FONT_LARGE
     * @param chineseCharFormat
     *            汉字大小,是上面ReceiptTextFormat 的 FONT_SMALL， FONT_NORMAL
     *            或 FONT_LARGE
     * @param columnWidth
     *            每一列的宽度，与 texts 一一对应
     * @throws Exception
     */
    private void printOneLineOfReceipt(List<String> texts, int ascCharFormat, int chineseCharFormat, int[] columnWidth, Printer printer) throws Exception {
        // The whole row, wrapped cells included, is built into one string and printed with a
        // single printText. columnWidth needs at least as many entries as the row has texts, or
        // the index throws. Example row "可乐", "3.50", "2", "7.00": padding is 82 / 12 = 6 spaces,
        // then 3, 5 and 4. Integer division drops the remainder, so 82 dots of gap become 72 dots
        // of spaces.
        StringBuilder printStr = new StringBuilder();

        for (int pos = 0; pos < texts.size(); pos++) {
            String text = texts.get(pos);
            int textWidth = calcTextWidth(texts.get(pos), ascCharFormat, chineseCharFormat);
            if (isOverflowColumnWidth(textWidth, columnWidth[pos])) {
                // 需要拆分成多行，断行的位置要填充前面各列的空格
                printStr.append(getSplitTexts(text, pos, columnWidth, ascCharFormat, chineseCharFormat));
            } else {
                // 后面补齐空格填充到该列的宽度
                printStr.append(text);
                printStr.append(getSpaceText(calcNextTextOffset(textWidth, columnWidth[pos]), ascCharFormat));
            }
        }
        // The format is set from the same font codes used for measuring, so the printed glyph
        // widths match the widths computed above.
        printer.setFormat(getReceiptTextFormat(ascCharFormat, chineseCharFormat));
        printer.printText(printStr.toString() + "\n");
    }

    /**
     * Maps a ReceiptTextFormat font code to a printer format, separately for ASCII and Chinese
     * glyphs. Unknown codes get the normal 24-dot settings, the same as FONT_NORMAL.
     */
    private Printer.Format getReceiptTextFormat(int ascCharFormat, int chineseCharFormat) {
        Printer.Format format = new Printer.Format();
        switch (ascCharFormat) {
            case ReceiptTextFormat.FONT_SMALL:
                format.setAscSize(Printer.Format.AscSize.DOT16x8);
                format.setAscScale(Printer.Format.AscScale.SC1x1);
                break;
            case ReceiptTextFormat.FONT_NORMAL:
                format.setAscSize(Printer.Format.AscSize.DOT24x12);
                format.setAscScale(Printer.Format.AscScale.SC1x1);
                break;
            case ReceiptTextFormat.FONT_LARGE:
                format.setAscSize(Printer.Format.AscSize.DOT16x8);
                format.setAscScale(Printer.Format.AscScale.SC2x2);
                break;
            default:
                format.setAscSize(Printer.Format.AscSize.DOT24x12);
                format.setAscScale(Printer.Format.AscScale.SC1x1);
                break;
        }

        switch (chineseCharFormat) {
            case ReceiptTextFormat.FONT_SMALL:
                format.setHzSize(Printer.Format.HzSize.DOT16x16);
                format.setHzScale(Printer.Format.HzScale.SC1x1);
                break;
            case ReceiptTextFormat.FONT_NORMAL:
                format.setHzSize(Printer.Format.HzSize.DOT24x24);
                format.setHzScale(Printer.Format.HzScale.SC1x1);
                break;
            case ReceiptTextFormat.FONT_LARGE:
                format.setHzSize(Printer.Format.HzSize.DOT16x16);
                format.setHzScale(Printer.Format.HzScale.SC2x2);
                break;
            default:
                format.setHzSize(Printer.Format.HzSize.DOT24x24);
                format.setHzScale(Printer.Format.HzScale.SC1x1);
                break;
        }
        return format;
    }


    /**
     * 计算字符串的宽度
     *
     * @param s
     *            源字符串
     * @param ascCharFormat
     *            ASCII 字符大小,是上面ReceiptTextFormat 的 FONT_SMALL， FONT_NORMAL 或
     *            FONT_LARGE
     * @param chineseCharFormat
     *            汉字大小,是上面ReceiptTextFormat 的 FONT_SMALL， FONT_NORMAL 或
     *            FONT_LARGE
     * @return 字符串宽度
     */
    private int calcTextWidth(String s, int ascCharFormat, int chineseCharFormat) {
        // Also covers null, because TextUtils.isEmpty returns true for it.
        if (TextUtils.isEmpty(s)) {
            return 0;
        }

        int ascWidth = getAscCharWidth(ascCharFormat);
        int chineseWidth = getChineseCharWidth(chineseCharFormat);

        int width = 0;
        // 汉字和中文标点按汉字宽度计算，其他字符按 ASCII 宽度计算
        for (char c : s.toCharArray()) {
            // A character counts at the Chinese width only when StringUtil classes it as Chinese
            // or Chinese punctuation. Every other character, digits and Latin letters included,
            // counts at the ASCII width.
            width += (StringUtil.isChinese(c) || StringUtil
                    .isChinesePunctuation(c)) ? chineseWidth : ascWidth;
        }
        return width;
    }

    private String getSpaceText(int width, int ascCharFormat) {
        // Turns a width in dots into a count of ASCII spaces, rounding down. For example, 42 dots
        // in the normal font give 3 spaces (36 dots).
        return StringUtil.append(true, "", ' ', width / getAscCharWidth(ascCharFormat));
    }
    // 文本展示格式
    public static class ReceiptTextFormat {
        /**
         * The values are matched in getAscCharWidth, getChineseCharWidth and getReceiptTextFormat.
         * Any other value falls to their normal-size defaults.
         */
        public static final int FONT_SMALL = 0;
        public static final int FONT_NORMAL = 1;
        public static final int FONT_LARGE = 2;

        private List<String> texts;
        private int ascCharFormat;
        private int chineseCharFormat;

        public ReceiptTextFormat(List<String> texts, int ascCharFormat, int chineseCharFormat) {
            this.texts = texts;
            this.ascCharFormat = ascCharFormat;
            this.chineseCharFormat = chineseCharFormat;
        }

        public List<String> getTexts() {
            return texts;
        }

        public void setTexts(List<String> texts) {
            this.texts = texts;
        }

        public int getAscCharFormat() {
            return ascCharFormat;
        }

        public void setAscCharFormat(int ascCharFormat) {
            this.ascCharFormat = ascCharFormat;
        }

        public int getChineseCharFormat() {
            return chineseCharFormat;
        }

        public void setChineseCharFormat(int chineseCharFormat) {
            this.chineseCharFormat = chineseCharFormat;
        }

    }
    /**
     * Returns a cell too wide for its column as text with embedded newlines. Continuation lines
     * are indented to the column's left edge, and the last segment is padded to the column's
     * width.
     */
    private String getSplitTexts(String s, int textPos, int[] columnWidth, int ascCharFormat, int chineseCharFormat) {
        int width = 0;
        int asciiWidth = getAscCharWidth(ascCharFormat);
        int chineseWidth = getChineseCharWidth(chineseCharFormat);
        int leftOffset = 0;
        int rowRestWidth = 0;
        int w;
        String computeStr = "";
        StringBuilder dstStr = new StringBuilder();

        // 左侧偏移：前面各列宽度之和
        for (int i = 0; i < textPos; i++) {
            leftOffset += columnWidth[i];
        }

        // 从当前列到行尾的可用宽度
        for (int i = textPos; i < columnWidth.length; i++) {
            rowRestWidth += columnWidth[i];
        }

        // Computed once and reused for every continuation line. For column 1 the left offset is
        // 130 dots, so the indent is 130 / 12 = 10 spaces (120 dots).
        String spaceText = getSpaceText(leftOffset, ascCharFormat);

        width = rowRestWidth;

        // Each character takes the width of its own kind, and a break happens before any character
        // that no longer fits. The space counted is from this column to the end of the row
        // (rowRestWidth), not this column alone. Continuation lines start with leftOffset worth of
        // spaces so they stay under their column. Example: normal font, column 0 of
        // {130, 90, 80, 96}: rowRestWidth = 396, so at most 16 Chinese characters (16 × 24 = 384)
        // fit per line, with no indent.
        for (char c : s.toCharArray()) {
            // 汉字和中文标点按汉字宽度计算，其他字符按 ASCII 宽度计算
            w = (StringUtil.isChinese(c) || StringUtil.isChinesePunctuation(c)) ? chineseWidth : asciiWidth;
            // Strict comparison: a character that exactly fills the remaining width still goes on
            // the current line.
            if (w > width) {
                dstStr.append("\n");
                dstStr.append(spaceText);
                width = rowRestWidth;
                computeStr = "";
            }
            dstStr.append(c);
            computeStr += c;
            width -= w;
        }
        // Only the last wrapped segment (computeStr) is measured. The padding after it is that
        // segment's width against this column's own width, not rowRestWidth.
        w = calcTextWidth(computeStr, ascCharFormat, chineseCharFormat);
        // Negative when the last segment is wider than this column alone. Example: 20 Chinese
        // characters in column 0 wrap after 16 (396 − 384 leaves 12, less than 24), so the last 4
        // characters measure 96 dots and get 34 / 12 = 2 spaces.
        width = calcNextTextOffset(w, columnWidth[textPos]);
        dstStr.append(getSpaceText(width, ascCharFormat));

        return dstStr.toString();
    }

    // 计算下一个字符串的起始位置
    private int calcNextTextOffset(int textWidth, int columnWidth) {
        // Remaining width after the text; negative when the text is wider than the column.
        return columnWidth - textWidth;
    }
    /**
     * Dots per ASCII character for a font code: 8, 12 or 16, with 12 for unknown codes. All layout
     * arithmetic in this class uses these units.
     */
    private int getAscCharWidth(int fontSize) {
        int width = 0;
        switch (fontSize) {
            case ReceiptTextFormat.FONT_SMALL:
                width = 8;
                break;
            case ReceiptTextFormat.FONT_NORMAL:
                width = 12;
                break;
            case ReceiptTextFormat.FONT_LARGE:
                width = 16;
                break;
            default:
                width = 12;
                break;
        }
        return width;
    }

    /**
     * Dots per Chinese character: 16, 24 or 32, with 24 for unknown codes. Each value is twice the
     * matching ASCII width.
     */
    private int getChineseCharWidth(int fontSize) {
        int width = 0;

        switch (fontSize) {
            case ReceiptTextFormat.FONT_SMALL:
                width = 16;
                break;
            case ReceiptTextFormat.FONT_NORMAL:
                width = 24;
                break;
            case ReceiptTextFormat.FONT_LARGE:
                width = 32;
                break;
            default:
                width = 24;
                break;
        }
        return width;
    }

    // 是否需要拆分多行字符串
    private boolean isOverflowColumnWidth(int textWidth, int columnWidth) {
        // Text exactly as wide as the column does not overflow, so it is padded with zero spaces
        // instead of wrapping.
        if (columnWidth < textWidth) {
            return true;
        }
        return false;
    }
}
