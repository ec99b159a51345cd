/*
 * Builds ESC/POS command bytes and fixed-width text lines for a receipt printer, and writes them
 * to one shared static OutputStream. setOutputStream must be called before any print or write
 * method, or those calls throw NullPointerException. Text is sent in GBK. Column layouts are
 * measured in GB2312 bytes, so a Chinese character takes two columns of the 32-column line.
 * Bitmaps are turned into bands 24 dots high: px2Byte decides black or white for each pixel, and
 * draw2PxPoint or printBmp pack the dots into bytes.
 */
package com.FenraRio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPrintUtils {
    /**
     * Shared by every write method in this class; whichever stream was set last receives all
     * output.
     */
    private static OutputStream outputStream;
    public static final byte GS = 0x1D;             // 29
    /**
     * ESC @ resets the printer. ESC a n aligns left, center or right for n = 0, 1, 2, and ESC E n
     * turns bold on (1) or off (0).
     */
    public static final byte[] RESET = {0x1B, 0x40};
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};

    public static final byte[] BOLD = {0x1B, 0x45, 0x01};
    public static final byte[] BOLD_CANCEL = {0x1B, 0x45, 0x00};


    /**
     * GS ! n sets character size: the high nibble is the width factor minus one and the low nibble
     * the height factor minus one. So 17 (0x11) doubles both, 16 doubles only the width, and 1
     * doubles only the height.
     */
    public static final byte[] DOUBLE_HEIGHT_WIDTH = {GS, 33, 17};
    public static final byte[] DOUBLE_WIDTH = {GS, 33, 16};
    public static final byte[] DOUBLE_HEIGHT = {GS, 33, 1};
    public static final byte[] NORMAL = {GS, 33, 0};

    /*功能: 恢复默认的行间距  byte ascii 名:ESC 2  ascii:27,50*/
    public static final byte[] LINE_SPACING_DEFAULT = {0x1B, 0x32};

    /**
     * ESC 3 with n = 0x14, so a line spacing of 20.
     */
    public static final byte[] LINE_SPACING = {0x1B, 0x33, 0x14};

    /**
     * Line width in bytes for printTwoData. The other layouts also fill 32: 22 + 10 for three
     * columns, and 11 + 5 + 8 + 8 for four.
     */
    private final  static  int  LINE_BYTE_SIZE = 32;

    private final static int LEFT_LENGTH = 22;
    private final static int FIRST_LENGTH = 11;
    private final static int THIRD_LENGTH = 8;
    private final static int FOURTH_LENGTH = 8;

    private final static int RIGHT_LENGTH = 10;

    private final static int SECOND_LENGTH = 5;



    private static ByteArrayOutputStream baos;

    public static OutputStream getOutputStream() {
        return outputStream;
    }

    public static void setOutputStream(OutputStream outputStream) {
        MyPrintUtils.outputStream = outputStream;
    }

    /**
     * Flushes after every write. An IOException is printed and swallowed, so the caller cannot
     * tell the text was lost.
     */
    public static void printText(String data) {
        try {
            byte[] bs = data.getBytes("gbk");
            outputStream.write(bs, 0, bs.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike printText, write errors propagate to the caller here.
     */
    public static void printBitmap(Bitmap bitmap) throws IOException {
        byte[] bs = draw2PxPoint(bitmap);
        outputStream.write(bs, 0, bs.length);
        outputStream.flush();
    }

    public static void printLine(byte[] data) {
        try {
            outputStream.write(data, 0, data.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 功能：位图二值化处理，取模
     * <p>
     * <p>
     * 条件：无
     **/
    public static byte[] draw2PxPoint(Bitmap bitmap) {
        // The 3-byte line-spacing command, then for each band of 24 rows (the last one padded) its
        // 5-byte header, 3 bytes for each column and the LF. For example, 384 x 25 takes 2 bands:
        // 3 + 2 * (5 + 384 * 3 + 1) = 2319 bytes.
        byte[] data = new byte[3 + (bitmap.getHeight() + 23) / 24 * (5 + bitmap.getWidth() * 3 + 1)];
        int k = 0;
        //设置行距为0的指令
        data[k++] = 0x1B;
        data[k++] = 0x33;
        data[k++] = 0x00;
        // 逐行打印
        for (int j = 0; j < bitmap.getHeight() / 24f; j++) {
            //打印图片的指令
            data[k++] = 0x1B;
            data[k++] = 0x2A;
            data[k++] = 33;
            // Width split low byte first: 384 gives nL = 128, nH = 1.
            data[k++] = (byte) (bitmap.getWidth() % 256); //nL
            data[k++] = (byte) (bitmap.getWidth() / 256); //nH
            //对于每一行，逐列打印
            for (int i = 0; i < bitmap.getWidth(); i++) {
                //每列24个像素点，分为3个字节存储
                for (int m = 0; m < 3; m++) {
                    //每个字节表示的8个像素点，0表示白色，1表示黑色
                    for (int n = 0; n < 8; n++) {
                        byte b = px2Byte(i, j * 24 + m * 8 + n, bitmap);
                        // Doubles the byte and adds the next dot, so 8 passes shift the dots in
                        // with the topmost dot in the high bit. The array starts zeroed, so dots
                        // 1, 0, 1, 0, 0, 0, 0, 0 give 0xA0. Compound assignment keeps only the low
                        // 8 bits.
                        data[k] += data[k] + b;
                    }
                    k++;
                }
            }
            data[k++] = 10;//换行
        }
        return data;
    }

    /**
     * 功能：图像二值化处理，返回byte
     **/
    public static byte[] printBmp(Bitmap bitmap) {


        byte[] bs = {0x1B, 0x33, 0};// 设置行距为0的指令
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bs, 0, bs.length);
        // From here bs holds the 3 bytes of one column of 24 dots.
        bs[0] = 0;
        bs[1] = 0;
        bs[2] = 0;
        /*产生打印图片的指令*/
        byte[] bs2 = IMAGE_BITMAP(bitmap.getWidth());
        byte[] tail = {0x0D, 0x0A};//回车的指令

        //对于每一行，逐列打印
        for (int i = 0; i < bitmap.getHeight() / 24 + 1; i++) {
            out.write(bs2, 0, bs2.length);
            //每一列
            for (int j = 0; j < bitmap.getWidth(); j++) {
                //每一列的24个点
                for (int k = 0; k < 24; k++) {
                    if (((i * 24) + k) < bitmap.getHeight()) {  //if within the BMP size

                        // A dark pixel, by the same grey threshold as draw2PxPoint, is a dot.
                        if (px2Byte(j, (i * 24) + k, bitmap) == 1) {
                            // Dot k of the column goes to byte k / 8 at bit 7 - k % 8. So k = 0
                            // sets 0x80 in bs[0], and k = 9 sets 0x40 in bs[1].
                            bs[k / 8] += 128 >> (k % 8);
                        }
                    }
                }
                out.write(bs, 0, bs.length);
                // Cleared after each column is written, since the += above adds to whatever the
                // bytes hold.
                bs[0] = 0;
                bs[1] = 0;
                bs[2] = 0;
            }
            out.write(tail, 0, tail.length);
        }
        return out.toByteArray();
    }

    /**
     * ESC * with mode 0x21 (33), followed by the width as nL, nH; for example 200 gives {0x1B,
     * 0x2A, 0x21, 200, 0}.
     */
    public static byte[] IMAGE_BITMAP(int bmpWidth) {
        return new byte[]{0x1B, 0x2A, 0x21, (byte) (bmpWidth % 256), (byte) (bmpWidth / 256)};

    }


    /**
     * 方法描述：灰度值公式
     *
     * @name px2Byte
     * <p>
     * 条件：无
     **/
    public static byte px2Byte(int x, int y, Bitmap bit) {
        byte b;
        int pixel;
        int color;
        int red, green, blue;
        // Pixels outside the bitmap count as white, which makes the padding rows of the last band
        // print blank.
        if (x < bit.getWidth() && y < bit.getHeight()) {
            pixel = bit.getPixel(x, y);
            red = (pixel & 0x00ff0000) >> 16; // 取高两位
            green = (pixel & 0x0000ff00) >> 8; // 取中两位
            blue = pixel & 0x000000ff; // 取低两位
            // Weighted grey, truncated; pure red (255, 0, 0) gives 76, below 128, so it prints as
            // a dot. A grey of 128 or more stays white.
            color = (int) (0.29900 * red + 0.58700 * green + 0.11400 * blue); // 灰度转化公式
            if (color < 128) {
                b = 1;
            } else {
                b = 0;
            }
        } else {
            b = 0;
        }
        return b;
    }


    /**
     * OutputStream.write(int) sends only the low 8 bits of gap. Write errors are printed here and
     * never reach the declared throws.
     */
    protected static void setLineGap(int gap) throws IOException {
        try {
            outputStream.write(0x1B);
            outputStream.write(0x33);// Set the line gap 27,51  设置字体行间距的命令  byte ascii 名:ESC 3
            outputStream.write(gap);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a raw command array such as the constants above, with the same swallow-and-print error
     * handling as printText.
     */
    public static void selectCommand(byte[] command) {
        try {
            outputStream.write(command);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //左右排列
    @SuppressLint("NewApi")
    public static String printTwoData(String left, String right) {
        StringBuilder sb = new StringBuilder();

        int leftTextLength = getBytesLength(left);
        int rightTextLength = getBytesLength(right);

        // Pads so that right ends at column 32. For example "Total" (5 bytes) and "12.50" (5
        // bytes) get 22 spaces. When the texts exceed 32 bytes the margin is negative, no spaces
        // are added and the line runs past the width.
        int margin = LINE_BYTE_SIZE - leftTextLength - rightTextLength;

        sb.append(left);
        for (int i = 0; i < margin; i++) {
            sb.append(" ");
        }
        sb.append(right);
        return sb.toString();


    }

    //左中右
    @SuppressLint("NewApi")
    public static String printThreeData(String left, String middle, String right) {
        StringBuilder sb = new StringBuilder();
        //最大支持10个字符商品名称
        if (left.length() > MEAL_NAME_MAX_LENGTH) {
            left = left.substring(0, MEAL_NAME_MAX_LENGTH);
        }

        int leftTextLength = getBytesLength(left);
        int middleTextLength = getBytesLength(middle);
        int rightTextLength = getBytesLength(right);

        sb.append(left);
        // 获取左侧与中间之间的空格大小。
        int marginBetweenLeftAndMiddle = LEFT_LENGTH - leftTextLength - middleTextLength;
        for (int i = 0; i < marginBetweenLeftAndMiddle; i++) {
            sb.append(" ");
        }
        sb.append(middle);

        // Right-aligns right within the last 10 columns.
        int marginBetweenMiddleAndRight = RIGHT_LENGTH - rightTextLength;

        for (int i = 0; i < marginBetweenMiddleAndRight; i++) {
            sb.append(" ");
        }
        sb.append(right);
        return sb.toString();

    }


    //第一个固定占
    @SuppressLint("NewApi")
    public static String printFourDataNewLand(String first, String second, String third, String fourth) {
        StringBuilder sb = new StringBuilder();

        int firstLength = getBytesLength(first);
        int secondLength = getBytesLength(second);
        int thirdLength = getBytesLength(third);
        int fourthLength = getBytesLength(fourth);

        int rightMarginFirst;
        int rightMarginRight;


        // The first column is 11 bytes wide. Longer text is kept whole on its own line, and the
        // next line is indented 11 spaces so the other columns still line up.
        if (FIRST_LENGTH >= firstLength) {
            int firstMargin = FIRST_LENGTH - firstLength;
            sb.append(first);
            for (int i = 0; i < firstMargin; i++) {
                sb.append(" ");
            }
        } else {

            sb.append(first);

            /*第一个参数 过长换行*/
            sb.append("\n");

            for (int i = 0; i < FIRST_LENGTH; i++) {
                sb.append(" ");
            }
        }


        sb.append(second);


        //SECOND_LENGTH
        rightMarginFirst = SECOND_LENGTH - secondLength;
        for (int i = 0; i < rightMarginFirst; i++) {
            sb.append(" ");
        }

        // 第三列前的空格，使其右对齐
        rightMarginRight = THIRD_LENGTH - thirdLength;

        for (int i = 0; i < rightMarginRight; i++) {
            sb.append(" ");
        }

        sb.append(third);

        rightMarginFirst = FOURTH_LENGTH - fourthLength;
        for (int i = 0; i < rightMarginFirst; i++) {
            sb.append(" ");
        }

        sb.append(fourth);
        sb.append("\n");
        return sb.toString();

    }


    //更改List 占位
    @SuppressLint("NewApi")
    public static String printFourData(String first, String second, String third, String fourth) {
        StringBuilder sb = new StringBuilder();

        int firstLength = getBytesLength(first);
        int secondLength = getBytesLength(second);
        int thirdLength = getBytesLength(third);
        int fourthLength = getBytesLength(fourth);

        int rightMarginFirst;
        int rightMarginRight;


        if (FIRST_LENGTH >= firstLength) {
            int firstMargin = FIRST_LENGTH - firstLength;
            sb.append(first);
            for (int i = 0; i < firstMargin; i++) {
                sb.append(" ");
            }
        } else {

            sb.append(first);

            /*第一个参数 过长换行*/
            sb.append("\n");

            for (int i = 0; i < FIRST_LENGTH; i++) {
                sb.append(" ");
            }
        }


        sb.append(second);


        //SECOND_LENGTH
        rightMarginFirst = SECOND_LENGTH - secondLength;
        for (int i = 0; i < rightMarginFirst; i++) {
            sb.append(" ");
        }

        // 第三列前的空格，使其右对齐
        rightMarginRight = THIRD_LENGTH - thirdLength;

        for (int i = 0; i < rightMarginRight; i++) {
            sb.append(" ");
        }

        sb.append(third);

        rightMarginFirst = FOURTH_LENGTH - fourthLength;
        for (int i = 0; i < rightMarginFirst; i++) {
            sb.append(" ");
        }

        sb.append(fourth);
        sb.append("\n");
        return sb.toString();

    }


    @SuppressLint("NewApi")
    private static int getBytesLength(String msg) {
        // Counts GB2312 bytes: one for ASCII and two for a Chinese character, matching the columns
        // each takes when printed.
        return msg.getBytes(Charset.forName("GB2312")).length;
    }

    public static final int MEAL_NAME_MAX_LENGTH = 10;

    private static final int LEFT_TEXT_MAX_LENGTH = 10;

    /**
     * 格式化菜品名称
     */
    public static String formatMealName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        if (name.length() > MEAL_NAME_MAX_LENGTH) {
            // Keeps 8 characters and adds "..", so an 11-character name such as "ABCDEFGHIJK"
            // becomes "ABCDEFGH..", 10 characters long. null and empty names come back unchanged.
            return name.substring(0, MEAL_NAME_MAX_LENGTH - 2) + "..";
        } else {
            return name;
        }
    }


    /**
     * Every value is stored as a string. If a put throws, the object is returned with only the
     * fields added before the failure.
     */
    private static JSONObject getPrintObject(String content) {
        JSONObject object = new JSONObject();
        try {
            object.put("content-type", "txt");
            object.put("content", content);
            object.put("size", "2");
            object.put("position", "left");
            object.put("offset", "0");
            object.put("bold", "0");
            object.put("italic", "0");
            object.put("height", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Size n from 1 to 7 gives GS ! with n * 16 + n, scaling width and height each by n + 1; for
     * example 1 gives 0x11 (double) and 3 gives 0x33. Any other size gives 0x00, normal size.
     */
    public static byte[] setFontSize(int size) {
        byte b = 0x00;
        switch (size) {
            case 1:
                b = 0x01 * 16 + 0x01;
                break;
            case 2:
                b = 0x02 * 16 + 0x02;
                break;
            case 3:
                b = 0x03 * 16 + 0x03;
                break;
            case 4:
                b = 0x04 * 16 + 0x04;
                break;
            case 5:
                b = 0x05 * 16 + 0x05;
                break;
            case 6:
                b = 0x06 * 16 + 0x06;
                break;
            case 7:
                b = 0x07 * 16 + 0x07;
                break;

        }
        return new byte[]{0x1D, 0x21, b};
    }


    /**
     * Same weights and truncation as the grey formula in px2Byte.
     */
    private static int RGB2Gray(int r, int g, int b) {
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }

}
