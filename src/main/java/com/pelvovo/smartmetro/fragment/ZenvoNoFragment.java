/*
 * Shows the Shanghai ride QR code and its status line while bound to BlueToothService.
 * onCreateView binds the service, passing the city, QR path, user mobile and Guid as extras. Once
 * it connects, every listener is registered and refresh asks the service to check the device. The
 * service then calls back from its own threads, and each callback posts a status text or QR image
 * to the UI thread; gate passages are also written to DoorRecordDao. onDestroyView unbinds and
 * drops the binder, which turns later refresh calls into no-ops.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.qrmetro.QrZenvoNoRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.database.dao.DoorRecordDao;
import com.pelvovo.smartmetro.model.OrderRecord;
import com.zenvono.library.service.BlueToothService;

import java.util.Date;

import org.json.JSONObject;

/**
 * The Shanghai ride-code page: binds BlueToothService, which shows the QR and advertises it to the
 * gates over BLE, reports its state here and has each gate passage stored for
 * QrZenvoNoRideListActivity.
 */
public class ZenvoNoFragment extends Fragment implements BlueToothService.CheckListener,
        BlueToothService.BluetoothStateListener, BlueToothService.AdvertiseStateListener,
        BlueToothService.RecordListener, BlueToothService.ErrorMessageListener,
        BlueToothService.QrViewListener, BlueToothService.TimeErrorListener, BlueToothService.LoadingListener,
        BlueToothService.RefreshListener {
    /**
     * The service's check result is used directly as the index, so codes 0 to 6 are expected; for
     * example, 3 shows 请打开蓝牙 and 6 asks to turn NFC off.
     */
    private static final String[] CHECK_MESSAGES = {"乘车码加载中", "系统版本过低，需Android 5.0以上", "本机不支持蓝牙",
            "请打开蓝牙", "本机不支持低功耗蓝牙", "本机不支持蓝牙广播", "请关闭NFC后使用乘车码"};
    private ImageView qrImage;
    private TextView statusText;
    private DoorRecordDao recordDao;
    /**
     * Non-null only between connection and unbind or disconnect; while it is null, refresh does
     * nothing.
     */
    private BlueToothService.ServiceBinder binder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // All listeners are registered before refresh, so the results of the first check reach
            // this page.
            binder = (BlueToothService.ServiceBinder) service;
            BlueToothService s = binder.getService();
            s.setCheckListener(ZenvoNoFragment.this);
            s.setBluetoothStateListener(ZenvoNoFragment.this);
            s.setAdvertiseListener(ZenvoNoFragment.this);
            s.setBleStateListener(bleStateListener);
            s.setRecordListener(ZenvoNoFragment.this);
            s.setErrorListener(ZenvoNoFragment.this);
            s.setQrViewListener(ZenvoNoFragment.this);
            s.setTimeErrorListener(ZenvoNoFragment.this);
            s.setLoadingListener(ZenvoNoFragment.this);
            s.setRefreshListener(ZenvoNoFragment.this);
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is gone, so refresh must stop calling it.
            binder = null;
        }
    };

    // Not on the fragment itself: its onStop would be the fragment's lifecycle method.
    private final BlueToothService.BleStateListener bleStateListener = new BlueToothService.BleStateListener() {
        @Override
        public void onQrReady() {
            showStatus("请将手机靠近闸机");
        }

        @Override
        public void onAuthStart() {
            showStatus("闸机验证中");
        }

        @Override
        public void onStop() {
            // A stopped BLE session clears the shown QR, because a null byte array sets no bitmap.
            showQrCode(null, 0);
        }
    };

    public static ZenvoNoFragment newInstance() {
        return new ZenvoNoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zenvo_no, container, false);
        qrImage = (ImageView) view.findViewById(R.id.iv_qr_code);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        recordDao = new DoorRecordDao(getContext());
        view.findViewById(R.id.tv_ride_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), QrZenvoNoRideListActivity.class));
            }
        });
        // When no user profile is cached, an empty mobile number is sent instead of failing.
        JSONObject userInfo = MyApplication.cacheManager.getJson("user_info_data");
        Intent intent = new Intent(getContext(), BlueToothService.class);
        intent.putExtra("city", "shanghai");
        intent.putExtra("qrcode_path", "zenvono");
        intent.putExtra("user_mobile", userInfo == null ? "" : userInfo.optString("Mobilephone"));
        intent.putExtra("thirdUid", guid());
        // BIND_AUTO_CREATE starts the service if it is not running; the listeners are attached
        // later in onServiceConnected.
        getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinds the same connection object bound in onCreateView, and clears binder so that late
        // refresh calls do nothing.
        getContext().unbindService(connection);
        binder = null;
        super.onDestroyView();
    }

    /** Checks the device again and, when it can, loads the QR and starts advertising. */
    public void refresh() {
        if (binder != null) {
            binder.checkBluetoothReady();
        }
    }

    /**
     * Resetting runs the same full device check as refresh.
     */
    public void reset() {
        refresh();
    }

    private static String guid() {
        // The user's Guid from preferences, empty when none is stored; it is sent as thirdUid and
        // saved with each record.
        return MyApplication.userInfoPrefs.getString("Guid", "");
    }

    // The service calls back from its timer and Bluetooth threads.
    private void showStatus(final String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(text);
                }
            });
        }
    }

    @Override
    public void onCheckResult(int error) {
        showStatus(CHECK_MESSAGES[error]);
    }

    @Override
    public void onBluetoothState(int state) {
        // State 1 needs no message; 2 means opening Bluetooth failed, and any other value asks the
        // user to turn it on.
        if (state != 1) {
            showStatus(state == 2 ? "蓝牙打开失败" : "请打开蓝牙");
        }
    }

    @Override
    public void onAdvertiseError(int errorCode) {
        showStatus("蓝牙广播失败(" + errorCode + ")");
    }

    @Override
    public void onRecord(String stationName, String cardType, int type, String stationCode, String gateCode, int inOutType, boolean isBom, Date date) {
        // Each passage is stored under the current Guid; an inOutType of 1 is reported as entry
        // and any other value as exit.
        recordDao.insertRecord(new OrderRecord(guid(), stationName, type, stationCode, gateCode, inOutType, isBom, date));
        showStatus(stationName + (inOutType == 1 ? " 进站成功" : " 出站成功"));
    }

    @Override
    public void onRecordError(int error) {
        showStatus("闸机验证失败(" + error + ")");
    }

    @Override
    public void onErrorMessage(String message) {
        showStatus(message);
    }

    @Override
    public void showQrCode(final byte[] qrBytes, int inOutFlag) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null bytes clear the image; otherwise the bytes are decoded as an encoded
                    // bitmap on the UI thread.
                    qrImage.setImageBitmap(qrBytes == null ? null : BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length));
                }
            });
        }
    }

    @Override
    public void showQrError() {
        showStatus("乘车码生成失败");
    }

    @Override
    public void onPhoneTimeError() {
        showStatus("手机时间有误，请校准后重试");
    }

    @Override
    public void onLoadingStart() {
        showStatus("乘车码加载中");
    }

    @Override
    public void onLoadingEnd() {
    }

    @Override
    public void onRefreshRequest() {
        // The service asks for a reload, which reruns the same device check as a manual refresh.
        refresh();
    }
}
