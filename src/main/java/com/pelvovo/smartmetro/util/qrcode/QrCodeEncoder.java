/*
 * Turns text into a QR code bitmap with ZXing's QRCodeWriter, painting each module in one of two
 * given colours and optionally stamping a logo in the centre. Returns null when encoding fails.
 */
package com.pelvovo.smartmetro.Util.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;

/**
 * The ride QR code as a bitmap, with ZXing.
 */
public class QrCodeEncoder {

    /**
     * A square code of size pixels in the two colours; a logo, if given, is drawn in the middle,
     * logoPercent per cent of the side wide. No caller passes a background.
     */
    public static Bitmap createQrCodeBitmap(String content, int size, String charset, String errorCorrection, String margin,
                                            int colorBlack, int colorWhite, Bitmap background, Bitmap logo, float logoPercent) {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        // Each hint is set only when its text is given, so ZXing's defaults apply otherwise.
        if (!TextUtils.isEmpty(charset)) hints.put(EncodeHintType.CHARACTER_SET, charset);
        // errorCorrection must be an enum name such as "H"; any other text throws
        // IllegalArgumentException.
        if (!TextUtils.isEmpty(errorCorrection)) hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(errorCorrection));
        if (!TextUtils.isEmpty(margin)) hints.put(EncodeHintType.MARGIN, Integer.parseInt(margin));
        BitMatrix matrix;
        try {
            // Asking for size by size makes the matrix match the bitmap pixel for pixel, which the
            // loop below relies on.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? colorBlack : colorWhite;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        if (logo != null && logoPercent > 0) {
            // A bitmap created from a pixel array is immutable, so a mutable copy is needed before
            // the Canvas can draw on it.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // half is half the logo's side: size 400 and logoPercent 20 give 40, which places the
            // logo rect from 160 to 240.
            int half = (int) (size * logoPercent / 200);
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(size / 2 - half, size / 2 - half, size / 2 + half, size / 2 + half), null);
        }
        return bitmap;
    }
}
