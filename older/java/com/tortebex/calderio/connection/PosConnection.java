/*
 * Turns calls from an Android app into command packets for a POS device and returns that device's
 * result codes and reply bytes. connect picks a Bluetooth, TCP, serial, USB or IPC route, opens
 * the physical link, then sends a connect command. On success it stores connectedDevice and, for
 * Bluetooth and USB, registers a receiver that tears the link down when the device goes away. Most
 * device requests check isConnected2, pack their arguments into a byte payload, and send a
 * CommandPacket looked up by id through sendPacket, which uses either IpcClient or CommTransport
 * with the shared comm and ecrHost. When encrypted is set, the connect command carries an RSA
 * public key, and the reply yields a session key that triple-DES encrypts key-injection payloads.
 */
package com.tortebex.calderio.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.api.ResponseCode;
import com.tortebex.calderio.command.CommandEntry;
import com.tortebex.calderio.command.CommandEntry.CommandId;
import com.tortebex.calderio.command.CommandPacket;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.transport.CommTransport;
import com.tortebex.calderio.transport.IpcClient;
import com.tortebex.calderio.util.CaldeRioLogger;
import com.tortebex.calderio.util.CaldeRioUtils;
import com.tortebex.calderio.util.HexUtils;
import com.tortebex.calderio.util.MessageCodec;
import com.tortebex.calderio.util.StatusReportHandler;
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
import com.tortebex.calderio.util.tlv.TLVUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pax.ecr.protocol.api.EcrProtocolHost;
import pax.ecr.protocol.api.IReport;
import pax.ecr.protocol.exception.EcrProtocolException;
import pax.ecr.protocol.icomm.IProtoComm;

/**
 * Most request methods are synchronized on this instance, so a second caller waits until the first
 * reply or timeout; cancel, beep and the card-reader methods are not synchronized, so cancel can
 * run while another thread is blocked inside a request.
 */
public class PosConnection {

    /**
     * Used to register broadcast receivers, open content URIs, and get the IpcClient and
     * comm-helper singletons, so it must stay valid for the life of this object.
     */
    private Context context;
    /**
     * Current physical link, or null when there is none; each connect path replaces it, and
     * closeConnection and resetConnection set it back to null.
     */
    private IComm comm;
    /**
     * Protocol host that frames commands over comm; initEcrHost builds a new one before every
     * first connect command, and the RKI methods hand it to RkiHandler.
     */
    private EcrProtocolHost ecrHost;
    /**
     * Set only when connect or connectWithComm gets result 0 or 1001; every isConnected check
     * starts from it, and closeConnection clears it.
     */
    private DeviceInfo connectedDevice;
    /**
     * At most one of this and iReportStatusListener is non-null, because each setter clears the
     * other.
     */
    private IReportListener iReportListener;
    private IReportStatusListener iReportStatusListener;
    /**
     * Kept so stopSearch can stop the scan that the last searchBluetoothDevices call started.
     */
    private IBtScanner iBtScanner;
    private IDeviceStateChangeListener iDeviceStateChangeListener;


    /**
     * Chooses the encrypted connect command and makes encryptWithSessionKey and decryptSessionKey
     * act; set it together with keyPair before connect, since both are read while the connect
     * command is built and answered.
     */
    private boolean encrypted = false;
    /**
     * getEncConnectData casts both halves to RSA key types, so this must be an RSA pair with a
     * modulus of at most 2048 bits to fit the 256-byte field.
     */
    private KeyPair keyPair;
    /**
     * 24 bytes cut from the RSA-decrypted connect reply, used as the DESede key for writeKey,
     * writeAesKey and writeTik payloads.
     */
    private byte[] sessionKey;

    /**
     * The constructor only fills the command and response-code tables and builds a protocol host;
     * no link exists until connect or connectWithComm succeeds.
     */
    public PosConnection(Context context) {
        this.context = context;
        CommandEntry.init();
        ResponseCode.initRespCodeTable();
        initEcrHost();
    }

    /**
     * Each call builds a new host around adapters that read the comm field when they run, not when
     * they are built, so the host follows later reassignments of comm.
     */
    private void initEcrHost() {
        IProtoComm protoComm = new IProtoComm() {
            @Override
            public boolean isConnected() {
                // Connected means the link object currently in comm reports CONNECTED; this is
                // what the protocol host sees, separate from connectedDevice.
                return comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
            }

            @Override
            public void send(byte[] bytes) {
                // A CommException from send is dropped, so the protocol host gets no error from
                // this adapter for a failed write.
                try {
                    comm.send(bytes);
                } catch (CommException e) {
                }
            }

            @Override
            public byte[] recv(int i) {
                try {
                    // A receive failure is turned into an empty array rather than an exception, so
                    // the host sees a zero-length read.
                    return comm.recv(i);
                } catch (CommException e) {
                    return new byte[0];
                }
            }

            @Override
            public void reset() {
                comm.reset();
            }
        };

        // Handles frames the POS sends on its own; the array returned here goes back to the
        // protocol host as the handling result.
        IReport iReport = new IReport() {
            @Override
            public byte[] handleReport(byte[] bytes) {
                if(bytes != null){
                    CaldeRioLogger.info("pos reported:" + new String(bytes));
                }
                // iReportListener is checked first and gets the raw bytes; the status listener
                // path goes through StatusReportHandler, and with neither set an empty array is
                // returned.
                if (iReportListener != null) {
                    return iReportListener.onReport(bytes);
                } else if (iReportStatusListener != null) {
                    return StatusReportHandler.dispatchReport(iReportStatusListener, bytes);
                } else {
                    return new byte[0];
                }
            }
        };

        ecrHost = new EcrProtocolHost(protoComm, iReport);
    }


    /**
     * Only Bluetooth and USB links get a receiver; TCP, serial, IPC and custom links register
     * none.
     */
    private void registerDisconnectReceiver() {
        if (null != connectedDevice) {
            switch (connectedDevice.getCommType()) {
                case BLUETOOTH:
                    registerBtReceiver();
                    break;
                case USB:
                    registerUsbReceiver();
                    break;
            }
        }
    }

    /**
     * Listens only for ACL disconnect; the receiver then matches the device address against
     * connectedDevice.
     */
    private void registerBtReceiver() {

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        if (null != context) {
            // connect sets connectedDevice before calling here, which this log line needs.
            CaldeRioLogger.info("start register:" + connectedDevice.getIdentifier());
            context.registerReceiver(disconnectReceiver, filter);
        }

    }

    /**
     * The action string is the value of UsbManager.ACTION_USB_DEVICE_DETACHED, so the receiver's
     * detach branch is the one that fires.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        if (null != context) {
            context.registerReceiver(disconnectReceiver, filter);
        }
    }

    /**
     * One receiver serves both link kinds; it decides by action which branch runs and only acts
     * when the event matches the stored connectedDevice.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            CaldeRioLogger.info(" state changed,action: >>> " + action);

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {


            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The Bluetooth identifier given to connect is passed to createBt as the device
                // address, which is why it is compared with getAddress() below.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                CaldeRioLogger.warn("device:" + name + ", addr:" + device.getAddress() + " has disconnected");
                if ((null != connectedDevice) && (null != connectedDevice.getIdentifier())
                        && connectedDevice.getIdentifier().equals(device.getAddress())) {

                    // Closing first means that when onDisconnect runs, isConnected2 already
                    // returns false and getConnectedDevice returns null; closeConnection also
                    // unregisters this receiver from inside its own callback.
                    closeConnection();


                    if (null != iDeviceStateChangeListener) {
                        iDeviceStateChangeListener.onDisconnect();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // "device" is the value of UsbManager.EXTRA_DEVICE, the extra that carries the
                // detached UsbDevice.
                UsbDevice usbDevice = intent.getParcelableExtra("device");
                if (null != usbDevice) {
                    CaldeRioLogger.warn("vid=" + usbDevice.getVendorId() + ", pid=" + usbDevice.getProductId());
                    // getProductName() is only available from API 21
                    String usbDeviceName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(usbDevice.getProductName()))
                            ? usbDevice.getProductName() : usbDevice.getDeviceName();
                    if (null != connectedDevice) {
                        CaldeRioLogger.warn("connectedDevice, name=" + usbDeviceName + ",vid:" + connectedDevice.getVendorId() +
                                ", pid:" + connectedDevice.getProductId());
                    }
                    // The name is chosen the same way listUsbDevices chose deviceName, product
                    // name first and device path as fallback, so a DeviceInfo from listUsbDevices
                    // matches on name, vendor id and product id together.
                    if ((null != connectedDevice) && usbDeviceName.equals(connectedDevice.getDeviceName()) &&
                            (usbDevice.getVendorId() == connectedDevice.getVendorId()) &&
                            (usbDevice.getProductId() == connectedDevice.getProductId())) {

                        CaldeRioLogger.warn(">>>usb disconnect");

                        closeConnection();


                        if (null != iDeviceStateChangeListener) {
                            iDeviceStateChangeListener.onDisconnect();
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra("device");
                if (null != usbDevice) {
                    CaldeRioLogger.warn("vid=" + usbDevice.getVendorId() + ", pid=" + usbDevice.getProductId());
                }
            }

        }

    };

    /**
     * Used before every non-IPC connect so an open IPC link is dropped first; it does nothing
     * unless the current link is IPC, and it leaves connectedDevice set.
     */
    private void disconnectIpc() {
        if (!isConnected2()) {
            CaldeRioLogger.debug("disconnectIPC, not connect");
            return;
        }
        if (null != connectedDevice && connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            IpcClient.getInstance(context).disconnect();
        }
    }

    /**
     * Full teardown: link reset, pending receive cancelled, link closed, then fields cleared and
     * the receiver removed. A CommException stops the remaining link steps, but comm and
     * connectedDevice are still cleared afterwards.
     */
    private void closeConnection() {
        CaldeRioLogger.info("finally reset connection");

        if (null != comm) {
            try {
                comm.reset();
                comm.cancelRecv();
                comm.disconnect();
            } catch (CommException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }
        comm = null;
        connectedDevice = null;
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: only Bluetooth and USB links register it
        }
        CommTransport.clear();
    }

    /**
     * Arms retryConnectCommand; each sendConnectCommand sets it to true, and the retry sets it to
     * false, so a failed connect command gets exactly one resend.
     */
    boolean connectCommandPending = true;
    /**
     * Allows one recursive reconnect after a TCP physical failure; the flag flips false before the
     * retry and back to true when the retry also fails.
     */
    boolean tcpRetryAllowed = true;
    private boolean btRetryAllowed = true;
    private boolean usbRetryAllowed = true;

    /**
     * Opens a Bluetooth link and sends the connect command, with one command resend and one full
     * reconnect on physical failure; returns 0 or 1001 for success, 9001 for an empty identifier,
     * and 9002 after a second physical failure.
     */
    private int connectBluetooth(DeviceInfo device, int timeout) {
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }

        CaldeRioLogger.info("BT sdk isConnected =" + isConnected2() + ",connectedDevice=" + connectedDevice + ",getIdentifier=" + device.getIdentifier());
        // Already linked to this device: resend the connect command over the existing link
        if (isConnected2() && null != connectedDevice && device.getCommType() == connectedDevice.getCommType() &&
                TextUtils.equals(device.getIdentifier(), connectedDevice.getIdentifier())) {
            CaldeRioLogger.info("BT sdk isConnected but pos may not connect, so send connect cmd as well,use the original mIComm");
            // This path reuses the open link and builds a new protocol host, but does not use the
            // resend in the code below.
            return sendConnectCommand();
        }

        // A new link object replaces comm for every fresh Bluetooth attempt, keyed by the
        // identifier as the device address, with the caller's timeout applied to the physical
        // connect.
        comm = PaxGLComm.getInstance(context).createBt(device.getIdentifier());
        comm.setConnectTimeout(timeout);
        try {
            comm.connect();
            int result = sendConnectCommand();
            // Any non-zero result, including 1001, triggers one resend; for example 1001 then 0
            // returns 0, and 1001 then 1001 returns 1001, which connect still counts as connected.
            if (result != 0) {
                result = retryConnectCommand();
            }
            return result;
        } catch (CommException e) {
            CaldeRioLogger.error("bt physical connect error:" + e.getErrMsg());
            CaldeRioLogger.info(" physical bt connection failed,retry");

            // First physical failure: the flag goes false and connect runs again from the top.
            // connect is synchronized, and this re-entry works because Java monitors are reentrant
            // on the same thread. If that retry also fails, the inner call resets the flag and
            // returns 9002. If the retry succeeds, the flag stays false, so the next physical
            // failure returns 9002 at once and resets it.
            if (btRetryAllowed) {
                btRetryAllowed = false;
                return connect(device, timeout);
            } else {
                btRetryAllowed = true;
            }

            return 9002;
        }
    }

    /**
     * Lighter than closeConnection: it closes and drops the link but keeps connectedDevice and the
     * receiver; connectTcp calls it before creating a new TCP client.
     */
    private void resetConnection() {
        CaldeRioLogger.info("resetConnection");
        if (null != comm) {
            try {
                comm.disconnect();
                comm.cancelRecv();
                comm.reset();
            } catch (CommException e) {
                CaldeRioLogger.error("resetConnection error:" + e);

            }
        }
        comm = null;
    }

    /**
     * Same as sendConnectCommand but with the caller's timeout, used by connectWithComm.
     */
    private int sendConnectCommandWithTimeout(int timeout) {
        // A fresh protocol host per connect command, so no state from an earlier link is carried
        // over.
        initEcrHost();
        CommandPacket commandPacket = buildConnectPacket();

        commandPacket = CommTransport.transceive(comm, ecrHost, commandPacket, timeout);
        connectCommandPending = true;

        // In encrypted mode this replaces the result code with 9010 when no session key can be
        // taken from the reply.
        decryptSessionKey(commandPacket);

        return commandPacket.getResultCode();
    }

    /**
     * Sends the plain or encrypted connect command with a fixed 20 000 ms timeout and returns the
     * POS result code.
     */
    private int sendConnectCommand() {
        initEcrHost();
        CommandPacket commandPacket = buildConnectPacket();
        int curTimeOut = 1000 * 20;

        commandPacket = CommTransport.transceive(comm, ecrHost, commandPacket, curTimeOut);
        connectCommandPending = true;

        decryptSessionKey(commandPacket);

        return commandPacket.getResultCode();
    }

    /**
     * Resends over the existing host without rebuilding it; returns 9002 when the pending flag is
     * already false.
     */
    private int retryConnectCommand() {
        if (connectCommandPending) {
            connectCommandPending = false;
            CommandPacket commandPacket = buildConnectPacket();
            int curTimeOut = 1000 * 20;
            commandPacket = CommTransport.transceive(comm, ecrHost, commandPacket, curTimeOut);

            decryptSessionKey(commandPacket);

            return commandPacket.getResultCode();

        } else {
            return 9002;
        }

    }

    /**
     * connectTcp requires a non-empty identifier even though it connects by getIp and getPort;
     * there is no command resend here, only the one physical reconnect.
     */
    private int connectTcp(DeviceInfo device, int timeout) {
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }

        String ip = device.getIp();
        int port = device.getPort();
        // The accepted range is 1024 to 65535 inclusive; for example port 80 returns 9001 and port
        // 8080 goes on.
        if ((port < 1024) || (port > 65535)) {
            return 9001;
        }
        resetConnection();
        comm = PaxGLComm.getInstance(context).createTcpClient(ip, port);
        comm.setConnectTimeout(timeout);
        try {
            comm.connect();
            CaldeRioLogger.debug("tcp physical connect success");

            return sendConnectCommand();
        } catch (CommException e) {
            CaldeRioLogger.error("wifi physical connect error:" + e.getErrMsg());

            if (tcpRetryAllowed) {
                tcpRetryAllowed = false;
                return connect(device, timeout);
            } else {
                tcpRetryAllowed = true;
                return 9002;
            }
        }
    }

    /**
     * The descriptor is a filesystem path checked with File.exists, paired with an attribute
     * string for the serial link; no retry is attempted, and any CommException returns 9002.
     */
    private int connectSerialPort(DeviceInfo device, int timeout) {
        String fileDescriptor = device.getFileDescriptor();

        String attr = device.getAttr();
        CaldeRioLogger.debug("connectSerialPort, fileDescriptor:" + fileDescriptor + ",attr:" + attr);
        if (TextUtils.isEmpty(fileDescriptor) || TextUtils.isEmpty(attr)) {
            return 9001;
        }
        if (!new File(fileDescriptor).exists()) {

            // 9007 is returned when the path does not exist, before any link object is made.
            return 9007;
        }
        comm = PaxGLComm.getInstance(context).createSerialPort(fileDescriptor, attr);
        comm.setConnectTimeout(timeout);
        try {
            CaldeRioLogger.debug("connect serial port: connect = ");
            comm.connect();
            return sendConnectCommand();
        } catch (CommException e) {
            CaldeRioLogger.error("connect serial port error:" + e.getErrMsg());
            return 9002;
        }
    }

    /**
     * Two routes share the connect code at the end: a fixed serial device when the model and
     * device files match, otherwise a USB host link to a listed peer.
     */
    private int connectUsb(DeviceInfo device, int timeout) {
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }
        CaldeRioLogger.debug("type:" + device.getCommType() + ", id:" + device.getIdentifier() + ",name:" + device.getDeviceName());
        File sysFile = new File("/dev/ttyUSB_A0");
        File appFile = new File("/dev/ttyUSB_A1");
        CaldeRioLogger.debug("is sysfile:" + sysFile.getName() + ", isExist :" + sysFile.exists() + " Build.Model:" + Build.MODEL);
        CaldeRioLogger.debug("is appfile:" + appFile.getName() + ", isExist :" + appFile.exists());
        // The serial route needs /dev/ttyUSB_A0 to exist and Build.MODEL to start with "E" or
        // "SK"; /dev/ttyUSB_A1 is used instead when it also exists. Both routes use the same fixed
        // attribute string.
        if (sysFile.exists() && (Build.MODEL.startsWith("E") || Build.MODEL.startsWith("SK"))) {
            CaldeRioLogger.debug("is Serial Port");
            if (appFile.exists()) {
                comm = PaxGLComm.getInstance(context).createSerialPort("/dev/ttyUSB_A1", "115200,8,e,1");
                CaldeRioLogger.debug("is multi channel");
            } else {
                CaldeRioLogger.debug("not multi channel");
                comm = PaxGLComm.getInstance(context).createSerialPort("/dev/ttyUSB_A0", "115200,8,e,1");
            }
            CaldeRioLogger.debug("serial Port");
        } else {
            CaldeRioLogger.debug("usb host");
            ICommUsbHost iCommUsbHost = PaxGLComm.getInstance(context.getApplicationContext()).createUsbHost();
            List<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfoList = iCommUsbHost.getPeerDevice();
            // No peers at all gives 9002 before the device search.
            if ((null == usbDeviceInfoList) || usbDeviceInfoList.isEmpty()) {
                return 9002;
            }

            UsbDevice paxDevice = null;

            // paxDevice keeps a value only when the loop breaks on a match. Non-matching entries
            // set it back to null. Example: peers A (id 3) and B (id 5) both accepted by
            // isPaxDevice, identifier "5": A is set then cleared, B matches and breaks, so B is
            // used. With identifier "7", the loop ends with null and the method returns 9002.
            for (ICommUsbHost.IUsbDeviceInfo usbDeviceInfo : usbDeviceInfoList) {
                UsbDevice usbDevice = usbDeviceInfo.getDevice();
                if ((null != usbDevice) && (usbDeviceInfo.isPaxDevice())) {
                    paxDevice = usbDevice;
                    if (TextUtils.equals(device.getIdentifier(), String.valueOf(usbDevice.getDeviceId()))) {
                        break;
                    }
                }
                paxDevice = null;
            }
            if (null == paxDevice) {
                return 9002;
            }
            iCommUsbHost.setUsbDevice(paxDevice, null, 0);

            CaldeRioLogger.debug("connectUSB: start paxDevice = ");
            // The configured USB host object becomes the link for the shared connect code.
            comm = iCommUsbHost;
        }

        comm.setConnectTimeout(timeout);
        try {
            CaldeRioLogger.debug("connectUSB: connect = ");

            comm.connect();
            return sendConnectCommand();

        } catch (CommException e) {
            CaldeRioLogger.error("usb physical connect error:" + e.getErrMsg());

            // The same single-reconnect scheme as Bluetooth; it covers both the serial and USB
            // host routes, because both fail into this catch.
            if (usbRetryAllowed) {
                usbRetryAllowed = false;
                return connect(device, timeout);
            } else {
                usbRetryAllowed = true;
                return 9002;
            }

        }
    }

    /**
     * Callers must have checked isConnected2 first, because this method reads connectedDevice
     * without a null check. IPC links go through IpcClient; every other type, including
     * CUSTOM_COMM, goes through CommTransport with comm and ecrHost.
     */
    private CommandPacket sendPacket(CommandPacket commandPacket, int timeout) {
        if (connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            return IpcClient.getInstance(context).transmit(commandPacket, timeout);
        } else {
            return CommTransport.transceive(comm, ecrHost, commandPacket, timeout);
        }
    }


    /**
     * Builds the 514-byte encrypted-connect payload: bytes 0-1 hold the key size in bits,
     * big-endian; bytes 2-257 hold the modulus right-aligned; bytes 258-513 hold the public
     * exponent right-aligned. Example with a 2048-bit key and exponent 65537: bytes 0-1 are 08 00,
     * the modulus fills bytes 2-257, and 01 00 01 sits in bytes 511-513.
     */
    @NonNull
    private byte[] getEncConnectData() {
        byte[] data;
        data = new byte[2 + 256 + 256];

        RSAPublicKey pk = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

        byte[] pkModule = pk.getModulus().toByteArray();

        byte[] pkExponent = pk.getPublicExponent().toByteArray();

        CaldeRioLogger.info("getEncConnectData,pkModule:" + Convert.bcdToStr(pkModule) + ",len:" + pkModule.length);
        CaldeRioLogger.info("getEncConnectData,pkExponent:" + Convert.bcdToStr(pkExponent) + ",len:" + pkExponent.length);
        byte[] pvkExponent = privateKey.getPrivateExponent().toByteArray();


        CaldeRioLogger.info("getEncConnectData,privateKey module:" + Convert.bcdToStr(privateKey.getModulus().toByteArray()) + ",len:" + privateKey.getModulus().toByteArray().length);
        CaldeRioLogger.info("getEncConnectData,privateKey exponent len:" + privateKey.getPrivateExponent().toByteArray().length);

        CaldeRioLogger.info("getEncConnectData,rsaPublicKey:" + Convert.bcdToStr(pk.getEncoded()));

        byte[] pvkExponent256 = pvkExponent;
        if (pvkExponent.length < 256) {
            pvkExponent256 = new byte[256];
            System.arraycopy(pvkExponent, 0, pvkExponent256, 256 - pvkExponent.length, pvkExponent.length);
        }


        // the key size is that of the modulus, which is copied below
        int len = (pk.getModulus().bitLength() + 7) / 8 * 8;
        CaldeRioLogger.debug("pvkExponent, len:" + len);
        byte[] pvkModule = pkModule;

        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set. A 2048-bit modulus
        // comes out as 257 bytes, and 257 % 8 is not 0, so one byte is cut to leave 256. For a
        // 1024-bit key, 129 bytes become 128 and are placed from offset 130.
        if ((pkModule.length % 8) != 0 && pkModule[0] == 0x00) {
            pvkModule = Arrays.copyOfRange(pkModule, 1, pkModule.length);
        }
        CaldeRioLogger.info("getEncConnectData,pkModule1:" + Convert.bcdToStr(pvkModule) + ",len1:" + pvkModule.length);
        byte[] lenBuf = new byte[2];
        // len is in bits; for a 2048-bit key, (2048 + 7) / 8 * 8 = 2048, written as 08 00.
        Convert.shortToByteArray((short) len, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(lenBuf, 0, data, 0, 2);

        // tempLen is the modulus size in bytes; copying at 2 + (256 - tempLen) right-aligns
        // shorter keys within the 256-byte field.
        int tempLen = len / 8;
        System.arraycopy(pvkModule, 0, data, 2 + (256 - tempLen), tempLen);
        System.arraycopy(pkExponent, 0, data, 2 + 256 + (256 - pkExponent.length), pkExponent.length);

        CaldeRioLogger.info("getEncConnectData,data:" + Convert.bcdToStr(data));
        return data;
    }

    /**
     * Encrypted mode sends the enc-connect command with the public-key payload; otherwise the
     * plain connect command goes out with no data.
     */
    private CommandPacket buildConnectPacket() {
        CommandPacket commandPacket = null;
        if (encrypted) {
            byte[] data = getEncConnectData();
            CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_COMM_ENC_CONNECT);
            commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        } else {
            CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_COMM_CONNECT);
            commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType());
        }
        return commandPacket;
    }


    /**
     * Returns the input unchanged when encryption is off. Otherwise it encrypts with DESede in ECB
     * mode with PKCS5 padding under the 24-byte session key, so 20 bytes become 24 and 24 become
     * 32. Any failure returns an empty array, which the caller then sends as the payload.
     */
    private byte[] encryptWithSessionKey(byte[] plainData) {
        if (!encrypted) return plainData;
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(sessionKey, "DESede");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encryptedData = cipher.doFinal(plainData);


            CaldeRioLogger.debug("getEncryptedKeyData,encrypted data:" + Convert.bcdToStr(encryptedData));

            return encryptedData;

        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("encSendData Exception", e);
            return new byte[0];
        }

    }

    /**
     * Reads the session key from the connect reply: drops the first 2 bytes, decrypts the rest
     * with the private key using raw RSA, and keeps the last 24 bytes. With a 2048-bit key, the
     * output is 256 bytes and the key is bytes 232 to 255.
     */
    private void decryptSessionKey(CommandPacket commandPacket) {
        if (!encrypted) {
            return;
        }

        try {
            // no answer leaves no data, which fails here as a missing session key
            byte[] originalData = commandPacket.getData();
            originalData = Arrays.copyOfRange(originalData, 2, originalData.length);

            Cipher c = Cipher.getInstance("RSA/NONE/NoPadding");
            c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            originalData = c.doFinal(originalData);

            byte[] sessionKeyEnc24 = Arrays.copyOfRange(originalData, originalData.length - 24, originalData.length);

            sessionKey = sessionKeyEnc24;
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("get getSessionKey Exception", e);
            // Overwriting the result code makes connect see a failure, so connectedDevice is not
            // set and no receiver is registered.
            commandPacket.setResultCode(9010);
        }


    }

    /**
     * Discover devices that support the Bluetooth connection
     *
     * @param listener Discover the listeners for Bluetooth devices
     * @param timeout  Search timeout, in milliseconds
     * @return the return code is returned. For details, see the return value list
     */
    public int searchBluetoothDevices(final SearchDeviceListener listener, long timeout) {
        // A null listener or a non-positive timeout returns 9001; any earlier scan is stopped
        // before the adapter check, so only one scan runs at a time.
        if ((null == listener) || (timeout <= 0)) {
            return 9001;
        }
        stopSearch();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        CaldeRioLogger.info("is bt enabled:" + ((null == adapter) ? "bt not supported" : adapter.isEnabled()));
        // 9009 covers both a device without Bluetooth and an adapter that is switched off.
        if ((null == adapter) || !adapter.isEnabled()) {
            return 9009;
        }


        IBtScanner.IBtScannerListener sdkListener = new IBtScanner.IBtScannerListener() {
            @Override
            public void onDiscovered(IBtScanner.IBtDevice device) {
                // Each result is a BLUETOOTH DeviceInfo whose identifier is the one
                // connectBluetooth passes to createBt, so it can be handed straight to connect.
                DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, device.getName(), device.getIdentifier()
                );
                listener.discoverOneDevice(deviceInfo);
            }

            @Override
            public void onFinished() {
                listener.discoverComplete();
            }
        };

        iBtScanner = PaxGLComm.getInstance(context).getBtScanner();

        // Milliseconds are turned into whole seconds by integer division, so 1500 ms scans for 1 s
        // and 999 ms passes 0.
        iBtScanner.start(sdkListener, (int) (timeout / 1000));

        // Returns as soon as the scan starts; devices and completion arrive later through the
        // listener.
        return 0;
    }

    /**
     * Terminate the search for Bluetooth devices
     */
    public void stopSearch() {
        if (null != iBtScanner) {
            iBtScanner.stop();
        }
    }

    /**
     * if the Pos device is connected
     *
     * @return true if connected
     */
    public boolean isConnected2() {
        // Connected needs a stored device and a live link of that device's type; a stored device
        // alone is not enough.
        if (null == connectedDevice) {
            return false;
        } else {
            return isConnectedByType(connectedDevice.getCommType());
        }
    }

    /**
     * @param commType Communication type
     * @return true  connected
     */
    public boolean isConnectedByType(DeviceInfo.CommType commType) {
        // Asking about a type other than the stored device's type always gives false, even if some
        // link is open.
        if ((null == commType) || (null == connectedDevice)) {
            return false;
        }
        if (connectedDevice.getCommType() != commType) {
            return false;
        }
        switch (commType) {
            case IPC:
                return IpcClient.getInstance(context).isConnected();
            case USB:
            case BLUETOOTH:
            case TCP:
            case SERIAL_PORT: {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // For the four link types handled by the comm helper, comm must exist; Bluetooth
                // also needs the adapter enabled, so turning Bluetooth off reads as disconnected
                // before any broadcast arrives.
                if ((null == comm) || ((commType == DeviceInfo.CommType.BLUETOOTH) && !adapter.isEnabled())) {
                    return false;
                }
                return comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
            }
            case CUSTOM_COMM:
                return null != comm && comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
            default:
                return false;
        }
    }

    /**
     * Lists attached USB peers that isPaxDevice accepts, in the shape connectUsb and the detach
     * receiver expect; it returns an empty list when there are none or the peer list is null.
     */
    @SuppressLint("NewApi")
    public List<DeviceInfo> listUsbDevices() {
        ICommUsbHost iCommUsbHost = PaxGLComm.getInstance(context.getApplicationContext()).createUsbHost();
        List<ICommUsbHost.IUsbDeviceInfo> usbDeviceList = iCommUsbHost.getPeerDevice();
        List<DeviceInfo> paxDevices = new ArrayList<>();
        if (null != usbDeviceList) {
            for (ICommUsbHost.IUsbDeviceInfo usbDeviceInfo : usbDeviceList) {
                UsbDevice usbDevice = usbDeviceInfo.getDevice();
                if ((null != usbDevice) && (usbDeviceInfo.isPaxDevice())) {
                    DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.CommType.USB);
                    deviceInfo.setProductId(usbDevice.getProductId());
                    deviceInfo.setVendorId(usbDevice.getVendorId());
                    // getProductName() is only available from API 21
                    CaldeRioLogger.info("productName:" + usbDevice.getProductName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(usbDevice.getProductName())) {
                        deviceInfo.setDeviceName(usbDevice.getProductName());
                    } else {
                        deviceInfo.setDeviceName(usbDevice.getDeviceName());
                    }
                    // The identifier is the USB device id as a string, which connectUsb compares
                    // with String.valueOf(getDeviceId()).
                    deviceInfo.setIdentifier(String.valueOf(usbDevice.getDeviceId()));
                    CaldeRioLogger.info("Device Name:" + deviceInfo.getDeviceName() + ", PID:" + deviceInfo.getProductId() + ", VID:" + deviceInfo.getVendorId());
                    paxDevices.add(deviceInfo);
                }
            }
        }

        return paxDevices;
    }

    /**
     * Get information about the currently connected device.
     *
     * @return NULL if you haven't connected to a device
     */
    public DeviceInfo getConnectedDevice() {
        // Returns null whenever the link is down, even if connectedDevice is still set; otherwise
        // it returns the same DeviceInfo object that was given to connect.
        if (!isConnected2()) {
            return null;
        }

        return connectedDevice;
    }

    /**
     * Listen to the disconnection event
     *
     * @param listener The device state change listener
     */
    public void setStateChangeListener(IDeviceStateChangeListener listener) {
        this.iDeviceStateChangeListener = listener;
    }

    /**
     * Listener for data reported by the POS
     *
     * @param reportListener report listener
     */
    public void setReportListener(IReportListener reportListener) {
        // Setting this listener clears the status listener, so reports go to exactly one of them.
        // It is forwarded to IpcClient only if an IPC link is up at this moment.
        this.iReportListener = reportListener;
        this.iReportStatusListener = null;

        if (null != connectedDevice && connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            IpcClient.getInstance(context).setReportListener(this.iReportListener);
        }
    }

    /**
     * pos 上报状态监听
     *
     * @param reportStatusListener report status listener
     */
    public void setReportStatusListener(IReportStatusListener reportStatusListener) {
        // The mirror of setReportListener: reports go through StatusReportHandler to this
        // listener, and the raw listener is cleared.
        this.iReportListener = null;
        this.iReportStatusListener = reportStatusListener;
        if (null != connectedDevice && connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            IpcClient.getInstance(context).setReportStatusListener(this.iReportStatusListener);
        }
    }

    /**
     * Start a transaction
     *
     * @return result
     */
    public synchronized int startTransaction() {

        // Sends the start command with no payload and a 132 000 ms timeout, returning the POS
        // result code, or 9004 when not connected.
        if (!isConnected2()) {
            return 9004;
        }
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_TRANS_START);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 132000;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }

    /**
     * Complete a transaction
     *
     * @return result
     */
    public synchronized int completeTransaction() {

        // Like startTransaction, with its own command and a 130 000 ms timeout.
        if (!isConnected2()) {
            return 9004;
        }
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_TRANS_COMPLETE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 130000;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }

    /**
     * When the API is used, the POS is disconnected and the communication connection is unbound
     *
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int disconnect() {
        if (!isConnected2()) {
            CaldeRioLogger.debug("disconnect, not connect");
            return 9004;
        }
        // An IPC link is closed by IpcClient alone, without closeConnection, so connectedDevice
        // stays set and isConnected2 then depends on IpcClient.isConnected.
        if (null != connectedDevice && connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            return IpcClient.getInstance(context).disconnect();
        }
        if (null == comm) {
            return 0;
        }
        try {

            // The disconnect command gets 10 000 ms; its result code is returned, or -1 on an
            // unexpected exception.
            CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_COMM_DISCONNECT);
            CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType());
            int curTimeOut = 1000 * 10;
            commandPacket = CommTransport.transceive(comm, ecrHost, commandPacket, curTimeOut);
            return commandPacket.getResultCode();
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("", e);
            return -1;
        } finally {
            CaldeRioLogger.info("finally reset connection");
            // The link is torn down in every case, whether the disconnect command succeeded,
            // failed or threw, so the caller always ends without a link.
            closeConnection();
        }

    }


    /**
     * Cancel the current operation
     *
     * @return The return code is returned. For details, see the return value list
     */
    public int cancel() {
        // Not synchronized, so it can be called while another thread waits inside a request. It
        // returns 1003 rather than 9004 when there is no link, and it returns the exception code
        // when the protocol host refuses to cancel.
        if (!isConnected2()) {
            return 1003;
        }
        if (connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            IpcClient.getInstance(context).cancel();
        } else {
            if (null != ecrHost) {
                try {
                    ecrHost.cancel();
                    CaldeRioLogger.warn("send cancel cmd");
                } catch (EcrProtocolException e) {
                    CaldeRioLogger.errorWithCause("ContentValues", e);
                    return e.getExceptionCode();
                }
            }
        }
        return 0;
    }

    /**
     * connect pos with custom ICOMM implement
     *
     * @param iComm   custom communication implementation
     * @param timeOut connect timeout
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int connectWithComm(IComm iComm, int timeOut) {
        // Uses a caller-built IComm instead of the built-in routes; on success the device type is
        // CUSTOM_COMM, no broadcast receiver is registered, and any open IPC link is left as it
        // is.
        if ((null == iComm) || (timeOut <= 0)) {
            return 9001;
        }
        comm = iComm;
        try {
            CaldeRioLogger.debug("connect serial port: connect start ");
            comm.setConnectTimeout(timeOut);
            comm.connect();
            int errCode = sendConnectCommandWithTimeout(timeOut);
            // 1001 counts as connected here, the same as in connect.
            if (errCode == 0 || errCode == 1001) {
                connectedDevice = new DeviceInfo(DeviceInfo.CommType.CUSTOM_COMM);
            }
            return errCode;
        } catch (CommException e) {
            CaldeRioLogger.error("connect serial port error:" + e.getErrMsg());
            return 9002;
        }
    }


    /**
     * Connect to the POS device
     *
     * @param deviceInfo the device to connect.
     * @param timeOut    connect timeout
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int connect(DeviceInfo deviceInfo, int timeOut) {
        // Dispatches on the link type and stores the device only on 0 or 1001. An unknown type
        // falls through with ret 9001.
        if ((null == deviceInfo) || (timeOut <= 0)) {
            return 9001;
        }

        int ret = 9001;
        switch (deviceInfo.getCommType()) {
            case IPC:
                // An IPC request while IPC is already up returns 1001 at once, leaving the stored
                // device as it was.
                if (isConnected2() && (null != connectedDevice) && (deviceInfo.getCommType() == connectedDevice.getCommType())) {
                    return 1001;
                }
                // Any current link is dropped before IPC connects; when nothing is connected,
                // disconnect just returns 9004, which is ignored.
                disconnect();
                ret = IpcClient.getInstance(context).connect(timeOut);
                break;
            case USB:
                disconnectIpc();
                ret = connectUsb(deviceInfo, timeOut);
                break;
            case TCP:
                disconnectIpc();
                ret = connectTcp(deviceInfo, timeOut);
                break;
            case BLUETOOTH:
                disconnectIpc();
                ret = connectBluetooth(deviceInfo, timeOut);
                break;
            case SERIAL_PORT:
                disconnectIpc();
                ret = connectSerialPort(deviceInfo, timeOut);
                break;
            default:
                break;
        }
        if (ret == 0 || ret == 1001) {
            connectedDevice = deviceInfo;
            // A receiver is registered after every successful connect, including the inner call of
            // a recursive retry.
            registerDisconnectReceiver();
        }
        return ret;

    }


    /**
     * Set the data to pos
     *
     * @param dataType DataModel see class DataModel
     * @param data     data to be set
     * @param out      data returned by the POS
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int setData(DataModel.DataType dataType, byte[] data, ByteArrayOutputStream out) {
        // Payload is type (1 byte), data length (2 bytes, big-endian), then data; for example, 5
        // data bytes give an 8-byte payload with bytes 1-2 = 00 05. Any reply bytes are appended
        // to out, which is not cleared first.
        if (!isConnected2()) {
            Log.i("ContentValues", "setData, sdk return not connected ");
            return 9004;
        }
        if ((null == dataType) || (null == data) || (0 == data.length) || (null == out)) {
            return 9001;
        }
        byte[] newData = new byte[1 + 2 + data.length];
        newData[0] = (byte) dataType.toValue();

        byte[] lenBuf = new byte[2];

        Convert.shortToByteArray((short) data.length, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenBuf, 0, newData, 1, 2);
        System.arraycopy(data, 0, newData, 1 + 2, data.length);
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PARAM_SET_DATA);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 20000;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        byte[] returnData = commandPacket.getData();
        if ((null != returnData) && (returnData.length > 0)) {
            try {
                out.write(returnData);
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }
        Log.i("ContentValues", "setData, sdk return : " + commandPacket.getResultCode());
        return commandPacket.getResultCode();
    }

    /**
     * Set TLV data to pos
     *
     * @param dataType data type
     * @param list     TLV objects to set
     * @param out      The data returned by the POS
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int setTlvData(DataModel.DataType dataType, List<TLVDataObject> list, ByteArrayOutputStream out) {

        // Packs the TLV list into one SET_DATA payload, type (1) + length (2, big-endian) + TLVs.
        // Null entries and entries with a null or empty tag are skipped, while a null value aborts
        // the call with 9001.
        if (!isConnected2()) {
            return 9004;
        }
        if ((null == dataType) || (null == list) || (null == out)) {
            return 9001;
        }

        int size = list.size();
        if (size == 0) {
            return 9001;
        }

        int packSize = ecrHost.getPackSize();
        CaldeRioLogger.debug("ecrProtocolHost.getPackSize()=" + packSize);

        // The scratch buffer size comes from the host's pack size: a negative size gives 4096, a
        // size up to 2048 gives 1024, and a larger size is capped at 4096. Example: -1 gives 4096,
        // 2048 gives 1024, 3000 gives 3000, 8192 gives 4096.
        if (packSize < 0) {
            packSize = 4096;
        } else if (packSize <= 2048) {
            packSize = 1024;
        } else {
            packSize = Math.min(packSize, 4096);
        }
        CaldeRioLogger.info("packSize:" + packSize);
        byte[] newData = new byte[packSize];
        int dateLen = 0;
        // If the TLVs outgrow the scratch buffer, System.arraycopy throws inside this try, and the
        // catch turns that into 9001.
        for (int i = 0; i < size; ++i) {
            try {
                TLVDataObject tlvDataObject = list.get(i);
                if (null == tlvDataObject) {
                    continue;
                }
                if (tlvDataObject.getTag() == null) {
                    continue;
                }
                if (tlvDataObject.getTag().length == 0) {
                    continue;
                }
                byte[] tagBytes = tlvDataObject.getTag();
                System.arraycopy(tagBytes, 0, newData, dateLen, tagBytes.length);
                dateLen += tagBytes.length;
                CaldeRioLogger.debug("tag.length=" + tagBytes.length);

                byte[] valueBytes = tlvDataObject.getValue();
                if (valueBytes == null) {
                    return 9001;
                }

                byte[] lenBytes = TLVUtils.calcLengthLen(valueBytes.length);

                CaldeRioLogger.debug("len.length=" + lenBytes.length);
                System.arraycopy(lenBytes, 0, newData, dateLen, lenBytes.length);
                dateLen += lenBytes.length;
                System.arraycopy(valueBytes, 0, newData, dateLen, valueBytes.length);
                dateLen += valueBytes.length;
                CaldeRioLogger.debug("value.length=" + valueBytes.length);
            } catch (Exception e) {
                CaldeRioLogger.logException(e);
                return 9001;
            }
        }
        CaldeRioLogger.debug("dateLen=" + dateLen);

        // Only the filled part of the scratch buffer is sent.
        byte[] tmpData = new byte[dateLen];
        System.arraycopy(newData, 0, tmpData, 0, dateLen);

        newData = new byte[1 + 2 + tmpData.length];
        newData[0] = (byte) dataType.toValue();

        byte[] lenBuf = new byte[2];

        Convert.shortToByteArray((short) tmpData.length, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenBuf, 0, newData, 1, 2);
        System.arraycopy(tmpData, 0, newData, 1 + 2, tmpData.length);
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PARAM_SET_DATA);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        byte[] returnData = commandPacket.getData();
        if ((null != returnData) && (returnData.length > 0)) {
            try {
                out.write(returnData);
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }
        return commandPacket.getResultCode();

    }


    /**
     * Obtain the data element from the POS
     *
     * @param dataType The POS defines the type of data element
     * @param in       request data
     * @param out      data returned by the POS
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int getData(DataModel.DataType dataType, byte[] in, ByteArrayOutputStream out) {

        // Same payload shape as setData, sent as GET_DATA; reply bytes are appended to out.
        if (!isConnected2()) {
            return 9004;
        }
        if ((null == dataType) || (null == in) || (0 == in.length) || (null == out)) {
            return 9001;
        }

        byte[] newData = new byte[1 + 2 + in.length];
        newData[0] = (byte) dataType.toValue();

        byte[] lenBuf = new byte[2];

        Convert.shortToByteArray((short) in.length, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenBuf, 0, newData, 1, 2);
        System.arraycopy(in, 0, newData, 1 + 2, in.length);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PARAM_GET_DATA);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        byte[] returnData = commandPacket.getData();
        if ((null != returnData) && (returnData.length > 0)) {
            try {
                out.write(returnData);
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }
        return commandPacket.getResultCode();
    }

    /**
     * Get TLV data from POS
     *
     * @param dataType   data type
     * @param list       tags to request
     * @param listResult receives the TLV objects returned by the POS
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int getTlvData(DataModel.DataType dataType, List<byte[]> list, List<TLVDataObject> listResult) {

        // Tags are concatenated with no separators or lengths into a 1024-byte scratch buffer, so
        // their total must fit in 1024 bytes. Any null or empty tag stops the call with 9001.
        if (!isConnected2()) {
            return 9004;
        }
        if ((null == dataType) || (null == list) || (list.isEmpty()) || (null == listResult)) {
            return 9001;
        }

        byte[] tmpData = new byte[1024];
        int dateLen = 0;
        for (byte[] tags : list) {
            byte[] tag = tags;
            if ((null == tag) || (0 == tag.length)) {
                return 9001;
            }
            System.arraycopy(tag, 0, tmpData, dateLen, tag.length);
            dateLen += tag.length;

        }

        byte[] data = new byte[dateLen];
        System.arraycopy(tmpData, 0, data, 0, dateLen);

        byte[] addLenData = new byte[1 + 2 + data.length];
        addLenData[0] = (byte) dataType.toValue();
        byte[] lenBuf = new byte[2];
        Convert.shortToByteArray((short) dateLen, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(lenBuf, 0, addLenData, 1, 2);
        System.arraycopy(data, 0, addLenData, 1 + 2, dateLen);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PARAM_GET_DATA);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), addLenData);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        //获取返回值
        byte[] returnData = commandPacket.getData();

        // With no reply data the result code is returned and listResult is left unchanged.
        if ((null == returnData) || (0 == returnData.length)) {
            return commandPacket.getResultCode();
        }

        CaldeRioLogger.info("getData rsp:" + Convert.bcdToStr(returnData));

        //将返回值解析为List<TLVDataObject>的数据
        byte[] newData = new byte[returnData.length - 2];
        System.arraycopy(returnData, 2, newData, 0, returnData.length - 2);
        List<TLVDataObject> dataObjects = TLVUtils.unpackTLVs(dataType, newData);
        listResult.addAll(dataObjects);
        return commandPacket.getResultCode();
    }

    /**
     * Calculate the mac value using the POS device
     *
     * @param data data to be calculated
     * @param out  MAC value
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int calculateMac(byte[] data, ByteArrayOutputStream out) {

        // Only null is rejected, so empty data is sent as the 2-byte payload 00 00; the payload is
        // length (2, big-endian) + data, and the reply is appended to out.
        if (!isConnected2()) {
            return 9004;
        }
        if ((null == data) || (null == out)) {
            return 9001;
        }

        byte[] newData = new byte[2 + data.length];

        byte[] lenBuf = new byte[2];

        Convert.shortToByteArray((short) data.length, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenBuf, 0, newData, 0, 2);
        System.arraycopy(data, 0, newData, 2, data.length);
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_CALCULATE_MAC);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 20000;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        byte[] returnData = commandPacket.getData();
        if ((null != returnData) && (returnData.length > 0)) {
            try {
                out.write(returnData);
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }
        return commandPacket.getResultCode();
    }

    /**
     * Encode the PIN plaintext using the POS device and obtain the pinBlock and KSN information
     *
     * @param pan         Pan plaintext required for PIN encryption
     * @param pinBlock    The encrypted pinBlock is returned
     * @param ksn         KSN information calculated in PINBLOCCK
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int getPinBlock(String pan, ByteArrayOutputStream pinBlock, ByteArrayOutputStream ksn) {

        if (!isConnected2()) {
            return 9004;
        }
        byte[] data;
        // With no PAN, a single zero byte is sent; otherwise it is a length byte and the PAN
        // characters. For example, "1234567890123456" gives 17 bytes starting 0x10. The length
        // byte counts characters, which equals bytes for digits.
        if (TextUtils.isEmpty(pan)) {
            data = new byte[1];
        } else {
            data = new byte[1 + pan.length()];
            data[0] = (byte) pan.length();
            System.arraycopy(pan.getBytes(), 0, data, 1, pan.length());
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_GET_PIN_BLOCK);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        // 260 000 ms allows time for PIN entry on the device.
        int curTimeOut = 1000 * 260;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        if (commandPacket.getResultCode() != 0) {
            return commandPacket.getResultCode();
        }
        byte[] returnData = commandPacket.getData();
        // The first 8 reply bytes are the PIN block. The KSN is reply bytes 8 to 17 only when the
        // reply is exactly 18 bytes; any other length of 8 or more writes 10 zero bytes to ksn.
        // Replies shorter than 8 give 9006.
        if ((null != returnData) && (returnData.length >= 8)) {
            byte[] tmpData = new byte[8];
            byte[] ksnTempData = new byte[10];
            System.arraycopy(returnData, 0, tmpData, 0, 8);

            if (returnData.length == 18) {
                System.arraycopy(returnData, 8, ksnTempData, 0, 10);
            }
            try {
                pinBlock.write(tmpData);
            } catch (Exception e) {
                CaldeRioLogger.errorWithCause("", e);
            }
            try {
                ksn.write(ksnTempData);
            } catch (Exception e) {
                CaldeRioLogger.errorWithCause("", e);
            }
            return 0;
        } else {
            return 9006;
        }
    }

    /**
     * Encrypt PIN using POS device and obtain encrypted PIN and KSN information
     *
     * @param pan        The account information required for PIN encryption
     * @param pinCipher  The encrypted pininfo information is returned
     * @param pinKsn     KSN information related to the encrypted PININFO
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int calcPinBlock(String pan, ByteArrayOutputStream pinCipher, ByteArrayOutputStream pinKsn) {
        if (!isConnected2()) {
            return 9004;
        }
        byte[] data;
        if (TextUtils.isEmpty(pan)) {
            data = new byte[1];
        } else {
            data = new byte[1 + pan.length()];
            data[0] = (byte) pan.length();
            System.arraycopy(pan.getBytes(), 0, data, 1, pan.length());
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_CALC_PIN_BLOCK);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 260;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        if (commandPacket.getResultCode() != 0) {
            return commandPacket.getResultCode();
        }
        byte[] returnData = commandPacket.getData();
        if ((null != returnData) && (returnData.length >= 8)) {
            int offSet = 0;
            // The reply is two length-prefixed fields: cipher length, cipher, KSN length, KSN.
            // Example: 08, eight cipher bytes, 0A, ten KSN bytes (20 bytes) gives cipherLen 8,
            // then offSet 9, then ksnLen 10, with the KSN copied from index 10. Length bytes are
            // read signed, so this handles field lengths from 0 to 127.
            int cipherLen = returnData[offSet];
            byte[] cipherData = new byte[cipherLen];
            offSet += cipherLen;
            offSet++;

            int ksnLen = returnData[offSet];
            byte[] ksnData = new byte[ksnLen];
            try {
                System.arraycopy(returnData, 1, cipherData, 0, cipherLen);
                pinCipher.write(cipherData);
            } catch (Exception e) {
                CaldeRioLogger.errorWithCause("", e);
            }
            try {
                System.arraycopy(returnData, offSet + 1, ksnData, 0, ksnLen);
                pinKsn.write(ksnData);
            } catch (Exception e) {
                CaldeRioLogger.errorWithCause("", e);
            }
            return 0;
        } else {
            return 9006;
        }
    }

    /**
     * Encrypt text using POS device
     *
     * @param data  Specify the data to be encrypted
     * @param out   encrypted data
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int encryptData(byte[] data,
                                        ByteArrayOutputStream out) {

        // Same payload shape as calculateMac, length (2, big-endian) + data; the encrypted reply
        // is appended to out.
        if (!isConnected2()) {
            return 9004;
        }
        if ((null == data) || (null == out)) {
            return 9001;
        }

        byte[] newData = new byte[2 + data.length];
        byte[] lenBuf = new byte[2];

        Convert.shortToByteArray((short) data.length, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(lenBuf, 0, newData, 0, 2);
        System.arraycopy(data, 0, newData, 2, data.length);
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ENCRYPT_DATA);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 20000;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        byte[] returnData = commandPacket.getData();
        if ((null != returnData) && (returnData.length > 0)) {
            try {
                out.write(returnData);
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }
        return commandPacket.getResultCode();
    }

    /**
     * Ksn forces +1
     *
     * @param index Encryption index
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int increaseKsn(byte index) {

        // Sends the one-byte index and returns only the result code.
        if (!isConnected2()) {
            return 9004;
        }
        byte[] newData = new byte[1];
        newData[0] = index;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_INCREASE_KSN);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 20000;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }

    /**
     * 显示提示语和页面
     *
     * @param promptMsg Prompt language.
     * @param timeout   Display time, in seconds.
     * @param iShowPage pages to show
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int showPage(String promptMsg, int timeout, List<ShowPageInfo> iShowPage) {
        if (!isConnected2()) {
            return 9004;
        }

        // promptMsg must be non-empty and timeout positive; iShowPage must be non-null.
        if (TextUtils.isEmpty(promptMsg) || (timeout <= 0)) {
            return 9001;
        }
        // The size is the 4-byte length field, the prompt length byte, the prompt bytes and the
        // 2-byte timeout. Each page adds its name length byte, name, text length byte and text,
        // and no pages adds two zero bytes. Example: prompt "Hi", timeout 30, no pages gives 11
        // bytes: 00 00 00 07, 02 'H' 'i', 00 1E, 00 00. No page count is written.
        int len = 4 + 1 + promptMsg.getBytes().length + 2;
        // 获取ShowPageInfo对象的个数
        int pageNumber = iShowPage.size();
        if (pageNumber == 0) {
            len += 2;
        }

        //ShowPageInfo对象widgetName、text字段的数组，获取数组长度
        for (int i = 0; i < pageNumber; i++) {
            ShowPageInfo showPageInfo = iShowPage.get(i);
            int widgetNameLen = TextUtils.isEmpty(showPageInfo.getWidgetName()) ? 0 : showPageInfo.getWidgetName().getBytes().length;
            int textLen = TextUtils.isEmpty(showPageInfo.getText()) ? 0 : showPageInfo.getText().getBytes().length;
            len += widgetNameLen + 1 + 1 + textLen;
        }

        byte[] data = new byte[len];

        byte[] lenBuf = new byte[4];

        // The length field counts everything after itself, so it is len - 4.
        Convert.intToByteArray(len - 4, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenBuf, 0, data, 0, 4);

        // Strings use the default charset, UTF-8 on Android, and each length goes in one byte, so
        // a prompt, widget name or text must be at most 255 bytes for its length byte to hold.
        data[4] = (byte) promptMsg.getBytes().length;
        System.arraycopy(promptMsg.getBytes(), 0, data, 5, promptMsg.getBytes().length);
        int offset = 5 + promptMsg.getBytes().length;

        byte[] timeBuf = new byte[4];

        Convert.intToByteArray(timeout, timeBuf, 0, Convert.EEndian.BIG_ENDIAN);

        // Only the low 16 bits of the timeout are sent: the int is written as 4 big-endian bytes,
        // and bytes 2-3 are copied, so 30 becomes 00 1E.
        System.arraycopy(timeBuf, 2, data, offset, 2);
        offset += 2;

        if (pageNumber == 0) {
            data[offset] = 0x00;
            offset++;

            data[offset] = 0x00;
            offset++;
        }

        //ShowPageInfo对象widgetName、text字段的数组，分别赋值
        for (int i = 0; i < pageNumber; i++) {
            ShowPageInfo showPageInfo = iShowPage.get(i);
            int widgetNameLen = TextUtils.isEmpty(showPageInfo.getWidgetName()) ? 0 : showPageInfo.getWidgetName().getBytes().length;
            int textLen = TextUtils.isEmpty(showPageInfo.getText()) ? 0 : showPageInfo.getText().getBytes().length;
            data[offset] = (byte) widgetNameLen;
            offset++;
            if (widgetNameLen > 0) {
                System.arraycopy(showPageInfo.getWidgetName().getBytes(), 0, data, offset, widgetNameLen);
                offset += widgetNameLen;
            }

            data[offset] = (byte) textLen;
            offset++;
            if (textLen > 0) {
                System.arraycopy(showPageInfo.getText().getBytes(), 0, data, offset, textLen);
                offset += textLen;
            }
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_UI_SHOW_PAGE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        // The wait is the display time plus 5 s, in ms; for example, a timeout of 30 waits 35 000
        // ms.
        int curTimeOut = 1000 * (timeout + 5);
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }


    /**
     * 显示提示语和页面
     *
     * @param promptMsg  prompt message
     * @param timeOut    display time, in seconds
     * @param iShowPage  pages to show
     * @param uiRespInfo receives the user action
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int showPageWithResponse(String promptMsg, int timeOut, List<ShowPageInfo> iShowPage, UIRespInfo uiRespInfo) {
        CaldeRioLogger.debug("showPage: isConnected:" + isConnected2());
        if (!isConnected2()) {
            return 9004;
        }

        // Unlike showPage, a timeout of 0 is accepted here, and a UIRespInfo is required to take
        // the user's action.
        if (TextUtils.isEmpty(promptMsg) || (timeOut < 0) || (null == uiRespInfo)) {
            return 9001;
        }

        // The request layout is the same as showPage, with prompt, 2-byte timeout and per-page
        // name and text fields, and no page count.
        int len = 4 + 1 + promptMsg.getBytes().length + 2;
        int pageNumber = iShowPage.size();   //显示页面ShowPageInfo对象的个数

        if (pageNumber == 0) {
            len += 2;
        }

        for (int i = 0; i < pageNumber; i++) {   //ShowPageInfo对象widgetName、text字段的数组，获取数组长度
            ShowPageInfo page = iShowPage.get(i);
            int widgetNameLen = TextUtils.isEmpty(page.getWidgetName()) ? 0 : page.getWidgetName().getBytes().length;
            int textlen = TextUtils.isEmpty(page.getText()) ? 0 : page.getText().getBytes().length;
            len += widgetNameLen + 1 + 1 + textlen;
        }

        byte[] data = new byte[len];

        //数据总长度
        byte[] lenbuf = new byte[4];

        Convert.intToByteArray(len - 4, lenbuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenbuf, 0, data, 0, 4);
        data[4] = (byte) promptMsg.getBytes().length;
        System.arraycopy(promptMsg.getBytes(), 0, data, 5, promptMsg.getBytes().length);
        int offset = 5 + promptMsg.getBytes().length;

        //显示时长：固定占2个字节
        byte[] timelen = new byte[4];

        Convert.intToByteArray(timeOut, timelen, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(timelen, 2, data, offset, 2);
        offset += 2;

        if (pageNumber == 0) {
            data[offset] = 0x00;
            offset++;

            data[offset] = 0x00;
            offset++;
        }

        //通过循环将每页的widgetName和text数据保存{widgetName(widgetName字段长度、widgetName字段内容)、text(text字段长度、text字段内容)}
        for (int i = 0; i < pageNumber; i++) {
            ShowPageInfo page = iShowPage.get(i);
            int widgetNameLen = TextUtils.isEmpty(page.getWidgetName()) ? 0 : page.getWidgetName().getBytes().length;
            int textLen = TextUtils.isEmpty(page.getText()) ? 0 : page.getText().getBytes().length;

            data[offset] = (byte) widgetNameLen;
            offset++;
            if (widgetNameLen > 0) {
                System.arraycopy(page.getWidgetName().getBytes(), 0, data, offset, widgetNameLen);
                offset += widgetNameLen;
            }

            data[offset] = (byte) textLen;
            offset++;
            if (textLen > 0) {
                System.arraycopy(page.getText().getBytes(), 0, data, offset, textLen);
                offset += textLen;
            }
        }


        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_UI_SHOW_PAGE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * (timeOut + 5);
        commandPacket = sendPacket(commandPacket, curTimeOut);

        CaldeRioLogger.debug("showPage: dataRecv:" + commandPacket.getResultCode());

        // On a non-zero result, uiRespInfo is left untouched.
        if (commandPacket.getResultCode() != 0) {
            return commandPacket.getResultCode();
        }

        byte[] response = commandPacket.getData();
        // Reply byte 0 gives the action type, bytes 1-2 are skipped, and the rest is the action
        // data; for example, a 5-byte reply gives 2 bytes of action data. Replies shorter than 3
        // leave uiRespInfo unchanged but still return 0.
        if ((null != response) && (response.length >= 3)) {
            uiRespInfo.setType(CaldeRioUtils.toActionType(response[0]));
            byte[] respData = new byte[response.length - 3];
            System.arraycopy(response, 3, respData, 0, response.length - 3);
            uiRespInfo.setActionData(respData);
        }
        return 0;
    }


    /**
     * Like showPageWithResponse, but it sends a page count byte and, per page, a widget name plus
     * key/value attribute pairs instead of a text field, using the multi-tuple command.
     */
    public synchronized int showPageMultiTuple(String promptMsg, int timeOut, List<ShowPageInfo> iShowPage, UIRespInfo uiRespInfo) {
        CaldeRioLogger.debug("showPage: isConnected:" + isConnected2());
        if (!isConnected2()) {
            return 9004;
        }

        if (TextUtils.isEmpty(promptMsg) || (timeOut < 0) || (null == uiRespInfo) || (null == iShowPage)) {
            return 9001;
        }

        // Example: prompt "Hi", timeout 10, one page "w" with {"k":"v"} gives 17 bytes: 00 00 00
        // 0D, 02 'H' 'i', 00 0A, 01 (pages), 01 'w', 01 (pairs), 01 'k' 01 'v'.
        int len = 4 + 1 + promptMsg.getBytes().length + 2;
        int pageNumber = iShowPage.size();   //显示页面ShowPageInfo对象的个数

        if (pageNumber == 0) {
            len += 2;
        } else {
            len += 1;
        }

        for (int i = 0; i < pageNumber; i++) {   //ShowPageInfo对象widgetName、属性字段的数组，获取数组长度
            ShowPageInfo page = iShowPage.get(i);
            int widgetNameLen = TextUtils.isEmpty(page.getWidgetName()) ? 0 : page.getWidgetName().getBytes().length;
            len += widgetNameLen + 1;

            int pairNumber = page.getAttrMap().isEmpty() ? 0 : page.getAttrMap().size();
            len += 1;

            if (0 == pairNumber) {
                len += 1;
            } else {
                for (Map.Entry<String, String> entry : page.getAttrMap().entrySet()) {
                    len += entry.getKey().getBytes().length + 1 + 1 + entry.getValue().getBytes().length;
                }
            }
        }

        byte[] data = new byte[len];

        //数据总长度
        byte[] lenbuf = new byte[4];

        Convert.intToByteArray(len - 4, lenbuf, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(lenbuf, 0, data, 0, 4);
        data[4] = (byte) promptMsg.getBytes().length;
        System.arraycopy(promptMsg.getBytes(), 0, data, 5, promptMsg.getBytes().length);
        int offset = 5 + promptMsg.getBytes().length;

        //显示时长：固定占2个字节
        byte[] timelen = new byte[4];

        Convert.intToByteArray(timeOut, timelen, 0, Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(timelen, 2, data, offset, 2);
        offset += 2;

        //添加页个数
        if (pageNumber == 0) {
            data[offset] = 0x00;
            offset++;

            data[offset] = 0x00;
            offset++;
        } else {
            data[offset] = (byte) pageNumber;
            offset++;
        }

        //页面总数通过循环将每页的widgetName和text数据保存{页面个数、widgetName(widgetName字段长度、widgetName字段内容)、attrslen(attrslen 字段标志，attrs对字典)}
        for (int i = 0; i < pageNumber; i++) {
            ShowPageInfo page = iShowPage.get(i);
            int widgetNameLen = TextUtils.isEmpty(page.getWidgetName()) ? 0 : page.getWidgetName().getBytes().length;
            int attrsLen = page.getAttrMap().isEmpty() ? 0 : page.getAttrMap().size();

            data[offset] = (byte) widgetNameLen;
            offset++;
            if (widgetNameLen > 0) {
                System.arraycopy(page.getWidgetName().getBytes(), 0, data, offset, widgetNameLen);
                offset += widgetNameLen;
            }

            data[offset] = (byte) attrsLen;
            offset++;

            if (attrsLen > 0) {
                // The map's iteration order decides the order of pairs on the wire; keys and
                // values each take a one-byte length, so each must be at most 255 bytes.
                for (Map.Entry<String, String> entry : page.getAttrMap().entrySet()) {
                    byte[] key = entry.getKey().getBytes();
                    byte[] value = entry.getValue().getBytes();

                    data[offset] = (byte) key.length;
                    offset++;
                    System.arraycopy(key, 0, data, offset, key.length);
                    offset += key.length;

                    data[offset] = (byte) value.length;
                    offset++;
                    System.arraycopy(value, 0, data, offset, value.length);
                    offset += value.length;
                }
            }
        }


        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_UI_SHOW_PAGE_MULTI_TUPLE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * (timeOut + 5);
        commandPacket = sendPacket(commandPacket, curTimeOut);

        CaldeRioLogger.debug("showPage: dataRecv:" + commandPacket.getResultCode());

        if (commandPacket.getResultCode() != 0) {
            return commandPacket.getResultCode();
        }

        // Reply parsing is the same as in showPageWithResponse: type from byte 0, data from byte 3
        // on.
        byte[] response = commandPacket.getData();
        if ((null != response) && (response.length >= 3)) {
            uiRespInfo.setType(CaldeRioUtils.toActionType(response[0]));
            byte[] respData = new byte[response.length - 3];
            System.arraycopy(response, 3, respData, 0, response.length - 3);
            uiRespInfo.setActionData(respData);
        }
        return 0;
    }

    /**
     * Download the file to pos
     *
     * @param fileName         Specifies the name of the stored file
     * @param filePath         Specifies the full path to the file that needs to be downloaded
     * @param fileDownloadListener downloading listener
     * @return the return code is returned. For details, see the return value list
     */
    @Deprecated
    public synchronized int downloadFileLegacy(String fileName, String filePath, FileDownloadListener fileDownloadListener) {
        // fileName is only checked for emptiness; the name stored on the POS comes from filePath
        // inside sendFile.
        if (!isConnected2()) {
            return 9004;
        }

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath) || (null == fileDownloadListener)) {
            return 9001;
        }
        return sendFile(filePath, fileDownloadListener);
    }

    /**
     * Download the file to POS
     *
     * @param filePath         Specifies the full path to the file that needs to be downloaded
     * @param fileDownloadListener downloading listener
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int sendFile(String filePath, FileDownloadListener fileDownloadListener) {
        // Sends a file in chunks, each chunk its own command, and returns 0 after the last chunk
        // is accepted, the first non-zero result code, or 2008 when the listener cancels.
        if (!isConnected2()) {
            return 9004;
        }
        if (TextUtils.isEmpty(filePath) || (null == fileDownloadListener)) {
            return 9001;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return 9001;
        }

        // A path without a separator returns 9001, because the stored name is taken after the last
        // separator.
        int paraIndex = filePath.lastIndexOf(File.separator);
        if (paraIndex < 0) {
            return 9001;
        }

        String fileName = filePath.substring(paraIndex + 1);
        // Names longer than 32 characters keep their last 32; for example, a 40-character name
        // loses its first 8.
        if (fileName.length() > 32) {
            fileName = fileName.substring(fileName.length() - 32);
        }

        // An empty read, from a missing or empty file, returns 9007.
        byte[] fileBuf = CaldeRioUtils.readFile(filePath);
        if (fileBuf.length == 0) {
            return 9007;
        }

        int partSize = ecrHost.getPackSize();
        CaldeRioLogger.debug("ecrProtocolHost.getPackSize()=" + partSize);
        // Chunk size from the host's pack size: up to 2048 gives 1024, from 2049 to 8192 it is
        // capped at 4096, and above 8192 it is capped at 16384 minus the chunk header of 2 + name
        // bytes + 12. Example: 16384 with a 10-byte name gives 16360; 3000 stays 3000.
        if (partSize > 2048) {
            if (partSize <= (8 * 1024)) {
                partSize = Math.min(partSize, 4 * 1024);
            } else {
                partSize = Math.min(partSize, 16 * 1024);
                partSize -= 2 + 2 + fileName.getBytes().length + 4 + 4 + 4;
            }
        } else {
            partSize = 1024;
        }

        int toBeSent = fileBuf.length;
        int sent = 0;
        boolean isLast;
        int curSendLen;

        while (true) {
            // isLast is decided before sending. Example: a 2500-byte file with 1024-byte chunks
            // sends 1024 at offset 0, 1024 at 1024, then 452 at 2048, where 2048 + 1024 >= 2500
            // marks the last chunk.
            isLast = sent + partSize >= toBeSent;
            curSendLen = partSize <= (toBeSent - sent) ? partSize : (toBeSent - sent);

            // Chunk layout is name length (2), name, total file length (4), chunk offset (4) and
            // chunk length (4), all big-endian, then the chunk bytes.
            byte[] data = new byte[2 + fileName.getBytes().length + 4 + 4 + 4 + curSendLen];

            byte[] lenBuf = new byte[2];

            Convert.shortToByteArray((short) fileName.getBytes().length, lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

            System.arraycopy(lenBuf, 0, data, 0, 2);
            System.arraycopy(fileName.getBytes(), 0, data, 2, fileName.getBytes().length);
            paraIndex = 2 + fileName.getBytes().length;

            //当前文件总长度
            byte[] fileLenBuf = new byte[4];

            Convert.intToByteArray(toBeSent, fileLenBuf, 0, Convert.EEndian.BIG_ENDIAN);

            System.arraycopy(fileLenBuf, 0, data, paraIndex, 4);
            paraIndex += 4;

            //当前段在文件中的起始位置
            byte[] fileStartIndexBuf = new byte[4];

            Convert.intToByteArray(sent, fileStartIndexBuf, 0, Convert.EEndian.BIG_ENDIAN);

            System.arraycopy(fileStartIndexBuf, 0, data, paraIndex, 4);
            paraIndex += 4;

            //当前带传输段的长度
            byte[] fileLenBuf2 = new byte[4];

            Convert.intToByteArray(curSendLen, fileLenBuf2, 0, Convert.EEndian.BIG_ENDIAN);

            System.arraycopy(fileLenBuf2, 0, data, paraIndex, 4);
            paraIndex += 4;

            System.arraycopy(fileBuf, sent, data, paraIndex, curSendLen);

            // Progress is reported before each chunk with the bytes already accepted, so the last
            // report shows the start of the final chunk, not the full size.
            fileDownloadListener.onDownloadProgress(sent, fileBuf.length);

            //发送数据给pos
            CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_TMS_DOWNLOAD_FILE);
            CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
            int curTimeOut = 1000 * 65;
            commandPacket = sendPacket(commandPacket, curTimeOut);

            //获取pos返回的数据
            if (commandPacket.getResultCode() != 0) {
                return commandPacket.getResultCode();
            }
            sent += curSendLen;

            if (isLast) {
                return 0;
            }

            // Cancellation is checked only after a non-last chunk succeeds, so the chunk in flight
            // always finishes first.
            if (fileDownloadListener.cancelDownload()) {
                break;
            }
        }
        return 2008;
    }

    /**
     * Execute the application implicitly
     *
     * @param appName Specifies the application package name of the target POS to be invoked
     * @param param   Parameters passed to the application
     * @param timeOut timeout in seconds
     * @param out     The execution status is returned
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int runThirdPartyApp(String appName, String param, int timeOut, ByteArrayOutputStream out) {
        if (!isConnected2()) {
            return 9004;
        }

        // Both the app name and the parameter string must be non-empty, or 9001 is returned.
        if (TextUtils.isEmpty(appName)) {
            return 9001;
        }

        if (TextUtils.isEmpty(param)) {
            return 9001;
        }

        byte[] lenBbuf1 = new byte[2];
        Convert.shortToByteArray((short) appName.getBytes().length, lenBbuf1, 0, Convert.EEndian.BIG_ENDIAN);
        byte[] appNameBuf = appName.getBytes();

        byte[] lenBuf2 = new byte[4];
        Convert.intToByteArray(param.getBytes().length, lenBuf2, 0, Convert.EEndian.BIG_ENDIAN);
        byte[] paramBuf = param.getBytes();

        // Layout is name length (2, big-endian), name, parameter length (4, big-endian), then
        // parameter bytes.
        int len = appNameBuf.length + 2 + 4 + paramBuf.length;
        byte[] data = new byte[len];
        System.arraycopy(lenBbuf1, 0, data, 0, 2);
        System.arraycopy(appNameBuf, 0, data, 0 + 2, appNameBuf.length);
        System.arraycopy(lenBuf2, 0, data, 0 + 2 + appNameBuf.length, 4);
        System.arraycopy(paramBuf, 0, data, 0 + 2 + appNameBuf.length + 4, paramBuf.length);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_RUN_THIRD_PARTY_APP_EVENT);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        // timeOut is in seconds, converted to milliseconds for the wait.
        int curTimeOut = 1000 * timeOut;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        try {
            // The whole reply is written to out; a null reply makes write throw, and the exception
            // is only logged before the result code is returned.
            out.write(commandPacket.getData());
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
        }

        return commandPacket.getResultCode();
    }

    /**
     * Switch POS communication protocol
     */
    public synchronized int switchCommMode(DataModel.ProtocolType commType) {
        if (!isConnected2()) {
            return 9004;
        }
        if (null == commType) {
            return 9001;
        }

        // The protocol type goes as its one-byte value; the reply data is ignored.
        byte[] data = new byte[1];
        data[0] = (byte) commType.toValue();

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_SWITCH_COMM_MODE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }

    /**
     * WriteKey Writes the key to the POS
     *
     * @param keyInfo Key tlvs
     * @param kcvInfo Kcv Info
     * @param timeout Inject the timeout value of the key field (seconds)
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo, int timeout) {

        if (!isConnected2()) {
            return 9004;
        }

        // A timeout of 0 passes the check and becomes a 0 ms wait.
        if ((null == keyInfo) || (null == kcvInfo) || (timeout < 0)) {
            return 9001;
        }

        // The payload is the key bytes followed by the KCV bytes, both built by MessageCodec, and
        // it is encrypted under the session key only when encrypted mode is on.
        byte[] keyBuf = MessageCodec.buildKeyInfoBytes(keyInfo);

        byte[] kcvBbuf = MessageCodec.buildKcvBytes(kcvInfo);


        byte[] data = new byte[keyBuf.length + kcvBbuf.length];

        System.arraycopy(keyBuf, 0, data, 0, keyBuf.length);
        System.arraycopy(kcvBbuf, 0, data, keyBuf.length, kcvBbuf.length);

        //加密
        data = encryptWithSessionKey(data);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_WRITE_KEY);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * timeout;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }

    /**
     * writeAESKey
     *
     * @param AESInfo AES Info
     * @param kcvInfo Kcv Info
     * @param timeout Inject the timeout value of the key field (seconds)
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int writeAesKey(KeyInfo AESInfo, KcvInfo kcvInfo, int timeout) {

        if (!isConnected2()) {
            return 9004;
        }

        if ((null == AESInfo) || (null == kcvInfo) || (timeout < 0)) {
            return 9001;
        }

        // Same packing and session-key encryption as writeKey, sent under the AES key command.
        byte[] AESBuf = MessageCodec.buildKeyInfoBytes(AESInfo);

        byte[] kcvBbuf = MessageCodec.buildKcvBytes(kcvInfo);

        byte[] data = new byte[AESBuf.length + kcvBbuf.length];

        System.arraycopy(AESBuf, 0, data, 0, AESBuf.length);
        System.arraycopy(kcvBbuf, 0, data, AESBuf.length, kcvBbuf.length);

        data = encryptWithSessionKey(data);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_WRITE_AES_KEY);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * timeout;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }

    /**
     * Used to read kcv for the key of the POS
     *
     * @param keyType    key type
     * @param keyIndex   key index
     * @param workingKey working key parameter
     * @param keyData    plain text for data
     * @param out        KCV, you need to verify it yourself
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int getKcv(int keyType, byte keyIndex, byte workingKey, byte[] keyData, ByteArrayOutputStream out) {
        if (!isConnected2()) {
            return 9004;
        }
        // keyIndex 0, empty or null key data, or a null out returns 9001; keyType and workingKey
        // are not range-checked.
        if ((0 == keyIndex) || (null == keyData) || (0 == keyData.length) || (null == out)) {
            return 9001;
        }

        // Layout is key type, index, working key, key data length (1 byte), then key data; for
        // example, 8 data bytes give a 12-byte payload.
        byte[] data = new byte[4 + keyData.length];
        data[0] = (byte) keyType;
        data[1] = keyIndex;
        data[2] = workingKey;
        data[3] = (byte) keyData.length;
        System.arraycopy(keyData, 0, data, 4, keyData.length);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_GET_KCV);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        if (commandPacket.getResultCode() != 0) {
            return commandPacket.getResultCode();
        }

        byte[] kcv = commandPacket.getData();
        if (null == kcv) {
            return 9006;
        }

        // Reply byte 0 is the KCV length and the KCV follows; for example, 04 A B C D writes 4
        // bytes to out.
        byte[] newData = new byte[kcv[0]];
        System.arraycopy(kcv, 1, newData, 0, kcv[0]);
        try {
            out.write(newData);
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("", e);
        }
        return 0;
    }

    /**
     * Writes a TIK with its 10-byte KSN and KCV, encrypting the payload under the session key when
     * encrypted mode is on.
     */
    public synchronized int writeTik(byte keyNumber, byte keyPara, byte[] TIKKey, byte[] ksn,
                                     KcvInfo kcvInfo, int timeout) {

        if (!isConnected2()) {
            return 9004;
        }

        // keyNumber must be from 1 to 40, keyPara 0 or 1, and ksn exactly 10 bytes; timeout 0 is
        // allowed.
        if (((keyPara != 0) && (keyPara != 1)) || (null == TIKKey) || (null == ksn) || (10 != ksn.length) ||
                (keyNumber < 1) || (keyNumber > 40) || (timeout < 0)) {
            return 9001;
        }

        byte[] newData;
        byte[] kcvBbuf = MessageCodec.buildKcvBytes(kcvInfo);

        // Layout is key number, keyPara, TIK length (1 byte), TIK, KSN (10) and KCV bytes; for
        // example, a 16-byte TIK gives 29 bytes plus the KCV.
        newData = new byte[1 + 1 + 1 + TIKKey.length + 10 + kcvBbuf.length];

        newData[0] = keyNumber;
        newData[1] = keyPara;

        newData[2] = (byte) TIKKey.length;
        System.arraycopy(TIKKey, 0, newData, 3, TIKKey.length);

        System.arraycopy(ksn, 0, newData, 3 + TIKKey.length, 10);
        System.arraycopy(kcvBbuf, 0, newData, 3 + TIKKey.length + 10, kcvBbuf.length);

        // 加密
        newData = encryptWithSessionKey(newData);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_WRITE_TIK);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        int curTimeOut = 1000 * timeout;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }

    /**
     * Get the session key
     *
     * @param keyType          Key type
     * @param groupIndex       GroupIndex, DES or TDES key number
     * @param keyUse           Key use
     * @param encryptAlgorithm Encrypted Algorithm
     * @param keyLength        Key length
     * @param timeout          Get session key timeout (seconds)
     * @param sessionKey       Receives the session key, KCV and KSN
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int getSessionKey(int keyType, byte groupIndex, byte keyUse, byte encryptAlgorithm,
                                          int keyLength, int timeout,
                                          EncryptedSessionKey sessionKey) {

        if (!isConnected2()) {
            return 9004;
        }

        // keyType above 4 or equal to 3 is rejected; keyUse and encryptAlgorithm must be positive
        // bytes, from 1 to 127; keyLength is sent as its low byte without a check.
        if((keyType > 4) || (keyType == 3) || (keyUse <= 0) || (encryptAlgorithm <= 0) || (timeout <= 0) ||
                (null == sessionKey)){
            return 9001;
        }

        byte[] rawData = new byte[1 + 1 + 1 + 1 + 1];

        rawData[0] = (byte) keyType;

        rawData[1] = groupIndex;

        rawData[2] = keyUse;

        rawData[3] = encryptAlgorithm;

        rawData[4] = (byte) keyLength;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_GET_RANDOM_SESSION_KEY);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), rawData);
        CaldeRioLogger.debug("get session key:" + Convert.bcdToStr(rawData));
        // timeout is converted from seconds to milliseconds in place before sending.
        timeout *= 1000;
        commandPacket = sendPacket(commandPacket, timeout);


        if (commandPacket.getResultCode() != 0) {
            return commandPacket.getResultCode();
        }
        int loopi = 0;
        // Reply layout is key length (2, big-endian) and key, then, if bytes remain, KCV length
        // (1) and KCV, then, if bytes remain, KSN length (1) and KSN. Example: 00 10, 16 key
        // bytes, 04, 4 KCV bytes, 0A, 10 KSN bytes is 34 bytes and fills all three fields.
        byte[] unit1 = commandPacket.getData();
        if ((unit1 != null) && (unit1.length >= 2)) {
            byte[] lenBuf = new byte[2];

            System.arraycopy(unit1, 0, lenBuf, 0, 2);

            int itemp = Convert.shortFromByteArray(lenBuf, 0, Convert.EEndian.BIG_ENDIAN);

            byte[] pinBlock = new byte[itemp];
            System.arraycopy(unit1, loopi + 2, pinBlock, 0, itemp);


            sessionKey.setSessionKey(pinBlock);
            loopi += itemp + 2;
            if (unit1.length > loopi) {

                itemp = unit1[loopi];
                loopi += 1;
                byte[] kcvBuf = new byte[itemp];
                System.arraycopy(unit1, loopi, kcvBuf, 0, itemp);
                loopi += itemp;
                sessionKey.setKcv(kcvBuf);

                if (unit1.length > loopi) {
                    itemp = unit1[loopi];
                    loopi += 1;
                    byte[] ksnBuf = new byte[itemp];
                    System.arraycopy(unit1, loopi, ksnBuf, 0, itemp);
                    sessionKey.setKsn(ksnBuf);
                }
            }
        }

        // 0 is returned after any successful command, even when the reply had fewer than 2 bytes
        // and nothing was filled.
        return 0;
    }

    /**
     * Same layout and checks as writeTik, but the payload is sent as it is under the encrypted-TIK
     * command, without session-key encryption.
     */
    public synchronized int writeEncryptedTik(byte keyNumber, byte keyPara, byte[] TIKKey, byte[] ksn,
                                              KcvInfo kcvInfo, int timeout) {

        if (!isConnected2()) {
            return 9004;
        }

        if (((keyPara != 0) && (keyPara != 1)) || (null == TIKKey) || (null == ksn) || (10 != ksn.length) ||
                (keyNumber < 1) || (keyNumber > 40) || (timeout < 0)) {
            return 9001;
        }

        byte[] newData;
        byte[] kcvBbuf = MessageCodec.buildKcvBytes(kcvInfo);

        newData = new byte[1 + 1 + 1 + TIKKey.length + 10 + kcvBbuf.length];

        newData[0] = keyNumber;
        newData[1] = keyPara;

        newData[2] = (byte) TIKKey.length;
        System.arraycopy(TIKKey, 0, newData, 3, TIKKey.length);

        System.arraycopy(ksn, 0, newData, 3 + TIKKey.length, 10);
        System.arraycopy(kcvBbuf, 0, newData, 3 + TIKKey.length + 10, kcvBbuf.length);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_WRITE_ENCRYPTED_TIK);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), newData);
        CaldeRioLogger.debug("write enc tik:" + Convert.bcdToStr(newData));
        int curTimeOut = 1000 * timeout;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }

    /**
     * 蜂鸣声控制
     *
     * @param frequency 频率 0~0xFFFF
     * @param duration  声音时长(10~10000,单位:毫秒)
     * @param volume    音量 0~100
     * @return the return code is returned. For details, see the return value list
     */
    public int beep(short frequency, short duration, byte volume) {
        if (!isConnected2()) {
            return 9004;
        }

        // duration must be from 10 to 10000 and volume from 0 to 100; frequency is not checked.
        if ((duration < 10) || (duration > 10000)) {
            return 9001;
        }

        if ((volume < 0) || (volume > 100)) {
            return 9001;
        }

        // Layout is frequency (2, big-endian), duration (2, big-endian) and volume (1). Example:
        // 2000, 100, 50 gives 07 D0 00 64 32.
        byte[] data = new byte[5];
        byte[] freBuf = Convert.shortToByteArray(frequency, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(freBuf, 0, data, 0, 2);
        byte[] timeBuf = Convert.shortToByteArray(duration, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(timeBuf, 0, data, 2, 2);
        byte[] volBuf = new byte[1];
        volBuf[0] = volume;
        System.arraycopy(volBuf, 0, data, 4, 1);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_BEEP);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }

    /**
     * 打开射频模块
     *
     * @return the return code is returned. For details, see the return value list
     */
    public int openPicc() {
        if (!isConnected2()) {
            return 9004;
        }

        // Opening the contactless reader sends no payload and returns only the result code.
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_OPEN);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();

    }

    /**
     * 寻卡动作
     *
     * @param detectMode 寻卡模式
     * @param cardInfo   卡信息
     * @return the return code is returned. For details, see the return value list
     */
    public int detectPicc(EDetectMode detectMode, PiccCardInfo cardInfo) {
        if (!isConnected2()) {
            return 9004;
        }

        if ((null == detectMode) || (null == cardInfo)) {
            return 9001;
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_DETECT);
        CommandPacket commandPacket;
        byte[] data = new byte[1];
        data[0] = detectMode.getDetectMode();

        commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        // Card info is parsed only from replies longer than 3 bytes; the result code is returned
        // either way.
        if ((null != commandPacket.getData()) && commandPacket.getData().length > 3) {
            MessageCodec.parsePiccInfo(commandPacket.getData(), cardInfo);
        }

        return commandPacket.getResultCode();
    }

    /**
     * 移除卡片
     *
     * @param removeMode 移除模式
     * @param timeout    Timeout period
     * @return the return code is returned. For details, see the return value list
     */
    public int removePicc(EPiccRemoveMode removeMode, byte timeout) {
        if (!isConnected2()) {
            return 9004;
        }

        if (null == removeMode) {
            return 9001;
        }

        // Two bytes: the remove mode value and the caller's timeout byte as given.
        byte[] data = new byte[2];

        data[0] = removeMode.getRemoveMode();
        data[1] = timeout;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_REMOVE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }

    /**
     * 关闭射频模块
     *
     * @return the return code is returned. For details, see the return value list
     */
    public int closePicc() {
        if (!isConnected2()) {
            return 9004;
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_CLOSE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }


    /**
     * M1卡认证
     *
     * @param keyType    密码类型
     * @param blockNo    块编号
     * @param keyContent 密码内容
     * @param uid        IC卡唯一编号
     * @return the return code is returned. For details, see the return value list
     */
    public int m1Authority(EM1KeyType keyType, byte blockNo, byte[] keyContent, byte[] uid) {
        if (!isConnected2()) {
            return 9004;
        }

        if ((null == keyType) || (null == keyContent) || (0 == keyContent.length) || (null == uid) || (0 == uid.length)) {
            return 9001;
        }

        // Layout is key type, block, key length, key, UID length, then UID; for example, a 6-byte
        // key and a 4-byte UID give 14 bytes.
        int len = 1 + 1 + 1 + keyContent.length + 1 + uid.length;
        byte[] data = new byte[len];
        data[0] = keyType.getM1KeyType();
        data[1] = blockNo;
        data[2] = (byte) keyContent.length;
        System.arraycopy(keyContent, 0, data, 1 + 1 + 1, keyContent.length);
        data[1 + 1 + 1 + keyContent.length] = (byte) uid.length;
        System.arraycopy(uid, 0, data, 1 + 1 + 1 + keyContent.length + 1, uid.length);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_M1_AUTHORITY);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }


    /**
     * 读取M1卡的数据
     *
     * @param blockNo     块编号
     * @param blockBuffer 输出 读取到的块内容
     * @return the return code is returned. For details, see the return value list
     */
    public int m1ReadBlock(byte blockNo, byte[] blockBuffer) {
        if (!isConnected2()) {
            return 9004;
        }

        // The buffer must hold at least 16 bytes; it is only written when the reply has 16 bytes
        // or more.
        if ((null == blockBuffer) || (blockBuffer.length < 16)) {
            return 9001;
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_M1_READBLOCK);
        CommandPacket commandPacket;
        byte[] data = new byte[1];
        data[0] = blockNo;

        commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        if ((null != commandPacket.getData()) && (commandPacket.getData().length >= 16)) {
            // Reply byte 0 is the block length and the block follows. Example: a 17-byte reply 10
            // plus 16 bytes into a 16-byte buffer passes (16 <= 16) and copies 16 bytes; a longer
            // reply returns 9505.
            if (commandPacket.getData().length - 1 > blockBuffer.length) {
                return 9505;
            }
            CaldeRioLogger.info("piccM1ReadBlock, recv len:" + commandPacket.getData()[0]);
            System.arraycopy(commandPacket.getData(), 1, blockBuffer, 0, commandPacket.getData()[0]);
        }

        return commandPacket.getResultCode();

    }

    /**
     * 写块到M1卡
     *
     * @param blockNo  块编号
     * @param dataNeed 需要写的数据
     * @return the return code is returned. For details, see the return value list
     */
    public int m1WriteBlock(byte blockNo, byte[] dataNeed) {
        if (!isConnected2()) {
            return 9004;
        }

        // Block numbers 0 to 63 are accepted, and the data must be at least 16 bytes; its full
        // length goes in the length byte.
        if ((blockNo < 0) || (blockNo > 63) || (null == dataNeed) || (dataNeed.length < 16)) {
            return 9001;
        }

        byte[] data = new byte[1 + 1 + dataNeed.length];
        data[0] = blockNo;
        data[1] = (byte) dataNeed.length;
        System.arraycopy(dataNeed, 0, data, 1 + 1, dataNeed.length);

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_M1_WRITEBLOCK);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }


    /**
     * M1卡数据交换
     *
     * @param operateType 操作类型
     * @param blockNo     块编号
     * @param dataNeed    操作数据
     * @param blockNo2    Block 2 No
     * @return the return code is returned. For details, see the return value list
     */
    public int m1Operate(EM1OperateType operateType, byte blockNo, byte[] dataNeed, byte blockNo2) {
        if (!isConnected2()) {
            return 9004;
        }

        if ((null == operateType) || (null == dataNeed) || (0 == dataNeed.length)) {
            return 9001;
        }

        // Layout is operation type, block, data length, data, then the second block number as the
        // last byte.
        byte[] data = new byte[1 + 1 + 1 + dataNeed.length + 1];
        data[0] = operateType.getOperateType();
        data[1] = blockNo;
        data[2] = (byte) dataNeed.length;
        System.arraycopy(dataNeed, 0, data, 3, dataNeed.length);
        data[3 + dataNeed.length] = blockNo2;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_M1_OPERATE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();
    }


    /**
     * 控制射频灯的显示状态
     *
     * @param ledIndex 灯编号
     * @param ledState 灯状态
     * @return the return code is returned. For details, see the return value list
     */
    public int piccLight(byte ledIndex, ELedStatus ledState) {
        if (!isConnected2()) {
            return 9004;
        }

        if (null == ledState) {
            return 9001;
        }

        // Two bytes: LED index and LED status value.
        byte[] data = new byte[2];
        data[0] = ledIndex;
        data[1] = ledState.getLedStatus();

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_LIGHT);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        return commandPacket.getResultCode();

    }


    /**
     * 射频通讯
     *
     * @param piccApduSend APDU 请求信息
     * @param piccApduResp APDU 响应信息
     * @return the return code is returned. For details, see the return value list
     */
    public int piccApduExchange(PiccApduSend piccApduSend, PiccApduRecv piccApduResp) {
        if (!isConnected2()) {
            return 9004;
        }

        if ((null == piccApduSend) || (0 == piccApduSend.getSendLen()) || (null == piccApduResp)) {
            return 9001;
        }

        byte[] reqData;
        // The request is the send length (4, big-endian) followed by that many bytes of
        // getSendData, which must hold at least getSendLen bytes.
        reqData = new byte[4 + piccApduSend.getSendLen()];
        byte[] cmdLen = Convert.intToByteArray(piccApduSend.getSendLen(), Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(cmdLen, 0, reqData, 0, 4);
        System.arraycopy(piccApduSend.getSendData(), 0, reqData, 4, piccApduSend.getSendLen());

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_PICC_CMD_EXCHANGE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), reqData);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        // Replies shorter than the 4-byte length field return the result code without touching
        // piccApduResp.
        if ((null == commandPacket.getData()) || (commandPacket.getData().length < 4)) {
            return commandPacket.getResultCode();
        }

        byte[] recvData = new byte[4];
        System.arraycopy(commandPacket.getData(), 0, recvData, 0, 4);
        int recvDataLen = Convert.intFromByteArray(recvData, 0, Convert.EEndian.BIG_ENDIAN);
        CaldeRioLogger.info("recvDataLen:" + recvDataLen);

        // The reply length must fit the caller's receive buffer, or 9505 is returned. Example:
        // reply 00 00 00 02 90 00 sets recvLen 2 and copies 90 00.
        if (recvDataLen > piccApduResp.getRecvData().length) {
            return 9505;
        }
        piccApduResp.setRecvLen(recvDataLen);
        System.arraycopy(commandPacket.getData(), 4, piccApduResp.getRecvData(), 0, recvDataLen);
        return commandPacket.getResultCode();
    }

    /**
     * 打开磁条卡
     *
     * @return the return code is returned. For details, see the return value list
     */
    public int openMag() {
        if (!isConnected2()) {
            return 9004;
        }

        // The magnetic-stripe commands in this group send no payload and return only the result
        // code.
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_MAG_OPEN);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();

    }

    /**
     * 关闭磁条卡
     *
     * @return the return code is returned. For details, see the return value list
     */
    public int closeMag() {
        if (!isConnected2()) {
            return 9004;
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_MAG_CLOSE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }

    /**
     * 复位磁条卡
     *
     * @return the return code is returned. For details, see the return value list
     */
    public int resetMag() {
        if (!isConnected2()) {
            return 9004;
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_MAG_RESET);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }


    /**
     * 判断内部持卡状态
     *
     * @return the return code is returned. For details, see the return value list
     */
    public int magSwiped() {
        if (!isConnected2()) {
            return 9004;
        }

        // Swipe state comes back only as the result code; no reply data is read.
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_MAG_SWIPED);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();
    }

    /**
     * 读取三磁道
     *
     * @param track1Data 磁道一
     * @param track2Data 磁道二
     * @param track3Data 磁道三
     * @return the return code is returned. For details, see the return value list
     */
    public int readMagTracks(TrackData track1Data, TrackData track2Data, TrackData track3Data) {
        if (!isConnected2()) {
            return 9004;
        }

        if ((null == track1Data) || (null == track2Data) || (null == track3Data)) {
            return 9001;
        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_MAG_READ);
        CommandPacket commandPacket  = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), null);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        byte[] outputData = commandPacket.getData();

        // Parsed only when data is present and the result is 0. The reply holds three blocks, each
        // a status byte, a length byte and the track bytes, in track order. Example: 00 02 A B, 00
        // 01 C, 01 00 gives track1 AB, track2 C and an empty track3 with status 1.
        if ((null != outputData) && (commandPacket.getResultCode() == 0)) {
            int offSet;
            offSet = 0;
            track1Data.setStatus(outputData[offSet]);
            offSet += 1;
            // Length bytes are read signed, so each track length handled here is from 0 to 127.
            byte track1Len = outputData[offSet];
            offSet += 1;
            byte[] track1 = new byte[track1Len];
            System.arraycopy(outputData, offSet, track1, 0, track1Len);
            offSet += track1Len;
            track1Data.setTrackData(track1);

            track2Data.setStatus(outputData[offSet]);
            offSet += 1;
            byte track2Len = outputData[offSet];
            offSet += 1;
            CaldeRioLogger.info("track2Len:" + track2Len);
            byte[] track2 = new byte[track2Len];
            System.arraycopy(outputData, offSet, track2, 0, track2Len);
            offSet += track2Len;
            track2Data.setTrackData(track2);


            byte track3Len;

            track3Data.setStatus(outputData[offSet]);
            offSet += 1;
            track3Len = outputData[offSet];
            offSet += 1;
            byte[] track3 = new byte[track3Len];
            System.arraycopy(outputData, offSet, track3, 0, track3Len);
            track3Data.setTrackData(track3);


        }

        return commandPacket.getResultCode();
    }

    /**
     * 打开指定插槽的IC卡
     *
     * @param slot 插槽编号(0-7)
     * @return the return code is returned. For details, see the return value list
     */
    public int openIcc(byte slot) {
        if (!isConnected2()) {
            return 9004;
        }

        // Only values above 7 are rejected, and the slot byte is sent as it is.
        if (slot > 7) {
            return 9001;
        }

        byte[] data = new byte[1];
        data[0] = slot;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ICC_OPEN);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();

    }

    /**
     * 检测指定插槽
     *
     * @param slot 插槽编号(0-7)
     * @return the return code is returned. For details, see the return value list
     */
    public int detectIcc(byte slot) {
        if (!isConnected2()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }

        byte[] data = new byte[1];
        data[0] = slot;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ICC_DETECT);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();

    }

    /**
     * 关闭指定插槽的IC卡
     *
     * @param slot 插槽编号(0-7)
     * @return the return code is returned. For details, see the return value list
     */
    public int closeIcc(byte slot) {
        if (!isConnected2()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }

        byte[] data = new byte[1];
        data[0] = slot;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ICC_CLOSE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);
        return commandPacket.getResultCode();

    }

    /**
     * IC卡上电，获取ATR信息
     *
     * @param slot      插槽编号
     * @param cardType  IC卡上电电压
     * @param isWarmRst 是否热复位，0:冷复位，1:热复位
     * @param syncMode  IC卡在对应的卡槽侧的同步方式
     * @param cardMode  IC卡工作模式
     * @param ATR       IC卡返回给设备端的ATR信息
     * @return the return code is returned. For details, see the return value list
     */
    public int initIcc(byte slot, byte cardType, byte isWarmRst, byte syncMode, byte cardMode, byte[] ATR) {
        if (!isConnected2()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }

        // cardType must be from 0 to 2; isWarmRst, syncMode and cardMode must each be 0 or 1, and
        // ATR must hold at least 34 bytes.
        if ((cardType < 0) || (cardType > 2)) {
            return 9001;
        }

        if ((isWarmRst < 0) || (isWarmRst > 1)) {
            return 9001;
        }

        if ((syncMode < 0) || (syncMode > 1)) {
            return 9001;
        }

        if ((cardMode < 0) || (cardMode > 1)) {
            return 9001;
        }

        if ((null == ATR) || ATR.length < 34) {
            return 9001;
        }

        byte[] data = new byte[5];
        data[0] = slot;
        data[1] = cardType;
        data[2] = isWarmRst;
        data[3] = syncMode;
        data[4] = cardMode;

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ICC_INIT);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        if ((null == commandPacket.getData()) || (commandPacket.getResultCode() != 0)) {
            return commandPacket.getResultCode();
        }

        // Reply byte 0 is the ATR length and the ATR follows; for example, 0B and 11 bytes fills
        // ATR[0..10].
        int atrinitLen = commandPacket.getData()[0];
        System.arraycopy(commandPacket.getData(), 1, ATR, 0, atrinitLen);

        return commandPacket.getResultCode();

    }

    /**
     * IC卡APDU命令交互
     *
     * @param slot         插槽编号
     * @param workWaitTime 卡片操作响应超时，0：正常模式；1：增长模式
     * @param icApduReq    APDU命令请求信息
     * @param icApduResp   APDU命令响应信息
     * @return the return code is returned. For details, see the return value list
     */
    public int iccApduExchange(byte slot, byte workWaitTime, ApduReq icApduReq, ApduResp icApduResp) {
        if (!isConnected2()) {
            return 9004;
        }


        if (slot > 7) {
            return 9001;
        }
        // Layout is slot, wait mode, 4 command bytes, Lc (4, big-endian), request data, then Le
        // (4, big-endian); the data part is sized from getData().length, not from Lc. icApduReq
        // must be non-null.
        byte[] data = new byte[1 + 1 + 4 + 4 + icApduReq.getData().length + 4];
        data[0] = slot;
        data[1] = workWaitTime;

        System.arraycopy(icApduReq.getCmd(), 0, data, 1 + 1, 4);

        byte[] len = Convert.intToByteArray(icApduReq.getLc(), Convert.EEndian.BIG_ENDIAN);

        System.arraycopy(len, 0, data, 1 + 1 + 4, 4);
        System.arraycopy(icApduReq.getData(), 0, data, 1 + 1 + 4 + 4, icApduReq.getData().length);
        byte[] len2 = Convert.intToByteArray(icApduReq.getLe(), Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(len2, 0, data, 1 + 1 + 4 + 4 + icApduReq.getData().length, 4);
        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ICC_EXCHANGE);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        int curTimeOut = 1000 * 20;
        commandPacket = sendPacket(commandPacket, curTimeOut);

        if ((null == commandPacket.getData()) || (commandPacket.getResultCode() != 0)) {
            return commandPacket.getResultCode();
        }

        // The reply is data length (4, big-endian), data, then two status bytes. Example: 00 00 00
        // 02 AA BB 90 00 gives data AA BB, swa 0x90 and swb 0x00.
        byte[] outputData = commandPacket.getData();
        CaldeRioLogger.debug("iccCmdExchange resp data:" + Convert.bcdToStr(outputData));
        CaldeRioLogger.debug("iccCmdExchange resp data len :" + outputData.length);
        byte[] recvDataLenBuf = new byte[4];
        System.arraycopy(outputData, 0, recvDataLenBuf, 0, 4);
        int recvDataLen = Convert.intFromByteArray(recvDataLenBuf, 0, Convert.EEndian.BIG_ENDIAN);
        CaldeRioLogger.info("recvDataLen:" + recvDataLen);
        icApduResp.setLen(recvDataLen);
        byte[] recvData = new byte[recvDataLen];
        System.arraycopy(outputData, 4, recvData, 0, recvDataLen);
        icApduResp.setData(recvData);
        icApduResp.setSwa(outputData[4 + recvDataLen]);
        icApduResp.setSwb(outputData[4 + recvDataLen + 1]);

        return commandPacket.getResultCode();

    }

    /**
     * Read when connect builds its packet and while it handles the reply, so change it only before
     * connecting.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Must be set before an encrypted connect; getEncConnectData reads the public key and
     * decryptSessionKey reads the private key.
     */
    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * ECDH key negotiation to derive working keys
     *
     * @param localEcdhAuthData  local public key, certificate and authentication info
     * @param rEcdhKeyInfoList   requested key types and indexes
     * @param rEcdhAuthData      receives the device public key, certificate and authentication info
     * @param locEcdhKeyInfoList receives the key types and indexes returned by the device
     * @return the return code is returned. For details, see the return value list
     */
    public int ecdhDeriveWorkKey(EcdhAuthData localEcdhAuthData, List<EcdhKeyInfo> rEcdhKeyInfoList,
                                EcdhAuthData rEcdhAuthData, List<EcdhKeyInfo> locEcdhKeyInfoList) {
        if (!isConnected2()) {
            return 9004;
        }

        // The local public key, certificate and auth info must all be present, rEcdhAuthData
        // non-null and rEcdhKeyInfoList non-empty; locEcdhKeyInfoList is not checked.
        if ((null == localEcdhAuthData) || (null == localEcdhAuthData.getPubKey()) || (null == localEcdhAuthData.getCertData())
                || (null == localEcdhAuthData.getAuthInfo()) || (null == rEcdhAuthData) || rEcdhKeyInfoList.isEmpty()) {
            return 9001;
        }

        byte[] data;
        int packSize = ecrHost.getPackSize();
        CaldeRioLogger.debug("ecrProtocolHost.getPackSize()=" + packSize);

        if (packSize < 0) {
            packSize = 4 * 1024;
        } else if (packSize <= (2 * 1024)) {
            packSize = 1 * 1024;
        } else {
            packSize = Math.min(packSize, 4 * 1024);
        }

        data = new byte[2 + localEcdhAuthData.getPubKey().length + 2 + localEcdhAuthData.getCertData().length + 2 +
                localEcdhAuthData.getAuthInfo().length + 1 + rEcdhKeyInfoList.size() + rEcdhKeyInfoList.size() * 2];

        int offset = 0;

        // Each local field goes out with a 2-byte big-endian length, high byte from / 256 and low
        // byte from % 256; for example, a 65-byte key gives 00 41.
        data[offset] = (byte) (localEcdhAuthData.getPubKey().length / 256);
        offset++;
        data[offset] = (byte) (localEcdhAuthData.getPubKey().length % 256);
        offset++;
        CaldeRioLogger.debug("localEcdhAuthData.getPubKey().length = " + localEcdhAuthData.getPubKey().length);
        CaldeRioLogger.debug("data = " + data[offset - 2] + " " + data[offset - 1]);

        System.arraycopy(localEcdhAuthData.getPubKey(), 0, data, offset, localEcdhAuthData.getPubKey().length);
        offset += localEcdhAuthData.getPubKey().length;

        data[offset] = (byte) (localEcdhAuthData.getCertData().length / 256);
        offset++;
        data[offset] = (byte) (localEcdhAuthData.getCertData().length % 256);

        offset++;
        CaldeRioLogger.debug("localEcdhAuthData.getCertData().length = " + localEcdhAuthData.getCertData().length);
        CaldeRioLogger.debug("data = " + data[offset - 2] + " " + data[offset - 1]);
        System.arraycopy(localEcdhAuthData.getCertData(), 0, data, offset, localEcdhAuthData.getCertData().length);
        offset += localEcdhAuthData.getCertData().length;

        data[offset] = (byte) (localEcdhAuthData.getAuthInfo().length / 256);
        offset++;
        data[offset] = (byte) (localEcdhAuthData.getAuthInfo().length % 256);
        offset++;
        CaldeRioLogger.debug("localEcdhAuthData.getAuthInfo().length = " + localEcdhAuthData.getAuthInfo().length);
        CaldeRioLogger.debug("data = " + data[offset - 2] + " " + data[offset - 1]);

        System.arraycopy(localEcdhAuthData.getAuthInfo(), 0, data, offset, localEcdhAuthData.getAuthInfo().length);
        offset += localEcdhAuthData.getAuthInfo().length;
        // After the three fields come the key count byte and a key-type/key-index byte pair per
        // list entry.
        data[offset] = (byte) (rEcdhKeyInfoList.size());
        offset++;

        for (int i = 0, size = rEcdhKeyInfoList.size(); i < size; i++) {
            EcdhKeyInfo ecdhKeyInfo = rEcdhKeyInfoList.get(i);
            if (null == ecdhKeyInfo) {
                continue;
            }
            data[offset] = ecdhKeyInfo.getKeyType();
            offset++;
            data[offset] = ecdhKeyInfo.getKeyIndex();
            offset++;

        }

        CommandEntry commandEntry = CommandEntry.getEntries().get(CommandId.CMD_ECDH_DERIVE_WORK_KEY);
        CommandPacket commandPacket = new CommandPacket(commandEntry.getCommandType(), commandEntry.getSubType(), data);
        // 130 000 ms allows for the device side of the negotiation.
        int curTimeOut = 1000 * 130;
        commandPacket = sendPacket(commandPacket, curTimeOut);


        //获取返回值
        byte[] returnData = commandPacket.getData();

        // No reply data returns the result code with both output objects untouched.
        if ((null == returnData) || (0 == returnData.length)) {
            return commandPacket.getResultCode();
        }

        CaldeRioLogger.info("getData rsp:" + Convert.bcdToStr(returnData));

        // The reply mirrors the request: public key, certificate and auth info, each with a 2-byte
        // big-endian length, then a count byte and that many type/index pairs, which are appended
        // to locEcdhKeyInfoList.
        offset = 0;
        byte[] keyAuthDataLengthBuf = new byte[2];
        System.arraycopy(returnData, offset, keyAuthDataLengthBuf, 0, 2);
        int keyAuthDataLength = keyAuthDataLengthBuf[0] * 256 + (keyAuthDataLengthBuf[1] & 0xff);
        offset += 2;

        byte[] keyAuthData = new byte[keyAuthDataLength];
        CaldeRioLogger.debug("devPubKeyLenBuf :" + Convert.bcdToStr(keyAuthDataLengthBuf));
        CaldeRioLogger.debug("devPubKeyLen =" + keyAuthDataLength);

        System.arraycopy(returnData, offset, keyAuthData, 0, keyAuthDataLength);
        CaldeRioLogger.debug("devPubKey :" + Convert.bcdToStr(keyAuthData));
        offset += keyAuthDataLength;
        rEcdhAuthData.setPubKey(keyAuthData);

        byte[] certDataLengthBuf = new byte[2];
        System.arraycopy(returnData, offset, certDataLengthBuf, 0, 2);
        int certDataLength = certDataLengthBuf[0] * 256 + (certDataLengthBuf[1] & 0xff);
        offset += 2;
        CaldeRioLogger.debug("devCertDataLen =" + certDataLength);
        byte[] certData = new byte[certDataLength];
        System.arraycopy(returnData, offset, certData, 0, certDataLength);
        CaldeRioLogger.debug("devCerData :" + Convert.bcdToStr(certData));
        offset += certDataLength;
        rEcdhAuthData.setCertData(certData);

        byte[] authInfoLengthBuf = new byte[2];
        System.arraycopy(returnData, offset, authInfoLengthBuf, 0, 2);
        int authInfoLength = authInfoLengthBuf[0] * 256 + (authInfoLengthBuf[1] & 0xff);
        offset += 2;
        CaldeRioLogger.debug("devAuthInfoLen =" + authInfoLength);
        byte[] authInfo = new byte[authInfoLength];
        System.arraycopy(returnData, offset, authInfo, 0, authInfoLength);
        CaldeRioLogger.debug("devAuthData :" + Convert.bcdToStr(authInfo));
        offset += authInfoLength;
        rEcdhAuthData.setAuthInfo(authInfo);

        byte keyCount = returnData[offset];
        offset++;

        for (int i = 0; i < keyCount; i++) {
            EcdhKeyInfo rEcdhKeyInfo = new EcdhKeyInfo();
            rEcdhKeyInfo.setKeyType(returnData[offset]);
            offset++;
            rEcdhKeyInfo.setKeyIndex(returnData[offset]);
            offset++;
            locEcdhKeyInfoList.add(rEcdhKeyInfo);

        }

        return commandPacket.getResultCode();
    }

    /**
     * 开始RKI初始化
     *
     * @param initUrl            RKI initialization address
     * @param initOrInterval     initialization or monitoring interval
     * @param iRkiInitStatusListener RKI initialization status monitoring setting
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int rkiInit(final String initUrl, final String initOrInterval, final IRKIStatusListener iRkiInitStatusListener) {
        // Every outcome is also reported to the listener as status JSON; the caller must pass a
        // non-null listener.
        if (!isConnected2()) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9004)));

            return 9004;
        }

        // RKI needs the raw link and protocol host, so IPC links are refused with 6007.
        if ((null != connectedDevice) && (connectedDevice.getCommType() == DeviceInfo.CommType.IPC)) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(6007)));

            return 6007;
        }

        iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson("RKI Init"));

        // RkiHandler gets the stored device, the raw comm and ecrHost, and talks to the server at
        // initUrl checked against the two bundled CA certificate files.
        RkiHandler rkiHandler = new RkiHandler(context, iRkiInitStatusListener).setDevice(connectedDevice, comm, ecrHost);
        String[] caCerts = {"rki_cfca.pem", "rki_paxca.pem"};
        int result = rkiHandler.connect(initUrl, initOrInterval, caCerts);
        if (result != 0) {
            return result;
        }


        ByteArrayOutputStream bindStatusOut = new ByteArrayOutputStream();
        result = rkiHandler.getBindStatus(bindStatusOut);
        if (result != 0) {
            return result;
        }

        String postfix = "EF0001";
        // The bind state is read from the DER content tagged by the given postfix; no content
        // stops the flow with 1414 after disconnecting from the server.
        byte[] derContent = RkiHandler.extractDerContent(postfix, bindStatusOut);
        if ((null == derContent) || (0 == derContent.length)) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(1414) + "\n" + ResponseCode.getRespCodeMsg(1408) + " : " + 1414));
            rkiHandler.disconnect();
            return 1414;
        }
        // A first byte of 0x03 skips binding, and any other value runs bind before keys are
        // downloaded.
        if (derContent[0] == 0x03) {
            // 已经绑定，不做任何处理
        } else {
            result = rkiHandler.bind();
            if (result != 0) {
                return result;
            }
        }

        // downloadKey is retried after each successful rebind for as long as it returns 1417; any
        // other result ends the loop, and a failed rebind returns its code at once.
        while ((result = rkiHandler.downloadKey()) == 1417) {
            // 如果接口返回 错误证书
            result = rkiHandler.rebind();
            if (result != 0) {
                return result;
            }
        }
        if (result != 0) {
            return result;
        }

        // The server session is closed only on this full-success path, and the listener then gets
        // the message for code 0.
        rkiHandler.disconnect();
        iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(0)));
        return 0;
    }


    /**
     * inject the offline key
     *
     * @param destUri  the file path
     * @param iRkiInitStatusListener RKI initialization status monitoring setting
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int injectOfflineKeyUri(Uri destUri, final IRKIStatusListener iRkiInitStatusListener) {
        // The key file is read through the content resolver, size-checked and passed to
        // RkiHandler.injectOfflineKey; IPC links are refused with 6007.
        if (!isConnected2()) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        if ((null != connectedDevice) && (connectedDevice.getCommType() == DeviceInfo.CommType.IPC)) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(6007)));

            return 6007;
        }

        iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson("Inject offline key file"));
        InputStream inputStream = null;

        int length = 0;
        try {
            // A null stream or a missing file returns 9007, and a SecurityException from a missing
            // URI grant also returns 9007.
            inputStream = context.getContentResolver().openInputStream(destUri);
            if (null == inputStream) {
                iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9007)));
                return 9007;
            }
            // read whole, so the size is true and the opened stream closed
            byte[] content = HexUtils.readStream(inputStream);
            inputStream.close();
            inputStream = new ByteArrayInputStream(content);
            length = content.length;
        } catch (FileNotFoundException e) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9007) + "\n" + ResponseCode.getRespCodeMsg(1432) + " : " +
                    9007));
            return 9007;

        } catch (IOException e) {
            // On an IOException while reading, the stream is closed and length stays 0, so the
            // check below returns 1433.
            try {
                inputStream.close();
            } catch (IOException e1) {
                CaldeRioLogger.debug(e1.getMessage());
            }
        } catch (SecurityException e) {
            CaldeRioLogger.debug("Please grant permission of " + destUri.toString());
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9007)));
            return 9007;
        }

        if (0 == length) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(1433) + "\n" + ResponseCode.getRespCodeMsg(1432) + " : " +
                    1433));
            return 1433;
        }


        // Files of more than 5000 bytes are rejected with 1434; between 1 and 5000 bytes go on.
        if (length > 5000) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(1434) + "\n" + ResponseCode.getRespCodeMsg(1432) + " : " +
                    1434));
            return 1434;
        }

        byte[] keyFileBody;
        try {
            // This second read comes from the in-memory copy, so it returns the same bytes that
            // were size-checked.
            keyFileBody = HexUtils.readStream(inputStream);
        } catch (IOException e) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(1433)));
            return 1433;
        }
        RkiHandler rkiHandler = new RkiHandler(context, iRkiInitStatusListener);
        rkiHandler.setDevice(connectedDevice, comm, ecrHost);
        int result = rkiHandler.injectOfflineKey(keyFileBody);
        if (result != 0) {
            return result;
        }
        iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(0)));
        return 0;
    }


    /**
     * 获取RKI证书
     *
     * @param certList  receives the certificate list
     * @param iRkiInitStatusListener RKI initialization status monitoring setting
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int getRkiCert(StringBuffer certList, final IRKIStatusListener iRkiInitStatusListener) {
        // The certificate list is appended by RkiHandler.getCertList into certList; IPC links are
        // refused with 6007.
        if (!isConnected2()) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }
        if ((null != connectedDevice) && (connectedDevice.getCommType() == DeviceInfo.CommType.IPC)) {
            iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(6007)));

            return 6007;
        }
        iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson("get RKI cert"));

        RkiHandler rkiHandler = new RkiHandler(context, iRkiInitStatusListener);
        rkiHandler.setDevice(connectedDevice, comm, ecrHost);
        int result = rkiHandler.getCertList(certList);
        if (result != 0) {
            return result;
        }
        iRkiInitStatusListener.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(0)));
        return 0;
    }

    /**
     * inject the offline key
     *
     * @param destPath               the file path
     * @param iRkiInitStatusListener RKI initialization status monitoring setting
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int injectOfflineKeyFile(String destPath, final IRKIStatusListener iRkiInitStatusListener) {
        // Wraps the path as a file URI; all checks happen in injectOfflineKeyUri, re-entered on
        // the same monitor.
        File file = new File(destPath);
        return injectOfflineKeyUri(Uri.fromFile(file), iRkiInitStatusListener);
    }


    /**
     * RKI绑定及初始化检查
     *
     * @param initAddress   RKI initialization address
     * @param initOrSpan    initialization or monitoring interval
     * @param initialStatus RKI initialization status monitoring setting
     * @return the return code is returned. For details, see the return value list
     */
    public synchronized int rkiInitVerify(String initAddress, String initOrSpan, final IRKIStatusListener initialStatus) {
        // Connects to the RKI server and reads the bind state, then unbinds when the device is not
        // in the 0x00 state; the server session is closed after the bind state is handled.
        if (!isConnected2()) {
            initialStatus.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }
        if ((null != connectedDevice) && (connectedDevice.getCommType() == DeviceInfo.CommType.IPC)) {
            initialStatus.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(6007)));

            return 6007;
        }
        initialStatus.onDisplayStatus(MessageCodec.buildStatusJson("RKI Init"));

        RkiHandler rkiHandler = new RkiHandler(context, initialStatus);
        rkiHandler.setDevice(connectedDevice, comm, ecrHost);
        String[] caCerts = {"rki_cfca.pem", "rki_paxca.pem"};
        int result = rkiHandler.connect(initAddress, initOrSpan, caCerts);
        if (result != 0) {
            return result;
        }


        ByteArrayOutputStream bindStatusOut = new ByteArrayOutputStream();
        result = rkiHandler.getBindStatus(bindStatusOut);
        if (result != 0) {
            return result;
        }

        String postfix = "EF0001";
        byte[] derContent = RkiHandler.extractDerContent(postfix, bindStatusOut);
        if ((null == derContent) || (0 == derContent.length)) {
            initialStatus.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(1414) + "\n" + ResponseCode.getRespCodeMsg(1408) + " : " + 1414));

            rkiHandler.disconnect();
            return 1414;
        }

        // A first byte of 0x00 returns success without unbinding.
        if (derContent[0] == 0x00) {
            initialStatus.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(0)));
            rkiHandler.disconnect();
            return 0;
        }

        // Only a successful unbind reports code 0 to the listener; the unbind result is returned
        // either way.
        result = rkiHandler.unbind();
        if (result == 0) {
            initialStatus.onDisplayStatus(MessageCodec.buildStatusJson(ResponseCode.getRespCodeMsg(0)));
        }

        // 无论成功失败都需要关闭
        rkiHandler.disconnect();
        return result;
    }


}
