package com.tortebex.calderio.api;

import app.calderio.core.CaldeRioSdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.FileDownloadListener;
import com.tortebex.calderio.listener.IDeviceStateChangeListener;
import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.listener.IReportListener;
import com.tortebex.calderio.listener.IReportStatusListener;
import com.tortebex.calderio.listener.ISyncAndProcessListener;
import com.tortebex.calderio.listener.SearchDeviceListener;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.EcdhAuthData;
import com.tortebex.calderio.model.EcdhKeyInfo;
import com.tortebex.calderio.model.EncryptedSessionKey;
import com.tortebex.calderio.model.KcvInfo;
import com.tortebex.calderio.model.KeyInfo;
import com.tortebex.calderio.model.ShowPageInfo;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.model.UIRespInfo;
import com.tortebex.calderio.model.icc.ApduReq;
import com.tortebex.calderio.model.icc.ApduResp;
import com.tortebex.calderio.model.mag.TrackData;
import com.tortebex.calderio.model.picc.EDetectMode;
import com.tortebex.calderio.model.picc.ELedStatus;
import com.tortebex.calderio.model.picc.EM1KeyType;
import com.tortebex.calderio.model.picc.EM1OperateType;
import com.tortebex.calderio.model.picc.EPiccRemoveMode;
import com.tortebex.calderio.model.picc.PiccApduRecv;
import com.tortebex.calderio.model.picc.PiccApduSend;
import com.tortebex.calderio.model.picc.PiccCardInfo;
import com.tortebex.calderio.util.CaldeRioLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

/**
 * <p>The CaldeRioSdk interface provides an abstraction of the CaldeRioSdk layer device
 * operations used by applications to retrieve available devices, connecting to a specific
 * device, various transactions e.g. key injection, pinResult, fileDownLoad etc.
 * and card operations.
 * </p>
 */
public class CaldeRioSdkManager {
    /**
     * Single shared instance. core and appContext are static too, so every manager object works
     * through the same core.
     */
    private static volatile CaldeRioSdkManager instance = null;
    private static CaldeRioSdk core;

    private static Context appContext;

    /**
     * core is built from the static appContext that init sets just before this runs, not from the
     * context argument.
     */
    private CaldeRioSdkManager(Context context) {
        core = new CaldeRioSdk(appContext);
    }

    /**
     * Does not touch core. A manager made this way works only once init has created the static
     * core.
     */
    public CaldeRioSdkManager() {
    }

    /**
     * Calls init only the first time. Later calls ignore the context and return the existing
     * instance.
     */
    public static CaldeRioSdkManager getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Creates a manager without building core, so core is present only if init has run at some
     * point.
     */
    public static CaldeRioSdkManager getInstance() {
        if (instance == null) {
            instance = new CaldeRioSdkManager();
        }
        return instance;
    }

    /**
     * CaldeRioSdkManager singleton initialize method, it creates a new CaldeRioSdkManager if there is no one,
     * otherwise it creates the SDK core if that is missing.
     *
     * @param context
     */
    public synchronized static void init(Context context) {
        // appContext must be set before the constructor below, which reads it to build core. It
        // holds the application context, so an Activity passed in is not kept.
        appContext = context.getApplicationContext();

        // When both instance and core already exist, a repeat init only updates appContext and
        // logging. core is not rebuilt.
        if (instance == null) {
            instance = new CaldeRioSdkManager(context.getApplicationContext());
        } else if (core == null) {
            core = new CaldeRioSdk(context.getApplicationContext());
        }
    }

    /**
     * Kick off a search for available devices.
     *
     * @param listener SearchDeviceListener to receive the call back data
     * @param timeout Duration for search, in millisecond.
     */
    public int searchDevices(SearchDeviceListener listener, long timeout) {
        return core.startBtScan(listener, timeout);
    }

    /**
     * Stop searching for available devices.
     */
    public void stopSearchingDevice() {
        core.stopBtScan();
    }

    /**
     * Query CaldeRioSdk connection status
     * @return true means connection is good, false otherwise.
     */
    public boolean isConnected() {
        // Not synchronized, so the status can be polled while another thread holds this manager's
        // lock.
        return core.isConnected();
    }

    /**
     * Query whether conenction type CaldeRioSdk bounded to is connected
     * @param type
     * @return true means the type is connected, false otherwise.
     */
    public boolean isConnected(DeviceInfo.CommType type) {
        return core.isConnectedByType(type);
    }

    /**
     * Get connected USB device.
     * @return List<{@link DeviceInfo}>
     */
    @SuppressLint("NewApi")
    public List<DeviceInfo> getUsbDevice() {
        return core.listUsbDevices();
    }

    /**
     * Get connected device which can communication with SDK core.
     * @return {@link DeviceInfo}
     */
    public DeviceInfo getConnectedDevice() {
        return core.getConnectedDevice();
    }

    /**
     * Connect to a device, with a timeout of 20 seconds.
     * @param device connected device instance
     * @return int
     */
    public synchronized int connect(DeviceInfo device) {
        // Clears the encrypted flag that connect(device, keyPair) may have left set, so this
        // connection runs unencrypted.
        core.setEncrypted(false);
        // 20 * 1000 is 20000 ms, the 20-second timeout in the doc.
        return core.connect(device, 20 * 1000);
    }

    /**
     * Connecting to an encryption device, with a timeout of 20 seconds.
     * KeyPair is the RSA key pair used for encrypted transaction.
     *
     * @param device
     * @param keyPair
     * @return int, 9001 if the private exponent is longer than 256 bytes
     */
    public synchronized int connect(@NonNull DeviceInfo device, @NonNull KeyPair keyPair) {
        // Throws ClassCastException if the private key is not an RSA key.
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        // The length is that of the exponent's magnitude, without the sign byte that its
        // two's-complement form adds when the top bit is set: at most 256 bytes for 2048 bits.
        int modeLength = (privateKey.getPrivateExponent().bitLength() + 7) / 8;
        // Returns before touching core, so on 9001 the encrypted flag and key pair from earlier
        // calls stay as they were.
        if (modeLength > 256)
            return 9001;
        core.setEncrypted(true);
        core.setKeyPair(keyPair);
        return core.connect(device, 20 * 1000);
    }

    /**
     * Connect to device.
     * @param device connected device instance
     * @param timeout timeout value for establish comm, in millisecond
     * @return int
     */
    public synchronized int connect(DeviceInfo device, int timeout) {
        // Same as the 20-second connect, but the timeout comes from the caller in milliseconds.
        core.setEncrypted(false);
        return core.connect(device, timeout);
    }

    /**
     * This method can be used for special communication mode. Caller shall provide an IComm implementation instance.
     * @param comm
     * @return int
     */
    public synchronized int connect(IComm comm) {
        // Custom transports also start unencrypted.
        core.setEncrypted(false);
        return core.connectCustomComm(comm);
    }

    /**
     *  BETA connect the device with inited comm obj
     *  Add timeout parameter
     *  You should new {@link com.pax.gl.commhelper.IComm} object by yourself or you can choose to use {@link com.pax.gl.commhelper.impl.PaxGLComm}
     * @see CaldeRioSdk#connectCustomComm(IComm, int)
     * @param comm Communication object, e.g. bluetooth
     * @param timeout Settings connection timeout (exceeded timeout disconnect automatically)
     * @return Connect the result
     */
    public synchronized int connect(IComm comm, int timeout) {
        core.setEncrypted(false);
        return core.connectCustomComm(comm, timeout);
    }

    /**
     * BETA connect the device with inited comm obj
     * You should new {@link com.pax.gl.commhelper.IComm} object by yourself or you can choose to use {@link com.pax.gl.commhelper.impl.PaxGLComm}
     *
     * @see CaldeRioSdk#connectCustomComm(IComm, int)
     * @see CaldeRioSdk#setKeyPair(KeyPair)
     * @param comm Communication object, e.g. bluetooth
     * @param keyPair non-transparent encryption transmission, must have keyPair
     * @return Connect the result, 9001 if the private exponent is longer than 256 bytes
     */
    public synchronized int connect(IComm comm, KeyPair keyPair) {
        return connect(comm, keyPair, 20 * 1000);
    }

    /**
     * BETA connect the device with inited comm obj
     * Add timeout parameter
     * You should new {@link com.pax.gl.commhelper.IComm} object by yourself or you can choose to use {@link com.pax.gl.commhelper.impl.PaxGLComm}
     * @see CaldeRioSdk#connectCustomComm(IComm, int)
     * @see CaldeRioSdk#setKeyPair(KeyPair)
     * @param comm Communication object, e.g. bluetooth
     * @param keyPair non-transparent encryption transmission, must have keyPair
     * @param timeout Settings connection timeout (exceeded timeout disconnect automatically)
     * @return Connect the result, 9001 if the private exponent is longer than 256 bytes
     */
    public synchronized int connect(IComm comm, KeyPair keyPair, int timeout) {
        // Same exponent-length check as connect(DeviceInfo, KeyPair), before the flag and key pair
        // are set.
        if ((((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent().bitLength() + 7) / 8 > 256) {
            return 9001;
        }
        core.setEncrypted(true);
        core.setKeyPair(keyPair);
        return core.connectCustomComm(comm, timeout);
    }

    /**
     * Connect peripheral reader methods
     * @return int
     */
    public synchronized int exReaderConnect() { return core.connectExReader(); }

    /**
     * Disconnect peripheral reader methods
     * @return int
     */
    public synchronized int exReaderDisconnect() {
        return core.disconnectExReader();
    }

    /**
     * This method is used for restarting the CaldeRioSdk.
     * @return int
     */
    public synchronized int reboot() {
        return core.rebootDevice();
    }

    public synchronized int setData(DataModel.DataType type, byte[] data, ByteArrayOutputStream response) {
        return core.setData(type, data, response);
    }

    public synchronized int setData(DataModel.DataType type, List<TLVDataObject> dataList, ByteArrayOutputStream response) {
        return core.setTlvData(type, dataList, response);
    }

    public synchronized int getData(DataModel.DataType type, byte[] tags, ByteArrayOutputStream data) {
        return core.getData(type, tags, data);
    }

    public synchronized int getData(DataModel.DataType type, List<byte[]> tags, List<TLVDataObject> dataList) {
        return core.getTlvData(type, tags, dataList);
    }

    public synchronized int replaceData(DataModel.DataType type, byte[] data, ByteArrayOutputStream response) {
        return core.replaceData(type, data, response);
    }

    /**
     * This method is used for disconnect device
     * @return int
     */
    public synchronized int disconnect() {
        // The flag is cleared before the disconnect request and stays cleared whatever disconnect
        // returns.
        core.setEncrypted(false);
        return core.disconnect();
    }

    /**
     * This method is used for disconnect device, with a designated timeout time for device reply
     * @param timeout
     * @return int
     */
    public synchronized int disconnect(int timeout) {
        core.setEncrypted(false);
        return core.disconnectWithTimeout(timeout);
    }

    /**
     * Registers the listener for device state changes.
     */
    public void registerDisconnectStateListener(IDeviceStateChangeListener listener) {
        // Listener setters are not synchronized and replace the previous listener instead of
        // adding to it.
        core.setDeviceStateListener(listener);
    }

    /**
     * Removes the device state listener.
     */
    public void unregisterDisconnectStateListener() {
        core.setDeviceStateListener(null);
    }

    /**
     * Register the report listener
     * @param listener
     */
    public void registerReportListener(IReportListener listener) {
        // Replaces any earlier report listener. The deprecated startTransaction(listener) writes
        // to the same slot.
        core.setReportListener(listener);
    }

    /**
     * Register the report status listener
     * @param listener
     */
    public void registerReportStatusListener(IReportStatusListener listener) {
        core.setReportStatusListener(listener);
    }

    /**
     * This method is used for start a transaction
     * @return int
     */
    public synchronized int startTransaction() {
        return core.startTransaction();
    }

    /**
     * This method is used for start a transaction with a registering report to the transaction listener
     * @param listener
     * @return int
     */
    @Deprecated
    public synchronized int startTransaction(IReportListener listener) {
        // Overwrites the listener set by registerReportListener, for this transaction and later
        // ones.
        core.setReportListener(listener);
        return core.startTransaction();
    }

    /**
     * This method is used for finish a transaction
     * @return int
     */
    public synchronized int completeTransaction() {
        return core.completeTransaction();
    }

    /**
     * This method is used for clearing all transaction data from the CaldeRioSdk
     * @return int
     */
    public synchronized int clearTransData() {
        return core.clearTransactionData();
    }

    /**
     * This method is used for sending cancel operation to the CaldeRioSdk
     * @return int
     */
    public int sendCancel() {
        // Not synchronized, so a cancel can be sent while another thread is inside a synchronized
        // call on this manager.
        return core.cancelOperation();
    }

    /**
     * This method is used for increase KSN from the CaldeRioSdk
     * @param keyIndex
     * @return int
     */
    public synchronized int increaseKSN(byte keyIndex) {
        return core.increaseKsn(keyIndex);
    }

    /**
     * This method is used for obtaining information (KSNs, kcvs and so on) for any keyID
     *
     * @param keyType key type
     * @param keyID key id
     * @param keyInfo buffer to get key info from CaldeRioSdk
     * @return int
     */
    public synchronized int getKeyInfo(byte keyType,byte keyID,ByteArrayOutputStream keyInfo) {
        return core.getKeyInfo(keyType, keyID, keyInfo);
    }

    /**
     * This method is used for getting pinResult block
     * @param pinKeyId CaldeRioSdk pinkey index
     * @param pinBlock pin block pinResult
     * @param pinKsn pin block KSN
     * @return int
     */
    public synchronized int getPinBlock(String pinKeyId, ByteArrayOutputStream pinBlock,  ByteArrayOutputStream pinKsn) {
        // A null or empty id is sent as a null key id, not as an empty array.
        if (TextUtils.isEmpty(pinKeyId))
            return core.getPinBlock(null, pinBlock, pinKsn);
        // getBytes encodes with the platform default charset.
        return core.getPinBlock(pinKeyId.getBytes(), pinBlock, pinKsn);
    }

    /**
     * This method is used for getting pinResult block
     * @param pinKeyIdData CaldeRioSdk pinkey index
     * @param pinBlock pin block pinResult
     * @param pinKsn pin block KSN
     * @return int
     */
    public synchronized int getPinBlock(byte[] pinKeyIdData, ByteArrayOutputStream pinBlock,  ByteArrayOutputStream pinKsn) {
        return core.getPinBlock(pinKeyIdData, pinBlock, pinKsn);
    }

    /**
     * Calculates the PIN block with the same request as getPinBlock; the answer carries the cipher
     * and the KSN with their lengths.
     * @see CaldeRioSdk#calcPinBlock(String, ByteArrayOutputStream, ByteArrayOutputStream)
     * @param reqData the account information required for PIN encryption
     * @param respData the encrypted PIN block
     * @param pinBlockData the KSN of the encrypted PIN block
     * @return int
     */
    public synchronized int calcPinBlock(final String reqData, final ByteArrayOutputStream respData, final ByteArrayOutputStream pinBlockData) {
        return core.calcPinBlock(reqData, respData, pinBlockData);
    }

    /**
     * This method is used for encrypting data
     * @param indata indata
     * @param encryptedData encrypted data
     * @return int
     */
    public synchronized int encryptData(byte[] indata, ByteArrayOutputStream encryptedData) {
        return core.encryptDataToStream(indata, encryptedData);
    }

    /**
     * This method is used for getting mac
     * @param indata indata
     * @param encryptedMac mac
     * @return int
     */
    public synchronized int calcMAC(byte[] indata, ByteArrayOutputStream encryptedMac) {
        return core.calculateMac(indata, encryptedMac);
    }

    public synchronized int PedCaRead(byte CAId, ByteArrayOutputStream CAData) {
        return core.readPedCa(CAId, CAData);
    }

    public synchronized int PedCaRecover(byte CAId, byte oldPedKbp, byte[] CAData, ByteArrayOutputStream pedResult) {
        return core.recoverPedCa(CAId, oldPedKbp, CAData, pedResult);
    }

    /**
     * <p>
     *     This method is to show a specified page UI
     * </p>
     * @param param  page parameter
     * @param timeToHold  delay time
     * @param pageInfoList  page info list
     * @return int
     */
    public synchronized int showPage(String param, int timeToHold, List<ShowPageInfo> pageInfoList) {
        return core.showPage(param, timeToHold, pageInfoList);
    }

    public synchronized int showPage(String param, int timeToHold, List<ShowPageInfo> pageInfoList, UIRespInfo uiRespInfo) {
        return core.showPageWithResponse(param, timeToHold, pageInfoList, uiRespInfo);
    }

    public synchronized int showPage(String param, int timeToHold, int backPageNo, int scrPageNo, List<ShowPageInfo> pageInfoList, UIRespInfo uiRespInfo) {
        return core.showPageNew(param, timeToHold, backPageNo, scrPageNo, pageInfoList, uiRespInfo);
    }

    /**
     *  Shows the data to the user and responds
     * @see CaldeRioSdk#showPageMultiTuple(String, int, List, UIRespInfo)
     * @param title The title of the page
     * @param timeout timeout Time (unit: seconds, automatically exit data display when the value is exceeded)
     * @param showPageDataList Data to be displayed in the UI, each page with its attribute map
     * @param respInfo Responding to a user's click event object
     * @return Request result
     */
    public synchronized int showPageMultiTuple(final String title, final int timeout, final List<ShowPageInfo> showPageDataList, final UIRespInfo respInfo) {
        return core.showPageMultiTuple(title, timeout, showPageDataList, respInfo);
    }

    /**
     * <p>
     *     This method is used for downloading file
     * </p>
     * @param inpath  file path
     * @param fileName file name shown on the device
     * @return int
     */
    @Deprecated
    public synchronized int fileDownLoad(String inpath, String fileName, FileDownloadListener listener) {
        return core.downloadFileChecked(inpath, fileName, listener);
    }

    public synchronized int fileDownLoad(String inpath, FileDownloadListener listener) {
        return core.downloadFile(inpath, listener);
    }

    public synchronized int fileDownLoad(String inpath, FileDownloadListener listener, String fileName) {
        // The path is wrapped as a file Uri so path downloads also go through downloadUri, with
        // the file name passed along.
        Uri uri = Uri.fromFile(new File(inpath));
        return core.downloadUri(uri, fileName, listener);
    }

    public synchronized int fileDownLoad(Uri uri, FileDownloadListener listener) {
        // Uri downloads pass no name, so the Uri's last segment is used.
        return core.downloadUri(uri, null, listener);
    }

    /**
     * This method is used for format device file system.
     * @return int
     */
    public synchronized int fileFormat() {
        return core.formatFile();
    }

    /**
     * This method is used for running third party APP
     * @param appName third party app name
     * @param userData input data
     * @param maxTime run overtime
     * @param response response data
     * @return int
     */
    public synchronized int runThirdPartyApp(String appName, String userData, int maxTime, ByteArrayOutputStream response) {
        return core.runThirdPartyApp(appName, userData, maxTime, response);
    }

    /**
     * Switch communication mode
     * @param commType CaldeRioSdk comm type
     * @return int
     */
    public synchronized int switchCommMode(DataModel.ProtocolType commType) {
        return core.switchCommMode(commType);
    }

    /**
     * <p>
     * This method is used for load key
     * </p>
     * @param keyInfo    Using {@link com.tortebex.calderio.model.KeyInfo}
     * @param kcvInfo    Using {@link com.tortebex.calderio.model.KcvInfo}
     * @return int
     */
    public synchronized int writeKey(KeyInfo keyInfo,KcvInfo kcvInfo, int timeout) {
        return core.writeKey(keyInfo, kcvInfo, timeout);
    }

    /**
     * Write an AES key to the key unit
     * @see CaldeRioSdk#writeAesKey(KeyInfo, KcvInfo, int)
     * @param keyInfo The key information object
     * @param kcvInfo Verify key object
     * @param timeout the timeout of the key writing, in seconds
     * @return Request result
     */
    public synchronized int writeAesKey(final KeyInfo keyInfo, final KcvInfo kcvInfo, int timeout) {
        return core.writeAesKey(keyInfo, kcvInfo, timeout);
    }

    /**
     * Gets the value of the key check element
     * @see CaldeRioSdk#getKcv(int, byte, byte, byte[], ByteArrayOutputStream)
     * @param kMod Generate key verification element mode (value: 1, 2)
     * @param kid The key id
     * @param key Key algorithm type (0x00 DES, 0x01 AES, 0x02 HMAC)
     * @param data  data(if kMod=2, this field must be stated)
     * @param kcv The key check element header(if kMod=2, this field must be stated)
     * @return Request result
     */
    public synchronized int getKcv(final int kMod, final byte kid, final byte key, final byte[] data, final ByteArrayOutputStream kcv) {
        return core.getKcv(kMod, kid, key, data, kcv);
    }

    /**
     * <p>
     * This method is used for load TIK
     * </p>
     * @param keyIndex     key index
     * @param keyType      key type
     * @param keyValue     key value
     * @param checksum     check sum
     * @param kcvInfo      using {@link com.tortebex.calderio.model.KcvInfo}
     * @return int
     */
    public synchronized int writeTIK(byte keyIndex, byte keyType, byte[] keyValue, byte[] checksum, KcvInfo kcvInfo, int timeout) {
        return core.writeTik(keyIndex, keyType, keyValue, checksum, kcvInfo, timeout);
    }

    /**
     * <p>
     * get session key
     * </p>
     * @return int
     */
    public synchronized int getRandSessionKey(int mainKeyIndex,byte mainKeyType , byte sessionKeyIndex, byte sessionKeyType, int sessionKeyUsageType,int timeout, EncryptedSessionKey key) {
        return core.getRandomSessionKey(mainKeyIndex, mainKeyType, sessionKeyIndex, sessionKeyType, sessionKeyUsageType, timeout, key);
    }

    public synchronized int writeEncTIK(byte keyIndex, byte keyType, byte[] keyValue, byte[] checksum, KcvInfo kcvInfo, int timeout) {
        return core.writeEncryptedTik(keyIndex, keyType, keyValue, checksum, kcvInfo, timeout);
    }

    /**
     * This method returns the SDK version name
     *
     * @return versionName
     */
    public String getVersionName() {
        return core.getSdkVersion();
    }

    /**
     * This method returns the SDK version code
     * @return versionCode
     */
    public int getVersionCode() {
        return core.getSdkVersionCode();
    }

    /**
     * This method is to open debug mode
     * @param isDebug
     */
    public void setDebugMode(boolean isDebug) {
        CaldeRioLogger.getInstance().setEnabled(isDebug);
    }

    /**
     * This method is to download key from RKI
     * @param host key server host
     * @param port key server port
     * @param iUpdateKeyStatusListener iUpdateKeyStatusListener
     **/
    public synchronized int rkiRemoteKeyDownLoad(String host,String port, IRKIStatusListener iUpdateKeyStatusListener) {
        return core.initRki(host, port, iUpdateKeyStatusListener);
    }

    /**
     * This method is to unbind the device from RKI
     * @param host key server host
     * @param port key server port
     * @param iUpdateKeyStatusListener iUpdateKeyStatusListener
     **/
    public synchronized int rkiUnBindDevice(String host,String port, IRKIStatusListener iUpdateKeyStatusListener) {
        return core.verifyRki(host, port, iUpdateKeyStatusListener);
    }

    /**
     * This method is to download offline key file
     * @param filePath filePath
     * @param iUpdateKeyStatusListener iUpdateKeyStatusListener
     **/
    public synchronized int rkiInjectOfflineKey(String filePath, IRKIStatusListener iUpdateKeyStatusListener) {
        return core.injectRkiFile(filePath, iUpdateKeyStatusListener);
    }

    /**
     * This method is to download offline key file
     * @param fileUri
     **/
    public synchronized int rkiInjectOfflineKey(Uri fileUri, IRKIStatusListener listener) {
        return core.injectRkiUri(fileUri, listener);
    }

    /**
     * This method is to get RKI certs
     * @param listener listener
     **/
    public synchronized int rkiGetCertList(StringBuffer certList, IRKIStatusListener listener) {
        return core.getRkiCert(certList, listener);
    }

    /**
     * <p>
     * This method is used to open picc
     * only use this method to open picc
     * </p>
     *
     * @return int result
     */
    public int piccOpen() {
        // Card reader calls from here on do not take this manager's lock, so they can interleave
        // with the synchronized transaction and key calls.
        return core.openPicc();
    }

    /**
     * <p>
     * This method is used to detect picc
     * only use this method to detect picc
     * </p>
     *
     * @param mode     detect mode
     * @param cardInfo card info
     * @return int result
     */
    public int piccDetect(EDetectMode mode, PiccCardInfo cardInfo) {
        return core.detectPicc(mode, cardInfo);
    }

    /**
     * <p>
     * This method is used to remove picc
     * only use this method to remove picc
     * </p>
     *
     * @return int result
     */
    public int piccRemove(EPiccRemoveMode mode, byte removeTimeout) {
        return core.removePicc(mode, removeTimeout);
    }

    /**
     * <p>
     * This method is used to close picc
     * only use this method to close picc
     * </p>
     *
     * @return int result
     */
    public int piccClose() {
        return core.closePicc();
    }

    /**
     * <p>
     * This method is used to picc m1 authority
     * only use this method to picc m1 authority
     * </p>
     *
     * @param keyType      key type
     * @param blockNo      block no
     * @param authPassword auth password
     * @param snr          snr number
     * @return int result
     */
    public int piccM1Authority(EM1KeyType keyType, byte blockNo, byte[] authPassword, byte[] snr) {
        return core.m1Authenticate(keyType, blockNo, authPassword, snr);
    }

    /**
     * <p>
     * This method is used to picc m1 read block
     * only use this method to picc m1 read block
     * </p>
     *
     * @param blockNo    block no
     * @param blockValue block value
     * @return int result
     */
    public int piccM1ReadBlock(byte blockNo, byte[] blockValue) {
        return core.m1ReadBlock(blockNo, blockValue);
    }

    /**
     * <p>
     * This method is used to picc m1 write block
     * only use this method to picc m1 write block
     * </p>
     *
     * @param blockNo    block no
     * @param blockValue block value
     * @return int result
     */
    public int piccM1WriteBlock(byte blockNo, byte[] blockValue) {
        return core.m1WriteBlock(blockNo, blockValue);
    }

    /**
     * <p>
     * This method is used to operate picc block
     * only use this method to picc m1 operate block
     * </p>
     *
     * @param operateType operate type
     * @param blockNo     block no
     * @param password    password
     * @param dstBlockNo  dst block no
     * @return int result
     */
    public int piccM1Operate(EM1OperateType operateType, byte blockNo, byte[] password, byte dstBlockNo) {
        return core.m1Operate(operateType, blockNo, password, dstBlockNo);
    }

    /**
     * <p>
     * This method is used to set picc light
     * only use this method to set picc light
     * </p>
     *
     * @param onTime on times
     * @param status {@link ELedStatus}
     * @return int result
     */
    public int piccLight(byte onTime, ELedStatus status) {
        return core.setPiccLight(onTime, status);
    }

    /**
     * <p>
     * This method is used to exchange apdu command with picc
     * only use this method to exchange apdu command with picc
     * </p>
     *
     * @param send input send data
     * @param recv out recv data
     * @return int result
     */
    public int piccCmdExchange(PiccApduSend send, PiccApduRecv recv) {
        return core.piccExchange(send, recv);
    }

    /**
     * <p>
     * This method is used to open mag
     * only use this method to open mag
     * </p>
     *
     * @return int result
     */
    public int msrOpen() {
        return core.openMag();
    }

    /**
     * <p>
     * This method is used to close mag
     * only use this method to close mag
     * </p>
     *
     * @return int result
     */
    public int msrClose() {
        return core.closeMag();
    }

    /**
     * <p>
     * This method is used to reset mag
     * only use this method to reset mag
     * </p>
     *
     * @return int result
     */
    public int msrReset() {
        return core.resetMag();
    }

    /**
     * <p>
     * This method is used magSwiped
     * only use this method to magSwiped
     * </p>
     *
     * @return int result
     */
    public int msrSwiped() {
        return core.magSwiped();
    }

    /**
     * <p>
     * This method is used to read mag
     * only use this method to read mag
     * </p>
     *
     * @param track1 track1
     * @param track2 track2
     * @param track3 track3
     * @return int result
     */
    public int msrRead(TrackData track1, TrackData track2, TrackData track3) {
        return core.readMagTracks(track1, track2, track3);
    }

    /**
     * <p>
     * This method is used to read mag status
     * only use this method to read mag status
     * </p>
     *
     * @return int result
     */
    public int msrReadStatus() {
        return core.readMagStatus();
    }

    /**
     * <p>
     * This method is used to open icc
     * only use this method to open icc
     * </p>
     *
     * @param cardSlot card slot
     * @return int result
     */
    public int iccOpen(byte cardSlot) {
        return core.openIcc(cardSlot);
    }

    /**
     * <p>
     * This method is used to close icc
     * only use this method to close icc
     * </p>
     *
     * @param cardSlot card slot
     * @return int result
     */
    public int iccClose(byte cardSlot) {
        return core.closeIcc(cardSlot);
    }

    /**
     * <p>
     * This method is used to detect icc
     * only use this method to detect icc
     * </p>
     *
     * @param cardSlot card slot
     * @return int result
     */
    public int iccDetect(byte cardSlot) {
        return core.detectIcc(cardSlot);
    }

    /**
     * <p>
     * This method is used to icc apdu command
     * only use this method to icc apdu command
     * </p>
     *
     * @param cardSlot card slot
     * @param sendApdu send apdu
     * @param recvApdu recv apdu
     * @return int result
     */
    public int iccCmdExchange(byte cardSlot, byte mode, ApduReq sendApdu, ApduResp recvApdu) {
        return core.iccExchange(cardSlot, mode, sendApdu, recvApdu);
    }

    /**
     * <p>
     * This method is used to icc apdu command
     * only use this method to icc apdu command
     * </p>
     *
     * @param cardSlot card slot
     * @param sendApdu send apdu
     * @param recvApdu recv apdu
     * @return int result
     */
    public int iccCmdExchangeStatus(byte cardSlot, ApduReq sendApdu, ApduResp recvApdu) {
        return core.iccExchangeStatus(cardSlot, sendApdu, recvApdu);
    }

    /**
     * <p>
     * This method is used to init icc apdu command
     * only use this method to init icc apdu command
     * </p>
     *
     * @param cardSlot       card slot
     * @param cardVoltageCls card voltage cls
     * @param cardClockCls   card clock cls
     * @param baudRateDivide baud rate divide
     * @param currentDivide  current divide
     * @param reserved       reserved
     * @return int result
     */
    public int iccInit(byte cardSlot, byte cardVoltageCls, byte cardClockCls, byte baudRateDivide, byte currentDivide,
                       byte[] reserved) {
        return core.initIcc(cardSlot, cardVoltageCls, cardClockCls, baudRateDivide, currentDivide, reserved);
    }

    /**
     * Buzzer alarm
     * @see CaldeRioSdk#beep(short, short, byte)
     * @param hz Frequency value
     * @param duration duration of the sound, 10 to 10000 ms
     * @param volume volume, 0 to 100
     * @return Request result
     */
    public synchronized int beep(final short hz, final short duration, final byte volume) {
        return core.beep(hz, duration, volume);
    }

    /**
     * EcdhAuth interface
     * @see CaldeRioSdk#ecdhDeriveWorkKey(EcdhAuthData, List, EcdhAuthData, List)
     * @param hostData The main host data
     * @param ecdhKeyInfoIn Incoming data
     * @param slaveData Secondary host data
     * @param ecdhKeyInfoOut Outgoing data
     * @return Request result
     */
    public synchronized int authEcdhDeriveWorkKey(final EcdhAuthData hostData, final List<EcdhKeyInfo> ecdhKeyInfoIn,
                                                  final EcdhAuthData slaveData, final List<EcdhKeyInfo> ecdhKeyInfoOut) {
        return core.ecdhDeriveWorkKey(hostData, ecdhKeyInfoIn, slaveData, ecdhKeyInfoOut);
    }

    /**
     * Not synchronized, like the card reader calls.
     */
    public int syncAndProcessTask(String sn, int posFunction, ISyncAndProcessListener listener) {
        return core.syncAndProcessSmartLanding(sn, posFunction, listener);
    }

    public synchronized int getCardBinIndex(byte[] cardNo, ByteArrayOutputStream outBinIndex) {
        return core.getCardBinIndex(cardNo, outBinIndex);
    }

    public synchronized int checkCardLuhn() {
        return core.checkCardLuhn();
    }

}
