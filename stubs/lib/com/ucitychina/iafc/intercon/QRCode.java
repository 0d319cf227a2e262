// Stand-in for the UCity IAFC interconnection SDK (vendor server): fetches the ride QR string from the back end and draws it with zxing.
package com.ucitychina.iafc.intercon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ucitychina.iafc.intercon.Model.RequestResultModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class QRCode {

    private static final int SIZE = 400;

    public abstract static class GetQrCodeListener {
        public abstract void onBimap(Bitmap bitmap, String cardConfig);

        public abstract void onError(String code, String message);

        public abstract void onStateChange(int state);

        public abstract void OpenDoorSuccess(String stationName, String cardType, int stationType, String stationNo,
                                             String gateNo, int inOrOut, boolean isBom, Date time);
    }

    private GetQrCodeListener listener;

    public void setListener(GetQrCodeListener listener) {
        this.listener = listener;
    }

    /** Blocking: Data {qrCode, cardConfig} goes to onBimap; any other answer to onError(Code, Message). */
    public void getQRCode(Activity activity, String orgId, String payType, String callBackUrl) {
        RequestResultModel result = Comm.request("getQRCode", "orgId", orgId, "payType", payType, "callBackUrl", callBackUrl);
        GetQrCodeListener target = listener;
        if (target == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(result.getData());
            BitMatrix matrix = new QRCodeWriter().encode(data.getString("qrCode"), BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            target.onBimap(Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888), data.optString("cardConfig"));
        } catch (JSONException | WriterException | NullPointerException e) {
            target.onError(String.valueOf(result.getCode()), result.getMessage());
        }
    }

    public void startQRCode(boolean start) {
    }

    public void stopQRCode() {
    }

    public void destroyQRCode() {
        listener = null;
    }
}
