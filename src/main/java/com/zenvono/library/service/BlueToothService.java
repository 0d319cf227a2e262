/*
 * Turns the phone into a BLE GATT server that gate readers connect to. A gate authenticates,
 * writes a 60-byte packet, and gets back an answer plus an updated pass code shown as a QR image.
 * onCreate registers a Bluetooth state receiver, and onBind reads the user and channel extras and
 * builds the cache file paths. The client then calls checkBluetoothReady on the binder: it checks
 * the platform, loads the cached code or fetches one over the network, renders it, opens the GATT
 * server and starts advertising. Gate writes are handled on the main looper, and two Timers
 * restart advertising and recheck the code until onDestroy tears everything down. Most listeners
 * are called without null checks, so each must be set before its event can fire.
 */
package com.zenvono.library.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.zenvono.library.QrCodeUtil;
import com.zenvono.library.R;
import com.zenvono.library.bean.QrInfo;
import com.zenvono.library.exception.QrErrorCode;
import com.zenvono.library.exception.QrException;
import com.zenvono.library.log.AppLogger;
import com.zenvono.library.log.ReportUtil;
import com.zenvono.library.log.ReportUtil.ErrorCode;
import com.zenvono.library.net.NetworkClient;
import com.zenvono.library.station.StationListData;
import com.zenvono.library.util.AesUtil;
import com.zenvono.library.util.ApiConstants;
import com.zenvono.library.util.ByteUtil;
import com.zenvono.library.util.CommandCode;
import com.zenvono.library.util.FileUtil;
import com.zenvono.library.util.HashUtil;
import com.zenvono.library.util.NetworkUtil;
import com.zenvono.library.util.PrefsUtil;
import com.zenvono.library.util.QrImageUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE peripheral APIs used here (GATT server, LE advertiser, AdvertiseSettings) need API 21;
 * checkBluetoothReady also checks the running SDK level and reports code 1 below it.
 */
@TargetApi(21)
public class BlueToothService extends Service {

    private static final String TAG = "BlueToothService";

    /**
     * Host callbacks that receive every result of this service. Apart from retryListener, they are
     * dereferenced directly wherever they are used, so an unset one fails at its first event.
     */
    private BluetoothStateListener bluetoothStateListener;
    private AdvertiseStateListener advertiseListener;
    private BleStateListener bleStateListener;
    private RecordListener recordListener;
    private CheckListener checkListener;
    private ErrorMessageListener errorListener;
    private QrViewListener qrViewListener;
    private TimeErrorListener timeErrorListener;
    private LoadingListener loadingListener;
    private RefreshListener refreshListener;
    private RetryListener retryListener;
    /**
     * When a retry listener is present, handleQrFailure hands the whole retry to it and skips both
     * its own network fetch and the refresh request.
     */
    private boolean hasRetryListener() { return retryListener != null; }

    public void setCheckListener(CheckListener checkListener) { this.checkListener = checkListener; }
    public void setBluetoothStateListener(BluetoothStateListener bluetoothStateListener) { this.bluetoothStateListener = bluetoothStateListener; }
    public void setAdvertiseListener(AdvertiseStateListener advertiseListener) {this.advertiseListener = advertiseListener;}
    public void setBleStateListener(BleStateListener bleStateListener){this.bleStateListener = bleStateListener;}
    public void setRecordListener(RecordListener recordListener){this.recordListener = recordListener;}
    public void setErrorListener(ErrorMessageListener errorListener) { this.errorListener = errorListener; }
    public void setQrViewListener(QrViewListener qrViewListener) { this.qrViewListener = qrViewListener; }
    public void setTimeErrorListener(TimeErrorListener timeErrorListener) { this.timeErrorListener = timeErrorListener; }
    public void setLoadingListener(LoadingListener loadingListener) { this.loadingListener = loadingListener; }
    public void setRefreshListener(RefreshListener refreshListener) { this.refreshListener = refreshListener; }

    /**
     * The three UUIDs follow the Bluetooth base UUID form. The service holds one notify/read
     * characteristic, which carries replies to the gate, and one write-without-response
     * characteristic, which carries gate input.
     */
    private static String serviceUuid = "000018F0-0000-1000-8000-00805F9B34FB";
    private static String readCharacteristicUuid = "00002AF0-0000-1000-8000-00805F9B34FB";
    private static String writeCharacteristicUuid = "00002AF1-0000-1000-8000-00805F9B34FB";
    private ServiceBinder binder;
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning reports whether a service object is
     * currently alive; volatile makes the change visible across threads.
     */
    private static volatile BlueToothService instance = null;
    /**
     * Static fields filled from the bind extras, so they hold the values of the most recent
     * onBind.
     */
    public static String cityName;
    public static String userMobile;
    public static String thirdUid;
    private String qrcodePath;
    /**
     * True from onBind until onDestroy. Delayed runnables and timer tasks check it before acting,
     * so work queued before teardown does nothing afterwards.
     */
    public static boolean serviceRunning = false;
    /**
     * Set when a gate sends an authentication request and cleared on disconnect. While it is true,
     * AdvertiseRestartTask does not restart advertising and QrRefreshTask does not refresh the
     * code.
     */
    public static boolean deviceConnected = false;
    /**
     * Hash of the user's mobile number, used as a file name prefix so cached data of different
     * users stays apart.
     */
    private String mobileHash;

    private String payPrefix;
    /**
     * Absolute paths to the encrypted code, the process key, the entry/exit status and the refresh
     * interval; all are built in onBind, and loadLocalQr reads them.
     */
    private String qrFilePath ;
    private String processKeyFilePath ;
    private String statusFilePath;
    private String refreshIntervalFilePath;

    /**
     * Passed to showQrCode. loadLocalQr sets 1 for a saved "in" and 0 otherwise, and
     * sendAuthResponse sets 1 for entry and 2 for exit, so the value is 0, 1 or 2.
     */
    private int inOutFlag; //默认出站

    /**
     * connectTime and verifyTime measure the gate transaction for reporting; qrStartTime and
     * qrFinishTime measure the network fetch that handleQrFailure starts and onQrDataReceived
     * ends.
     */
    private Date connectTime;
    private Date verifyTime;
    private Date qrStartTime;
    private Date qrFinishTime;

    private int payType;
    private String merchantCode;

    /**
     * When true, QrCodeUtil.clearSession runs before each restore, render and refresh of the code.
     */
    private boolean serviceReady = false;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Created with the no-argument constructor while the service is constructed, so it is bound to
     * the main looper. It only posts advertiseRetryRunnable and removes it again in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * One shared instance is posted on every authentication request, so onDestroy can drop any
     * pending post with removeCallbacks. When the gate asked for dual authentication, the
     * connection is left for the gate to close.
     */
    private Runnable advertiseRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if(serviceRunning){
                if(binder != null && !binder.dualAuthFlag){
                    binder.disconnectDevice();
                }
            }
        }
    }; //非双向认证时，认证开始3秒后主动断开连接



    /**
     * Reads the extras city, qrcode_path, user_mobile, pay_type (default 1), thirdUid and
     * merchantCode. Every file path depends on them, so nothing that touches files may run before
     * the first bind. The binder it returns was created in onCreate, which runs before onBind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        serviceRunning = true;
        cityName = intent.getExtras().getString("city");
        qrcodePath = intent.getExtras().getString("qrcode_path");
        userMobile = intent.getExtras().getString("user_mobile");
        payType = intent.getExtras().getInt("pay_type",1);
        thirdUid =  intent.getExtras().getString("thirdUid");
        merchantCode =  intent.getExtras().getString("merchantCode");
        mobileHash = HashUtil.hash(userMobile);
        // For every city except the one compared here, the logging context reports a launch event
        // and is tied to the user's mobile number.
        if(!cityName.equals("shanghai")){
            LoggerFactory.getLogContext().notifyClientEvent("ClientEvent_ClientLaunch", null);
            LoggerFactory.getLogContext().setUserId(userMobile);
            LoggerFactory.getLogContext().notifyClientEvent("userLogin", userMobile);
        }
        //-------------各渠道文件缓存隔离前缀----------------
        payPrefix = "";
        // The channel prefix keeps each payment channel's cached code apart. With hash H and
        // payType 2, the code file is H + "wechatmetropay" + "metro_qr.metro"; an unknown payType
        // leaves the prefix empty.
        switch (payType){
            case 1:
                payPrefix = "metropay";break;
            case 2:
                payPrefix = "wechatmetropay";break;
            case 3:
                payPrefix = "unionmetropay";break;
            default:
                AppLogger.warn(TAG,"错误 未定义的支付渠道");
                break;
        }
        qrFilePath = FileUtil.getBaseDir() + File.separator + qrcodePath + File.separator + mobileHash + payPrefix + "metro_qr.metro";
        processKeyFilePath = FileUtil.getBaseDir() + File.separator + qrcodePath + File.separator + mobileHash + payPrefix + "metro_processkey.metro";
        // The status file name has no channel prefix, so the entry/exit state is shared by all
        // channels of the same user.
        statusFilePath = FileUtil.getBaseDir()    + File.separator + qrcodePath + File.separator + mobileHash + "status.metro";
        refreshIntervalFilePath = FileUtil.getBaseDir() + File.separator + qrcodePath + File.separator + mobileHash + payPrefix + "metro_refreshInterval.metro";
        return binder;
    }

    /**
     * Creates the binder that onBind hands out and registers the Bluetooth on/off receiver;
     * onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = BlueToothService.this;
        binder = new ServiceBinder();
        //----------------监听蓝牙开关状态----------------
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, receiverFilter);
    }

    /**
     * Reacts to the adapter switching on, off or failing. An EXTRA_STATE missing from the intent
     * reads as 0 and matches no case.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            //蓝牙打开成功
                            AppLogger.info(TAG,"蓝牙打开成功");
                            // Bluetooth on reports state 1 and reruns the whole readiness chain,
                            // which ends in loading the code and advertising again.
                            bluetoothStateListener.onBluetoothState(1);
                            binder.checkBluetoothReady();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            //蓝牙关闭成功
                            AppLogger.info(TAG,"蓝牙关闭成功");
                            bleStateListener.onStop();
                            // The GATT service and server are dropped when Bluetooth goes off, so
                            // the next setupGattServer builds and registers them again from
                            // scratch.
                            if(binder.gattService != null){
                                binder.gattService = null;
                            }
                            if(binder.gattServer != null){
                                binder.gattServer.clearServices();
                                binder.gattServer.close();
                                binder.gattServer = null;
                            }
                            // Cancels the advertising restart timer so it does not try to
                            // advertise while Bluetooth is off; state 3 then tells the host that
                            // Bluetooth is off.
                            binder.stopAdvertising2();
                            bluetoothStateListener.onBluetoothState(3);
                            break;
                        case BluetoothAdapter.ERROR:
                            //蓝牙打开失败
                            AppLogger.info(TAG,"蓝牙打开失败");
                            ReportUtil.reportError(ErrorCode.Error20006.code());
                            bleStateListener.onStop();
                            bluetoothStateListener.onBluetoothState(2);
                            break;
                    }
            }
        }
    };



    /**
     * Holds all GATT, buffer and timer state, and exposes checkBluetoothReady as the entry point
     * that starts a session.
     */
    public class ServiceBinder extends Binder {

        private BluetoothGattCharacteristic readCharacteristic;
        private BluetoothGattCharacteristic writeCharacteristic;
        private BluetoothGattService gattService;
        private BluetoothDevice connectedDevice;
        private BluetoothGattServer gattServer;
        private boolean dualAuthFlag;

        /**
         * Gate data after authentication is collected in receiveBuffer; receivedLength counts the
         * bytes filled so far, and authenticated decides whether a write is added to the buffer at
         * all.
         */
        private int receivedLength = 0;
        private byte[] receiveBuffer = new byte[60]; //二维码接受缓冲
        private boolean authenticated;

        /**
         * Hex strings taken from the last complete packet; sendAuthResponse reads them for the
         * station lookup and the reports.
         */
        private String stationCode;
        private String gateCode;
        private String lineCode;

        public BlueToothService getService() {
            return BlueToothService.this;
        }


        /**
         * 蓝牙是否开启
         * @return true：已开启   false：关闭中或未开启
         */
        public boolean isBluetoothEnabled() {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            if(adapter == null) return false;
            if (((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getState() == BluetoothAdapter.STATE_ON)
                return true;
            AppLogger.info(TAG,"蓝牙未打开");
            return false;
        }

        /**
         * 处理联网返回的二维码数据
         */
        public void onQrDataReceived(QrInfo data) {

            //计算联网耗时
            qrFinishTime = new Date();
            // qrStartTime was stamped by handleQrFailure before the request, so the reported value
            // is the round-trip time in milliseconds.
            long diff = qrFinishTime.getTime()-qrStartTime.getTime(); //时间差 毫秒
            ReportUtil.reportResult("success",diff+"");

            if (data != null) {
                try {
                    AppLogger.info(TAG,"联网组装二维码");
                    QrCodeUtil.parseQr(data); //联网检测二维码数据格式
                    AppLogger.info(TAG,"服务器端返回的数据格式校验OK");
                    if(serviceReady){
                        QrCodeUtil.clearSession();
                    }
                    generateAndShowQr();
                    // The status argument is null, so the saved entry/exit state stays as it was;
                    // the process key and interval are saved so that loadLocalQr can restore the
                    // code later.
                    saveQrFiles(QrCodeUtil.getQrString(),data.getProcessKey(),null,data.getRefreshInterval()+"");
                } catch (QrException e) {
                    if(e.getErrorCode().code() == QrErrorCode.QRCODE_PHONE_TIME_ERROR.code()){
                        timeErrorListener.onPhoneTimeError();
                    }else {
                        AppLogger.warn(TAG,"二维码数据有误:"+e.getMessage());
                    }
                } catch (Exception e){
                    AppLogger.warn(TAG,"二维码组装其他错误:"+e.getMessage());
                }
            }else{
                bleStateListener.onStop();
                AppLogger.info(TAG,"联网返回数据metroQrCodeInfo为null 无生码能力");
                stopAdvertising2();
            }
        }

        /**
         * Writes each argument that is neither null nor empty to its own file. The code, process
         * key and interval are AES-encrypted with userMobile as key, and the status is written as
         * plain text. A write that returns false is logged and the next one still runs; an
         * exception skips all remaining writes.
         */
        private void saveQrFiles(String qrString,String processKey,String status,String interval){
            try{
                if(qrString != null && !qrString.equals("")){
                    String data = AesUtil.encrypt(userMobile,qrString);
                    boolean saveResult = FileUtil.writeFile(data,qrcodePath,mobileHash + payPrefix + "metro_qr.metro");
                    if(!saveResult){ AppLogger.warn(TAG,"保存文件 FILE_NAME_METRO_QRCODE  失败"); }
                }
                if(processKey != null && !processKey.equals("")){
                    String data = AesUtil.encrypt(userMobile,processKey);
                    boolean saveResult = FileUtil.writeFile(data,qrcodePath,mobileHash + payPrefix + "metro_processkey.metro");
                    if(!saveResult){ AppLogger.warn(TAG,"保存文件 FILE_NAME_METRO_PROCESSKEY  失败"); }
                }
                if(status != null && !status.equals("")){
                    boolean saveResult2 = FileUtil.writeFile(status,qrcodePath,mobileHash + "status.metro");
                    if(!saveResult2){ AppLogger.warn(TAG,"保存文件 FILE_NAME_METRO_STATUS  失败"); }
                }
                if(interval != null && !interval.equals("")){
                    String data3 = AesUtil.encrypt(userMobile,interval);
                    boolean saveResult3 = FileUtil.writeFile(data3,qrcodePath,mobileHash + payPrefix + "metro_refreshInterval.metro");
                    if(!saveResult3){ AppLogger.warn(TAG,"保存文件 FILE_NAME_METRO_INTERVAL  失败"); }
                }
            }catch (Exception e){
                AppLogger.warn(TAG,"保存二维码 加密数据 失败:" + e.getMessage());
            }
        }


        /**
         * Runs on the Bluetooth binder thread. The write handler posts its work to the main
         * looper, so the buffer and flags are only changed on one thread.
         */
        private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                // Answers a read with the characteristic's current value, which is the last
                // payload notified to a gate; the requested offset is echoed back.
                gattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,offset,characteristic.getValue());
            }

            // No sendResponse is issued, which matches the write-without-response property of the
            // write characteristic.
            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                AppLogger.warn(TAG,"闸机发过来的数据: "+ ByteUtil.toHex(value));
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        //双向认证请求数据
                        if (value.length == 7 || value.length == 8) {
                            byte[] dataLen = new byte[2];
                            dataLen[0] = value[0];
                            dataLen[1] = value[1];
                            // The two length bytes become a hex string that is parsed base 16,
                            // then 2 is added for the length field itself: {0x00,0x06} gives
                            // "0006", which is 6 + 2 = 8, so it must equal value.length.
                            int dataLenInt = Integer.parseInt(ByteUtil.toHex(dataLen),16) + 2;
                            if(dataLenInt != value.length) return;

                            if(value[2] != 0x33) return;//认证指令头

                            //设置当前过来认证的设备连接信息
                            dualAuthFlag = false;
                            // Only the 8-byte form can ask for dual authentication, by setting
                            // byte 7 to 1; the 7-byte form always counts as single.
                            if(value.length == 8){
                                if(value[7] == 1) dualAuthFlag = true;
                            }
                            connectedDevice = device;
                            deviceConnected = true;

                            connectTime = new Date();
                            ReportUtil.reportReceived(ByteUtil.toHex(value)); //闸机认证数据包已收到
                            // Arms the single-authentication cutoff; advertiseRetryRunnable
                            // decides at run time from dualAuthFlag whether to disconnect.
                            handler.postDelayed(advertiseRetryRunnable,3000L); //设置3000ms后关闭蓝牙连接

                            //蓝牙连接认证已开始
                            bleStateListener.onAuthStart();
                            //蓝牙已连接+1500ms延迟发送二维码
                            Handler handler4 = new Handler(getMainLooper());
                            // The delayed onQrReady fires whether or not the authentication below
                            // succeeds, as long as the service is still running.
                            handler4.postDelayed(new Runnable() {public void run(){
                                if(serviceRunning){
                                    bleStateListener.onQrReady();
                                }
                            }}, 1500L);

                            try{
                                // The reply comes from QrCodeUtil.buildAuthCode and is sent as a
                                // notification (confirm false) on the read characteristic. Only a
                                // successful notify clears the buffer and sets authenticated, so
                                // later writes are taken as packet data. A failed notify gives
                                // record error 2; an exception disconnects and gives record error
                                // 1.
                                BluetoothGattCharacteristic characteristic1 = gattServer.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(readCharacteristicUuid));
                                byte[] buildAuth = QrCodeUtil.buildAuthCode(dualAuthFlag,value);
                                characteristic1.setValue(buildAuth);
                                AppLogger.info(TAG,"蓝牙双向认证成功");
                                boolean r4 = gattServer.notifyCharacteristicChanged(device,characteristic1,false);
                                if(r4){
                                    ReportUtil.reportAuthSent(ByteUtil.toHex(buildAuth)); //发送闸机认证码成功
                                    receivedLength = 0;
                                    authenticated = true;
                                    AppLogger.info(TAG,"发送账户认证码给闸机成功");
                                }else{
                                    AppLogger.warn(TAG,"发送账户认证码给闸机失败");
                                    recordListener.onRecordError(2);
                                }
                            }catch (Exception e){
                                AppLogger.warn(TAG,"蓝牙双向认证失败:"+e.getMessage());
                                disconnectDevice();
                                recordListener.onRecordError(1);
                            }
                        }else if(authenticated){

                            // A chunk that would overflow the 60-byte buffer throws away the
                            // partial packet and ends authentication, so the gate must
                            // authenticate again. For example, 40 bytes held plus a 24-byte chunk
                            // is more than the 20 bytes left, so the packet is reset.
                            if(receivedLength < 0 || value.length > receiveBuffer.length - receivedLength){
                                AppLogger.warn(TAG,"31数据包长度异常超过60字节  长度:"+(receivedLength + value.length));
                                receivedLength = 0;
                                authenticated = false;
                                return;
                            }

                            System.arraycopy(value,0,receiveBuffer,receivedLength,value.length);
                            receivedLength +=  value.length;

                            // The guard above keeps receivedLength from passing 60, so a packet is
                            // processed exactly when the buffer is full.
                            if(receivedLength < 60) return;

                            AppLogger.info(TAG,"31数据包已完整:"+ByteUtil.toHex(receiveBuffer)+",长度:"+receiveBuffer.length);
                            ReportUtil.reportQrData(ByteUtil.toHex(receiveBuffer)); //接收到闸机传过来的二维码数据包31
                            // The decrypted reply holds the type at index 3 and the code at index
                            // 4. A code of 0x6C is also what sendAuthResponse treats as BOM.
                            byte[] response = QrCodeUtil.decryptPacket(receiveBuffer);
                            final byte type = response[3];
                            final byte code = response[4];
                            if(code == 0x6C){
                                // For a 0x6C packet that isPackage is not a maglev packet, station
                                // and gate come from bytes 17–20 on entry or bytes 25–28 on exit.
                                // A 0x6C maglev packet leaves stationCode and gateCode as they
                                // were, because sendAuthResponse uses lineCode for those packets.
                                if(!QrCodeUtil.isMaglevPacket(receiveBuffer)){
                                    if (QrCodeUtil.isMetroEntry(receiveBuffer)) {
                                        //地铁进站
                                        stationCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,17,19));
                                        gateCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,19,21));
                                    } else {
                                        //地铁出站
                                        stationCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,25,27));
                                        gateCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,27,29));
                                    }
                                }
                            }else {
                                // Every other code reads station and gate from bytes 4–7.
                                // copyOfRange excludes its end index, so each field is 2 bytes, or
                                // 4 hex characters.
                                stationCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,4,6));
                                gateCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,6,8));
                            }
                            lineCode = ByteUtil.toHex(Arrays.copyOfRange(receiveBuffer,48,50));

                            // Reset before the reply is posted, so any further write is treated as
                            // a new request and not added to a finished packet.
                            receivedLength = 0;
                            authenticated = false;

                            // Posted as a later main-looper message. It captures device, response,
                            // type and code; receiveBuffer is read when the message runs, and no
                            // new data can have gone into it because authenticated was just
                            // cleared.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // On an error reply, the decrypted response is sent to the
                                    // gate unchanged and record error 3 is reported; a failed
                                    // notify adds record error 4.
                                    if(type == CommandCode.ERROR_RESPONSE){
                                        recordListener.onRecordError(3);
                                        BluetoothGattCharacteristic characteristic = gattServer.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(readCharacteristicUuid));
                                        characteristic.setValue(response);
                                        AppLogger.info(TAG,"发送错误32应答码数据:"+ByteUtil.toHex(response));
                                        boolean r2 = gattServer.notifyCharacteristicChanged(device,characteristic,false);
                                        if(r2){
                                            ReportUtil.reportErrorResponse(ByteUtil.toHex(response));
                                            AppLogger.info(TAG,"发送错误32成功");
                                        }else{
                                            recordListener.onRecordError(4);
                                            AppLogger.warn(TAG,"发送错误32失败");
                                        }
                                        // The 0x6B label shares the default body, so every error
                                        // code ends in refreshQrCode, which checks the stored code
                                        // again.
                                        switch (code){
                                            case 0x6B://强制刷新可能存在的二维码数据
                                            default:
                                                refreshQrCode();
                                                break;
                                        }
                                    }
                                    // A normal reply with code 0x6A, 0x6B or 0x6C is answered
                                    // through sendAuthResponse; any other code sends nothing back.
                                    if(type == 0){
                                        switch (code){
                                            case 0x6A:
                                                sendAuthResponse(device,receiveBuffer,response,code);
                                                break;
                                            case 0x6B:
                                                sendAuthResponse(device,receiveBuffer,response,code);
                                                break;
                                            case 0x6C:
                                                sendAuthResponse(device,receiveBuffer,response,code);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                super.onServiceAdded(status, service);
                if(status == BluetoothGatt.GATT_SUCCESS){
                    AppLogger.info(TAG,"广播服务添加成功 "+service.getUuid().toString()+" status:"+(status == BluetoothGatt.GATT_SUCCESS ? "success":"fail")+" service个数:"+gattServer.getServices().size());
                    //检测gattService服务是否重复添加到GattServer中 设定的service uuid有两个以上时，出异常判定
                    int count = 0;
                    for (BluetoothGattService service1 : gattServer.getServices()) {
                        if(service1.getUuid().equals(UUID.fromString(serviceUuid))){
                            count++;
                        }
                    }
                    if(count > 1){
                        AppLogger.warn(TAG,"诡异的问题：存在" + count + "个相同的服务");
                        ReportUtil.reportError(ErrorCode.Error21002.code());
                        gattServer.clearServices();
                        gattServer.close();
                        gattServer = null;
                        binder.checkBluetoothReady();
                    }else{
                        scheduleAdvertising(); 
                    }
                }else{
                    AppLogger.info(TAG,"广播服务添加失败");
                    advertiseListener.onAdvertiseError(7);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                super.onConnectionStateChange(device, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    AppLogger.info(TAG,"有设备成功连接本机 设备信息:"+device.getAddress()+","+device.getName()+","+device.getType());
                }else if(newState == BluetoothGattServer.STATE_DISCONNECTED){
                    AppLogger.info(TAG,"与设备的连接已断开 设备信息:"+device.getAddress()+","+device.getName()+","+device.getType());
                    deviceConnected = false;
                    authenticated = false;
                }
            }

            /**
            * 发送闸机32应答码
            * 确定进出站状态
            * */
            private void sendAuthResponse(BluetoothDevice device, byte[] receiveBuffer, byte[] response, byte code) {
                AppLogger.info(TAG,"发送正确32应答码数据:"+ByteUtil.toHex(response));
                BluetoothGattCharacteristic characteristic = gattServer.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(readCharacteristicUuid));
                characteristic.setValue(response);
                boolean r3 = gattServer.notifyCharacteristicChanged(device,characteristic,false);
                if(r3){
                    AppLogger.info(TAG,"发送正确32成功 ");
                    ReportUtil.reportCorrectResponse(ByteUtil.toHex(response)); //发送闸机32应答码数据成功
                    String stationName = "未知站点";
                    int type;
                    int InOrOut;
                    boolean isBom = (code == 0x6C);
                    String cardType = QrCodeUtil.getCardType();
                    String stationNo;
                    String gateNo;

                    //-----------------------检查是否是磁浮线报文----------------------
                    if(QrCodeUtil.isMaglevPacket(receiveBuffer)){
                        // A maglev packet is identified by its line code alone, so the gate number
                        // stays empty and the station lookup uses lineCode.
                        stationNo = lineCode;
                        type = 2;
                        gateNo = "";
                        if(QrCodeUtil.isMaglevEntry(receiveBuffer)){
                            //磁浮进站
                            InOrOut = 1;
                        }else{
                            //磁浮出站
                            InOrOut = 2;
                        }
                    }else{
                        stationNo = stationCode;
                        gateNo = gateCode;
                        type = 1;
                        if(QrCodeUtil.isMetroEntry(receiveBuffer)){
                            //地铁进站
                            InOrOut = 1;
                        }else{
                            //地铁出站
                            InOrOut = 2;
                        }
                    }

                    final String finalStationCode = stationNo;
                    final String finalStationGateCode = gateNo;
                    final int finalinOutType = InOrOut;
                    // With no cached list, the bundled StationListData list is used. A station that is
                    // not found, or a parse failure, leaves the name as 未知站点.
                    final String stationCacheInfo = StationSync.loadCache(BlueToothService.this);
                    JSONObject stationCacheJson = null;
                    try{
                        //地铁与磁浮的站点列表Json数据
                        if(stationCacheInfo == null){
                            stationCacheJson = new JSONObject(StationListData.stationListJson);
                        }else{
                            stationCacheJson = new JSONObject(stationCacheInfo);
                        }
                        JSONArray stationsArray = stationCacheJson.getJSONArray("stationList");
                        // The first entry whose trimmed stationNo equals the code wins; the
                        // comparison is an exact, case-sensitive string match against the hex from
                        // ByteUtil.toHex.
                        for (int i=0; i<stationsArray.length(); i++) {
                            JSONObject station = stationsArray.getJSONObject(i);
                            if(station.getString("stationNo").trim().equals(finalStationCode)){
                                stationName = station.getString("stationName").trim();
                                break;
                            }
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        AppLogger.warn(TAG,"站点匹配解析失败  ");
                        stationName = "未知站点";
                    }


                    //回写二维码数据
                    AppLogger.info(TAG,"回写数据到内存 ");
                    // writeBack merges the gate packet into the in-memory code. saveQrFiles then
                    // stores only the new code string and the "in"/"out" status, leaving the
                    // process key and interval files untouched.
                    QrCodeUtil.writeBack(receiveBuffer);
                    if(serviceReady){
                        QrCodeUtil.clearSession();
                    }
                    AppLogger.info(TAG,"回写数据到本地文件 ");
                    String status = (InOrOut == 1) ? "in":"out";
                    saveQrFiles(QrCodeUtil.getQrString(),null,status,null);
                    AppLogger.info(TAG,"开始重新渲染二维码 ");
                    // Renders a 300×300 image with the bundled logo. inOutFlag is updated only
                    // when rendering succeeds, so a failed render keeps the previous flag.
                    byte[] qrImgBytes = QrImageUtil.createQrImage(QrCodeUtil.getQrString(),300, 300, BitmapFactory.decodeResource(getResources(), R.mipmap.qrcode_logo));
                    if(qrImgBytes != null){
                        inOutFlag = InOrOut;
                        qrViewListener.showQrCode(qrImgBytes,inOutFlag);
                    }else{
                        qrViewListener.showQrError();
                    }

                    // Signals ready even when rendering failed and showQrError was shown.
                    bleStateListener.onQrReady();

                    AppLogger.info(TAG,new StringBuilder().append("站点名:").append(stationName).append(",卡类型:").append(cardType).append(",坐车类型:").append((type == 1) ? "地铁" : "磁浮").append(",站点编号：").append(finalStationCode).append(",闸机编号：").append(finalStationGateCode).append(",进出站：").append((finalinOutType == 1) ? "进站" : "出站").append(",是否BOM:").append(isBom ? "是":"不是").toString());
                    verifyTime = new Date();
                    // connectTime was stamped at this connection's authentication request, so diff
                    // is the time from request to confirmed reply in milliseconds.
                    long diff = verifyTime.getTime()-connectTime.getTime(); //时间差 毫秒
                    if(finalinOutType == 1){
                        ReportUtil.reportIn(isBom,finalStationCode+finalStationGateCode,stationName,diff+"",QrCodeUtil.getQrString()); //进站上报
                    }else{
                        ReportUtil.reportOut(isBom,finalStationCode+finalStationGateCode,stationName,diff+"",QrCodeUtil.getQrString()); //出站上报
                    }
                    recordListener.onRecord(stationName,cardType,type,finalStationCode,finalStationGateCode,finalinOutType,isBom, Calendar.getInstance(Locale.CHINA).getTime());

                    //非BOM模式交易，仅磁浮进站验证是否有磁浮生码能力
                    if(!isBom && QrCodeUtil.isMaglevPacket(receiveBuffer) && finalinOutType == 1){
                        if(NetworkUtil.isNetworkAvailable(BlueToothService.this)){
                            AppLogger.info(TAG,"有网络，校验是否有磁浮生码能力");
                            handleQrFailure(2);
                        }else{
                            AppLogger.info(TAG,"无网络，不校验是否有磁浮生码能力");
                        }
                    }
                }else{
                    recordListener.onRecordError(4);
                    AppLogger.warn(TAG,"发送正确32失败");
                }
            }
        };



        /**
         *
         * 联网获取二维码数据
         * */
        @SuppressLint("HandlerLeak")
        private void handleQrFailure(final int type){

            qrStartTime = new Date();

            bleStateListener.onStop(); //回到蓝牙广播未开启之前的状态
            //存在RetryListener时交由其处理
            if(hasRetryListener()){
                retryListener.onRetry(type);
                return;
            }

            if(type == 1){
                loadingListener.onLoadingStart();
                HashMap<String,String> param = new HashMap<>();
                param.put("thirdUid",thirdUid);
                param.put("merchantCode",merchantCode);
                // The anonymous Handler is created on the calling thread, which is the main looper
                // for every caller here, so handleMessage runs there. onLoadingEnd fires for every
                // reply before it is parsed.
                NetworkClient.getInstance().request(BlueToothService.this, ApiConstants.QR_PATH, param, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        loadingListener.onLoadingEnd();
                        JSONObject object = (JSONObject) msg.obj;
                        if (object != null) {
                            try {
                                String errCode = object.getString("errCode");
                                // Only errCode "9999" counts as success. A missing key throws
                                // JSONException, and like an error code or a null reply it ends in
                                // onQrDataReceived(null), which stops advertising.
                                if (errCode.equals("9999")) {
                                    //成功 更新界面二维码
                                    QrInfo data = new QrInfo();
                                    data.setRefreshInterval(Integer.parseInt(object.getString("refreshInterval")));
                                    data.setProcessKey(object.getString("processKey"));
                                    data.setFlag((byte) 0x00);
                                    data.setMobile(object.getString("mobile")+"0");
                                    data.setAccountToken(object.getString("accountToken"));
                                    data.setAccountCertCode(object.getString("accountCertCode"));
                                    data.setChannelMac(object.getString("channelMac"));
                                    data.setReserved("ffff");
                                    data.setCardType(object.getString("cardType"));
                                    data.setDataMac(object.getString("dataMac"));
                                    data.setFactor(object.getString("factor"));
                                    onQrDataReceived(data);
                                } else {
                                    //错误
                                    errorListener.onErrorMessage(object.getString("errMsg"));
                                    onQrDataReceived(null);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                                onQrDataReceived(null);
                            }
                        } else {
                            onQrDataReceived(null);
                        }
                    }
                });
            }else{
                //磁浮生码能力校验
                refreshListener.onRefreshRequest();
            }
        }



        /**
         *  蓝牙广播发送二维码
         *
         * */
        private void generateAndShowQr() {
            byte[] qrImgBytes = QrImageUtil.createQrImage(QrCodeUtil.getQrString(),300, 300, BitmapFactory.decodeResource(getResources(), R.mipmap.qrcode_logo));
            if(qrImgBytes != null){
                qrViewListener.showQrCode(qrImgBytes,inOutFlag);
                AppLogger.info(TAG,"开始发广播");
                setupGattServer();
                AppLogger.info(TAG,"每隔"+QrCodeUtil.refreshInterval+"s 定时检测二维码数据");
                cancelQrRefreshTasks();
                qrRefreshTimer = new Timer();
                qrRefreshTask = new QrRefreshTask();
                qrRefreshTimer.schedule(qrRefreshTask,QrCodeUtil.refreshInterval*1000,QrCodeUtil.refreshInterval*1000);
                ReportUtil.reportQrResult("success","",QrCodeUtil.getQrString());
            }else{
                qrViewListener.showQrError();
                ReportUtil.reportQrResult("fail","",null);
            }
        }

        /**
         * 读取本地缓存的二维码数据
         * */
        private void loadLocalQr(){
            byte[] qrBytes = FileUtil.readBytes(qrFilePath);
            byte[] processKeyBytes = FileUtil.readBytes(processKeyFilePath);
            byte[] interval = FileUtil.readBytes(refreshIntervalFilePath);
            if(qrBytes != null && processKeyBytes != null && interval != null){
                AppLogger.info(TAG,"本地存在二维码数据文件");
                try{
                    String data = AesUtil.decrypt(userMobile,ByteUtil.toUtf8(qrBytes));
                    String processKey = AesUtil.decrypt(userMobile,ByteUtil.toUtf8(processKeyBytes));
                    String refreshInterval = AesUtil.decrypt(userMobile,ByteUtil.toUtf8(interval));
                    //-----获取上次保存的状态
                    byte[] status = FileUtil.readBytes(statusFilePath);
                    // A missing or empty status, or "out", gives 0 and "in" gives 1; any other
                    // text leaves inOutFlag as it was.
                    String s = "";
                    if(status != null){
                        s = ByteUtil.toUtf8(status);
                    }
                    if(s.equals("")) inOutFlag = 0;
                    if(s.equals("in")) inOutFlag = 1;
                    if(s.equals("out")) inOutFlag = 0;
                    QrCodeUtil.restoreQr(data,processKey,Integer.parseInt(refreshInterval));
                    if(serviceReady){
                        QrCodeUtil.clearSession();
                    }
                    generateAndShowQr();
                }catch (QrException e){
                    if(e.getErrorCode().code() == QrErrorCode.QRCODE_PHONE_TIME_ERROR.code()){
                        timeErrorListener.onPhoneTimeError();
                    }else {
                        AppLogger.warn(TAG,"二维码数据错误 或 已过期:"+e.getMessage());
                        handleQrFailure(1);
                    }
                }catch (Exception e){
                    AppLogger.warn(TAG,"解密二维码数据失败 一般由于用户篡改了数据:"+e.getMessage());
                    handleQrFailure(1); //重新联网获取二维码
                }
            }else{
                AppLogger.info(TAG,"本地不存在二维码数据文件");
                // Clearing qrBytes makes refreshQrCode return early until a fetched code is
                // restored.
                QrCodeUtil.qrBytes = null;
                handleQrFailure(1);//当第一次取不到值,拉取二维码并保存
            }
        }




        //检查设备是否支持ble广播代码流程
        // 1.系统是否大于等于安卓5.0
        // 2.本机已开启蓝牙功能
        // 3.配备BLE蓝牙硬件
        // 4.支持低功耗广播
        // 5.NFC未开启
        // 6.设备检测没有问题后加载二维码
        public void checkBluetoothReady(){
            bleStateListener.onStop();

            //check 系统是否大于等于安卓5.0
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AppLogger.info(TAG,"NOT_SUPPORT_BELOW_LOLLIPOP");
                ReportUtil.reportError(ErrorCode.Error20005.code()); //系统不在Android5.0以上
                checkListener.onCheckResult(1);
                return ;
            }

            //check 本机已开启蓝牙功能
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter == null){
                AppLogger.info(TAG,"NOT_SUPPORT_NO_BLUETOOTH");
                checkListener.onCheckResult(2);
                return ;
            }else{
                if(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getState() != BluetoothAdapter.STATE_ON){ //蓝牙未打开
                    AppLogger.info(TAG,"NOT_SUPPORT_BLUETOOTH_NOT_OPEN");
                    checkListener.onCheckResult(3);
                    return ;
                }
            }

            if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
                AppLogger.info(TAG,"NOT_SUPPORT_NO_BLE");
                ReportUtil.reportError(ErrorCode.Error20003.code());
                checkListener.onCheckResult(4);
                return;
            }

            if(bluetoothAdapter.getBluetoothLeAdvertiser() == null){
                AppLogger.info(TAG,"NOT_SUPPORT_NO_BLE_ADVERTISER");
                ReportUtil.reportError(ErrorCode.Error20004.code());
                checkListener.onCheckResult(5);
                return;
            }


            //检查NFC是否开启
            NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if(nfcAdapter != null && nfcAdapter.isEnabled()){
                AppLogger.info(TAG,"NOT_SUPPORT_NFC_IS_ON");
                checkListener.onCheckResult(6);
                return;
            }

            AppLogger.info(TAG,"DEVICE_SUPPORT");

            checkListener.onCheckResult(0);

            //刷新站点
            long perpost = PrefsUtil.getLong(BlueToothService.this, "getStationDate", 0L);
            Date now = new Date();
            long diff = now.getTime()-perpost; //时间差 毫秒
            // One hour is 1000 × 60 × 60 = 3,600,000 ms; a fetch older than that triggers
            // StationSync.sync before the code is loaded.
            long hour = 1000 * 60 * 60;
            if(diff>=hour) StationSync.sync(BlueToothService.this);//距离上次拉取站点信息超1小时
            //加载二维码并开始广播
            binder.loadLocalQr();
        }


        /**
         * Each java.util.Timer runs its tasks on its own background thread. AdvertiseRestartTask
         * therefore starts advertising off the main thread, while QrRefreshTask posts its work to
         * the main looper.
         */
        private  Timer advertiseTimer; //广播重启定时器
        private  AdvertiseRestartTask advertiseRestartTask; //广播重启任务

        private Timer qrRefreshTimer;
        private QrRefreshTask qrRefreshTask;

        /**
         * A cancelled Timer cannot schedule again, so both references are dropped and
         * scheduleAdvertising always creates fresh objects.
         */
        private void cancelAdvertiseTasks(){
            if(advertiseTimer != null){
                advertiseTimer.cancel();
                advertiseTimer = null;
            }
            if(advertiseRestartTask != null){
                advertiseRestartTask.cancel();
                advertiseRestartTask = null;
            }
        }

        /**
         * Same reset for the refresh timer, called by generateAndShowQr before it schedules again
         * and by onDestroy.
         */
        private void cancelQrRefreshTasks(){
            if(qrRefreshTimer != null){
                qrRefreshTimer.cancel();
                qrRefreshTimer = null;
            }
            if(qrRefreshTask != null){
                qrRefreshTask.cancel();
                qrRefreshTask = null;
            }
        }


        /**
         * Does nothing unless Bluetooth is in STATE_ON. Settings, advertise data and scan response
         * are built on the first call and reused, so QrCodeUtil.getManufacturerData is read only
         * once per binder. Advertising is stopped and then started again 100 ms later on the main
         * looper with the same callback.
         */
        private void startAdvertising2(){
            if(isBluetoothEnabled()){
                if (advertiseSettings == null) {
                    AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
                    builder.setConnectable(true);
                    // Connectable so gates can open GATT, with low latency, high power and timeout
                    // 0, so advertising runs until it is stopped.
                    builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                    builder.setTimeout(0);
                    builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
                    advertiseSettings = builder.build();
                }
                if (advertiseData == null) {
                    AdvertiseData.Builder builder = new AdvertiseData.Builder();
                    builder.addManufacturerData(0x4C, QrCodeUtil.getManufacturerData());
                    advertiseData = builder.build();
                }
                if (scanResponseData == null) {
                    AdvertiseData.Builder builder = new AdvertiseData.Builder();
                    builder.setIncludeDeviceName(true);
                    scanResponseData = builder.build();
                }

                ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
                Handler handler3 = new Handler(getMainLooper());
                handler3.postDelayed(new Runnable() {public void run(){
                    ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser().startAdvertising(advertiseSettings,advertiseData,scanResponseData,advertiseCallback);
                }}, 100L);
            }
        }



        /**
         *  创建Ble广播 添加服务
         */
        private void setupGattServer() {
            try {
                if (gattServer == null) {
                    gattServer = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).openGattServer(BlueToothService.this, gattServerCallback);
                }
                if (readCharacteristic == null) {
                    readCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(readCharacteristicUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY| BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
                    readCharacteristic.setValue("");
                }
                if (writeCharacteristic == null) {
                    writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(writeCharacteristicUuid), BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                    writeCharacteristic.setValue("");
                }
                if (gattService == null) {
                    gattService = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    if(!gattService.addCharacteristic(readCharacteristic)){
                        AppLogger.warn(TAG,"添加CharacteristicRead失败");
                        throw new Exception("添加CharacteristicRead失败");
                    }
                    if(!gattService.addCharacteristic(writeCharacteristic)){
                        AppLogger.warn(TAG,"添加CharacteristicWrite失败");
                        throw new Exception("添加CharacteristicWrite失败");
                    }
                }
            
                if(gattServer != null){
                    BluetoothGattService existingService = gattServer.getService(UUID.fromString(serviceUuid));
                    if(existingService == null){
                        AppLogger.info(TAG,"不存在ble服务，创建");
                        //添加服务到GattServer中
                        if (!gattServer.addService(gattService)){
                            AppLogger.warn(TAG,"mBluetoothGattServer添加服务失败");
                            throw new Exception("mBluetoothGattServer添加服务失败");
                        }
                    }else{
                        AppLogger.info(TAG,"已存在ble服务，不创建");
                        scheduleAdvertising();
                    }
                }else{
                    AppLogger.info(TAG,"BluetoothGattServer对象获取不到 为null");
                    bleStateListener.onStop();
                    checkListener.onCheckResult(5);
                }
            } catch (Exception e) {
                AppLogger.warn(TAG,"startBleAdvertiser错误:"+e.getMessage());
                ReportUtil.reportError(ErrorCode.Error21001.code());
                advertiseListener.onAdvertiseError(7);
            }
        }


        /**
         * 定时重启广播功能  开启广播定时器
         */
        private void scheduleAdvertising(){
            if(isBluetoothEnabled()) {
                cancelAdvertiseTasks();
                advertiseTimer = new Timer();
                advertiseRestartTask = new AdvertiseRestartTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
                    // 触发延迟 0
                    advertiseTimer.schedule(advertiseRestartTask , 0);
                } else { 
                    advertiseTimer.schedule(advertiseRestartTask , 0, 10000l);
                }
            }
        }

        private AdvertiseSettings advertiseSettings;
        private AdvertiseData advertiseData;
        private AdvertiseData scanResponseData;
        /**
         * Shared by every start and stop call, so stopAdvertising(advertiseCallback) always ends
         * the advertisement this binder started.
         */
        private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                advertiseListener.onAdvertiseError(1);
                AppLogger.info(TAG,"BLE广播启动成功:"+QrCodeUtil.getDeviceName());
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                ReportUtil.reportError(ErrorCode.Error20007.code());
                // Failure codes go to advertiseListener as 1 to 5; any other error code reaches no
                // listener. Every failure then reruns checkBluetoothReady after 500 ms, which
                // reloads the code and rebuilds advertising from the top.
                if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                    AppLogger.warn(TAG,"广播开启错误,数据大于31个字节");
                    advertiseListener.onAdvertiseError(1);
                }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    AppLogger.warn(TAG,"广播开启错误,没有广播实例");
                    advertiseListener.onAdvertiseError(2);
                }else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    AppLogger.warn(TAG,"广播开启错误,启动一个正在广播的广播");
                    advertiseListener.onAdvertiseError(3);
                }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                    AppLogger.warn(TAG,"广播开启错误,由于内部错误失败");
                    advertiseListener.onAdvertiseError(4);
                }else if(errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    AppLogger.warn(TAG,"广播开启错误,在这个平台上不支持此功能");
                    advertiseListener.onAdvertiseError(5);
                }
                //-----延时500ms重启
                AppLogger.warn(TAG,"启动广播失败 错误码:"+errorCode+",延迟500ms重启");
                Handler handler2 = new Handler(Looper.getMainLooper());
                handler2.postDelayed(new Runnable() {public void run(){
                    if(serviceRunning){
                        binder.checkBluetoothReady();
                    }
                }}, 500L);
            }
        };



        /**
         * Runs on the Timer thread and, unless a gate is connected, restarts advertising through
         * startAdvertising2.
         */
        private class AdvertiseRestartTask extends TimerTask{
            @Override
            public void run() {
                //设备连接时不重启广播
                if(deviceConnected){
                    AppLogger.info(TAG,"设备已建立连接，不重启广播");
                }else{
                    startAdvertising2();
                }
            }
        }

        /**
         * Runs on the Timer thread. serviceRunning is checked again inside the posted runnable,
         * because the service may stop between the post and the run.
         */
        private class QrRefreshTask extends TimerTask{
            @Override
            public void run() {
                if(!serviceRunning) return;
                //自动检测二维码数据，确保二维码新鲜
                AppLogger.info(TAG,"[ 开始自动刷新  检测二维码 ]");
                if(deviceConnected){
                    AppLogger.info(TAG,"与闸机连接未断开 不进行刷新二维码");
                }else{
                    new Handler(Looper.getMainLooper()).post(new Runnable() {public void run(){
                        if(serviceRunning){
                            refreshQrCode();
                        }
                    }});
                }
            }
        }

        /**
         * Needs Bluetooth on and a loaded code. parseQr(null) rechecks the current data: a phone
         * clock error goes to the host, and any other QrException stops BLE and fetches a new
         * code. A successful check changes nothing.
         */
        private void refreshQrCode(){
            AppLogger.info(TAG,"开始自动检测二维码");
            if(isBluetoothEnabled()){
                if(QrCodeUtil.qrBytes == null || QrCodeUtil.qrBytes.length <= 0) return;

                if(serviceReady){
                    QrCodeUtil.clearSession();
                }

                try{
                    //二维码过期或即将过期
                    QrCodeUtil.parseQr(null);
                }catch (QrException e){
                    if(e.getErrorCode().code() == QrErrorCode.QRCODE_PHONE_TIME_ERROR.code()){
                        timeErrorListener.onPhoneTimeError();
                    }else {
                        bleStateListener.onStop();//停止蓝牙广播
                        handleQrFailure(1);
                    }
                }catch (Exception e){
                    AppLogger.warn(TAG,"[校验] 二维码数据其他有误:"+e.getMessage());
                }
            }
        }


        /**
         *  停止定时器，停止广播
         * */
        private void stopAdvertising2(){
            AppLogger.info(TAG,"停止定时器，停止广播");
            authenticated = false;
            cancelAdvertiseTasks();
            if (isBluetoothEnabled()) {
                if(advertiseCallback != null){
                    ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
                }
            }
        }
        
        /**
         * Clears both flags right away instead of waiting for onConnectionStateChange.
         * cancelConnection is issued only when both the server and a device from an authentication
         * request exist.
         */
        private void disconnectDevice(){
            authenticated = false;
            deviceConnected = false;
            if(gattServer != null && connectedDevice != null){
                AppLogger.info(TAG,"开始主动断开与闸机连接");
                gattServer.cancelConnection(connectedDevice);
            }
        }

    }



    @Override
    public void onDestroy() {
        AppLogger.info(TAG, "BlueToothService onDestroy");
        ReportUtil.reset();

        if(binder == null){
            AppLogger.warn(TAG,"Binder为空");
        }
        serviceRunning = false;

        deviceConnected = false;

        unregisterReceiver(bluetoothStateReceiver);

        binder.cancelQrRefreshTasks();

        binder.stopAdvertising2();
        if(binder.gattService != null){
            binder.gattService = null;
        }
        if(binder.gattServer != null){
            binder.gattServer.clearServices();
            binder.gattServer.close();
            binder.gattServer = null;
        }
        handler.removeCallbacks(advertiseRetryRunnable);
        handler = null;
        instance = null;
        super.onDestroy();
    }

    /**
     * Receives 1 when Bluetooth turns on, 2 when the adapter reports an error and 3 when it turns
     * off.
     */
    public interface BluetoothStateListener {
        void onBluetoothState(int state);
    }

    /**
     * Receives the advertise failure codes 1 to 5 from advertiseCallback, and 7 when the GATT
     * service cannot be built or registered.
     */
    public interface AdvertiseStateListener {
        void onAdvertiseError(int errorCode);
    }

    public interface BleStateListener {
        void onQrReady(); //二维码就绪
        void onAuthStart(); //闸机认证开始
        void onStop(); //停止蓝牙广播
    }


    /**
     * onRecordError receives 1 for an authentication exception, 2 for a failed authentication
     * notify, 3 for an error reply from the gate and 4 for a failed reply notify. onRecord's type
     * is 1 for metro or 2 for maglev, and InOutType is 1 for entry or 2 for exit.
     */
    public interface RecordListener {
        //记录站点，卡类型，乘车类型，站点编号，闸机编号,是否是进站，是否BOM，完整时间
        void onRecord(String stationName,String cardType,int type, String stationCode,String gateCode,int InOutType,boolean isBom,Date date);
        //记录错误信息
        void onRecordError(int error);
    }

    /**
     * Receives 0 when the device is ready, or the first failed check from 1 to 6; 5 is also sent
     * when the GATT server cannot be opened.
     */
    public interface CheckListener {
        //检查蓝牙是否可用
        void onCheckResult(int error);
    }

    /**
     * Receives the server's errMsg text when a code fetch returns a non-success errCode.
     */
    public interface ErrorMessageListener {
        void onErrorMessage(String message);
    }

    public interface QrViewListener {
        /**
         * Receives the rendered PNG-free byte image from QrImageUtil together with inOutFlag,
         * which is 0, 1 or 2.
         */
        void showQrCode(byte[] qrBytes, int inOutFlag);
        void showQrError();
    }

    public interface TimeErrorListener {
        /**
         * Called whenever a code check fails with the phone clock error, instead of fetching or
         * clearing the code.
         */
        void onPhoneTimeError();
    }

    public interface LoadingListener {
        /**
         * Brackets the network code fetch; onLoadingEnd fires for every reply, including a null
         * one.
         */
        void onLoadingStart();
        void onLoadingEnd();
    }

    public interface RefreshListener {
        /**
         * Called by handleQrFailure(2) when no retry listener is set, after a maglev entry with
         * network access.
         */
        void onRefreshRequest();
    }

    public interface RetryListener {
        /**
         * Receives the handleQrFailure type: 1 for a code fetch or 2 for a recheck.
         */
        void onRetry(int retryIndex);
    }



}
