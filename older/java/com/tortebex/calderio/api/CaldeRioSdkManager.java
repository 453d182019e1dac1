package com.tortebex.calderio.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.pax.gl.commhelper.IComm;
import com.tortebex.calderio.connection.PosConnection;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.FileDownloadListener;
import com.tortebex.calderio.listener.IDeviceStateChangeListener;
import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.listener.IReportListener;
import com.tortebex.calderio.listener.IReportStatusListener;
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
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

/*
 * A single instance of this interface needs to be used to use the CaldeRioSdk for connection, task execution, etc.
 * tips：
 * 1. Do not create multiple CaldeRioSdkManager objects or CaldeRioSdkManager objects will be inconsistent, which may cause unexpected problems.
 * 2. Unless a toast is triggered via the showPage interface, no toasts or notifications are displayed by default.
 *
 * 使用EasyLinkSdk连接、执行任务等需要使用此接口的单例对象
 * 小技巧：
 * 1. 不要创建多个EasyLinkSdkManager对象，否则EasyLinkSdkManager对象之间会不一致，从而可能造成意想不到的问题；
 * 2. 除非通过showPage接口触发弹窗，否则默认不显示任何弹窗或通知
 */
public class CaldeRioSdkManager {
    /**
     * Every public call is forwarded to this one PosConnection. Connection state, the encryption
     * flag, the key pair and the registered listeners are therefore shared by every caller of the
     * singleton.
     */
    private PosConnection sdkCore;
    private Context context;
    /**
     * Set once by createInstance and never cleared or replaced. The Context passed on the first
     * getInstance call decides the application context for the rest of the process.
     */
    private static volatile CaldeRioSdkManager instance;

    /**
     * Private so that getInstance is the only way in. A second manager would own a second
     * PosConnection with its own, separate connection state.
     */
    private CaldeRioSdkManager(Context context) {
        this.context = context;
        sdkCore = new PosConnection(context);
    }

    /**
     * The first null check is not locked, so the class lock is not taken on every call.
     * createInstance repeats the check under the lock, so two threads racing on the first call
     * still build only one instance. On later calls the Context argument is ignored. It must be
     * non-null on the first call because getApplicationContext is called on it.
     */
    public static CaldeRioSdkManager getInstance(Context context) {
        if (instance == null) {
            createInstance(context);
        }

        return instance;
    }

    /**
     * A static synchronized method locks the class object. That is a different monitor from the
     * instance lock held by the synchronized command methods below.
     */
    private static synchronized void createInstance(Context context) {
        if (instance == null) {
            // Keeping the application context instead of the caller's means an Activity or Service
            // passed in is not held for as long as the singleton lives.
            instance = new CaldeRioSdkManager(context.getApplicationContext());
        }
    }

    /**
     * The blue tooth device scanning interface is used to scan device information nearby and needs to be used in conjunction with the search listening interface
     *
     * @param deviceCallback (object that listens for search devices)
     * @param timeout        Search timeout (unit: ms, set the search time and stop the search automatically after the exceeded time)
     */

    /*
     * 蓝牙设备扫描接口，用于搜索附近的设备信息，需与搜索监听接口配合使用
     *
     * @param deviceCallback (监听搜索设备对象)
     * @param timeout        搜索超时时间(单位：ms，设置搜索时间，超出时间自动停止搜索)
     */
    public int searchDevices(final SearchDeviceListener deviceCallback, long timeout) {
        // Not synchronized, so a scan can start while a synchronized command is running on another
        // thread. The timeout here is in milliseconds, unlike showPage, which takes seconds.
        return this.sdkCore.searchBluetoothDevices(deviceCallback, timeout);
    }

    /**
     *  Used to stop device scanning
     */

    // 用于停止设备扫描
    public void stopSearchingDevice() {
        // Also not synchronized, so a scan can be stopped without waiting for a command that holds
        // the instance lock.
        this.sdkCore.stopSearch();
    }

    /**
     * To check whether the device is connected
     *
     * @see PosConnection#isConnected2()
     * @return true : connected, false : disconnected
     */

    /*
     * 判断设备是否已连接
     *
     * @see PosConnection#isConnected2()
     * @return true : 已连接，false : 未连接
     */
    public boolean isConnected() {
        // Not synchronized. The result can change as soon as it is returned, so a later command
        // may still report a disconnection.
        return this.sdkCore.isConnected2();
    }

    /**
     * Check if the device is connected to this connection mode
     * @see PosConnection#isConnectedByType(DeviceInfo.CommType)
     * @param commType Connection mode
     * @return true : connected, false : disconnected
     */

    /*
     * 判断设备是否连接上此连接方式
     * @see PosConnection#isConnectedByType(DeviceInfo.CommType)
     * @param commType 连接方式
     * @return true : 已连接，false : 未连接
     */
    public boolean isConnected(DeviceInfo.CommType commType) {
        // Same unlocked check as isConnected(), limited to one connection type.
        return this.sdkCore.isConnectedByType(commType);
    }

    /**
     * Get the usb device list.
     * @see PosConnection#listUsbDevices()
     * @return list
     */

    /*
     * 获取usb设备列表
     * @see PosConnection#listUsbDevices()
     * @return list
     */
    @SuppressLint("NewApi")
    public List<DeviceInfo> getUsbDevice() {
        return this.sdkCore.listUsbDevices();
    }

    /**
     * Get the connected device information
     * @see PosConnection#getConnectedDevice()
     * @return DeviceInfo Connected Device information object
     */

    /*
     * 获取已连接的设备信息
     * @see PosConnection#getConnectedDevice()
     * @return DeviceInfo 连接的设备信息对象
     */
    public DeviceInfo getConnectedDevice() {
        return this.sdkCore.getConnectedDevice();
    }


    /**
     * Disconnect the connection (usb, bluetooth, serial port all cases must be disconnected when not used)
     * @see PosConnection#disconnect()
     * @return ErrorCode
     */

    /*
     * 断开连接(usb、蓝牙、串口任何方式不使用时必须调用断开连接)
     * @see PosConnection#disconnect()
     * @return ErrorCode
     */
    public synchronized int disconnect() {
        // The flag is reset before disconnecting so the next session starts in transparent mode.
        // Only the KeyPair overloads of connect set it back to true.
        this.sdkCore.setEncrypted(false);  // sets the default of transparent transmission
        return this.sdkCore.disconnect();
    }

    /**
     * Monitor the device connection state to achieve third-party dialog boxes
     * @see PosConnection#setStateChangeListener(IDeviceStateChangeListener)
     * @param deviceStateChangeListener
     */

    /*
     * 监听设备连接状态，用于实现第三方弹窗
     *
     * @see PosConnection#setStateChangeListener(IDeviceStateChangeListener)
     * @param deviceStateChangeListener
     */
    public void registerDisconnectStateListener(IDeviceStateChangeListener deviceStateChangeListener) {
        // Goes through the same setter that unregisterDisconnectStateListener uses with null. Each
        // call passes one listener down.
        this.sdkCore.setStateChangeListener(deviceStateChangeListener);
    }

    /**
     * unregister the listener
     */

    /*
     * 注销监听
     */
    public void unregisterDisconnectStateListener() {
        // The cast pins the null argument to the IDeviceStateChangeListener parameter type.
        // Passing null is how the listener is removed.
        this.sdkCore.setStateChangeListener((IDeviceStateChangeListener) null);
    }

    /**
     *  Report interface, used to receive process events during the transaction
     * @see PosConnection#setReportListener(IReportListener)
     * @param reportListener Report listener
     */

    /*
     * 上报接口，用于接收交易过程中的过程事件
     *
     * @see PosConnection#setReportListener(IReportListener)
     * @param reportListener   上报监听
     */
    public void registerReportListener(IReportListener reportListener) {
        // startTransaction() takes no listener, so report events are wired up here. Call this
        // before starting a transaction.
        this.sdkCore.setReportListener(reportListener);
    }

    /**
     * Reporting status listener interface to receive status changes reported
     * @see PosConnection#setReportStatusListener(IReportStatusListener)
     * @param reportStatusListener
     */

    /*
     *  上报状态监听接口，用于接收上报状态变化
     *
     * @see PosConnection#setReportStatusListener(IReportStatusListener)
     * @param reportListener   上报状态监听
     */
    public void registerReportStatusListener(IReportStatusListener reportStatusListener) {
        this.sdkCore.setReportStatusListener(reportStatusListener);
    }

    /**
     * Start a transaction
     * @see PosConnection#startTransaction()
     * @return ErrorCode
     */

    /**
     * 开启交易
     * @see PosConnection#startTransaction()
     * @return ErrorCode
     */
    public synchronized int startTransaction() {
        // Synchronized like the other device commands, so it waits for any command running on
        // another thread. sendCancel does not wait.
        return this.sdkCore.startTransaction();
    }

    /**
     * Start a transaction
     * @deprecated recommend {@link CaldeRioSdkManager#startTransaction()}
     * @see PosConnection#startTransaction()
     * @param reportListener Report listener
     * @return ErrorCode
     */

    /*
     * 开启交易
     * @deprecated 建议使用 {@link CaldeRioSdkManager#startTransaction()}
     * @see PosConnection#startTransaction()
     * @param reportListener 上报监听
     * @return ErrorCode
     */
    @Deprecated
    public synchronized int startTransaction(final IReportListener reportListener) {
        // The listener is set before the transaction starts, so it is already in place when
        // startTransaction runs. It uses the same setter as registerReportListener.
        this.sdkCore.setReportListener(reportListener);
        return this.sdkCore.startTransaction();
    }

    /**
     * End the transaction
     * @see PosConnection#completeTransaction()
     * @return ErrorCode
     */

    /*
     * 结束交易
     * @see PosConnection#completeTransaction()
     * @return ErrorCode
     */
    public synchronized int completeTransaction() {
        // Synchronized, so it cannot overlap a data, PIN or card command issued on another thread.
        return this.sdkCore.completeTransaction();
    }

    /**
     * Cancel
     * @see PosConnection#cancel()
     * @return ErrorCode
     */

    /*
     * 取消
     * @see PosConnection#cancel()
     * @return ErrorCode
     */
    public int sendCancel() {
        // Not synchronized, unlike the transaction and data calls. It can be issued from another
        // thread while one of those calls holds the instance lock.
        return this.sdkCore.cancel();
    }

    /**
     * Connect to device
     * @see PosConnection#connect(DeviceInfo, int)
     * @param deviceInfo Electronic object, which is returned from a callback to the search device interface
     * @return Connect the result
     */

    /*
     * 连接设备
     * @see PosConnection#connect(DeviceInfo, int)
     * @param deviceInfo  电子设备对象,如何获取此对象请参考searchDevices(final SearchDeviceListener deviceCallback, long timeout)接口
     * @return 连接结果  @see ErrorCode
     */
    public synchronized int connect(DeviceInfo deviceInfo) {
        // Every plain connect clears the encryption flag first. This session therefore runs in
        // transparent mode even after an earlier encrypted connect.
        this.sdkCore.setEncrypted(false);  // sets the default of transparent transmission
        // 20 * 1000 = 20,000. This is the default every connect overload without a timeout
        // parameter uses.
        return this.sdkCore.connect(deviceInfo, 20 * 1000);
    }

    /**
     * Connect to device
     * @see PosConnection#setKeyPair(KeyPair)
     * @see PosConnection#connect(DeviceInfo, int)
     * @param deviceInfo Electronic object, which is returned from a callback to the search device interface
     * @param keyPair non-transparent encryption transmission, must have keyPair
     * @return Connect the result @see ErrorCode
     */

    /**
     * 连接设备
     *
     * @see PosConnection#setKeyPair(KeyPair)
     * @see PosConnection#connect(DeviceInfo, int)
     * @param deviceInfo  电子设备对象,如何获取此对象请参考searchDevices(final SearchDeviceListener deviceCallback, long timeout)接口
     * @param keyPair kehPair 非透明加密传输，须有keyPair
     * @return 连接结果  @see ErrorCode
     */
    public synchronized int connect(@NonNull DeviceInfo deviceInfo, @NonNull KeyPair keyPair)
    {
        // This is the byte length of the private exponent's magnitude, without the sign byte its
        // two's-complement encoding may carry. For example, a 1024-bit exponent gives 128
        // bytes. The cast throws ClassCastException for a non-RSA private key. A null keyPair
        // throws here, before any state is changed.
        int modelNum = (((RSAPrivateKey)keyPair.getPrivate()).getPrivateExponent().bitLength() + 7) / 8;
        // An exponent longer than 256 bytes is rejected with 9001 before the encryption flag or
        // key pair are touched. A failed check leaves the previous settings in place and opens no
        // connection.
        if (modelNum > 256) {
            return 9001;
        }
        // The flag and key pair are set before connect, so both are already in place when the
        // connection is opened.
        this.sdkCore.setEncrypted(true);
        this.sdkCore.setKeyPair(keyPair);
        // Same 20,000 default as the transparent overloads.
        return this.sdkCore.connect(deviceInfo, 20 * 1000);
    }

    /**
     * Connect the device
     * @see PosConnection#connect(DeviceInfo, int)
     * @param deviceInfo  Electronic object, which is returned from a callback to the search device interface
     * @param timeout Settings connection timeout (exceeded timeout disconnect automatically)
     * @return Connect the result @see ErrorCode
     */

    /*
     * 连接设备
     *
     * @see PosConnection#connect(DeviceInfo, int)
     * @param deviceInfo  电子设备对象,如何获取此对象请参考searchDevices(final SearchDeviceListener deviceCallback, long timeout)接口
     * @param timeout 设置连接超时时间(超出时间自动断开)
     * @return 连接结果  @see ErrorCode
     */
    public synchronized int connect(DeviceInfo deviceInfo, int timeout) {
        // Clears the encryption flag, as the other transparent overloads do.
        this.sdkCore.setEncrypted(false);  // sets the default of transparent transmission
        // The caller's timeout is passed through unchanged, with no range check here.
        return this.sdkCore.connect(deviceInfo, timeout);
    }

    /**
     *  BETA connect the device with inited comm obj
     *  Add timeout parameter
     *  You should new {@link com.pax.gl.commhelper.IComm} object by yourself or you can choose to use {@link com.pax.gl.commhelper.impl.GL}
     * @see PosConnection#connectWithComm(IComm, int)
     * @param comm Communication object, e.g. bluetooth
     * @param timeout Settings connection timeout (exceeded timeout disconnect automatically)
     * @return Connect the result @see ErrorCode
     */

    /*
     * 测试版本--使用一个已初始化的通道连接设备
     * 新增一个超时参数
     * 你需要先新建IComm对象或者使用我给的GL实现
     *
     * @see PosConnection#connectWithComm(IComm, int)
     * @param comm 通道对象，例如bluetooth
     * @param timeout 设置连接超时时间(超出时间自动断开)
     * @return 连接结果 @see ErrorCode
     */
    public synchronized int connect(IComm comm, int timeout) {
        // A caller-built IComm still gets the transparent-mode reset before use.
        this.sdkCore.setEncrypted(false);  // sets the default of transparent transmission
        // connectWithComm is used here instead of connect, so the caller's channel is used as
        // given rather than one opened from a DeviceInfo.
        return this.sdkCore.connectWithComm(comm, timeout);
    }

    /**
     * Connect the device using the communication object
     * @see PosConnection#connectWithComm(IComm, int)
     * @param comm  Communication channels, such as bluetooth
     * @return Connect the result @see ErrorCode
     */

    /*
     * 使用通道连接设备
     *
     * @see PosConnection#connectWithComm(IComm, int)
     * @param comm  通道对象，例如bluetooth
     * @return 连接结果  @see ErrorCode
     */
    public synchronized int connect(IComm comm) {
        // Same reset as the other transparent overloads.
        this.sdkCore.setEncrypted(false);  // sets the default of transparent transmission
        // 20 * 1000 = 20,000, the same default as connect(DeviceInfo).
        return this.sdkCore.connectWithComm(comm, 20*1000);
    }

    /**
     * BETA connect the device with inited comm obj
     * You should new {@link com.pax.gl.commhelper.IComm} object by yourself or you can choose to use {@link com.pax.gl.commhelper.impl.GL}
     *
     * @see PosConnection#connectWithComm(IComm, int)
     * @see PosConnection#setKeyPair(KeyPair)
     * @param comm 通道对象，例如bluetooth
     * @param keyPair 非透明加密传输，须有keyPair
     * @return 连接结果 @see ErrorCode
     */

    /*
     * 测试版本--使用一个已初始化的通道连接设备
     * 你需要先新建IComm对象或者使用我给的GL实现
     *
     * @see PosConnection#connectWithComm(IComm, int)
     * @see PosConnection#setKeyPair(KeyPair)
     * @param comm 通道对象，例如bluetooth
     * @param keyPair 非透明加密传输，须有keyPair
     * @return 连接结果  @see ErrorCode
     */
    public synchronized int connect(IComm comm, KeyPair keyPair)
    {
        // Same exponent-length check as connect(DeviceInfo, KeyPair). Over 256 bytes returns 9001
        // with no state changed. A non-RSA key throws ClassCastException.
        int modelNum = (((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent().bitLength() + 7) / 8;
        if (modelNum > 256) {
            return 9001;
        }
        // The flag and key pair must both be set before connectWithComm, so the channel is opened
        // in encrypted mode.
        this.sdkCore.setEncrypted(true);
        this.sdkCore.setKeyPair(keyPair);
        return this.sdkCore.connectWithComm(comm, 20 * 1000);
    }

    /**
     * BETA connect the device with inited comm obj
     * Add timeout parameter
     * You should new {@link com.pax.gl.commhelper.IComm} object by yourself or you can choose to use {@link com.pax.gl.commhelper.impl.GL}
     * @see PosConnection#connectWithComm(IComm, int)
     * @see PosConnection#setKeyPair(KeyPair)
     * @param comm Communication object, e.g. bluetooth
     * @param keyPair non-transparent encryption transmission, must have keyPair
     * @param timeout Settings connection timeout (exceeded timeout disconnect automatically)
     * @return Connect the result @see ErrorCode
     */

    /*
     * 测试版本--使用一个已初始化的通道连接设备
     * 新增一个超时参数
     * 你需要先新建IComm对象或者使用我给的GL实现
     *
     * @see PosConnection#connectWithComm(IComm, int)
     * @see PosConnection#setKeyPair(KeyPair)
     * @param comm 通道对象，例如bluetooth
     * @param keyPair 非透明加密传输，须有keyPair
     * @param timeout 设置连接超时时间(超出时间自动断开)
     * @return 连接结果 @see ErrorCode
     */
    public synchronized int connect(IComm comm, KeyPair keyPair, int timeout)
    {
        // Same exponent-length check as the other KeyPair overloads. It runs before the flag and
        // key pair are set.
        int modelNum = (((RSAPrivateKey)keyPair.getPrivate()).getPrivateExponent().bitLength() + 7) / 8;
        if (modelNum > 256) {
            return 9001;
        }
        // The flag and key pair are set before connectWithComm so that the caller's timeout
        // applies to an encrypted connection.
        this.sdkCore.setEncrypted(true);
        this.sdkCore.setKeyPair(keyPair);
        return this.sdkCore.connectWithComm(comm, timeout);
    }

    /**
     * Pay for card data set interface
     * @see PosConnection#setData(DataModel.DataType, byte[], ByteArrayOutputStream)
     * @param dataType  Requests the type of the data
     * @param reqData Data sent to the device
     * @param respData Response data from the device
     * @return Request result @see ErrorCode
     */

    /*
     * 操作卡数据设置接口
     *
     * @see PosConnection#setData(DataModel.DataType, byte[], ByteArrayOutputStream)
     * @param dataType  请求的数据类型
     * @param reqData 发送设备的数据
     * @param respData 从设备得到的响应数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int setData(final DataModel.DataType dataType, final byte[] reqData, final ByteArrayOutputStream respData) {
        // respData is an output parameter the call writes into. The int result is only the status
        // code.
        return this.sdkCore.setData(dataType, reqData, respData);
    }

    /**
     * Pay for card data set interface
     * @see PosConnection#setTlvData(DataModel.DataType, List, ByteArrayOutputStream)
     * @param dataType Requests the type of the data
     * @param reqData Data sent to the device
     * @param respData Response data from the device
     * @return Request result @see ErrorCode
     */

    /*
     * 操作卡数据设置接口
     *
     * @see PosConnection#setTlvData(DataModel.DataType, List, ByteArrayOutputStream)
     * @param dataType 请求的数据类型
     * @param reqData 发送设备的数据
     * @param respData 从设备得到的响应数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int setData(final DataModel.DataType dataType, final List<TLVDataObject> reqData, final ByteArrayOutputStream respData) {
        // Same call as the byte[] form, except the request is a TLV list and goes to setTlvData.
        return this.sdkCore.setTlvData(dataType, reqData, respData);
    }

    /**
     * Pay for card data set interface
     * @see PosConnection#getData(DataModel.DataType, byte[], ByteArrayOutputStream)
     * @param dataType Requests the type of the data
     * @param reqData Data sent to the device
     * @param respData Response data from the device
     * @return Request result @see ErrorCode
     */

    /*
     * pay for card data set interface
     *
     * @see PosConnection#getData(DataModel.DataType, byte[], ByteArrayOutputStream)
     * @param dataType  请求的数据类型
     * @param reqData 发送设备的数据
     * @param respData 从设备得到的响应数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int getData(final DataModel.DataType dataType, final byte[] reqData, final ByteArrayOutputStream respData) {
        // reqData and respData have the same roles as in setData. The response arrives in
        // respData, not in the return value.
        return this.sdkCore.getData(dataType, reqData, respData);
    }

    /**
     * Get data interface with TLV format
     * @see PosConnection#getTlvData(DataModel.DataType, List, List)
     * @param dataType Requests the type of the data
     * @param reqData Data sent to the device
     * @param respData Response data from the device
     * @return Request result @see ErrorCode
     */

    /*
     * 以TLV格式获取数据接口
     *
     * @see PosConnection#getTlvData(DataModel.DataType, List, List)
     * @param dataType 请求的数据类型
     * @param reqData 发送设备的数据
     * @param respData 从设备得到的响应数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int getData(final DataModel.DataType dataType, final List<byte[]> reqData, final List<TLVDataObject> respData) {
        // In this TLV form the request is a List of byte[] and the response is collected into
        // respData as TLV objects.
        return this.sdkCore.getTlvData(dataType, reqData, respData);
    }

    /**
     *  Get the MAC interface
     * @see PosConnection#calculateMac(byte[], ByteArrayOutputStream)
     * @param reqData Send data to the device
     * @param macData Returns the MAC data for the device
     * @return Request result @see ErrorCode
     */

    /*
     * 获取MAC接口
     *
     * @see PosConnection#calculateMac(byte[], ByteArrayOutputStream)
     * @param reqData 发送设备的数据
     * @param macData 从设备返回的MAC数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int calcMAC(final byte[] reqData, final ByteArrayOutputStream macData) {
        // The MAC is written into macData. The return value only reports success or an error code.
        return this.sdkCore.calculateMac(reqData, macData);
    }

    /**
     * Get the PIN data block interface
     * @see PosConnection#getPinBlock(String, ByteArrayOutputStream, ByteArrayOutputStream)
     * @param reqData Data sent to the device
     * @param respData Data returned from the device
     * @return Request result @see ErrorCode
     */

    /**
     *  Get the PIN data block interface
     *
     * @see PosConnection#getPinBlock(String, ByteArrayOutputStream, ByteArrayOutputStream)
     * @param reqData 发送设备的数据
     * @param pinBlockData 从设备返回的PIN数据块
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int getPinBlock(final String reqData, final ByteArrayOutputStream respData, final ByteArrayOutputStream pinBlockData) {
        // respData and pinBlockData are two separate output streams. The PIN block goes into
        // pinBlockData.
        return this.sdkCore.getPinBlock(reqData, respData, pinBlockData);
    }

    /**
     * Takes the same parameters as getPinBlock but forwards to PosConnection.calcPinBlock. It is
     * synchronized like the other PIN calls.
     */
    public synchronized int calcPinBlock(final String reqData, final ByteArrayOutputStream respData, final ByteArrayOutputStream pinBlockData) {
        return this.sdkCore.calcPinBlock(reqData, respData, pinBlockData);
    }

    /**
     * Request data encryption interface
     * @see PosConnection#encryptData(byte[], ByteArrayOutputStream)
     * @param dataIn  Requests data sent to the device
     * @param dataOut Returns the data obtained from the  device
     * @return Request result @see ErrorCode
     */

    /*
     * 请求的数据加密接口
     *
     * @see PosConnection#encryptData(byte[], ByteArrayOutputStream)
     * @param dataIn  请求发送到设备的数据
     * @param dataOut 返回从设备得到的数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int encryptData(final byte[] dataIn, final ByteArrayOutputStream dataOut) {
        // The result is written into dataOut. dataIn is passed through as given.
        return this.sdkCore.encryptData(dataIn, dataOut);
    }

    /**
     * The request  increases the KSN interface
     * @see PosConnection#increaseKsn(byte)
     * @param keyId Key id
     * @return Request result @see ErrorCode
     */

    /*
     * 请求增加KSN接口
     *
     * @see PosConnection#increaseKsn(byte)
     * @param keyId  密钥id
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int increaseKSN(final byte keyId) {
        // keyId is a Java byte, so ids above 127 must be passed as negative values, for example
        // (byte) 0x80.
        return this.sdkCore.increaseKsn(keyId);
    }

    /**
     *  Show UI display data to the user
     * @see PosConnection#showPage(String, int, List)
     * @param title The title of the page
     * @param timeout Timeout time (unit: seconds, and automatically exit display data when it is exceeded)
     * @param showPageDataList Data to be displayed in the UI
     * @return Request result @see ErrorCode
     */

    /*
     * UI显示数据给用户
     *
     * @see PosConnection#showPage(String, int, List)
     * @param title 页面的标题
     * @param timeout 超时时间(单位：秒，超出时间自动退出显示数据)
     * @param showPageDataList UI需要展示的数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int showPage(final String title, final int timeout, final List<ShowPageInfo> showPageDataList) {
        // The timeout here is in seconds, while searchDevices takes milliseconds.
        return this.sdkCore.showPage(title, timeout, showPageDataList);
    }

    /**
     * Shows the data to the user and responds
     * @see PosConnection#showPageWithResponse(String, int, List, UIRespInfo)
     * @param title The title of the page
     * @param timeout timeout Time (unit: seconds, automatically exit data display when the value is exceeded)
     * @param showPageDataList Data to be displayed in the UI
     * @param respInfo Responding to a user's click event object
     * @return Request result @see ErrorCode
     */

    /*
     * 显示数据给用户并响应
     *
     * @see PosConnection#showPageWithResponse(String, int, List, UIRespInfo)
     * @param title 页面的标题
     * @param timeout 超时时间(单位：秒，超出时间自动退出显示数据)
     * @param showPageDataList UI需要展示的数据
     * @param respInfo 响应用户点击事件对象
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int showPage(final String title, final int timeout, final List<ShowPageInfo> showPageDataList, final UIRespInfo respInfo) {
        // Same as showPage(String, int, List), with respInfo added as the object that receives the
        // user's response.
        return this.sdkCore.showPageWithResponse(title, timeout, showPageDataList, respInfo);
    }

    /**
     *  Shows the data to the user and responds
     * @see PosConnection#showPageMultiTuple(String, int, List, UIRespInfo)
     * @param title The title of the page
     * @param timeout timeout Time (unit: seconds, automatically exit data display when the value is exceeded)
     * @param showPageDataList Data to be displayed in the UI
     * @param respInfo Responding to a user's click event object
     * @return Request result @see ErrorCode
     */

    /**
     * 显示数据给用户并响应
     *
     * @see PosConnection#showPageMultiTuple(String, int, List, UIRespInfo)
     * @param title 页面的标题
     * @param timeout 超时时间(单位：秒，超出时间自动退出显示数据)
     * @param showPageDataList UI需要展示的数据
     * @param respInfo 响应用户点击事件对象
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int showPageMultiTuple(final String title, final int timeout, final List<ShowPageInfo> showPageDataList, final UIRespInfo respInfo) {
        // Same parameters as showPage with respInfo, but forwarded to showPageMultiTuple instead
        // of showPageWithResponse.
        return this.sdkCore.showPageMultiTuple(title, timeout, showPageDataList, respInfo);
    }

    /**
     * File downloading interface
     * @deprecated recommend {@link PosConnection#sendFile(String, FileDownloadListener)}
     * @see PosConnection#downloadFileLegacy(String, String, FileDownloadListener)
     * @param fileName File name, including suffixes such as. exe, libs to prevent file overwriting
     * @param targetPath The target path to download to
     * @param downloadListener Asynchronous callback event
     * @return Request result @see ErrorCode
     */

    /*
     * 文件下载接口
     *
     * @ deprecated 推荐用 {@link PosConnection#sendFile（String, FileDownloadListener）}
     * @see PosConnection#downloadFileLegacy(String, String, FileDownloadListener)
     * @param fileName 文件名，包括如.exe, libs之类的后缀，防止文件被覆盖
     * @param targetPath 想要下载到的目标路径
     * @param downloadListener 异步回调事件
     * @return 请求结果 @see ErrorCode
     */
    @Deprecated
    public synchronized int fileDownLoad(final String fileName, final String targetPath, final FileDownloadListener downloadListener) {
        // This is the deprecated two-argument form. It is routed to downloadFileLegacy, so it does
        // not share the sendFile path of the newer overload.
        return this.sdkCore.downloadFileLegacy(fileName, targetPath, downloadListener);
    }

    /**
     * File downloading interface
     * @see PosConnection#sendFile(String, FileDownloadListener)
     * @param filePath File absolute path
     * @param downloadListener Download asynchronous callback listening
     * @return Request result @see ErrorCode
     */

    /*
     * 文件下载接口
     *
     * @see PosConnection#sendFile(String, FileDownloadListener)
     * @param filePath 文件绝对路径
     * @param downloadListener 下载异步回调监听
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int fileDownLoad(final String filePath, final FileDownloadListener downloadListener) {
        // filePath is an absolute path on the phone. Progress and completion are reported through
        // downloadListener.
        return this.sdkCore.sendFile(filePath, downloadListener);
    }

    /**
     * Start the client app for PAX
     * @see PosConnection#runThirdPartyApp(String, String, int, ByteArrayOutputStream)
     * @param appName The name of the client app
     * @param appVersion Version of the client app
     * @param timeout Connection timeout
     * @param response Message returned from the client app
     * @return Request result @see ErrorCode
     */

    /*
     * 启动PAX第三方客户端app
     * @see PosConnection#runThirdPartyApp(String, String, int, ByteArrayOutputStream)
     * @param appName 客户端app名称
     * @param appVersion 客户端app版本
     * @param timeout 连接超时时间
     * @param response 返回客户端app的消息
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int runThirdPartyApp(final String appName, final String appVersion, final int timeout, final ByteArrayOutputStream response) {
        // The output goes into response. The timeout is passed through unchanged.
        return sdkCore.runThirdPartyApp(appName, appVersion, timeout, response);
    }

    /**
     * Switch mode of communication protocols
     * @see PosConnection#switchCommMode(DataModel.ProtocolType)
     * @param commType Communication protocol type
     * @return Request result @see ErrorCode
     */

    /*
     *切换通信协议方式
     *
     * @see PosConnection#switchCommMode(DataModel.ProtocolType)
     *@param commType 通信协议类型
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int switchCommMode(final DataModel.ProtocolType commType) {
        // Synchronized, so a protocol switch cannot interleave with a command running on another
        // thread.
        return this.sdkCore.switchCommMode(commType);
    }

    /**
     * Writes the main key or working key to the key device
     * @see PosConnection#writeKey(KeyInfo, KcvInfo, int)
     * @param keyInfo The key information object
     * @param kcvInfo Verify key object
     * @param verifyMethod verifyMethod Encryption algorithm
     * @return Request result @see ErrorCode
     */

    /*
     * write the main key or working key to the key device
     *
     * @see PosConnection#writeKey(KeyInfo, KcvInfo, int)
     * @param keyInfo  密钥信息对象
     * @param kcvInfo 校验密钥对象
     * @param verifyMethod 加密采用的算法
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int writeKey(final KeyInfo keyInfo, final KcvInfo kcvInfo, int verifyMethod) {
        // writeKey and writeAesKey take the same three arguments but reach different PosConnection
        // methods. Pick the one that matches the key type.
        return this.sdkCore.writeKey(keyInfo, kcvInfo, verifyMethod);
    }

    /**
     * Write an AES key to the key unit
     * @see PosConnection#writeAesKey(KeyInfo, KcvInfo, int)
     * @param keyInfo The key information object
     * @param kcvInfo Verify key object
     * @param verifyMethod verifyMethod Encryption algorithm
     * @return Request result @see ErrorCode
     */

    /**
     * 写一个AES密钥
     * @see PosConnection#writeAesKey(KeyInfo, KcvInfo, int)
     * @param keyInfo  密钥信息对象
     * @param kcvInfo 校验密钥对象
     * @param verifyMethod 加密采用的算法
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int writeAesKey(final KeyInfo keyInfo, final KcvInfo kcvInfo, int verifyMethod) {
        return this.sdkCore.writeAesKey(keyInfo, kcvInfo, verifyMethod);
    }


    /**
     * Gets the value of the key check element
     * @see PosConnection#getKcv(int, byte, byte, byte[], ByteArrayOutputStream)
     * @param kMod Generate key verification element mode (value: 1, 2)
     * @param kid The key id
     * @param key Key algorithm type (0x00 DES, 0x01 AES, 0x02 HMAC)
     * @param data  data(if kMod=2, this field must be stated)
     * @param kcv The key check element header(if kMod=2, this field must be stated)
     * @return Request result @see ErrorCode
     */

    /*
     * 获取密钥校验成员的值
     *
     * @see PosConnection#getKcv(int, byte, byte, byte[], ByteArrayOutputStream)
     * @param kMod 生成密钥检验元素模式(取值：1、2)
     * @param kid 密钥id
     * @param key 密钥算法类型（0x00 DES、0x01 AES、0x02 HMAC）
     * @param data 数据（如果 kMod=2，声明此field）
     * @param kcv 密钥校验元素头(如果 kMod=2，声明此field)
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int getKcv(final int kMod, final byte kid, final byte key, final byte[] data, final ByteArrayOutputStream kcv) {
        // kid and key are Java bytes. The algorithm codes listed above fit unchanged, but values
        // above 127 need a (byte) cast.
        return this.sdkCore.getKcv(kMod, kid, key, data, kcv);
    }

    /**
     *  Writes the Terminal Security Key object to the key device
     * @see PosConnection#writeTik(byte, byte, byte[], byte[], KcvInfo, int)
     * @param tpkId TPK id
     * @param algoType Algorithm type
     * @param sourceKey sourceKey(optional, the field must be declared if the derivation method is used)
     * @param tikData Terminal security key object
     * @param kcv Key check element data
     * @param kcvMod verify mode
     * @return Request result @see ErrorCode
     */

    /*
     * 将Terminal Security密钥对象写入密钥设备
     *
     * @see PosConnection#writeTik(byte, byte, byte[], byte[], KcvInfo, int)
     * @param tpkId TPK id
     * @param algoType 算法类型
     * @param sourceKey sourceKey(确选项，如果使用推导方式则必须声明该字段)
     * @param tikData Terminal security key object
     * @param kcv 密钥校验元素数据
     * @param kcvMod 验证模式
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int writeTIK(final byte tpkId, final byte algoType, final byte[] sourceKey, final byte[] tikData, final KcvInfo kcv, final int kcvMod) {
        // sourceKey is only needed when the derivation method is used.
        return this.sdkCore.writeTik(tpkId, algoType, sourceKey, tikData, kcv, kcvMod);
    }

    /**
     * Gets the random session key stored in the key unit
     * @see PosConnection#getSessionKey(int, byte, byte, byte, int, int, EncryptedSessionKey)
     * @param keyType The key type
     * @param keyId Main key id
     * @param keySource keySource(Optional fields, declared if keyType is 0 && perFork==true && keySource==0x88)
     * @param ksIdx keyID Index value of
     * @param keyNumber The key number
     * @param perFork See API Reference for details
     * @param encSessionKey Return random session key data and related information
     * @return return result @see ErrorCode
     */

    /*
     * 获取密钥单元中存储的随机会话密钥
     *
     * @see PosConnection#getSessionKey(int, byte, byte, byte, int, int, EncryptedSessionKey)
     * @param keyType Key type
     * @param keyId Main key id
     * @param keySource keySource(可选字段，如果keyType为0，且perFork==true && keySource== 0x88，则声明)
     * @param ksIdx keyID Index value of
     * @param keyNumber Key number
     * @param perFork 详情看API参考
     * @param encSessionKey 返回随机会话密钥数据和相关信息
     * @return 返回结果 @see ErrorCode
     */
    public synchronized int getRandSessionKey(final int keyType, final byte keyId, final byte keySource, final byte ksIdx,
                                              final int keyNumber, final int perFork, final EncryptedSessionKey encSessionKey) {
        // Seven values are passed through in order. Swapping two of the same type, such as keyId
        // and keySource or keyNumber and perFork, compiles but changes the request.
        return this.sdkCore.getSessionKey(keyType, keyId, keySource, ksIdx, keyNumber, perFork, encSessionKey);
    }

    /**
     *  Write the encrypted Terminal Security key object to the key device
     * @see PosConnection#writeEncryptedTik(byte, byte, byte[], byte[], KcvInfo, int)
     * @param tpkId TPK id
     * @param algoType Algorithm type
     * @param encSessionKey sourceKey(optional, the field must be declared if the derivation method is used)
     * @param encTikData Encrypted Terminal Security key object
     * @param kcv Key check element data
     * @param verifyMode verifyMode
     * @return Request result @see ErrorCode
     */
    public synchronized int writeEncTIK(final byte tpkId, final byte algoType, final byte[] encSessionKey, final byte[] encTikData, final KcvInfo kcv, final int verifyMode) {
        // encSessionKey here is a byte[], not the EncryptedSessionKey object filled by
        // getRandSessionKey.
        return this.sdkCore.writeEncryptedTik(tpkId, algoType, encSessionKey, encTikData, kcv, verifyMode);
    }

    /**
     * Returns version information for the CaldeRioSdk interface
     * @return version string "CaldeRioSdk_V2.09.03_20230912"
     */

    /*
     *     CaldeRioSdk接口的返回版本信息
     *
     * @return 版本字符串"CaldeRioSdk_V2.09.03_20230912"
     */
    public String getVersionName() {
        // Hard-coded. Keep it in step with getVersionCode when either one changes.
        return "CaldeRioSdk_V2.09.03_20230912";
    }

    public int getVersionCode() {
        // Hard-coded numeric counterpart of getVersionName.
        return 46;
    }

    /**
     * Sets whether to turn on logging
     * @param debuggable The bool type flag for whether logging is enabled
     */

    /*
     * 设置是否打开日志记录
     *
     * @param debuggable 布尔类型标识，用于是否启用日志记录
     */
    public void setDebugMode(boolean debuggable)
    {
        // This sets the shared CaldeRioLogger instance, so it switches logging for every user of
        // that logger in the process. It is not synchronized.
        CaldeRioLogger.getInstance().setEnabled(debuggable);
    }

    /**
     * Open the non-contact card reader
     * @see PosConnection#openPicc()
     * @return Request result @see ErrorCode
     */

    /*
     * 打开非接触式卡读卡器
     *
     * @see PosConnection#openPicc()
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccOpen() {
        // Open the reader before piccDetect or any other picc call.
        return sdkCore.openPicc();
    }

    /**
     * The non-contact card begins to detect and returns the detected card information
     * @see PosConnection#detectPicc(EDetectMode, PiccCardInfo)
     * @param mode non-contact detection type
     * @param piccCardInfo Card information Specific fields refer to PacketCardInfo
     * @return Request result @see ErrorCode
     */

    /*
     * 非接触式卡开始检测，并返回检测到的卡信息
     *
     * @see PosConnection#detectPicc(EDetectMode, PiccCardInfo)
     * @param mode 非接触式检测类型
     * @param piccCardInfo 卡信息 具体字段可参考PacketCardInfo
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccDetect(final EDetectMode mode, final PiccCardInfo piccCardInfo) {
        // The detected card's details are written into piccCardInfo.
        return sdkCore.detectPicc(mode, piccCardInfo);
    }

    /**
     * Non-contact card removal
     * @see PosConnection#removePicc(EPiccRemoveMode, byte)
     * @param mode Non-contact remove mode (single card, continuous card)
     * @param timeout Non-contact card removal continuous mode timeout
     * @return Request result @see ErrorCode
     */

    /*
     * 非接触式卡移除
     *
     * @see PosConnection#removePicc(EPiccRemoveMode, byte)
     * @param mode 非接触式卡移除模式(单卡，连续卡)
     * @param timeout 非接触式卡连卡移除模式超时时间
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccRemove(final EPiccRemoveMode mode, final byte timeout) {
        // timeout is a Java byte, so only 0 to 127 can be written without a cast.
        return sdkCore.removePicc(mode, timeout);
    }

    /**
     * Close the non-contact card reader
     * @see PosConnection#closePicc()
     * @return Request result @see ErrorCode
     */

    /*
     * 关闭非接触式卡读卡器
     *
     * @see PosConnection#closePicc()
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccClose() {
        // Closes the reader opened by piccOpen.
        return sdkCore.closePicc();
    }

    /**
     * Card operation verification
     * @see PosConnection#m1Authority(EM1KeyType, byte, byte[], byte[])
     * @param keyType Key type
     * @param blockNum Block number
     * @param key authentication key
     * @param uid UID of the card
     * @return Request result @see ErrorCode
     */

    /*
     * 卡操作验证
     *
     * @see PosConnection#m1Authority(EM1KeyType, byte, byte[], byte[])
     * @param keyType 密钥类型
     * @param blockNum 块号
     * @param key 验证密钥
     * @param uid 卡的UID
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccM1Authority(final EM1KeyType keyType, final byte blockNum, final byte[] key, final byte[] uid) {
        // blockNum is a signed byte, so blocks above 127 must be passed as negative values, for
        // example (byte) 0x80.
        return sdkCore.m1Authority(keyType, blockNum, key, uid);
    }

    /**
     * Read card operation
     * @see PosConnection#m1ReadBlock(byte, byte[])
     * @param blockNum block number
     * @param outData Card data
     * @return Request result @see ErrorCode
     */

    /*
     * 读卡操作
     *
     * @see PosConnection#m1ReadBlock(byte, byte[])
     * @param blockNum 块号
     * @param outData 卡数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccM1ReadBlock(final byte blockNum, final byte[] outData) {
        // outData is supplied by the caller.
        return sdkCore.m1ReadBlock(blockNum, outData);
    }

    /**
     * Request non-contact card write data
     * @see PosConnection#m1WriteBlock(byte, byte[])
     * @param blockNum block number
     * @param writeData write data
     * @return Request result @see ErrorCode
     */

    /*
     * 请求非接触式卡写入数据
     *
     * @see PosConnection#m1WriteBlock(byte, byte[])
     * @param blockNum 块号
     * @param writeData 写入数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccM1WriteBlock(final byte blockNum, final byte[] writeData) {
        // Same signed-byte rule for blockNum as piccM1Authority.
        return sdkCore.m1WriteBlock(blockNum, writeData);
    }

    /**
     * Non-contact card value operation
     * ps: The method is not recommended, please use piccM1WriteBlock
     * @see PosConnection#m1Operate(EM1OperateType, byte, byte[], byte)
     * @param operateType operate type
     * @param blockNum block number
     * @param val value
     * @param targetBlockNum Target block number
     * @return Request result @see ErrorCode
     */

    /*
     * 非接触式卡价值操作
     * 注：此方法不推荐，请使用piccM1WriteBlock
     *
     * @see PosConnection#m1Operate(EM1OperateType, byte, byte[], byte)
     * @param operateType 操作类型
     * @param blockNum 块号
     * @param val 值
     * @param targetBlockNum 目标块号
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccM1Operate(final EM1OperateType operateType, final byte blockNum, final byte[] val,
                                          final byte targetBlockNum) {
        // Both block numbers are signed bytes, as in the other M1 calls.
        return sdkCore.m1Operate(operateType, blockNum, val, targetBlockNum);
    }

    /**
     * Non-contact card Led  light control
     * @see PosConnection#piccLight(byte, ELedStatus)
     * @param timeout Duration of light status (unit: seconds, 0 means light is off)
     * @param ledStatus Light status
     * @return Request result @see ErrorCode
     */

    /*
     * 非接触式卡Led灯控制
     *
     * @see PosConnection#piccLight(byte, ELedStatus)
     * @param timeout 灯状态持续时间(单位秒，0表示灯熄灭)
     * @param ledStatus 灯状态
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccLight(final byte timeout, final ELedStatus ledStatus) {
        // timeout is a byte in seconds. Per the doc above, 0 turns the light off, and values above
        // 127 need a cast.
        return sdkCore.piccLight(timeout, ledStatus);
    }

    /**
     * Non-contact card APDU exchange
     * @see PosConnection#piccApduExchange(PiccApduSend, PiccApduRecv)
     * @param piccApduSend Packet structure sent to the device
     * @param piccApduRecv Packet structure received from device
     * @return Request result @see ErrorCode
     */

    /*
     * 非接触式卡APDU交换
     *
     * @see PosConnection#piccApduExchange(PiccApduSend, PiccApduRecv)
     * @param piccApduSend 发送设备的包结构
     * @param piccApduRecv 从设备收到的包结构
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int piccCmdExchange(final PiccApduSend piccApduSend, final PiccApduRecv piccApduRecv) {
        // The response is written into piccApduRecv.
        return sdkCore.piccApduExchange(piccApduSend, piccApduRecv);
    }


    /**
     * Open the card swiping devices
     * @see PosConnection#openMag()
     * @return Request result @see ErrorCode
     */

    /*
     * 打开刷卡器
     *
     * @see PosConnection#openMag()
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int msrOpen() {
        // Open the reader before msrSwiped or msrRead.
        return sdkCore.openMag();
    }

    /**
     * Close the card swiping devices
     * @see PosConnection#closeMag()
     * @return Request result @see ErrorCode
     */

    /**
     * 关闭刷卡器
     *
     * @see PosConnection#closeMag()
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int msrClose() {
        // Closes the reader opened by msrOpen.
        return sdkCore.closeMag();
    }

    /**
     * Reset of magnetic card reader
     * @see PosConnection#resetMag()
     * @return Request result @see ErrorCode
     */

    /**
     * 磁卡读卡器的重置
     *
     * @see PosConnection#resetMag()
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int msrReset() {
        return sdkCore.resetMag();
    }

    /**
     * Whether data has been returned on the track or not indicates that the card was swipeed successfully
     * @see PosConnection#magSwiped()
     * @return Request result @see ErrorCode
     */

    /**
     * 轨道上是否有返回数据，表示刷卡成功。
     *
     * @see PosConnection#magSwiped()
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int msrSwiped() {
        // Synchronized, so each poll waits for any other command holding the instance lock.
        return sdkCore.magSwiped();
    }

    /**
     * Read track data from the card
     * @see PosConnection#readMagTracks(TrackData, TrackData, TrackData)
     * @param track1Data, track2Data, @param track3Data The track data
     * @return Request result @see ErrorCode
     */

    /*
     * 从卡中读取轨道数据
     *
     * @see PosConnection#readMagTracks(TrackData, TrackData, TrackData)
     * @param track1Data，track2Data，@param track3Data 轨道数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int msrRead(final TrackData track1Data, final TrackData track2Data, final TrackData track3Data) {
        // All three track objects are written by one call.
        return sdkCore.readMagTracks(track1Data, track2Data, track3Data);
    }

    /**
     * ICC card open
     * @see PosConnection#openIcc(byte)
     * @param cardSlot card slot
     * @return Request result @see ErrorCode
     */

    /*
     * ICC卡开放
     *
     * @see PosConnection#openIcc(byte)
     * @param cardSlot 卡槽
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int iccOpen(final byte cardSlot) {
        // cardSlot is the same byte used by iccDetect, iccClose and iccCmdExchange for the same
        // slot.
        return sdkCore.openIcc(cardSlot);
    }

    /**
     * ICC card closed
     * @see PosConnection#closeIcc(byte)
     * @param cardSlot Closed card slot
     * @return Request result @see ErrorCode
     */

    /*
     * ICC卡封闭
     *
     * @see PosConnection#closeIcc(byte)
     * @param cardSlot 封闭卡槽
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int iccClose(final byte cardSlot) {
        return sdkCore.closeIcc(cardSlot);
    }

    /**
     * Detect ICC card
     * @see PosConnection#detectIcc(byte)
     * @param cardSlot verifies card slots
     * @return Request result @see ErrorCode
     */

    /*
     * 验证ICC卡
     *
     * @see PosConnection#detectIcc(byte)
     * @param cardSlot 验证卡槽
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int iccDetect(final byte cardSlot) {
        return sdkCore.detectIcc(cardSlot);
    }

    /**
     * The ICC card APDU exchange,Contact card commands from APDU interchange
     * @see PosConnection#iccApduExchange(byte, byte, ApduReq, ApduResp)
     * @param cardHolder slot
     * @param slotNum slot number
     * @param apduReq Requested APDU
     * @param apduResp APDU of response
     * @return Request result @see ErrorCode
     */

    /*
     * ICC卡APDU交换，接触式卡命令从APDU交换
     *
     * @see PosConnection#iccApduExchange(byte, byte, ApduReq, ApduResp)
     * @param cardHolder 卡槽
     * @param slotNum 卡槽编号
     * @param apduReq 请求的APDU
     * @param apduResp 响应的APDU
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int iccCmdExchange(final byte cardHolder, final byte slotNum, final ApduReq apduReq, final ApduResp apduResp) {
        // cardHolder and slotNum are separate arguments, both passed through unchanged.
        return sdkCore.iccApduExchange(cardHolder, slotNum, apduReq, apduResp);
    }

    /**
     * 由APDU交换的接触式卡命令
     * @see PosConnection#initIcc(byte, byte, byte, byte, byte, byte[])
     * @param cardSlotType Card slot type
     * @param slotNum slot number
     * @param iccType iccType
     * @param voltage supply voltage
     * @param timeCkPresent timeCkPresent
     * @param tlvData The label-length-value data
     * @return Request result @see ErrorCode
     */

    /*
     * ICC卡APDU交换，接触式卡命令从APDU交换
     *
     * @see PosConnection#initIcc(byte, byte, byte, byte, byte, byte[])
     * @param cardSlotType 卡槽类型
     * @param slotNum 卡槽编号
     * @param iccType iccType 卡槽类型
     * @param voltage 供应电压
     * @param timeCkPresent timeCkPresent
     * @param tlvData 标签-长度-值数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int iccInit(final byte cardSlotType, final byte slotNum, final byte iccType, final byte voltage,
                                    final byte timeCkPresent, final byte[] tlvData) {
        // Six positional arguments, five of them bytes. Swapping two compiles but changes the
        // request.
        return sdkCore.initIcc(cardSlotType, slotNum, iccType, voltage, timeCkPresent, tlvData);
    }

    /**
     * Buzzer alarm
     * @see PosConnection#beep(short, short, byte)
     * @param hz Frequency value
     * @param freq kind of frequency
     * @param times Number of alarms
     * @return Request result @see ErrorCode
     */

    /*
     * 蜂鸣器报警
     *
     * @see PosConnection#beep(short, short, byte)
     * @param hz 频率的值
     * @param freq 频率的种类
     * @param times 警报次数
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int beep(final short hz, final short freq, final byte times) {
        // hz and freq are both shorts and easy to swap. times is a byte, so counts above 127 need
        // a cast.
        return sdkCore.beep(hz, freq, times);
    }

    /**
     * EcdhAuth interface
     * @see PosConnection#ecdhDeriveWorkKey(EcdhAuthData, List, EcdhAuthData, List)
     * @param hostData The main host data
     * @param ecdhKeyInfoIn Incoming data
     * @param slaveData Secondary host data
     * @param ecdhKeyInfoOut Outgoing data
     * @return Request result @see ErrorCode
     */

    /*
     * EcdhAuth接口
     *
     * @see PosConnection#ecdhDeriveWorkKey(EcdhAuthData, List, EcdhAuthData, List)
     * @param hostData 主机数据
     * @param ecdhKeyInfoIn 进来的数据
     * @param slaveData 从机数据
     * @param ecdhKeyInfoOut 外出数据
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int authEcdhDeriveWorkKey(final EcdhAuthData hostData, final List<EcdhKeyInfo> ecdhKeyInfoIn,
                                                  final EcdhAuthData slaveData, final List<EcdhKeyInfo> ecdhKeyInfoOut) {
        // ecdhKeyInfoOut is an output list filled by the call. The input list is ecdhKeyInfoIn.
        return sdkCore.ecdhDeriveWorkKey(hostData, ecdhKeyInfoIn, slaveData, ecdhKeyInfoOut);

    }

    /**
     * Get the credential of the remote key
     * @see PosConnection#getRkiCert(StringBuffer, IRKIStatusListener)
     * @param appBuff Application information buffer
     * @param rkiStatusListener Remote KEY callback listening
     * @return  Request result @see ErrorCode
     */

    /*
     * 获取远程密钥的凭证
     *
     * @see PosConnection#getRkiCert(StringBuffer, IRKIStatusListener)
     * @param appBuff 应用程序信息缓冲区
     * @param rkiStatusListener 远程KEY回调监听
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int rkiGetCertList(StringBuffer appBuff, IRKIStatusListener rkiStatusListener) {
        // appBuff is a StringBuffer passed by reference. Progress is reported through
        // rkiStatusListener.
        return sdkCore.getRkiCert(appBuff, rkiStatusListener);
    }

    /**
     * Offline key injection interface
     * @see PosConnection#injectOfflineKeyUri(Uri, IRKIStatusListener)
     * @param pkg Offline key package uri
     * @param rkiStatusListener Remote KEY callback listening
     * @return Request result @see ErrorCode
     */

    /*
     * 离线键注入接口
     *
     * @see PosConnection#injectOfflineKeyUri(Uri, IRKIStatusListener)
     * @param pkg 离线键包uri
     * @param rkiStatusListener 远程KEY回调监听
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int rkiInjectOfflineKey(final Uri pkg, final IRKIStatusListener rkiStatusListener) {
        // This form takes a Uri and routes to injectOfflineKeyUri. The String overload takes a
        // file path.
        return sdkCore.injectOfflineKeyUri(pkg, rkiStatusListener);
    }

    /**
     * Offline key injection interface
     * @see PosConnection#injectOfflineKeyFile(String, IRKIStatusListener)
     * @param pkg Offline key package absolute path
     * @param rkiStatusListener Remote KEY callback listening
     * @return Request result @see ErrorCode
     */

    /**
     * 离线键注入接口
     *
     * @see PosConnection#injectOfflineKeyFile(String, IRKIStatusListener)
     * @param pkg 离线键包绝对路径
     * @param rkiStatusListener 远程KEY回调监听
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int rkiInjectOfflineKey(final String pkg, final IRKIStatusListener rkiStatusListener) {
        // This form takes an absolute file path and routes to injectOfflineKeyFile.
        return sdkCore.injectOfflineKeyFile(pkg, rkiStatusListener);
    }

    /**
     * Remote key downloading interface
     * @see PosConnection#rkiInit(String, String, IRKIStatusListener)
     * @param merchantId merchantID
     * @param appId Application ID
     * @param rkiStatusListener Remote KEY callback listening
     * @return Request result @see ErrorCode
     */

    /**
     *远程密钥下载接口
     *
     * @see PosConnection#rkiInit(String, String, IRKIStatusListener)
     * @param merchantId merchantID
     * @param appId 应用程序ID
     * @param rkiStatusListener 远程KEY回调监听
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int rkiRemoteKeyDownLoad(final String merchantId, final String appId, final IRKIStatusListener rkiStatusListener) {
        // Goes to rkiInit. rkiUnBindDevice takes the same arguments but calls rkiInitVerify.
        return sdkCore.rkiInit(merchantId, appId, rkiStatusListener);
    }

    /**
     * Unbinding the key device with the injected key and downloading the key again school and binding to the new server
     * @see PosConnection#rkiInitVerify(String, String, IRKIStatusListener)
     * @param merchantId merchantID
     * @param appId Terminating appId
     * @param rkiStatusListener Remote KEY callback listening
     * @return Request result @see ErrorCode
     */

    /**
     *  解绑注入了密钥的密钥设备，并重新下载密钥的校验与绑定到新的服务器
     *
     * @see PosConnection#rkiInitVerify(String, String, IRKIStatusListener)
     * @param merchantId merchantID
     * @param appId 终止appId
     * @param rkiStatusListener 远程KEY回调监听
     * @return 请求结果 @see ErrorCode
     */
    public synchronized int rkiUnBindDevice(final String merchantId, final String appId, final IRKIStatusListener rkiStatusListener) {
        // Same arguments as rkiRemoteKeyDownLoad but routed to rkiInitVerify. Check which one is
        // meant before calling.
        return sdkCore.rkiInitVerify(merchantId, appId, rkiStatusListener);
    }

}
