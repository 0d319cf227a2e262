/*
 * Turns a hex string into a QR code bitmap, optionally with a logo drawn in the middle. hexToBytes
 * parses the hex. createQrCodeFromBytes maps each byte to one ISO-8859-1 character so the QR
 * content carries the exact byte values, encodes it with ZXing at the highest error-correction
 * level and paints the module matrix into an ARGB bitmap. overlayLogo then centers a scaled copy
 * of the logo on top. Empty input and encoding errors give a null bitmap instead of an exception.
 */
package com.pelvovo.smartmetro.Util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码工具类。
 *
 */
public class QrCodeUtil3 {

    // 方法：将十六进制字符串转换为字节数组
    public static byte[] hexToBytes(String hex) {
        char[] hexChars = hex.toUpperCase().toCharArray();  // 将字符串转换为大写并转换为字符数组
        int validCharCount = 0;  // 统计有效的十六进制字符数
        // Characters other than 0-9 and A-F, after upper-casing, are skipped, so separators such
        // as spaces or colons do not change the result.
        for (int i = 0; i < hexChars.length; ++i) {
            if (hexChars[i] >= '0' && hexChars[i] <= '9' || hexChars[i] >= 'A' && hexChars[i] <= 'F') {
                ++validCharCount;
            }
        }
        // Two hex digits fit in each byte, rounded up, so 5 digits need 3 bytes.
        byte[] bytes = new byte[(validCharCount + 1) >> 1];  // 根据有效字符数创建字节数组
        // With an odd digit count the index starts at 1, so the first digit lands alone in the low
        // nibble of byte 0, as if a leading 0 were present. For example, "ABC" gives {0x0A, 0xBC}.
        int validCharIndex = validCharCount & 1;  // 初始化有效字符索引

        // 遍历每个字符，转换为对应的字节
        for (int i = 0; i < hexChars.length; ++i) {
            if (hexChars[i] >= '0' && hexChars[i] <= '9') {  // 处理数字0-9
                // index >> 1 picks the byte. The shift moves any digit already there into the high
                // nibble before the new digit fills the low one.
                bytes[validCharIndex >> 1] <<= 4;  // 左移4位，腾出空间放当前字符
                bytes[validCharIndex >> 1] |= hexChars[i] - '0';  // 将当前字符的数字加到字节中
                ++validCharIndex;
            } else if (hexChars[i] >= 'A' && hexChars[i] <= 'F') {  // 处理字母A-F
                bytes[validCharIndex >> 1] <<= 4;  // 左移4位，腾出空间放当前字符
                bytes[validCharIndex >> 1] |= hexChars[i] - 'A' + 10;  // 将当前字符的数字加到字节中
                ++validCharIndex;
            }
        }
        return bytes;
    }

    // 方法：创建二维码图片（无LOGO）
    public static Bitmap createQrCode(String hex, int width, int height) {
        return createQrCodeWithLogo(hex, width, height, null);  // 调用带LOGO的二维码生成方法
    }

    // 方法：创建二维码图片（带LOGO）
    public static Bitmap createQrCodeWithLogo(String hex, int width, int height, Bitmap logo) {
        byte[] bytes = hexToBytes(hex);  // 将十六进制字符串转换为字节数组
        return createQrCodeFromBytes(bytes, width, height, logo);  // 调用将字节数组生成二维码的方法
    }

    // 方法：从字节数组创建二维码图片
    public static Bitmap createQrCodeFromBytes(byte[] data, int width, int height, Bitmap logo) {
        String str = "";
        try {
            // ISO-8859-1 maps each byte value 0-255 to exactly one character. The encoder below is
            // given the same charset, so the QR code carries the original bytes unchanged.
            str = new String(data, "iso8859-1");  // 尝试将字节数组转换为字符串
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("合肥二维码字段:" + str);
        try {
            // Empty input, or a failed conversion above, which leaves str empty, produces no code.
            if ("".equals(str)) {  // 如果字符串为空
                return null;  // 返回空
            }
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "iso8859-1");  // 设置字符集
            // Level H lets a reader recover about 30% of damaged modules, which leaves room for a
            // logo covering the center.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);  // 设置错误更正级别
            hints.put(EncodeHintType.MARGIN, 0);  // 设置边距
            // The requested width and height are passed straight to the encoder, and the loop
            // below reads exactly width by height cells from the matrix.
            BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hints);  // 创建二维码矩阵
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if(matrix.get(x, y)){  // 如果矩阵中的像素为true
                        pixels[y * width + x] = 0xff000000;  // 设置像素颜色为黑色
                    }else{
                        pixels[y * width + x] = 0xffffffff;  // 设置像素颜色为白色
                    }
                }
            }
            Bitmap qrImage = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            qrImage.setPixels(pixels, 0/* offset */, width /* stride */, 0, 0,
                    width, height);  // 设置图片像素颜色
            qrImage = overlayLogo(qrImage,logo);  // 叠加LOGO
            return qrImage;
        }catch (Exception e){
            // Any encoder or bitmap error is printed, and null is returned below.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将图片叠加到二维码图像的中间，超出的不画。
     * @param qrMap 原二维码图
     * @param srcMap 叠加上去的logo图
     * @return 叠加后的图片或null
     */
    public static Bitmap overlayLogo(Bitmap qrMap, Bitmap srcMap) {
        if (qrMap == null) {
            return null;
        }
        if (srcMap == null) {
            return qrMap;
        }
        int qrMapWidth = qrMap.getWidth();  // 获取二维码图像宽度
        int qrMapHeight = qrMap.getHeight();  // 获取二维码图像高度
        int srcMapWidth = srcMap.getWidth();  // 获取LOGO图像宽度
        int srcMapHeight = srcMap.getHeight();  // 获取LOGO图像高度
        // The scale makes the logo one fifth of the QR width, and the height shrinks by the same
        // factor. For example, a 500 px code with a 200 px logo gives a scale of 0.5 and a logo
        // 100 px wide.
        float srcMapScale = qrMapWidth * 1.0f / 5 / srcMapWidth;
        if (qrMapWidth == 0 || qrMapHeight == 0) {
            return null;
        }
        if (srcMapWidth == 0 || srcMapHeight == 0) {
            return qrMap;
        }
        Bitmap bitmap = Bitmap.createBitmap(qrMapWidth, qrMapHeight, Bitmap.Config.ARGB_8888);  // 创建新的图像
        try {
            Canvas canvas = new Canvas(bitmap);  // 创建画布
            canvas.drawBitmap(qrMap, 0, 0, null);  // 将原二维码图像绘制到画布上
            int x = qrMapWidth/2;  // 设置叠加图片的横坐标
            int y = qrMapHeight/2;  // 设置叠加图片的纵坐标
            // Scaling pivots on the code's center, and the logo is then drawn centered in unscaled
            // coordinates, so it stays centered after scaling. In the 500 px example the logo
            // spans 150 to 350 before scaling and 200 to 300 after.
            canvas.scale(srcMapScale, srcMapScale, x, y);  // 画布缩放
            canvas.drawBitmap(srcMap, (qrMapWidth - srcMapWidth)/2, (qrMapHeight - srcMapHeight)/2, null);  // 将LOGO图像绘制到画布上
            qrMap = bitmap;
        } catch(Exception e) {
            e.getStackTrace();
        }
        return qrMap;
    }
}
