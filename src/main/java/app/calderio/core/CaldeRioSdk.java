/*
 * Drives an external card terminal over Bluetooth, USB, TCP, serial port, an IPC service or a
 * caller-supplied IComm link. Each public operation becomes one request/response command exchange.
 * A connect call opens the physical link, then sends a connect command through ProtocolHost and
 * BftManager. On result 0 or 1001 it records connectedDevice, and for Bluetooth or USB it
 * registers a receiver that tears the link down on disconnect or detach broadcasts. Almost every
 * later operation checks isConnected, packs a big-endian length-prefixed payload, looks up group
 * and code in CommandInfo, and sends it through transceive, which routes to the IPC client or to
 * BftManager over comm. When encryption is enabled before connecting, the connect command carries
 * an RSA public key blob, its reply yields a 3DES session key, and key-injection payloads are
 * encrypted with it. A set of package-private helpers parses FileInfo.json, checks package fit and
 * compares versions for Smart Landing sync.
 */
package app.calderio.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import app.codec.ProtocolHost;
import app.codec.ReportHandler;
import app.bft.BftManager;
import app.bft.CaldeRioClient;
import app.command.CommandFrame;
import app.command.CommandInfo;
import app.proto.error.ProtoException;
import app.proto.link.Transport;

import com.google.gson.reflect.TypeToken;
import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.ICommUsbHost.IUsbDeviceInfo;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.utils.impl.Convert;
import com.pax.smartlanding.ISmartLandingCallback;
import com.pax.smartlanding.SmartLandingApi;
import com.tortebex.calderio.api.ResponseCode;
import com.tortebex.calderio.connection.RkiHandler;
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
import com.tortebex.calderio.model.SmartLandingDownloadInfo;
import com.tortebex.calderio.model.SmartLandingResponseCode;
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
import com.tortebex.calderio.util.CmdPayloadUtils;
import com.tortebex.calderio.util.CaldeRioUtils;
import com.tortebex.calderio.util.HexUtils;
import com.tortebex.calderio.util.JsonUtils;
import com.tortebex.calderio.util.CaldeRioLogger;
import com.tortebex.calderio.util.ReportStatusHandler;
import com.tortebex.calderio.util.tlv.TLVUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Most public operations are synchronized on this instance, so they run one at a time.
 * cancelOperation and the PICC, MAG and ICC methods are not synchronized, along with
 * getCardBinIndex and syncAndProcessSmartLanding. cancelOperation can therefore run while another
 * thread is blocked inside a synchronized exchange.
 */
public class CaldeRioSdk {

    /**
     * Used to register and unregister the disconnect receiver, to create PaxGLComm links, to open
     * content URIs and to reach the IPC client. releaseConnection calls unregisterReceiver on it
     * without a null check.
     */
    final Context context;

    // pos related instance
    private IComm comm;
    /**
     * Rebuilt by initProtocolHost on every runConnectCommand. Its Transport reads the comm field
     * at call time, so assigning a new comm redirects all later traffic without rebuilding.
     */
    private ProtocolHost protocolHost;
    /**
     * Non-null only after connect or openCustomComm accepted a connect result of 0 or 1001.
     * releaseConnection sets it back to null. isConnected, transceive and the disconnect receiver
     * all key off it, so most operations return early when it is null.
     */
    private DeviceInfo connectedDevice;
    // bluetooth related instance
    private IBtScanner btScanner;
    // callback
    private IReportListener reportListener;
    /**
     * setReportListener and setReportStatusListener each clear the other field, so at most one of
     * the two report listeners is non-null at a time.
     */
    private IReportStatusListener reportStatusListener;
    /**
     * Told of a disconnect only by the broadcast receiver, after releaseConnection has already
     * cleared the link, so the callback sees isConnected() as false.
     */
    private IDeviceStateChangeListener deviceStateListener;

    /**
     * Fetched again on each syncAndProcessSmartLanding call, which also sets smartLandingCallback
     * on it.
     */
    private SmartLandingApi smartLandingApi;
    /**
     * Each flag grants one extra physical connect attempt after a CommException. The first failure
     * clears the flag and re-enters connect. A second failure restores it and returns 9002, so
     * every new connect call again gets one retry. usbRetryPending is also restored on USB detach
     * and in disconnectWithTimeout.
     */
    private boolean btRetryPending = true, usbRetryPending = true;
    /**
     * Read by buildConnectCommand, parseSessionKey and encryptSessionData, so it has to be set
     * before connect for the session key to exist.
     */
    private boolean sessionEncrypted = false;
    /**
     * Must hold an RSA pair before an encrypted connect. The public half is packed by
     * buildRsaKeyBlob, and the private half decrypts the session key in parseSessionKey.
     */
    private KeyPair keyPair;
    /**
     * The 24-byte DESede key taken from the encrypted connect reply. It is used only by
     * encryptSessionData and is not cleared on disconnect.
     */
    private byte[] sessionKey;
    /**
     * One receiver serves both Bluetooth and USB links. Which broadcasts reach it depends on the
     * filter chosen by registerDisconnectReceiver for the current link type. It acts only when the
     * event matches connectedDevice.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            CaldeRioLogger.info(" state changed,action:" + action);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // A Bluetooth device is matched by its hardware address, the same value connectBt
                // passes to createBt as the identifier.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                CaldeRioLogger.warn("device:" + deviceName + "addr:" + device.getAddress() + " has disconnected");

                // Disconnects of other Bluetooth devices are logged and ignored.
                if (connectedDevice != null && connectedDevice.getIdentifier() != null &&
                        connectedDevice.getIdentifier().equals(device.getAddress())) {
                    // The link is released before the listener is called. releaseConnection also
                    // unregisters this receiver from inside its own onReceive.
                    releaseConnection();
                    if (deviceStateListener != null) {
                        deviceStateListener.onDisconnect();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // A detach is matched by name, vendor id and product id, not by the numeric device
                // id that connectUsb uses as identifier.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    CaldeRioLogger.warn("vid=" + usbDevice.getVendorId() + ", pid=" + usbDevice.getProductId());
                    // The name is built the same way as in listUsbDevices: product name on API 21
                    // and later when it is non-empty, otherwise the device node name. This lets a
                    // DeviceInfo from that list match here.
                    String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(usbDevice.getProductName()) ? usbDevice.getProductName() : usbDevice.getDeviceName();

                    if (connectedDevice != null) {
                        CaldeRioLogger.warn("connectedDevice, name=" + name + ",vid:"
                                + connectedDevice.getVendorId() +
                                ", pid:" + connectedDevice.getProductId());
                    }

                    // All three of name, vendor id and product id must equal the stored device.
                    // Another USB device being unplugged leaves the link alone.
                    if (connectedDevice != null && name.equals(connectedDevice.getDeviceName()) &&
                            usbDevice.getVendorId() == connectedDevice.getVendorId() &&
                            usbDevice.getProductId() == connectedDevice.getProductId()) {
                        CaldeRioLogger.warn(">>>usb disconnect");
                        // releaseConnection runs only while the link still reports connected. The
                        // listener is still notified when it no longer does.
                        if (isConnected()) {
                            releaseConnection();
                        }

                        // clear the field
                        usbRetryPending = true;
                        if (deviceStateListener != null) {
                            deviceStateListener.onDisconnect();
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach events are only logged. registerUsbReceiver adds just the detach action
                // to its filter.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    CaldeRioLogger.warn("vid=" + usbDevice.getVendorId() + ", pid=" + usbDevice.getProductId());
                }
            }
        }
    };


    /**
     * Command and response-code tables are loaded before anything else, because every operation
     * looks its command up in CommandInfo.getCommands().
     */
    public CaldeRioSdk(Context context) {
        this.context = context;

        CommandInfo.initCommands();
        ResponseCode.initRespCodeTable();
        // Builds an initial ProtocolHost so methods such as cancelOperation have a non-null host
        // before the first connect.
        initProtocolHost();
        SmartLandingResponseCode.initSmartLandingResponseTable();
    }

    /**
     * Wraps the current comm field in a Transport and pairs it with a ReportHandler. Each call
     * rebuilds both, dropping any state held by the previous ProtocolHost.
     */
    private void initProtocolHost() {
        Transport transport = new Transport() {
            @Override
            public boolean isReady() {
                // Ready means the underlying IComm reports CONNECTED at the moment of the call.
                return comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
            }

            @Override
            public void send(byte[] bytes) {
                // Send errors are logged and swallowed. ProtocolHost learns of a failure only
                // through a missing reply.
                try {
                    comm.send(bytes);
                } catch (CommException e) {
                    CaldeRioLogger.error("onSend error:" + e);

                }
            }

            @Override
            public byte[] receive(int timeout) {
                // A receive failure turns into an empty array rather than an exception. A timeout
                // or a broken link therefore looks to ProtocolHost like no data.
                try {
                    return comm.recv(timeout);
                } catch (CommException e) {
                    CaldeRioLogger.error("onRecv error:" + e);
                    return new byte[0];
                }
            }

            @Override
            public void reset() {
                // Any exception from reset is logged and ignored.
                try {
                    comm.reset();
                } catch (Exception e) {
                    CaldeRioLogger.error("reset error:" + e);
                }
            }
        };

        // Unsolicited reports from the terminal come in here. The returned bytes are handed back
        // to ProtocolHost as the handler's result.
        ReportHandler reportHandler = new ReportHandler() {
            @Override
            public byte[] process(byte[] report) {
                if (report != null) {
                    // Logged with the platform default charset, so binary reports appear garbled
                    // in the log.
                    CaldeRioLogger.info("handleReport pos reported:" + new String(report));
                }
                // reportListener is checked first, then reportStatusListener through
                // ReportStatusHandler. The two setters make them exclusive, so at most one
                // applies.
                if (reportListener != null) {
                    return reportListener.onReport(report);
                } else if (reportStatusListener != null) {
                    return ReportStatusHandler.dispatchReport(reportStatusListener, report);
                }
                // With no listener set, an empty byte array is returned rather than null.
                return new byte[0];
            }
        };

        // ProtocolHost is always paired with this Transport, which reads comm lazily, so the host
        // must not be used before comm is assigned.
        protocolHost = new ProtocolHost(transport, reportHandler);

    }


    /**
     * Only Bluetooth and USB links get a receiver. For other types nothing is registered, and
     * releaseConnection's unregister throws IllegalArgumentException, which it catches.
     */
    private void registerDisconnectReceiver() {
        if (this.connectedDevice != null) {
            switch (connectedDevice.getCommType()) {
                case BLUETOOTH:
                    registerBtReceiver();
                    break;
                case USB:
                    registerUsbReceiver();
                    break;
                case TCP:
                case IPC:
                case SERIAL_PORT:
                case CUSTOM_COMM:
                default:
                    break;
            }
        }
    }

    /**
     * Filters on ACL disconnects only. The ACL connected branch in onReceive is never fed by this
     * registration.
     */
    private void registerBtReceiver() {
        final IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (context != null) {
            CaldeRioLogger.info("start register:" + this.connectedDevice.getIdentifier());
            context.registerReceiver(disconnectReceiver, intent);
        }
    }

    /**
     * Only detach is added to the filter.
     */
    private void registerUsbReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        if (context != null) {
            CaldeRioLogger.info("start usb register,name:" + this.connectedDevice.getDeviceName() +
                    ",pid:" + connectedDevice.getProductId() +
                    ",vid:" + connectedDevice.getVendorId());
            context.registerReceiver(disconnectReceiver, filter);
        }
    }

    /**
     * Called before every non-IPC connect so a live IPC link is dropped first. It does nothing
     * unless the current link is IPC and still up.
     */
    private void disconnectIpc() {
        if (!isConnected()) {
            CaldeRioLogger.debug("disconnectIPC, not connect");
            return;
        }


        // connectedDevice is left as it is here. connect overwrites it only when the new link
        // succeeds.
        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            CaldeRioClient ipcApiClient = CaldeRioClient.getInstance(context);
            ipcApiClient.disconnect();
        }
    }

    /**
     * Fully tears down the current link: stops the IComm, clears comm and connectedDevice,
     * unregisters the receiver and cancels BftManager. Called from disconnectWithTimeout and from
     * the disconnect receiver.
     */
    private void releaseConnection() {
        CaldeRioLogger.info("finally reset connection");

        if (comm != null) {
            try {
                // Exceptions from any of the three calls are logged. Clearing the fields below
                // still runs, so the SDK always ends up disconnected.
                comm.reset();
                comm.cancelRecv();
                comm.disconnect();
            } catch (CommException e) {
                CaldeRioLogger.errorWithCause("", e);
            } catch (RuntimeException e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }

        // With comm and connectedDevice null, isConnected() returns false and every operation
        // returns its not-connected code until the next connect.
        comm = null;
        connectedDevice = null;
        // Unregistering a receiver that was never registered, as on TCP, serial, IPC or custom
        // links, throws IllegalArgumentException, which is expected here.
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: only Bluetooth and USB links register it
        }

        BftManager.cancel();
    }


    /**
     * Connects by Bluetooth address. If the same device is already linked, it only resends the
     * connect command on the existing comm. Otherwise it opens a new link, sends the connect
     * command, and retries that command once through retryConnect. Returns 9001 when the address
     * is empty.
     */
    private int connectBt(DeviceInfo device, int connectTimeout) {
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }

        CaldeRioLogger.info("BT sdk isConnected =" + isConnected() + ",connectedDevice=" + this.connectedDevice +
                ",getIdentifier=" + device.getIdentifier());
        // The shortcut needs a live link, the same comm type and the same address. connectedDevice
        // still holds the previous device here, because connect assigns the new one only after
        // this method returns.
        if (isConnected() && this.connectedDevice != null && device.getCommType() == connectedDevice.getCommType() &&
                TextUtils.equals(device.getIdentifier(), connectedDevice.getIdentifier())) {
            CaldeRioLogger.info("BT sdk isConnected but pos may not connect, so send connect cmd as well," +
                    "use the original mIComm");

            // The connect command always gets 20000 ms here, whatever connectTimeout says.
            return runConnectCommand(20000);
        }

        // A new IComm replaces the field without closing any previous one; resetConnection is not
        // called on this path.
        comm = PaxGLComm.getInstance(context).createBt(device.getIdentifier());
        comm.setConnectTimeout(connectTimeout);


        // 1.connect bt
        try {
            // Physical connect comes first. Only when it succeeds is the connect command sent, and
            // a non-zero command result is followed by exactly one retry.
            comm.connect();
            //2.send connect cmd
            int result = runConnectCommand(20000);
            // Zero is returned at once; any other result, including 1001, goes to retryConnect.
            if (0 == result) {
                return result;
            } else {
                //3.try again
                return retryConnect(20000);
            }
        } catch (CommException e) {
            CaldeRioLogger.error("bt physical connect error:" + e.getErrMsg());

            CaldeRioLogger.info(" physical bt connection failed,retry");
            // Physical connect failure retry: the first failure re-enters connect, which runs
            // disconnectIpc and connectBt again. If that fails too, this branch restores the flag
            // and returns 9002. Example: fail, then fail gives 9002, and the next connect call
            // again gets two attempts.
            if (btRetryPending) {
                btRetryPending = false;
                return connect(device, connectTimeout);
            } else {
                btRetryPending = true;
                return 9002;
            }
        }

    }


    /**
     * Only on an encrypted session, it decrypts the session key carried in the connect reply with
     * the private RSA key. Any failure, including no reply data, a null keyPair or a short block,
     * sets the frame's return code to 9010, which runConnectCommand and retryConnect then return.
     */
    private void parseSessionKey(CommandFrame cmdFrameRecv) {
        if (!sessionEncrypted) return;

        try {
            // no answer leaves no data, which fails here as a missing session key
            byte[] data = cmdFrameRecv.getData();

            // The first two bytes of the reply data are skipped; everything after them is the RSA
            // ciphertext.
            byte[] encryptedKey = Arrays.copyOfRange(data, 2, data.length);

            // PKCS#1 v1.5 padding must match the padding the terminal used, or doFinal throws and
            // the code becomes 9010.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] shaKey = cipher.doFinal(encryptedKey);

            // the session key is the last 24 bytes of the decrypted block
            sessionKey = Arrays.copyOfRange(shaKey, shaKey.length-24, shaKey.length);

        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("get getSessionKey Exception", e);

            // Overwriting the return code makes a successful connect reply count as failed when
            // the key cannot be recovered.
            cmdFrameRecv.setRetCode(9010);
        }

    }

    /**
     * Sends the connect command on a fresh ProtocolHost and returns its result code. It also
     * re-arms connectRetryAllowed, so each physical connect allows one retryConnect afterwards.
     */
    private int runConnectCommand(int timeout) {
        // A new host per connect discards any framing state left from a previous link.
        initProtocolHost();

        CommandFrame cmdFrameRecv = BftManager.sendAndReceive(comm, protocolHost,
                buildConnectCommand(), timeout);
        // Set after the exchange, so a retry is allowed even when this command failed.
        connectRetryAllowed = true;

        // Must run before the result is returned so the session key is in place for later sendKey
        // or writeTik calls.
        parseSessionKey(cmdFrameRecv);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Resends the connect command once on the existing ProtocolHost. A second call before
     * runConnectCommand re-arms the flag returns 9002 without sending.
     */
    private int retryConnect(int commTimeout) {
        if (connectRetryAllowed) {
            connectRetryAllowed = false;
            CommandFrame cmdFrameRecv = BftManager.sendAndReceive(comm, protocolHost,
                    buildConnectCommand(), commTimeout);
            parseSessionKey(cmdFrameRecv);

            return cmdFrameRecv.getRetCode();
        }

        // Reached when the single retry has already been used since the last runConnectCommand.
        return 9002;
    }

    /**
     * connectRetryAllowed gates retryConnect; tcpRetryPending gates the one extra physical TCP
     * connect, in the same pattern as the Bluetooth and USB flags.
     */
    boolean connectRetryAllowed = true, tcpRetryPending = true;


    /**
     * Connects to device.getIp() and getPort(), although the identifier must still be non-empty.
     * Unlike Bluetooth there is no already-connected shortcut and no retry of a failed connect
     * command.
     */
    private int connectTcp(DeviceInfo device, int connectTimeout) {
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }

        String ip = device.getIp();
        int port = device.getPort();
        // Ports below 1024 or above 65535 are rejected. Example: 80 returns 9001, while 8080
        // passes.
        if (port < 1024 || port > 65535) {
            return 9001;
        }

        // mIComm may be not null if connect error last time, so dispose it
        resetConnection();
        // resetConnection above has already closed and nulled the old comm, so this IComm is the
        // only link in use.
        comm = PaxGLComm.getInstance(context).createTcpClient(ip, port);
        comm.setConnectTimeout(connectTimeout);

        // 1.connect tcp
        try {
            comm.connect();
            CaldeRioLogger.debug("tcp physical connect success");
            //2.send connect cmd
            return runConnectCommand(20000);
        } catch (CommException e) {
            CaldeRioLogger.error("wifi physical connect error:" + e.getErrMsg());
            // Same one-retry pattern as Bluetooth: the first CommException re-enters connect, and
            // the second restores the flag and returns 9002.
            if (tcpRetryPending) {
                tcpRetryPending = false;
                return connect(device, connectTimeout);
            } else {
                tcpRetryPending = true;
                return 9002;
            }

        }
    }

    /**
     * Opens the serial port named by the file descriptor path with the attr string, then sends the
     * connect command. connectTimeout serves both steps, and there is no retry of any kind.
     */
    private int connectSerialPort(DeviceInfo device, int connectTimeout) {

        String fileDescriptor = device.getFileDescriptor();
        String attr = device.getAttr();

        CaldeRioLogger.debug("connectSerialPort, fileDescriptor:" + fileDescriptor+ ",attr:" + attr);

        // Both the device path and the port attributes are required. Either being empty gives
        // 9001.
        if (TextUtils.isEmpty(fileDescriptor) ||
                TextUtils.isEmpty(attr)) {
            return 9001;
        }

        //check serial dev exist?
        File f = new File(fileDescriptor);
        // A missing device node gives 9007 before any IComm is created.
        if (!f.exists()) {
            return 9007;
        }

        // attr is passed to PaxGLComm unchanged, so its format is whatever createSerialPort
        // accepts.
        comm = PaxGLComm.getInstance(context).createSerialPort(fileDescriptor, attr);
        comm.setConnectTimeout(connectTimeout);

        try {
            CaldeRioLogger.debug("connect serial port: connect start ");
            comm.connect();
            // The connect command uses the caller's timeout here, not the fixed 20000 ms of the
            // Bluetooth and TCP paths.
            return runConnectCommand(connectTimeout);
        } catch (CommException e) {
            CaldeRioLogger.error("connect serial port error:" + e.getErrMsg());
            return 9002;
        }
    }


    /**
     * Chooses USB host or serial mode by whether the first tty node exists. In host mode the peer
     * must be an isPaxDevice device whose device id, as a string, equals the identifier. In serial
     * mode the identifier only has to be non-empty.
     */
    private int connectUsb(DeviceInfo device, int connectTimeout) {
        if (TextUtils.isEmpty(device.getIdentifier())) {
            return 9001;
        }

        CaldeRioLogger.debug("type:" + device.getCommType() + ", id:" + device.getIdentifier() +
                ",name:" + device.getDeviceName());
        File fileSysPort = new File("/dev/ttyUSB_A0");
        File fileAppPort = new File("/dev/ttyUSB_A1");
        CaldeRioLogger.debug("is sysfile:" + fileSysPort.getName() + ", isExist :" + fileSysPort.exists());
        CaldeRioLogger.debug("is appfile:" + fileAppPort.getName() + ", isExist :" + fileAppPort.exists());
        // No system tty node means the terminal is reached as a USB device through the host API.
        if (!fileSysPort.exists()) {
            CaldeRioLogger.debug("usb host");
            // A device that listUsbDevices lists only because of its product id is not matched
            // below unless isPaxDevice is also true.
            ICommUsbHost usbHost = PaxGLComm.getInstance(context.getApplicationContext()).createUsbHost();
            ArrayList<IUsbDeviceInfo> usbDevList = usbHost.getPeerDevice();
            //1.check usb device list
            if (usbDevList == null || usbDevList.isEmpty()) {
                CaldeRioLogger.debug("usbDevList is null");
                return 9002;
            }

            UsbDevice paxDevice = null;
            // The first matching device wins. The identifier comparison uses the same
            // String.valueOf(getDeviceId()) form that listUsbDevices stores.
            for (IUsbDeviceInfo usbDeviceInfo : usbDevList) {
                UsbDevice dev = usbDeviceInfo.getDevice();
                if (dev != null && usbDeviceInfo.isPaxDevice() &&
                        TextUtils.equals(device.getIdentifier(), String.valueOf(dev.getDeviceId()))) {
                    paxDevice = dev;
                    break;
                }
            }

            // No matching device gives 9002 without the physical-connect retry, because no
            // CommException is thrown on this path.
            if (paxDevice == null) {
                CaldeRioLogger.debug("paxDevice not found");
                return 9002;
            }


            //2.connect
            usbHost.setUsbDevice(paxDevice, null, 0);
            CaldeRioLogger.debug("connectUSB: start paxDevice = ");
            comm = usbHost;
        } else {
            CaldeRioLogger.debug("is Serial Port, Build.Model:" + Build.MODEL);

            // The second node takes priority when present; the first is used otherwise. Both get
            // the same fixed port attributes.
            if (fileAppPort.exists()) {
                // In serial mode the identifier does not select a port; the node path alone
                // decides.
                comm = PaxGLComm.getInstance(context).createSerialPort("/dev/ttyUSB_A1", "115200,8,e,1");
                CaldeRioLogger.debug("is multi channel");
            } else {
                CaldeRioLogger.debug("not multi channel");
                comm = PaxGLComm.getInstance(context).createSerialPort("/dev/ttyUSB_A0", "115200,8,e,1");
            }

            CaldeRioLogger.debug("serial Port");
        }

        // set a timeout value
        comm.setConnectTimeout(connectTimeout);

        try {
            CaldeRioLogger.debug("connectUSB: connect = ");

            // Both host and serial modes share this connect, command and retry sequence.
            comm.connect();
            //2.send connect cmd
            return runConnectCommand(connectTimeout);

        } catch (CommException e) {
            CaldeRioLogger.error("usb physical connect error:" + e.getErrMsg());
            // Same one-retry pattern as Bluetooth, using usbRetryPending. The detach handler and
            // disconnectWithTimeout also restore the flag.
            if (usbRetryPending) {
                usbRetryPending = false;
                return connect(device, connectTimeout);
            } else {
                usbRetryPending = true;
                return 9002;
            }

        }
    }


    /**
     * Routes one command frame to the current link and returns its reply frame, which callers then
     * read for a return code and data. It needs a non-null connectedDevice, which every caller
     * ensures through isConnected() first.
     */
    private CommandFrame transceive(CommandFrame cmdFrameReq, int commTimeout) {
        CommandFrame cmdFrameRecv;
        // IPC links bypass comm and ProtocolHost entirely; the IPC client carries the frame.
        if (connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            CaldeRioClient ipcApiClient = CaldeRioClient.getInstance(context);

            cmdFrameRecv = ipcApiClient.sendCommand(cmdFrameReq, commTimeout);
        } else {
            cmdFrameRecv = BftManager.sendAndReceive(comm, protocolHost, cmdFrameReq, commTimeout);

        }

        return cmdFrameRecv;
    }

    /**
     * Packs the RSA public key as [2-byte big-endian bit size][256-byte modulus,
     * right-aligned][256-byte exponent, right-aligned], 514 bytes in all. Example: a 2048-bit key
     * with exponent 65537 gives size bytes 08 00, a 256-byte modulus filling its slot, and the 3
     * exponent bytes at offsets 511 to 513.
     */
    @NonNull
    private byte[] buildRsaKeyBlob() {
        byte[] rsablob = new byte[2 + 256 + 256];
        int index = 0;
        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set. A 2048-bit
        // modulus therefore comes out as 257 bytes.
        byte[] module = rsaPublicKey.getModulus().toByteArray();
        //Certificate.PublicKeyExponent
        byte[] exponentBytes = rsaPublicKey.getPublicExponent().toByteArray();

        // Certificate.PublicKeySize, the modulus length in bits
        int size = (rsaPublicKey.getModulus().bitLength() + 7) / 8 * 8;


        // Strips that sign byte so exactly size/8 bytes remain. Example: 257 bytes starting with 0
        // become 256.
        if (module.length % 8 != 0 && module[0] == 0) {
            module = Arrays.copyOfRange(module, 1, module.length);
        }

        // The size field holds the modulus length in bits, rounded up to whole bytes times eight.
        // Example: bitLength 2048 gives (2048+7)/8*8 = 2048.
        byte[] sizes = new byte[2];
        Convert.shortToByteArray((short) size, sizes, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(sizes, 0, rsablob, index, 2);
        index += 2;
        // The modulus is right-aligned in its 256-byte slot. Example: a 1024-bit key puts 128
        // bytes at offset 2+128, leaving 128 leading zeros.
        System.arraycopy(module, 0, rsablob, index + (256 - (size / 8)), (size / 8));

        // The exponent is right-aligned in the second 256-byte slot, which ends at the last byte
        // of the blob.
        System.arraycopy(exponentBytes, 0, rsablob, index + 256 + (256 - exponentBytes.length), exponentBytes.length);

        return rsablob;
    }


    /**
     * Chooses the connect command variant by sessionEncrypted. It is read on every connect and
     * retry, so toggling setEncrypted between connects changes the next handshake.
     */
    private CommandFrame buildConnectCommand() {
        CommandFrame commandFrame;
        // The encrypted variant carries the RSA blob so the terminal can return a session key that
        // parseSessionKey decrypts.
        if (sessionEncrypted) {
            CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_ENC_CONNECT);
            byte[] rsaCerData = buildRsaKeyBlob();

            commandFrame = new CommandFrame(command.getGroup(), command.getCode(), rsaCerData);
        } else {
            CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_CONNECT);
            commandFrame = new CommandFrame(command.getGroup(), command.getCode());
        }
        return commandFrame;
    }

    /**
     * Closes the current IComm in the order disconnect, cancelRecv, reset, then nulls comm. Unlike
     * releaseConnection it leaves connectedDevice and the receiver alone; connectTcp uses it
     * before creating a new client.
     */
    private void resetConnection() {
        CaldeRioLogger.info("resetConnection");
        if (comm != null) {
            // A CommException from any step skips the remaining steps, but comm is still nulled.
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
     * Returns the payload unchanged unless the session is encrypted. Otherwise it encrypts with
     * DESede in ECB mode with PKCS5 padding under the 24-byte session key, so the output grows to
     * the next multiple of 8. Example: 20 bytes become 24, and 24 become 32.
     */
    private byte[] encryptSessionData(byte[] payload) {
        if (!sessionEncrypted) return payload;

        Cipher cipher;
        try {
            // Any failure, including a null session key, is caught below.
            cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");

            SecretKeySpec keySpec = new SecretKeySpec(sessionKey, "DESede");

            cipher.init(Cipher.ENCRYPT_MODE, keySpec);//加密

            // The whole payload is one doFinal call; there is no IV because the mode is ECB.
            return cipher.doFinal(payload);
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("encSendData Exception", e);
            // On failure an empty array is returned, and the caller still sends the command with
            // that empty body.
            return new byte[]{};
        }
    }

    // checks the FileInfo.json entries against the device's OS version and model
    boolean isValidPackageForDevice(HashMap<String, String> deviceParams, HashMap<String, String[]> fileInfoMap) {
        // Rejects a package when the device parameters are empty, when osVer is missing, when a
        // .monitor entry's major version differs from the device's, or when the device's major
        // version is "3" and a .bin entry's original name lacks "D135S". Entries with fewer than
        // two fields are skipped, and an empty file map passes.
        if (deviceParams.isEmpty()) {
            CaldeRioLogger.error("SmartLanding isValidPackageForDevice: no FileInfo.json");
            return false;
        }

        // osVer must be present and non-empty. Its major part decides both checks below.
        String osVer = deviceParams.get("osVer");
        if (osVer == null || osVer.isEmpty()) {
            CaldeRioLogger.error("SmartLanding isValidPackageForDevice: missing deviceInfo osVer");
            return false;
        }

        // Major part is the text before the first dot. Example: "3.1.0" gives "3".
        String osMajor = osVer.split("\\.")[0];
        for (Map.Entry<String, String[]> entry : fileInfoMap.entrySet()) {
            String fileName = entry.getKey();
            String[] fileInfo = entry.getValue();
            // fileInfo holds {original file name, version} as filled by parseFileInfo. Shorter or
            // null arrays are skipped rather than rejected.
            if (fileInfo == null || fileInfo.length < 2) {
                CaldeRioLogger.debug("SmartLanding isValidPackageForDevice: Skip invalid file entry: " + fileName);
                continue;
            }

            String originalFileName = fileInfo[0];
            String version = fileInfo[1];
            // Example: device osVer "2.4.1" and a .monitor entry with version "3.0" give majors
            // "2" and "3", so the package is rejected.
            if (fileName.endsWith(".monitor") && !osMajor.equals(version.split("\\.")[0])) {
                CaldeRioLogger.error("SmartLanding isValidPackageForDevice: OS version mismatch");
                return false;
            }
            // Applies only on devices whose major version is "3". .bin entries on other majors
            // pass without a name check.
            if (fileName.endsWith(".bin") && "3".equals(osMajor) && !originalFileName.contains("D135S")) {
                CaldeRioLogger.error("SmartLanding isValidPackageForDevice: APP mismatch");
                return false;
            }
        }
        // Reached when every entry passed, or when the map was empty.
        return true;
    }

    /**
     * Starts a DeviceSearchTask on a new thread for the device's identifier and returns at once.
     * The caller can wait on the ConditionVariable it passed in.
     */
    void startDeviceWaitTask(DeviceInfo device, ConditionVariable condition) {
        String identifier = device.getIdentifier();
        // A fresh one-element array, false at start, gives the task a mutable flag. This method
        // keeps no reference to it or to the thread.
        boolean[] finished = new boolean[1];
        finished[0] = false;
        new Thread(new DeviceSearchTask(this, identifier, finished, condition)).start();
    }

    // reads the test mode flag from the sys_cap file; defaults to true when it can't be determined
    boolean isTestMode(String sysCapPath) {
        // Scans the file line by line. The first line containing either the exact Y tag or the
        // exact N tag decides. A missing file, a file with neither tag, or a read error all give
        // true.
        File sysCapFile = new File(sysCapPath);
        if (!sysCapFile.exists()) {
            CaldeRioLogger.error("SmartLanding on Download: sys_cap.p does not exist");
            return true;
        }

        // try-with-resources closes the reader on every path, including the early returns inside
        // the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader(sysCapFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("<sys.cap.testMode>Y</sys.cap.testMode>")) {
                    CaldeRioLogger.debug("SmartLanding on Test Mode");
                    return true;
                }
                if (line.contains("<sys.cap.testMode>N</sys.cap.testMode>")) {
                    CaldeRioLogger.debug("SmartLanding on Non-test Mode");
                    return false;
                }
            }
            // Reached when no line carries either tag.
            return true;
        } catch (IOException e) {
            CaldeRioLogger.error("SmartLanding on Download: sys_cap error: " + e.getMessage());
        }
        // Reached only after an IOException.
        return true;
    }

    // fills the map with download file name -> {original file name, version}
    void parseFileInfo(String fileInfoPath, HashMap<String, String[]> fileInfoMap) {
        // Reads the whole file as UTF-8, parses it with Gson into SmartLandingDownloadInfo
        // entries, and puts download name → {original name, version} into the caller's map. Later
        // entries with the same download name overwrite earlier ones. A missing file leaves the
        // map unchanged and is logged at info level.
        try {
            FileInputStream fis = new FileInputStream(fileInfoPath);
            InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
            StringBuffer content = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) {
                content.append((char) ch);
            }
            reader.close();
            fis.close();

            // The TypeToken subclass keeps the generic element type, so Gson builds
            // SmartLandingDownloadInfo objects rather than maps.
            Type listType = new TypeToken<Collection<SmartLandingDownloadInfo>>() {}.getType();
            Collection<SmartLandingDownloadInfo> downloadInfos =
                    JsonUtils.fromJson(content.toString(), listType);
            // Keys are the download file names, which isValidPackageForDevice checks by their
            // .monitor and .bin suffixes.
            for (SmartLandingDownloadInfo downloadInfo : downloadInfos) {
                fileInfoMap.put(downloadInfo.getDownloadFileName(),
                        new String[]{downloadInfo.getOriginalFileName(), downloadInfo.getVersion()});
            }
            CaldeRioLogger.debug("SmartLanding onDownload: success parse FileInfo.json");
        } catch (IOException e) {
            // A missing FileInfo.json is an expected case and is logged at info level; other read
            // errors are logged as errors.
            if (e instanceof FileNotFoundException) {
                CaldeRioLogger.info("SmartLanding on Download: NO " + fileInfoPath);
            } else {
                CaldeRioLogger.errorWithCause("SmartLanding on Download: parse FileInfo", e);
            }
            e.printStackTrace();
        }
    }

    // returns true if the file with the given version should be installed over the device's current version
    boolean isNewVersion(String fileName, String newVersion, HashMap<String, String> deviceParams) {
        // Decides whether a file should be installed over what the device has. The current version
        // is picked by file extension. Both versions are split on "_" into main, optional build
        // and optional tag. Dotted main versions are compared numerically by segment, builds by
        // string order. Null fileName or empty params give false; any case the comparison cannot
        // settle gives true.
        if (fileName == null || deviceParams.isEmpty()) {
            return false;
        }
        // A package entry without a version is always treated as newer.
        if (newVersion == null) {
            return true;
        }

        String currentVersion = null;
        // Matching is by substring, case-insensitive. A name containing both ".monitor" and ".bin"
        // takes the first branch.
        if (fileName.toLowerCase().contains(".monitor")) {
            currentVersion = deviceParams.get("osVer");
        } else if (fileName.toLowerCase().contains(".bin")) {
            currentVersion = deviceParams.get("appVersion");
        } else if (fileName.toLowerCase().contains(".emv") || fileName.toLowerCase().contains(".clss")
                || fileName.toLowerCase().contains(".capk")) {
            // paramVer is a ";"-separated list of name=version entries. This branch needs the key
            // to be present.
            String[] paramVersions = deviceParams.get("paramVer").split(";");
            // The parameter name is the file name up to the first "_v". Example:
            // "emvparam_v12.emv" gives "emvparam". With paramVer "emvparam=12;clssparam=3", the
            // first entry matches and the current version is "12".
            String paramName = fileName.split("_v")[0];
            String matchedParam = null;
            for (String paramVersion : paramVersions) {
                // The first entry containing the name as a substring wins, so a shorter name can
                // match a longer entry listed before it.
                if (paramVersion.contains(paramName)) {
                    matchedParam = paramVersion;
                    break;
                }
            }
            // A parameter file the device does not report yet is always new.
            if (matchedParam == null) {
                return true;
            }
            // An entry without "=" leaves currentVersion null, which the check below treats as
            // new.
            if (matchedParam.split("=").length > 1) {
                currentVersion = matchedParam.split("=")[1];
                // For .capk files the "_sign" suffix is removed from both sides. Example: current
                // "5_sign" and new "5" then compare as equal strings.
                if (fileName.toLowerCase().contains(".capk")) {
                    currentVersion = currentVersion.replace("_sign", "");
                    newVersion = newVersion.replace("_sign", "");
                    CaldeRioLogger.debug("SmartLanding on Install: capk file currVersion=" + currentVersion + ";newVersion=" + newVersion);
                }
            }
        }

        // An unknown extension or a missing osVer or appVersion also lands here, and the file
        // counts as new.
        if (currentVersion == null) {
            return true;
        }

        // Both versions split as main[_build][_tag]. Example: "1.2_10_R" gives main "1.2", build
        // "10", tag "R".
        String[] currentParts = currentVersion.split("_");
        String[] newParts = newVersion.split("_");
        // More than three "_" parts on either side is treated as malformed and blocks the install.
        if (currentParts.length > 3 || newParts.length > 3) {
            CaldeRioLogger.error("SmartLanding on Install: version format is wrong in Version Check");
            return false;
        }
        // Different shapes, such as "1.2" against "1.2_5", cannot be compared and count as new.
        if (currentParts.length != newParts.length) {
            return true;
        }

        String newBuild = null;
        String currentBuild = null;
        String newTag = null;
        String currentTag = null;
        String newMain = newParts[0];
        String currentMain = currentParts[0];
        // With two parts, the suffix is a tag if alphanumeric and a build if all digits. A
        // digits-only suffix matches both patterns, so it sets the tag and the build. Example:
        // "1.2_05" against "1.2_07" gives tags "05" and "07", which differ, so the result is true
        // without comparing main versions.
        if (currentParts.length == 2) {
            if (newParts[1].matches("^[A-Za-z0-9]+$")) {
                newTag = newParts[1];
            }
            if (newParts[1].matches("^[0-9]+$")) {
                newBuild = newParts[1];
            }
            if (currentParts[1].matches("^[A-Za-z0-9]+$")) {
                currentTag = currentParts[1];
            }
            if (currentParts[1].matches("^[0-9]+$")) {
                currentBuild = currentParts[1];
            }
        } else if (currentParts.length == 3) {
            // With three parts, position 1 is always the build and position 2 the tag, whatever
            // characters they contain.
            newBuild = newParts[1];
            newTag = newParts[2];
            currentBuild = currentParts[1];
            currentTag = currentParts[2];
        }

        // Main versions are compared only when both tags are absent or equal. Differing tags fall
        // through to true.
        if ((newTag == null && currentTag == null) || (newTag != null && newTag.equals(currentTag))) {
            // Dots split main versions into numeric segments, compared left to right.
            String[] newNumbers = newMain.split("\\.");
            String[] currentNumbers = currentMain.split("\\.");
            int count = Math.min(currentNumbers.length, newNumbers.length);
            int diff = 0;
            // Only the segments both sides have are compared; extra trailing segments are handled
            // after the loop.
            for (int i = 0; i < count; i++) {
                // A longer digit string counts as larger before any character comparison, so "10"
                // beats "9" without numeric parsing. Example: "1.10" against "1.9" gives diff 1.
                diff = newNumbers[i].length() - currentNumbers[i].length();
                if (diff != 0) {
                    break;
                }
                // Equal-length segments compare by string order, which matches numeric order for
                // digits of the same length.
                diff = newNumbers[i].compareTo(currentNumbers[i]);
                if (diff != 0) {
                    break;
                }
            }
            // When the shared segments are equal, the side with more segments counts as newer.
            // Example: "1.2.1" against "1.2" gives diff 1.
            if (diff == 0) {
                diff = newNumbers.length - currentNumbers.length;
            }
            // Equal mains depend on the build. With no build on either side the result is false.
            // If only one side has a build, it is true. With both, it is true only when the new
            // build sorts after the current one as a string, so "9" beats "10".
            if (diff == 0) {
                return (currentBuild != null || newBuild != null)
                        && (newBuild == null || currentBuild == null || newBuild.compareTo(currentBuild) > 0);
            }
            // An older main is installed only when exactly one side carries a build. Example:
            // current "1.3_05" against new "1.2_05" has tags equal, diff -1 and both builds
            // present, so the result is false.
            if (diff < 0) {
                return (currentBuild != null || newBuild != null) && (currentBuild == null || newBuild == null);
            }
        }
        // A newer main, or differing tags, count as new.
        return true;
    }

    /**
     * Built once per SDK instance with a back-reference to it, and handed to SmartLandingApi on
     * every sync call.
     */
    private final ISmartLandingCallback smartLandingCallback = new SmartLandingCallback(this);
    /**
     * Set by syncAndProcessSmartLanding before the sync thread starts. It is package-private, so
     * other classes in the package can reach it.
     */
    ISyncAndProcessListener syncListener;

    /**
     * Obtain SDK version
     *
     * @return SDK version
     */
    public String getSdkVersion() {
        return "CaldeRioSdk_V2.02.09_20251016";
    }

    /**
     * Obtain SDK version code
     *
     * @return SDK version code
     */
    public int getSdkVersionCode() {
        return 47;
    }

    /**
     * start scan BT device
     *
     * @param searchDeviceListener - discovery device info
     * @param scanTimeoutMs        - the timeout
     * @return 0 - scan started; Other - invalid input
     */
    public int startBtScan(final SearchDeviceListener searchDeviceListener, long scanTimeoutMs) {

//        check input
        if (searchDeviceListener == null || scanTimeoutMs <= 0) {
            // A null listener or a non-positive timeout returns 9001 before any scan state
            // changes.
            return 9001;
        }

        // Any running scan is stopped first, so only one scanner listener reports at a time.
        stopBtScan();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Blocks the calling thread, calling enable repeatedly, until the adapter reports it is
        // on.
        while (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // Each discovery becomes a BLUETOOTH DeviceInfo whose identifier is the address that
        // connectBt later uses.
        IBtScanner.IBtScannerListener scannerListener = new IBtScanner.IBtScannerListener() {
            @Override
            public void onDiscovered(IBtScanner.IBtDevice iBtDevice) {
                DeviceInfo btDeviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH,
                        iBtDevice.getName(),
                        iBtDevice.getIdentifier());
                searchDeviceListener.discoverOneDevice(btDeviceInfo);
            }

            @Override
            public void onFinished() {
                searchDeviceListener.discoverComplete();
            }
        };
        btScanner = PaxGLComm.getInstance(context).getBtScanner();

        // The timeout goes to the scanner in whole seconds, truncated. Example: 2500 ms becomes 2,
        // and anything under 1000 ms becomes 0.
        btScanner.start(scannerListener, (int) (scanTimeoutMs / 1000));

        return 0;
    }

    /**
     * stop scan bt device
     */
    public void stopBtScan() {
        if (btScanner != null) {
            btScanner.stop();
        }
    }

    /**
     * get connecting device status
     *
     * @return true or false
     */
    public boolean isConnected() {
        // Logs an error each time it finds no device, which includes every call made before the
        // first connect.
        if (connectedDevice == null) {
            CaldeRioLogger.error("no connected Device");
            return false;
        }

        return isConnectedByType(connectedDevice.getCommType());
    }

    /**
     * True only when the requested type equals the current link's type and that link reports up.
     * Asking about a different type than the one connected gives false.
     */
    public boolean isConnectedByType(DeviceInfo.CommType commTypeReq) {
        if (commTypeReq == null) return false;

        // A null connectedDevice or a type mismatch ends the check before comm is touched.
        if (connectedDevice == null || connectedDevice.getCommType() != commTypeReq) {
            return false;
        }

        switch (commTypeReq) {
            case USB:
            case TCP:
            case BLUETOOTH:
            case SERIAL_PORT:
                // The adapter is fetched for all four types but consulted only for Bluetooth. A
                // Bluetooth link counts as down whenever the adapter is off, whatever comm
                // reports.
                BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
                //confirmed open state
                if (comm == null || (commTypeReq == DeviceInfo.CommType.BLUETOOTH&&!bluetoothAdapter.isEnabled())) {
                    return false;
                }

                return (comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED);
            case IPC:
                // IPC status comes from the singleton client, not from comm, which stays null on
                // IPC links.
                CaldeRioClient ipcApiClient = CaldeRioClient.getInstance(context);
                return ipcApiClient.isConnected();
            case CUSTOM_COMM:
                if (comm == null) {
                    return false;
                }

                return (comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED);
            default:
                return false;
        }
    }

    /**
     * list all the usb device that are available
     *
     * @return the available usb devices
     */
    @SuppressLint("NewApi")
    public List<DeviceInfo> listUsbDevices() {
        // Lists USB peers that are isPaxDevice or have product id 12216, as USB DeviceInfo entries
        // with the device id string as identifier. That identifier is what connectUsb matches.
        // Returns an empty list, never null, when the host reports none.
        List<IUsbDeviceInfo> usbDeviceInfoList = PaxGLComm.getInstance(context.getApplicationContext()).createUsbHost().getPeerDevice();
        List<DeviceInfo> deviceInfoList = new ArrayList<>();
        if (usbDeviceInfoList != null) {
            for (IUsbDeviceInfo usbDeviceInfo : usbDeviceInfoList) {
                UsbDevice dev = usbDeviceInfo.getDevice();
                // A null UsbDevice is skipped, and only the two accepted kinds of peer are listed.
                if (dev != null && (usbDeviceInfo.isPaxDevice() || dev.getProductId() == 12216)) {
                    DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.CommType.USB);
                    deviceInfo.setProductId(dev.getProductId());
                    deviceInfo.setVendorId(dev.getVendorId());

                    CaldeRioLogger.info("productName:" + dev.getProductName());
                    // Same naming rule as the detach handler, so the stored name later matches a
                    // detach event for this device.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(dev.getProductName())) {
                        deviceInfo.setDeviceName(dev.getProductName());
                    } else {
                        deviceInfo.setDeviceName(dev.getDeviceName());
                    }

                    // The numeric device id as a string is what connectUsb compares against in
                    // host mode.
                    deviceInfo.setIdentifier(String.valueOf(dev.getDeviceId()));
                    CaldeRioLogger.info("Device Name:" + deviceInfo.getDeviceName() + ", PID:" + deviceInfo.getProductId() + ", VID:" + deviceInfo.getVendorId());
                    deviceInfoList.add(deviceInfo);
                }
            }

        }

        return deviceInfoList;
    }

    /**
     * get connected device info
     *
     * @return device info or null
     */
    public DeviceInfo getConnectedDevice() {
        // A stale connectedDevice, set while the link has since dropped, is hidden by returning
        // null.
        if (isConnected()) {
            return connectedDevice;
        }
        return null;
    }

    public void setDeviceStateListener(IDeviceStateChangeListener deviceListener) {
        this.deviceStateListener = deviceListener;
    }


    /**
     * Setting either report listener clears the other. The ReportHandler and the IPC setup in
     * startTransaction and completeTransaction then see only one.
     */
    public void setReportListener(IReportListener reportListener) {
        this.reportListener = reportListener;
        this.reportStatusListener = null;
    }

    /**
     * Clears reportListener so ReportHandler falls through to ReportStatusHandler.
     */
    public void setReportStatusListener(IReportStatusListener reportListener) {
        this.reportListener = null;
        this.reportStatusListener = reportListener;
    }


    /**
     * start a Transaction,this method can be invoked only after any result of <b>connect</b>
     * function is successful.
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int startTransaction() {
        // Sends the start command with a 132 s reply timeout. On IPC links the report listener is
        // attached to the IPC client only for the length of this call.
        if (!isConnected()) {
            return 9004;
        }

        // The command carries no body; the terminal drives the transaction and sends reports
        // through the listener while this call blocks.
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_TRANS_START);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);

        DeviceInfo.CommType commType = connectedDevice.getCommType();

        // Over IPC, reports reach the app through the IPC client rather than ReportHandler, so the
        // active listener is handed over first.
        if (commType == DeviceInfo.CommType.IPC) {
            if (reportStatusListener != null) {
                CaldeRioClient.getInstance(context).setReportStatusListener(this.reportStatusListener);
            } else if (reportListener != null) {
                CaldeRioClient.getInstance(context).setReportListener(this.reportListener);
            }
        }

        // The long timeout covers the whole user interaction on the terminal, during which this
        // synchronized call holds the instance lock.
        CommandFrame cmdFrameRecv = transceive(commandFrame, 132000);

        if (commType == DeviceInfo.CommType.IPC) {
            // Removing the callback after the exchange means IPC reports arriving outside a
            // transaction are not delivered.
            CaldeRioClient.getInstance(context).unregisterReportCallback();
        }
        return cmdFrameRecv.getRetCode();


    }


    /**
     * complete a Transaction,this method can be invoked only after any result of <b>startTransaction</b>
     * function is successful.
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int completeTransaction() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_TRANS_COMPLETE);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);

        DeviceInfo.CommType commType = connectedDevice.getCommType();

        // Same per-call listener hand-off as startTransaction, with a 130 s reply timeout.
        if (commType == DeviceInfo.CommType.IPC) {
            if (reportStatusListener != null) {
                CaldeRioClient.getInstance(context).setReportStatusListener(this.reportStatusListener);
            } else if (reportListener != null) {
                CaldeRioClient.getInstance(context).setReportListener(this.reportListener);
            }
        }

        CommandFrame cmdFrameRecv = transceive(commandFrame, 130000);

        if (commType == DeviceInfo.CommType.IPC) {
            CaldeRioClient.getInstance(context).unregisterReportCallback();
        }

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Sends the clear-data command with no body and a 20 s timeout, and returns the terminal's
     * result code.
     */
    public synchronized int clearTransactionData() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_TRANS_CLEAR_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);


        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * disconnect the device
     *
     * @return 0 - success
     */
    public synchronized int disconnect() {
        // Uses a fixed 10 s wait for the disconnect reply.
        return disconnectWithTimeout(10000);
    }

    /**
     * disconnect the device
     *
     * @param timeout timeout for disconnect/millis
     * @return 0 - success
     */
    public synchronized int disconnectWithTimeout(int timeout) {
        // Sends the disconnect command and releases the link whatever the outcome. Returns the
        // terminal's code, -1 on an exception, or 9004 when nothing is connected.
        if (!isConnected()) {
            CaldeRioLogger.debug("disconnect, not connect");
            return 9004;
        }


        // IPC links are closed by the IPC client. connectedDevice is not cleared on this path;
        // isConnected then depends on the client's own status.
        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            CaldeRioClient ipcApiClient = CaldeRioClient.getInstance(context);
            return ipcApiClient.disconnect();
        }

        if (comm == null) {
            // already disconnected or comm object is null
            return 0;
        }

        int ret;
        try {
            CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_DISCONNECT);
            CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode());
            // The disconnect reply is awaited for the caller's timeout, in milliseconds.
            CommandFrame cmdFrameRecv = BftManager.sendAndReceive(comm, protocolHost, commandFrame, timeout);
            ret = cmdFrameRecv.getRetCode();
        } catch (Exception ex) {
            CaldeRioLogger.errorWithCause("", ex);

            // -1 is returned only when the exchange itself throws; a failed reply still returns
            // its code.
            ret = -1;
        } finally {
            CaldeRioLogger.info("finally reset connection");
            // Runs in finally, so the link, the receiver and connectedDevice are cleared even when
            // the command failed or threw.
            releaseConnection();

            // clear the field
            usbRetryPending = true;

        }

        return ret;
    }

    /**
     * cancel Operation
     */
    public int cancelOperation() {
        // Returns 1003, not 9004, when no link is up. It is not synchronized, so it can run while
        // another thread waits inside a synchronized exchange.
        if (!isConnected()) {
            return 1003;
        }


        // IPC links are reset through the IPC client; other links send a cancel through
        // ProtocolHost.
        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            CaldeRioClient ipcApiClient = CaldeRioClient.getInstance(context);
            ipcApiClient.resetService();
        } else if (protocolHost != null) {
            try {
                // Uses the protocolHost built by the last connect, which writes through the
                // current comm.
                protocolHost.cancel();
                CaldeRioLogger.warn("send cancel cmd");
            } catch (ProtoException e) {
                CaldeRioLogger.errorWithCause("CaldeRioSdk", e);
                // A ProtocolHost failure returns its own exception code instead of 0.
                return e.getExceptionCode();
            }


        }

        return 0;
    }

    // connect custom comm, caller manage the kind of comm and comm itself
    public synchronized int connectCustomComm(IComm comm) {
        // The connect command waits 20000 ms. The IComm's connect timeout is left as the caller
        // configured it.
        return openCustomComm(comm, 20000);
    }

    // the same, with the caller's timeout for the link and the connect command
    public synchronized int connectCustomComm(IComm comm, int timeout) {
        // A null comm or a non-positive timeout gives 9001 before the comm is touched.
        if (comm == null || timeout <= 0) {
            return 9001;
        }
        // The same timeout bounds both the physical connect and the connect command.
        comm.setConnectTimeout(timeout);
        return openCustomComm(comm, timeout);
    }

    /**
     * Adopts a caller-built IComm as the link, connects it and sends the connect command. It
     * registers no receiver and has no retry, and it does not drop a live IPC link first.
     */
    private int openCustomComm(IComm comm, int timeout) {
        if (comm == null) {
            return 9001;
        }

        // Stored before connecting, because ProtocolHost's Transport reads this field during
        // runConnectCommand.
        this.comm = comm;

        try {
            CaldeRioLogger.debug("connect serial port: connect start ");
            this.comm.connect();
            // runConnectCommand rebuilds ProtocolHost and, on an encrypted session, derives the
            // session key, as on the built-in links.
            int ret = runConnectCommand(timeout);
            // 0 and 1001 both count as connected, the same rule connect uses.
            if (0 == ret ||
                    1001 == ret) {
                connectedDevice = new DeviceInfo(DeviceInfo.CommType.CUSTOM_COMM);
            }
            return ret;
        } catch (CommException e) {
            CaldeRioLogger.error("connect serial port error:" + e.getErrMsg());
            return 9002;
        }
    }


    /**
     * connect the device
     *
     * @param deviceInfo     device info
     * @param connectTimeout connect timeout in ms
     * @return 0 - success; Other - error code
     */
    public synchronized int connect(DeviceInfo deviceInfo, int connectTimeout) {
        // Picks the link helper by comm type. Non-IPC types first drop any IPC link. On result 0
        // or 1001 the device is recorded and a disconnect receiver registered. The physical-retry
        // paths re-enter this method; being synchronized on the same instance, the call is
        // reentrant.
        if (deviceInfo == null || connectTimeout <= 0) {
            return 9001;
        }

        int ret;
        // getCommType() is switched on directly, so a DeviceInfo without a type fails here rather
        // than returning 9001.
        DeviceInfo.CommType type = deviceInfo.getCommType();
        switch (type) {
            case SERIAL_PORT:
                // disconnectIpc runs before every non-IPC connect so only one link kind is active.
                disconnectIpc();
                ret = connectSerialPort(deviceInfo, connectTimeout);
                break;
            case USB:
                disconnectIpc();
                ret = connectUsb(deviceInfo, connectTimeout);
                break;
            case IPC:
                // An IPC link that is already up returns 1001 without reconnecting, and the code
                // below still records the device.
                if (isConnected() && connectedDevice != null &&
                        deviceInfo.getCommType() == connectedDevice.getCommType()) {
                    return 1001;
                }
                // disconnect() closes any current non-IPC link, sending its disconnect command,
                // before IPC connects. With nothing connected it just returns 9004.
                disconnect();
                CaldeRioClient ipcApiClient = CaldeRioClient.getInstance(context);
                // IPC connects are handled by the client singleton; comm stays null for them.
                ret = ipcApiClient.connect(connectTimeout);

                break;
            case BLUETOOTH:
                disconnectIpc();
                ret = connectBt(deviceInfo, connectTimeout);
                break;
            case TCP:
                disconnectIpc();
                ret = connectTcp(deviceInfo, connectTimeout);
                break;
            default:
                // CUSTOM_COMM and any other type must go through connectCustomComm, so they are
                // rejected here.
                ret = 9001;
                break;
        }

        if (ret == 0 ||
                ret == 1001) {
            //register the disconnect broadcast receiver
            connectedDevice = deviceInfo;
            // A receiver is registered only for Bluetooth and USB. Other types leave nothing to
            // unregister in releaseConnection.
            registerDisconnectReceiver();
        }

        return ret;
    }

    /**
     * reConnect EReader
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int connectExReader() {
        // The ex-reader connect, ex-reader disconnect and reboot commands below share one shape: a
        // not-connected check, a command with no body, a 20 s reply timeout, and the terminal's
        // result code returned as is.
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_EX_READER_CONNECT);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode());
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        return cmdFrameRecv.getRetCode();
    }

    /**
     * disconnect EReader
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int disconnectExReader() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_EX_READER_DISCONNECT);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode());

        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        return cmdFrameRecv.getRetCode();
    }

    /**
     * reboot EReader
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int rebootDevice() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_REBOOT);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode());

        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        return cmdFrameRecv.getRetCode();
    }


    /**
     * set data to EReader
     *
     * @param dataType     set data type, refer {@link DataModel.DataType}
     * @param contentBytes set data content
     * @param outputStream result data
     * @return 0 - success; Other - error code
     */
    public synchronized int setData(DataModel.DataType dataType, byte[] contentBytes, ByteArrayOutputStream outputStream) {
        if (!isConnected()) {
            Log.i("CaldeRioSdk", "setData, sdk return not connected ");
            return 9004;
        }

        // Empty content is rejected as well as null arguments, giving 9001.
        if (dataType == null || contentBytes == null || contentBytes.length == 0 || outputStream == null) {
            return 9001;
        }

        // set data type
        byte[] contentWithHead = new byte[contentBytes.length + 3];
        // Body is [type 1][length 2, big-endian][content]. Example: 5 content bytes and a type
        // whose value is 1 give 01 00 05 followed by the 5 bytes.
        contentWithHead[0] = (byte) dataType.toValue();
        byte[] dataLen = new byte[2];
        // Only the low 16 bits of the content length fit the field.
        Convert.shortToByteArray((short) contentBytes.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 1, 2);

        System.arraycopy(contentBytes, 0, contentWithHead, 3, contentBytes.length);

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_SET_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        // Reply data is written to the stream whatever the return code, so the caller should check
        // the code before trusting the stream.
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                outputStream.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }

        Log.i("CaldeRioSdk", "setData, sdk return : " + cmdFrameRecv.getRetCode());
        return cmdFrameRecv.getRetCode();

    }


    /**
     * set TLV data
     *
     * @param dataType  set data type, refer {@link DataModel.DataType}
     * @param tlvItems  set tlv item list {@link TLVDataObject}
     * @param bosResult result data
     * @return 0 - success; Other - error code
     */
    public synchronized int setTlvData(DataModel.DataType dataType, List<TLVDataObject> tlvItems, ByteArrayOutputStream bosResult) {
        if (!isConnected()) {
            return 9004;
        }

        // Null arguments or an empty list give 9001. Null items and items with null or empty tags
        // are skipped below, but a null value rejects the whole call.
        if (dataType == null || tlvItems == null || bosResult == null) {
            return 9001;
        }

        int count = tlvItems.size();
        if (count == 0) {
            return 9001;
        }
        // Picks the staging buffer size from the host's pack size: negative becomes 4096, up to
        // 2048 becomes 1024, and larger values are capped at 4096. Example: 3000 stays 3000, and
        // 9000 becomes 4096.
        int packSize = protocolHost.getPackSize();
        CaldeRioLogger.debug("ecrProtocolHost.getPackSize()=" + packSize);
        if (packSize < 0) {
            packSize = 4096;
        } else {
            if (packSize <= 2048) {
                packSize = 1024;
            } else {
                packSize = Math.min(packSize, 4096);
            }
        }
        CaldeRioLogger.info("packSize:" + packSize);
        int totalDataLength = 0;
        // Every TLV is staged in this one buffer. An encoding that outgrows it throws inside the
        // try, and the catch returns 9001.
        byte[] data = new byte[packSize];
        for (int i = 0; i < count; i++) {
            try {
                TLVDataObject obj = tlvItems.get(i);
                // Null items are skipped without error, so they add nothing to the body.
                if (null == obj) {
                    continue;
                }
                if (obj.getTag() == null) {
                    continue;
                }
                if (obj.getTag().length == 0) {
                    continue;
                }
                byte[] tag = obj.getTag();
                // Tag bytes are copied as given; the caller supplies already-encoded tags.
                System.arraycopy(tag, 0, data, totalDataLength, tag.length);
                totalDataLength += tag.length;

                CaldeRioLogger.debug("tag.length=" + tag.length);
                byte[] value = obj.getValue();
                if (null != value) {
                    // The length bytes come from TLVUtils.calcLengthLen, so multi-byte lengths
                    // follow that helper's encoding.
                    byte[] len = TLVUtils.calcLengthLen(value.length);
                    CaldeRioLogger.debug("len.length=" + len.length);
                    System.arraycopy(len, 0, data, totalDataLength, len.length);
                    totalDataLength += len.length;

                    System.arraycopy(value, 0, data, totalDataLength, value.length);
                    totalDataLength += value.length;
                    CaldeRioLogger.debug("value.length=" + value.length);
                } else {
                    // A tagged item with a null value rejects the whole call, even after earlier
                    // items were staged.
                    return 9001;
                }
            } catch (Exception ex) {
                // Any exception while staging, including buffer overflow, is logged and turned
                // into 9001.
                CaldeRioLogger.logException(ex);
                return 9001;
            }
        }
        CaldeRioLogger.debug("dateLen=" + totalDataLength);
        // Trims the staging buffer to the bytes actually written before framing.
        byte[] value = new byte[totalDataLength];
        System.arraycopy(data, 0, value, 0, totalDataLength);


        // set data type
        byte[] contentWithHead = new byte[value.length + 3];
        // The same [type][length 2][body] framing as setData, with the TLV stream as body.
        contentWithHead[0] = (byte) dataType.toValue();
        byte[] dataLen = new byte[2];
        Convert.shortToByteArray((short) value.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 1, 2);

        System.arraycopy(value, 0, contentWithHead, 3, value.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_SET_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        // Reply data is appended whatever the return code, as in setData.
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                bosResult.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }

        return cmdFrameRecv.getRetCode();

    }

    /**
     * get data form EReader
     *
     * @param dataType   get data type，Refer {@link DataModel.DataType}
     * @param idTag      get data content
     * @param bosResult  get data result
     * @return 0 - success; Other - error code
     */
    public synchronized int getData(DataModel.DataType dataType, byte[] idTag, ByteArrayOutputStream bosResult) {
        if (!isConnected()) {
            return 9004;
        }

        // An empty tag array is rejected as well as nulls.
        if (dataType == null || idTag == null || idTag.length == 0 || bosResult == null) {
            return 9001;
        }

        // set data type
        byte[] contentWithHead = new byte[idTag.length + 3];
        // Framed as [type][length 2][tag bytes]. The reply body is written to the stream unparsed;
        // getTlvData parses it.
        contentWithHead[0] = (byte) dataType.toValue();
        byte[] dataLen = new byte[2];
        Convert.shortToByteArray((short) idTag.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 1, 2);
        System.arraycopy(idTag, 0, contentWithHead, 3, idTag.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_GET_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                bosResult.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }


        return cmdFrameRecv.getRetCode();

    }


    /**
     * get TLV data form EReader
     *
     * @param dataType                 get data type，Refer {@link DataModel.DataType}
     * @param idTag                    get data content
     * @param resultTLVDataObjectsList get data result
     * @return 0 - success; Other - error code
     */
    public synchronized int getTlvData(DataModel.DataType dataType, List<byte[]> idTag, final List<TLVDataObject> resultTLVDataObjectsList) {
        if (!isConnected()) {
            return 9004;
        }

        // Any null or empty tag in the list also gives 9001, checked in the loop below.
        if (dataType == null || idTag == null || idTag.isEmpty() || resultTLVDataObjectsList == null) {
            return 9001;
        }
        // Requested tags are concatenated into a fixed 1024-byte buffer before framing.
        byte[] data = new byte[1024];
        int totalDataLength = 0;
        // Tags are sent back to back with no lengths between them.
        for (byte[] tag : idTag) {
            if (tag == null || tag.length == 0) {
                return 9001;
            } else {
                System.arraycopy(tag, 0, data, totalDataLength, tag.length);
                totalDataLength += tag.length;
            }
        }
        byte[] value = new byte[totalDataLength];
        System.arraycopy(data, 0, value, 0, totalDataLength);

        // set data type
        byte[] contentWithHead = new byte[value.length + 3];
        contentWithHead[0] = (byte) dataType.toValue();
        byte[] dataLen = new byte[2];
        Convert.shortToByteArray((short) value.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 1, 2);
        System.arraycopy(value, 0, contentWithHead, 3, value.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_GET_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        // A reply without data returns its code and adds nothing to the result list.
        if (cmdFrameRecv.getData() == null || cmdFrameRecv.getData().length == 0) {
            return cmdFrameRecv.getRetCode();
        } else {
            CaldeRioLogger.debug("getData rsp:" + Convert.bcdToStr(cmdFrameRecv.getData()));

            // The first two reply bytes are skipped and the rest parsed as TLVs. Example: a
            // 12-byte reply yields 10 bytes of TLV data.
            data = new byte[cmdFrameRecv.getData().length - 2];
            System.arraycopy(cmdFrameRecv.getData(), 2, data, 0, cmdFrameRecv.getData().length - 2);

            // Parsed objects are appended, so the caller's list keeps any earlier contents.
            resultTLVDataObjectsList.addAll(TLVUtils.unpackTLVs(dataType, data));
            return cmdFrameRecv.getRetCode();
        }
    }


    /**
     * replace data
     *
     * @param dataType  replace data type
     * @param request   data content
     * @param bosResult replace data result
     * @return 0 - success; Other - error code
     */
    public synchronized int replaceData(DataModel.DataType dataType, byte[] request, ByteArrayOutputStream bosResult) {
        if (!isConnected()) {
            return 9004;
        }

        // Same checks and [type][length 2][request] framing as setData; only the command differs.
        if (dataType == null || request == null || request.length == 0 || bosResult == null) {
            return 9001;
        }

        // set data type
        byte[] contentWithHead = new byte[request.length + 3];
        contentWithHead[0] = (byte) dataType.toValue();
        byte[] dataLen = new byte[2];
        Convert.shortToByteArray((short) request.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 1, 2);
        System.arraycopy(request, 0, contentWithHead, 3, request.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_REPLACE_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                bosResult.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }


        return cmdFrameRecv.getRetCode();

    }


    /**
     * calculate mac
     *
     * @param request   mac data content
     * @param bosResult result data
     * @return 0 - success; Other - error code
     */
    public synchronized int calculateMac(byte[] request, ByteArrayOutputStream bosResult) {
        if (!isConnected()) {
            return 9004;
        }

        // Only null is rejected; an empty request is sent with a zero length.
        if (request == null || bosResult == null) {
            return 9001;
        }

        // Body is [length 2, big-endian][data] with no type byte.
        byte[] contentWithHead = new byte[request.length + 2];

        byte[] dataLen = new byte[2];
        Convert.shortToByteArray((short) request.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 0, 2);
        System.arraycopy(request, 0, contentWithHead, 2, request.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_CALCULATE_MAC);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                bosResult.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }


        return cmdFrameRecv.getRetCode();

    }


    /**
     * read PED CA
     *
     * @param caIndex   ca key index
     * @param bosResult read ped ca result
     * @return 0 - success; Other - error code
     */
    public synchronized int readPedCa(byte caIndex, ByteArrayOutputStream bosResult) {
        if (!isConnected()) {
            return 9004;
        }

        // The body is the single CA index byte.
        byte[] contentWithHead = new byte[1];

        contentWithHead[0] = caIndex;


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PED_CA_READ);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        // A non-zero terminal code is returned before the stream is touched.
        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }

        // A successful reply with no data gives 9006.
        if (cmdFrameRecv.getData() == null) {
            return 9006;
        }

        try {
            bosResult.write(cmdFrameRecv.getData());
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("", e);
        }
        return 0;
    }


    /**
     * recover PED CA
     *
     * @param keyIndex  ca key index
     * @param keyType   ca key type
     * @param keyValue  ca key value
     * @param bosResult recover ped ca result
     * @return 0 - success; Other - error code
     */
    public synchronized int recoverPedCa(byte keyIndex, byte keyType, byte[] keyValue, ByteArrayOutputStream bosResult) {
        if (!isConnected()) {
            return 9004;
        }

        // Body is [index][type][value length 2, big-endian][value]. keyValue must be non-null, as
        // its length sizes the array.
        byte[] contentWithHead = new byte[2 + 2 + keyValue.length];


        contentWithHead[0] = keyIndex;
        contentWithHead[1] = keyType;
        // The length goes straight into the body buffer at offset 2.
        Convert.shortToByteArray((short) keyValue.length, contentWithHead, 2, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(keyValue, 0, contentWithHead, 4, keyValue.length);

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PED_CA_RECOVER);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }

        if (cmdFrameRecv.getData() == null) {
            return 9006;
        }

        try {
            bosResult.write(cmdFrameRecv.getData());
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("", e);
        }
        return 0;
    }


    /**
     * get pinBlock
     *
     * @param track         mag tracks
     * @param bosPinBlock   pin block result
     * @param bosPinBlockSn pin block sn result
     * @return 0 - success; Other - error code
     */
    public synchronized int getPinBlock(byte[] track, ByteArrayOutputStream bosPinBlock, ByteArrayOutputStream bosPinBlockSn) {
        if (!isConnected()) {
            return 9004;
        }

        byte[] contentWithHead;
        // With no track data a single zero length byte is sent, leaving the terminal to use its
        // own card data.
        if (track == null || track.length == 0) {
            contentWithHead = new byte[1];
            contentWithHead[0] = 0;
        } else {
            contentWithHead = new byte[1 + track.length];

            // Body is [track length 1][track]. The length is cast to a byte, so only its low 8
            // bits are sent.
            contentWithHead[0] = (byte) track.length;
            System.arraycopy(track, 0, contentWithHead, 1, track.length);

        }


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_GET_PIN_BLOCK);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        // The 260 s timeout covers the cardholder entering a PIN on the terminal.
        CommandFrame cmdFrameRecv = transceive(commandFrame, 260000);
        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }

        // Fewer than 8 reply bytes gives 9006.
        if (cmdFrameRecv.getData() == null || cmdFrameRecv.getData().length < 8) {
            return 9006;
        }

        // The first 8 bytes are the PIN block.
        byte[] pinBlock = new byte[8];
        byte[] pinBlockSn = new byte[10];
        System.arraycopy(cmdFrameRecv.getData(), 0, pinBlock, 0, 8);
        // A serial number is copied only when the reply is exactly 18 bytes. Any other length
        // leaves 10 zero bytes, which are still written to bosPinBlockSn.
        if (cmdFrameRecv.getData().length == 18) {
            System.arraycopy(cmdFrameRecv.getData(), 8, pinBlockSn, 0, 10);
        }

        try {
            bosPinBlock.write(pinBlock);
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("", e);
        }

        try {
            bosPinBlockSn.write(pinBlockSn);
        } catch (Exception e) {
            CaldeRioLogger.errorWithCause("", e);
        }
        return 0;
    }

    /**
     * encrypt data
     *
     * @param inBuf         encrypt data
     * @param bosRespPacket encrypted data
     * @return 0 - success; Other - error code
     */

    public synchronized int encryptDataToStream(byte[] inBuf, ByteArrayOutputStream bosRespPacket) {
        if (!isConnected()) {
            return 9004;
        }

        // An empty input is allowed and sent with a zero length.
        if (inBuf == null || bosRespPacket == null) {
            return 9001;
        }

        // Body is [length 2, big-endian][input].
        byte[] contentWithHead = new byte[inBuf.length + 2];

        byte[] dataLen = new byte[2];
        Convert.shortToByteArray((short) inBuf.length, dataLen, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataLen, 0, contentWithHead, 0, 2);
        System.arraycopy(inBuf, 0, contentWithHead, 2, inBuf.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ENCRYPT_DATA);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                bosRespPacket.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }


        return cmdFrameRecv.getRetCode();

    }


    /**
     * increase ksn
     *
     * @param keyIndex ksn key index
     * @return 0 - success; Other - error code
     */
    public synchronized int increaseKsn(byte keyIndex) {
        if (!isConnected()) {
            return 9004;
        }

        // The body is the key index byte alone.
        byte[] contentWithHead = new byte[1];
        contentWithHead[0] = keyIndex;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_INCREASE_KSN);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        return cmdFrameRecv.getRetCode();
    }


    /**
     * get key info
     *
     * @param keyType    key type
     * @param callerApp  caller App ID
     * @param bosKeyInfo key info data
     * @return 0 - success; Other - error code
     */
    public synchronized int getKeyInfo(byte keyType, byte callerApp, ByteArrayOutputStream bosKeyInfo) {
        if (!isConnected()) {
            return 9004;
        }

        // Body is [key type][caller app].
        byte[] contentWithHead = new byte[2];

        contentWithHead[0] = keyType;
        contentWithHead[1] = callerApp;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_GET_KEY_INFO);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 0) {
            try {
                bosKeyInfo.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);

            }
        }

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Builds the page body [length 4][prompt length 1][prompt][timeout 2], then one [name
     * length][name][text length][text] per widget, or two zero bytes when the list is empty. It
     * waits up to userTimeout + 5 seconds and returns only the result code.
     */
    public synchronized int showPage(String prompt, int userTimeout, List<ShowPageInfo> showPageInfoList) {
        if (!isConnected()) {
            return 9004;
        }

        int totalLength = 0;

        // An empty prompt or a negative timeout gives 9001. The list itself is dereferenced
        // without a null check.
        if (TextUtils.isEmpty(prompt) || userTimeout < 0) {
            return 9001;
        }

        // The 5 covers the 4-byte length field and the 1-byte prompt length. Sizes use the
        // platform default charset, the same getBytes() the writer uses, so counts and copies
        // agree.
        totalLength += prompt.getBytes().length;
        totalLength += 5;
        //reserve space for timeout
        totalLength += 2;

        // An empty list reserves two bytes for the default-group marker written below.
        int listSize = showPageInfoList.size();
        if (listSize == 0) {
            totalLength += 2;
        }
        // Each widget needs one length byte for its name and one for its text, even when either is
        // empty. Example: name "a" and text "bc" add 1+1+2+1 = 5 bytes.
        for (int index = 0; index < listSize; index++) {
            ShowPageInfo showPageInfo = showPageInfoList.get(index);
            //widget name
            if (TextUtils.isEmpty(showPageInfo.getWidgetName())) {
                totalLength += 1;
            } else {
                totalLength += showPageInfo.getWidgetName().getBytes().length;
                totalLength += 1;
            }
            //initial value length
            if (TextUtils.isEmpty(showPageInfo.getText())) {
                totalLength += 1;
            } else {
                totalLength += showPageInfo.getText().getBytes().length;
                totalLength += 1;
            }
        }

        // Example: prompt "Hi" and one widget "a"/"bc" give 2+5+2+5 = 14 bytes, laid out as [00 00
        // 00 0A][02][H i][timeout 2][01][a][02][b c].
        byte[] data = new byte[totalLength];
        int curPos = 0;
        //data length , 4bytes, excludes itself
        byte[] dataL = new byte[4];
        // The buffer is already sized exactly, so data.length - 4 is the final value of the length
        // field.
        Convert.intToByteArray(data.length - 4, dataL, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataL, 0, data, curPos, 4);
        curPos += 4;
        //prompt length
        data[curPos] = (byte) prompt.getBytes().length;
        curPos += 1;
        //prompt
        System.arraycopy(prompt.getBytes(), 0, data, curPos, prompt.getBytes().length);
        curPos += prompt.getBytes().length;
        //user timeout
        byte[] timeout = new byte[4];
        // Only the low two bytes of the big-endian int are sent, so values above 65535 wrap.
        // Example: 70000 goes out as 4464.
        Convert.intToByteArray(userTimeout, timeout, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(timeout, 2, data, curPos, 2);//timeout is short
        curPos += 2;

        if (listSize == 0) {
            //use default group
            data[curPos] = 0;
            curPos += 1;
            data[curPos] = 0;
            curPos += 1;
        }

        // This writing loop must mirror the sizing loop above; adding a field to one without the
        // other leaves bytes over or overruns the array.
        for (int index = 0; index < listSize; index++) {
            ShowPageInfo showPageInfo = showPageInfoList.get(index);
            int widgetNameLen = 0;
            int widgetValueLen = 0;
            //widget name
            if (TextUtils.isEmpty(showPageInfo.getWidgetName())) {
                widgetNameLen = 0;
            } else {
                widgetNameLen = showPageInfo.getWidgetName().getBytes().length;
            }
            //initial value length
            if (TextUtils.isEmpty(showPageInfo.getText())) {
                widgetValueLen = 0;
            } else {
                widgetValueLen = showPageInfo.getText().getBytes().length;
            }

            //widget name length
            data[curPos] = (byte) widgetNameLen;
            curPos += 1;
            //widget name
            if (widgetNameLen > 0) {
                System.arraycopy(showPageInfo.getWidgetName().getBytes(), 0, data, curPos, widgetNameLen);
                curPos += widgetNameLen;
            }

            //initial value length
            data[curPos] = (byte) widgetValueLen;
            curPos += 1;
            //initial value
            if (widgetValueLen > 0) {
                System.arraycopy(showPageInfo.getText().getBytes(), 0, data, curPos, widgetValueLen);
                curPos += widgetValueLen;
            }
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_UI_SHOW_PAGE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), data);
        // The reply wait is userTimeout plus five, times 1000 ms, which treats userTimeout as
        // seconds. Example: 30 gives 35000 ms.
        CommandFrame cmdFrameRecv = transceive(commandFrame, (userTimeout + 5) * 1000);

        return cmdFrameRecv.getRetCode();
    }


    /**
     * showPage
     *
     * @param prompt          prompt message
     * @param userTimeout     user timeout
     * @param showPageInfoList  display content list
     *  {@link ShowPageInfo}
     * @param uiRespInfo      UI response Info {@link UIRespInfo}
     * @return 0 - success; Other - error code
     */

    public synchronized int showPageWithResponse(String prompt, int userTimeout, List<ShowPageInfo> showPageInfoList, UIRespInfo uiRespInfo) {
        // Same page body and wait as showPage, but a successful reply is also decoded into
        // uiRespInfo.
        CaldeRioLogger.debug("showPage: isConnected:" + isConnected());

        if (!isConnected()) {
            return 9004;
        }

        int totalLength = 0;


        // A null uiRespInfo is rejected here as well as the showPage checks.
        if (TextUtils.isEmpty(prompt) || userTimeout < 0 || uiRespInfo == null) {
            return 9001;
        }

        totalLength += prompt.getBytes().length;
        totalLength += 5;
        //reserve space for timeout
        totalLength += 2;

        int listSize = showPageInfoList.size();
        if (listSize == 0) {
            totalLength += 2;
        }
        for (int index = 0; index < listSize; index++) {
            ShowPageInfo showPageInfo = showPageInfoList.get(index);
            //widget name
            if (TextUtils.isEmpty(showPageInfo.getWidgetName())) {
                totalLength += 1;
            } else {
                totalLength += showPageInfo.getWidgetName().getBytes().length;
                totalLength += 1;
            }
            //initial value length
            if (TextUtils.isEmpty(showPageInfo.getText())) {
                totalLength += 1;
            } else {
                totalLength += showPageInfo.getText().getBytes().length;
                totalLength += 1;
            }
        }

        byte[] data = new byte[totalLength];
        int curPos = 0;
        //data length , 4bytes, excludes itself
        byte[] dataL = new byte[4];
        Convert.intToByteArray(data.length - 4, dataL, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataL, 0, data, curPos, 4);
        curPos += 4;
        //prompt length
        data[curPos] = (byte) prompt.getBytes().length;
        curPos += 1;
        //prompt
        System.arraycopy(prompt.getBytes(), 0, data, curPos, prompt.getBytes().length);
        curPos += prompt.getBytes().length;
        //user timeout
        byte[] timeout = new byte[4];
        Convert.intToByteArray(userTimeout, timeout, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(timeout, 2, data, curPos, 2);//timeout is short
        curPos += 2;

        if (listSize == 0) {
            //use default group
            data[curPos] = 0;
            curPos += 1;
            data[curPos] = 0;
            curPos += 1;
        }

        for (int index = 0; index < listSize; index++) {
            ShowPageInfo showPageInfo = showPageInfoList.get(index);
            int widgetNameLen = 0;
            int widgetValueLen = 0;
            //widget name
            if (TextUtils.isEmpty(showPageInfo.getWidgetName())) {
                widgetNameLen = 0;
            } else {
                widgetNameLen = showPageInfo.getWidgetName().getBytes().length;
            }
            //initial value length
            if (TextUtils.isEmpty(showPageInfo.getText())) {
                widgetValueLen = 0;
            } else {
                widgetValueLen = showPageInfo.getText().getBytes().length;
            }

            //widget name length
            data[curPos] = (byte) widgetNameLen;
            curPos += 1;
            //widget name
            if (widgetNameLen > 0) {
                System.arraycopy(showPageInfo.getWidgetName().getBytes(), 0, data, curPos, widgetNameLen);
                curPos += widgetNameLen;
            }

            //initial value length
            data[curPos] = (byte) widgetValueLen;
            curPos += 1;
            //initial value
            if (widgetValueLen > 0) {
                System.arraycopy(showPageInfo.getText().getBytes(), 0, data, curPos, widgetValueLen);
                curPos += widgetValueLen;
            }
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_UI_SHOW_PAGE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), data);
        // A non-zero code is returned before uiRespInfo is touched.
        CommandFrame dataRecv = transceive(commandFrame, (userTimeout + 5) * 1000);
        CaldeRioLogger.debug("showPage: dataRecv:" + dataRecv.getRetCode());
        if (dataRecv.getRetCode() != 0) {
            return dataRecv.getRetCode();
        }

        // Reply is [action type][2 skipped bytes][action data]. A reply shorter than 3 bytes
        // leaves uiRespInfo unchanged but still returns 0.
        if (dataRecv.getData() != null && dataRecv.getData().length >= 3) {
            uiRespInfo.setType(CaldeRioUtils.toActionType(dataRecv.getData()[0]));
            // Example: a 7-byte reply gives the type from byte 0 and 4 bytes of action data from
            // bytes 3 to 6.
            byte[] responseData = new byte[dataRecv.getData().length - 3];
            System.arraycopy(dataRecv.getData(), 3, responseData, 0, dataRecv.getData().length - 3);
            uiRespInfo.setActionData(responseData);
        }

        return 0;
    }

    /**
     * Same body as showPageWithResponse, with a back-page byte and a screen-page byte inserted
     * after the timeout, and sent as a different command.
     */
    public synchronized int showPageNew(String prompt, int userTimeout, int backPageNo, int scrPageNo, List<ShowPageInfo> showPageInfoList, UIRespInfo uiRespInfo) {
        CaldeRioLogger.debug("showPage: isConnected:" + isConnected());
        if (!isConnected()) {
            return 9004;
        }

        int totalLength = 0;

        if (TextUtils.isEmpty(prompt) || userTimeout < 0 || uiRespInfo == null) {
            return 9001;
        }

        // Sizing adds 2 bytes for the page numbers on top of the showPage layout.
        totalLength += prompt.getBytes().length;
        totalLength += 5;
        // add space for timeout
        totalLength += 2;
        // add space for the back and screen page numbers
        totalLength += 2;

        int listSize = showPageInfoList.size();
        if (listSize == 0) {
            totalLength += 2;
        }
        for (int index = 0; index < listSize; index++) {
            ShowPageInfo showPageInfo = showPageInfoList.get(index);
            //widget name
            if (TextUtils.isEmpty(showPageInfo.getWidgetName())) {
                totalLength += 1;
            } else {
                totalLength += showPageInfo.getWidgetName().getBytes().length;
                totalLength += 1;
            }
            //initial value length
            if (TextUtils.isEmpty(showPageInfo.getText())) {
                totalLength += 1;
            } else {
                totalLength += showPageInfo.getText().getBytes().length;
                totalLength += 1;
            }
        }

        byte[] data = new byte[totalLength];
        int curPos = 0;
        //data length , 4bytes, excludes itself
        byte[] dataL = new byte[4];
        Convert.intToByteArray(data.length - 4, dataL, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(dataL, 0, data, curPos, 4);
        curPos += 4;
        //prompt length
        data[curPos] = (byte) prompt.getBytes().length;
        curPos += 1;
        //prompt
        System.arraycopy(prompt.getBytes(), 0, data, curPos, prompt.getBytes().length);
        curPos += prompt.getBytes().length;
        //user timeout
        byte[] timeout = new byte[4];
        Convert.intToByteArray(userTimeout, timeout, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(timeout, 2, data, curPos, 2);//timeout is short
        curPos += 2;

        // back and screen page numbers
        data[curPos] = (byte) backPageNo;
        // The pre-increment moves to the next index before writing and the following += 1 moves
        // past it, so the two page numbers take consecutive bytes and curPos ends two bytes on.
        data[++curPos] = (byte) scrPageNo;
        curPos += 1;

        if (listSize == 0) {
            //use default group
            data[curPos] = 0;
            curPos += 1;
            data[curPos] = 0;
            curPos += 1;
        }

        for (int index = 0; index < listSize; index++) {
            ShowPageInfo showPageInfo = showPageInfoList.get(index);
            int widgetNameLen = 0;
            int widgetValueLen = 0;
            //widget name
            if (TextUtils.isEmpty(showPageInfo.getWidgetName())) {
                widgetNameLen = 0;
            } else {
                widgetNameLen = showPageInfo.getWidgetName().getBytes().length;
            }
            //initial value length
            if (TextUtils.isEmpty(showPageInfo.getText())) {
                widgetValueLen = 0;
            } else {
                widgetValueLen = showPageInfo.getText().getBytes().length;
            }

            //widget name length
            data[curPos] = (byte) widgetNameLen;
            curPos += 1;
            //widget name
            if (widgetNameLen > 0) {
                System.arraycopy(showPageInfo.getWidgetName().getBytes(), 0, data, curPos, widgetNameLen);
                curPos += widgetNameLen;
            }

            //initial value length
            data[curPos] = (byte) widgetValueLen;
            curPos += 1;
            //initial value
            if (widgetValueLen > 0) {
                System.arraycopy(showPageInfo.getText().getBytes(), 0, data, curPos, widgetValueLen);
                curPos += widgetValueLen;
            }
        }

        // The separate command tells the terminal to expect the two page-number bytes.
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_UI_SHOW_PAGE_NEW);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), data);
        // Reply handling matches showPageWithResponse, including a 0 return with uiRespInfo
        // untouched for short replies.
        CommandFrame dataRecv = transceive(commandFrame, (userTimeout + 5) * 1000);
        CaldeRioLogger.debug("showPage: dataRecv:" + dataRecv.getRetCode());
        if (dataRecv.getRetCode() != 0) {
            return dataRecv.getRetCode();
        }

        if (dataRecv.getData() != null && dataRecv.getData().length >= 3) {
            uiRespInfo.setType(CaldeRioUtils.toActionType(dataRecv.getData()[0]));
            byte[] responseData = new byte[dataRecv.getData().length - 3];
            System.arraycopy(dataRecv.getData(), 3, responseData, 0, dataRecv.getData().length - 3);
            uiRespInfo.setActionData(responseData);
        }

        return 0;
    }

    /**
     * download a file
     *
     * @param fullFileName     the path and file name
     * @param shortName        the file name that you want display
     * @param iFileDownloadCb the status callback
     * @return 0 - success; Other - error code
     */

    @Deprecated
    public synchronized int downloadFileChecked(String fullFileName, String shortName, FileDownloadListener iFileDownloadCb) {
        if (!isConnected()) {
            return 9004;
        }

        // The caller must give a display name; downloadUri would otherwise take it from the path.
        if (TextUtils.isEmpty(fullFileName) || TextUtils.isEmpty(shortName) || iFileDownloadCb == null) {
            return 9001;
        }
        // Hands off to downloadFileWithName, which reaches downloadUri through a file URI.
        return downloadFileWithName(fullFileName, iFileDownloadCb, shortName);
    }

    /**
     * download a file
     *
     * @param fullFileName     the path and file name
     * @param iFileDownloadCb the status callback
     * @return 0 - success; Other - error code
     */
    public synchronized int downloadFile(String fullFileName, FileDownloadListener iFileDownloadCb) {
        // Passing null as shortName makes downloadUri use the last path segment.
        return downloadUri(Uri.fromFile(new File(fullFileName)), null, iFileDownloadCb);
    }

    /**
     * downloadFile
     *
     * @param fullFileName  the path and file name
     * @param iFileDownloadCb  the status callback
     * @param shortName the file name that you want display
     * @return 0 - success; Other - error code
     */
    public synchronized int downloadFileWithName(String fullFileName, FileDownloadListener iFileDownloadCb, String shortName) {
        return downloadUri(Uri.fromFile(new File(fullFileName)), shortName, iFileDownloadCb);
    }

    /**
     * downloadUri
     *
     * @param uri           {@link Uri} contains path or an app's content provider
     * @param shortName      the file name that you want display
     * @param iFileDownloadCb the status callback
     * @return 0 - success; Other - error code
     */
    public synchronized int downloadUri(Uri uri, String shortName, FileDownloadListener iFileDownloadCb) {
        // Reads the whole source into memory, then sends it in chunks of a size derived from the
        // host's pack size. It returns 0 after the last chunk, the terminal's code on a failed
        // chunk, 7002 on a read error, or 2008 when the listener cancels.
        if (!isConnected()) {
            return 9004;
        }

        if (uri == null || iFileDownloadCb == null) {
            return 9001;
        }

        // Only content and file schemes pass; an http URI, for example, gives 9001.
        final String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            CaldeRioLogger.debug("Unsupported scheme " + scheme);
            return 9001;
        }
        // The display name defaults to the last URI segment; an empty name gives 9001.
        if (shortName == null)
            shortName = uri.getLastPathSegment();
        if (TextUtils.isEmpty(shortName))
            return 9001;
        // Long names keep their last 32 characters, counted in chars rather than bytes. Example: a
        // 40-character name loses its first 8.
        if (shortName.length() > 32)
            shortName = shortName.substring(shortName.length() - 32);

        InputStream is = null;
        int fileTotalSize = 0;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null)
                return 9007;
            else {
                // A content stream may tell only part of its size by available() and give short
                // reads, so its whole content is read first.
                byte[] content = HexUtils.readStream(is);
                is.close();
                is = new ByteArrayInputStream(content);
                fileTotalSize = content.length;
            }
        } catch (FileNotFoundException e) {
            // A missing file gives 9007 at once.
            return 9007;
        } catch (IOException e) {
            // Other read errors close the stream and fall through. fileTotalSize is still 0, so
            // the check below returns 9007.
            try {
                is.close();
            } catch (IOException e2) {
                CaldeRioLogger.debug(e2.getMessage());
            }
        } catch (SecurityException e) {
            // A content URI the app may not read gives 9007.
            CaldeRioLogger.debug("Please grant permission of " + uri);
            return 9007;
        }
        // Empty sources are rejected, because the chunk loop needs at least one byte to send.
        if (fileTotalSize == 0) {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    CaldeRioLogger.debug(e.getMessage());
                }
            return 9007;
        }

        int curOff = 0;

        // Chunk size rule: up to 2048 becomes 1024, up to 8192 is capped at 4096, and above that
        // min(packSize, 16384) minus the header bytes.
        int packSize = protocolHost.getPackSize();
        CaldeRioLogger.debug("ecrProtocolHost.getPackSize()=" + packSize);
        if (packSize <= 2048) {
            packSize = 1024;
        } else {
            if (packSize <= 8192) {
                packSize = Math.min(packSize, 1024 * 4);
            } else {
                // The large case subtracts the chunk header: 2 length bytes, the name bytes and
                // three 4-byte fields. Example: packSize 20000 and name "a.bin" give 16384 - 2 - 2
                // - 5 - 12 = 16363.
                packSize = Math.min(packSize, 1024 * 16) - 2 - 2 - shortName.getBytes().length - 4 - 4 - 4;
            }
        }

        // Each pass sends [name length 2][name][total 4][offset 4][chunk length 4][chunk bytes].
        // Example: 2500 bytes at chunk size 1024 go out as 1024 at 0, 1024 at 1024 and 452 at
        // 2048.
        boolean isEnd = false;
        do {
            // The last chunk is the one whose full-size window reaches the end. Example: 2048 +
            // 1024 >= 2500 marks the third chunk.
            if (curOff + packSize >= fileTotalSize) isEnd = true;
            // The final chunk is shortened to the remaining bytes, so the offset never passes the
            // total.
            int reqBufLen = Math.min(packSize, fileTotalSize - curOff);

            // Sized for this chunk only, so the last and shorter chunk has a smaller body.
            byte[] cmdData = new byte[2 + shortName.getBytes().length + 4 + 4 + 4 + reqBufLen];
            int curPos = 0;

            byte[] fileNameL = new byte[2];
            Convert.shortToByteArray((short) shortName.getBytes().length, fileNameL, 0, Convert.EEndian.BIG_ENDIAN);
            System.arraycopy(fileNameL, 0, cmdData, curPos, 2);
            curPos += 2;
            System.arraycopy(shortName.getBytes(), 0, cmdData, curPos, shortName.getBytes().length);
            curPos += shortName.getBytes().length;

            byte[] totalSize = new byte[4];
            // The total size is repeated in every chunk, so each one carries its place in the
            // file.
            Convert.intToByteArray(fileTotalSize, totalSize, 0, Convert.EEndian.BIG_ENDIAN);
            System.arraycopy(totalSize, 0, cmdData, curPos, 4);
            curPos += 4;

            byte[] off = new byte[4];
            // The offset is the count of bytes already accepted by the terminal.
            Convert.intToByteArray(curOff, off, 0, Convert.EEndian.BIG_ENDIAN);
            System.arraycopy(off, 0, cmdData, curPos, 4);
            curPos += 4;

            byte[] reqBufLength = new byte[4];
            // A chunk-length field that disagrees with the bytes that follow would break the
            // terminal's parsing.
            Convert.intToByteArray(reqBufLen, reqBufLength, 0, Convert.EEndian.BIG_ENDIAN);
            System.arraycopy(reqBufLength, 0, cmdData, curPos, 4);
            curPos += 4;

            try {
                // The stream is the in-memory copy, so each read fills the whole request.
                is.read(cmdData, curPos, reqBufLen);
            } catch (IOException e) {
                try {
                    is.close();
                } catch (IOException e2) {
                    CaldeRioLogger.debug(e2.getMessage());
                }
                return 7002;
            }

            CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_FILE_DOWNLOAD);

            CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), cmdData);


            // Each chunk waits up to 65 s for its reply.
            CommandFrame cmdFrameRecv = transceive(commandFrame, 65000);

            // Any non-zero chunk reply ends the transfer and returns that code; there is no
            // resend.
            if (cmdFrameRecv.getRetCode() != 0) {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        CaldeRioLogger.debug(e.getMessage());
                    }
                return cmdFrameRecv.getRetCode();
            }
            // The offset moves only after a successful chunk, so progress reports accepted bytes.
            curOff += reqBufLen;
            // Progress is reported after every accepted chunk, including the last, where curOff
            // equals the total.
            iFileDownloadCb.onDisplayStatus(curOff, fileTotalSize);

            // After the last chunk the cancel check is skipped, so a finished transfer always
            // returns 0.
            if (isEnd) {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        CaldeRioLogger.debug(e.getMessage());
                    }
                return 0;
            }

            // Cancel is polled only between chunks, so a chunk already sent always completes.
            if (iFileDownloadCb.cancelDownload()) break;
        } while (true);
        if (is != null)
            try {
                is.close();
            } catch (IOException e) {
                CaldeRioLogger.debug(e.getMessage());
            }
        // Reached only by the cancel break.
        return 2008;
    }


    /**
     * formatFile
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int formatFile() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_FILE_FORMAT);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode());
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * run third party app
     *
     * @param appName  third party app name
     * @param userData user data
     * @param timeout  timeout/s
     * @param bosReply app response result
     * @return 0 - success; Other - error code
     */
    public synchronized int runThirdPartyApp(String appName, String userData, int timeout, ByteArrayOutputStream bosReply) {
        if (!isConnected()) {
            return 9004;
        }

        // Both the app name and the user data must be non-empty, or 9001 is returned.
        if (TextUtils.isEmpty(appName)) {
            return 9001;
        }

        if (TextUtils.isEmpty(userData)) {
            return 9001;
        }

        // Body is [name length 2, big-endian][name][data length 4, big-endian][data], with strings
        // in the platform default charset.
        byte[] appNameLen = new byte[2];
        Convert.shortToByteArray((short) appName.getBytes().length, appNameLen, 0, Convert.EEndian.BIG_ENDIAN);
        byte[] appNameDesc = appName.getBytes();

        byte[] userDataLen = new byte[4];
        Convert.intToByteArray(userData.getBytes().length, userDataLen, 0, Convert.EEndian.BIG_ENDIAN);
        byte[] userDataDesc = userData.getBytes();


        // Example: name "ab" and data "xyz" give 2 + 2 + 4 + 3 = 11 bytes.
        byte[] contentWithHead = new byte[appNameDesc.length + 2 + 4 + userDataDesc.length];
        System.arraycopy(appNameLen, 0, contentWithHead, 0, 2);
        System.arraycopy(appNameDesc, 0, contentWithHead, 2, appNameDesc.length);

        System.arraycopy(userDataLen, 0, contentWithHead, appNameDesc.length + 2, 4);
        System.arraycopy(userDataDesc, 0, contentWithHead, appNameDesc.length + 2 + 4, userDataDesc.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_RUN_THIRD_PARTY_APP_EVENT);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);

        // timeout is in seconds; the reply wait is timeout × 1000 ms.
        CommandFrame cmdFrameRecv = transceive(commandFrame, timeout * 1000);

        try {
            // The reply body is written whatever the code. A null body makes write throw, which is
            // caught and logged.
            bosReply.write(cmdFrameRecv.getData());
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
        }


        return cmdFrameRecv.getRetCode();

    }

    /**
     * switch communication mode
     *
     * @param protocolType communication mode
     * @return 0 - success; Other - error code
     */
    public synchronized int switchCommMode(DataModel.ProtocolType protocolType) {
        if (!isConnected()) {
            return 9004;
        }

        if (protocolType == null) {
            return 9001;
        }

        byte[] contentWithHead = new byte[1];


        // The body is the protocol's one-byte value.
        contentWithHead[0] = (byte) protocolType.toValue();


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_SWITCH_COMM_MODE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }


    /**
     * write key file to EReader
     *
     * @param keyInfo        key info
     * @param kcvInfo        KCV info
     * @param timeout        command timeout /second
     * @return 0 - success; Other - error code
     */
    public synchronized int writeKey(KeyInfo keyInfo, KcvInfo kcvInfo, int timeout) {
        // Returns 6007 both when no link is up and on IPC links, so keys are never written over
        // IPC. Other problems give 9001 or the terminal's code.
        if (!isConnected()) {
            return 6007;
        }

        // This check repeats after isConnected, so an IPC link that is up is turned away too.
        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            return 6007;
        }

        if (keyInfo == null || kcvInfo == null || timeout < 0) {
            return 9001;
        }
        // sendKey packs, encrypts when the session is encrypted, and sends; timeout is in seconds.
        return sendKey(CommandInfo.CommandId.CMD_WRITE_KEY, keyInfo, kcvInfo, timeout);
    }

    // key info then KCV info, encrypted on an encrypted session; timeout in seconds
    private int sendKey(CommandInfo.CommandId commandId, KeyInfo keyInfo, KcvInfo kcvInfo, int timeout) {
        // Sends [packed key info][packed KCV info] under the given command. The body is
        // session-encrypted when encryption is on. timeout is in seconds.
        byte[] contentKeyInfo = CmdPayloadUtils.packKeyInfo(keyInfo);
        byte[] contentKcvInfo = CmdPayloadUtils.packKcvInfo(kcvInfo);
        // The key info always comes first and the KCV info second; the packing helpers decide each
        // part's internal layout.
        byte[] contentWithHead = new byte[contentKeyInfo.length + contentKcvInfo.length];

        System.arraycopy(contentKeyInfo, 0, contentWithHead, 0, contentKeyInfo.length);
        System.arraycopy(contentKcvInfo, 0, contentWithHead, contentKeyInfo.length, contentKcvInfo.length);


        CommandInfo command = CommandInfo.getCommands().get(commandId);

        // On an encrypted session the 3DES output replaces the plain body. If encryption fails, an
        // empty body is sent.
        byte[] dataEncrypted = encryptSessionData(contentWithHead);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), dataEncrypted);
        // Example: timeout 30 waits 30000 ms.
        CommandFrame cmdFrameRecv = transceive(commandFrame, timeout * 1000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * write TIK file to EReader
     *
     * @param keyIndex     key index
     * @param keyType      key type
     * @param keyValue     key value
     * @param checksum     check sum
     * @param kcvInfo      KCV info
     * @param commTimeout  command timeout,second
     * @return 0 - success; Other - error code
     */
    public synchronized int writeTik(byte keyIndex, byte keyType, byte[] keyValue, byte[] checksum, KcvInfo kcvInfo, int commTimeout) {
        // Returns 9004 when not connected and 6007 on IPC links, the same IPC refusal as writeKey.
        if (!isConnected()) {
            return 9004;
        } else {
            if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
                return 6007;
            }
        }

        // Key type must be 0 or 1, the checksum exactly 10 bytes, and the index 1 to 40. Example:
        // index 0 or 41 gives 9001.
        if ((keyType != 0 && keyType != 1)
                || keyValue == null
                || checksum == null || checksum.length != 10
                || keyIndex < 1 || keyIndex > 40
                || commTimeout < 0) {
            return 9001;
        }

        byte[] contentKcvInfo = CmdPayloadUtils.packKcvInfo(kcvInfo);
        // Body is [index][type][value length 1][value][checksum 10][packed KCV info].
        byte[] contentWithHead = new byte[keyValue.length + 3 + 10 + contentKcvInfo.length];

        // The value length is a single byte, so only its low 8 bits reach the terminal.
        contentWithHead[0] = keyIndex;
        contentWithHead[1] = keyType;
        contentWithHead[2] = (byte) keyValue.length;
        System.arraycopy(keyValue, 0, contentWithHead, 3, keyValue.length);
        System.arraycopy(checksum, 0, contentWithHead, keyValue.length + 3, 10);
        System.arraycopy(contentKcvInfo, 0, contentWithHead, keyValue.length + 3 + 10, contentKcvInfo.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_WRITE_TIK);

        // Encrypted like sendKey bodies when the session is encrypted.
        byte[] dataEncrypted = encryptSessionData(contentWithHead);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), dataEncrypted);
        CommandFrame cmdFrameRecv = transceive(commandFrame, commTimeout * 1000);

        return cmdFrameRecv.getRetCode();
    }


    /**
     * get random session key
     *
     * @param mainKeyIndex     main key index
     * @param mainKeyType      main key type
     * @param sessionKeyIndex       session key index
     * @param sessionKeyType        session key type
     * @param sessionKeyUsageType   session key usage type
     * @param timeout      command timeout/second
     * @param encryptedSessionKey   encrypted session key
     *
     * @return 0 - success; Other - error code
     */
    public synchronized int getRandomSessionKey(int mainKeyIndex, byte mainKeyType,
                                                byte sessionKeyIndex, byte sessionKeyType,
                                                int sessionKeyUsageType, int timeout,
                                                EncryptedSessionKey encryptedSessionKey) {
        if (!isConnected()) {
            return 9004;
        }

        // A main key index above 4, or equal to 3, is rejected, as are non-positive session index,
        // type or timeout.
        if ((mainKeyIndex > 4 || mainKeyIndex == 3)
                || sessionKeyIndex <= 0
                || sessionKeyType <= 0
                || timeout <= 0
                || encryptedSessionKey == null) {
            return 9001;
        }

        // Body is [main index][main type][session index][session type][usage type], one byte each.
        byte[] contentWithHead = new byte[5];
        contentWithHead[0] = (byte) mainKeyIndex;
        contentWithHead[1] = mainKeyType;
        contentWithHead[2] = sessionKeyIndex;
        contentWithHead[3] = sessionKeyType;
        contentWithHead[4] = (byte) sessionKeyUsageType;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_GET_RANDOM_SESSION_KEY);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);

        CaldeRioLogger.debug("get session key:" + Convert.bcdToStr(contentWithHead));
        // timeout is in seconds.
        CommandFrame cmdFrameRecv = transceive(commandFrame, timeout * 1000);

        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }

        // A successful reply shorter than 2 bytes returns 0 and leaves encryptedSessionKey
        // untouched.
        if (cmdFrameRecv.getData() == null || cmdFrameRecv.getData().length < 2) {
            return 0;
        } else {
            byte[] sessionKeyLen = new byte[2];
            System.arraycopy(cmdFrameRecv.getData(), 0, sessionKeyLen, 0, 2);

            // Reply is [key length 2, big-endian][key][KCV length 1][KCV][KSN length 1][KSN], and
            // the KCV and KSN parts are optional. Example: 00 10, 16 key bytes, 03, 3 KCV bytes,
            // 0A, 10 KSN bytes.
            int sessionKeyValueLen = Convert.shortFromByteArray(sessionKeyLen, 0, Convert.EEndian.BIG_ENDIAN);
            byte[] sessionKeyValue = new byte[sessionKeyValueLen];
            System.arraycopy(cmdFrameRecv.getData(), 2, sessionKeyValue, 0, sessionKeyValueLen);

            encryptedSessionKey.setSessionKey(sessionKeyValue);

            // pos points at the first byte after the key; it is used only to test for and read the
            // optional parts.
            int pos = 2 + sessionKeyValueLen;

            // KCV is read only when bytes remain after the key.
            if (cmdFrameRecv.getData().length > pos) {
                int kcvLen = cmdFrameRecv.getData()[pos];
                pos += 1;

                byte[] kcvValue = new byte[kcvLen];
                System.arraycopy(cmdFrameRecv.getData(), pos, kcvValue, 0, kcvLen);

                encryptedSessionKey.setKcv(kcvValue);

                pos += kcvLen;

                // KSN is read only when bytes remain after the KCV.
                if (cmdFrameRecv.getData().length > pos) {
                    int ksnLen = cmdFrameRecv.getData()[pos];
                    pos += 1;

                    byte[] ksnValue = new byte[ksnLen];
                    System.arraycopy(cmdFrameRecv.getData(), pos, ksnValue, 0, ksnLen);

                    encryptedSessionKey.setKsn(ksnValue);
                }

            }
        }

        return 0;
    }



    /**
     * Same validation and body layout as writeTik, but the body is sent without session encryption
     * and IPC links are not refused.
     */
    public synchronized int writeEncryptedTik(byte keyIndex, byte keyType, byte[] keyValue, byte[] checksum, KcvInfo kcvInfo, int commTimeout) {
        if (!isConnected()) {
            return 9004;
        }

        // Same limits as writeTik: key type 0 or 1, a 10-byte checksum, index 1 to 40, and a
        // non-negative timeout.
        if ((keyType != 0 && keyType != 1)
                || keyValue == null
                || checksum == null || checksum.length != 10
                || keyIndex < 1 || keyIndex > 40
                || commTimeout < 0) {
            return 9001;
        }

        byte[] contentKcvInfo = CmdPayloadUtils.packKcvInfo(kcvInfo);
        byte[] contentWithHead = new byte[keyValue.length + 3 + 10 + contentKcvInfo.length];

        contentWithHead[0] = keyIndex;
        contentWithHead[1] = keyType;
        contentWithHead[2] = (byte) keyValue.length;
        System.arraycopy(keyValue, 0, contentWithHead, 3, keyValue.length);
        System.arraycopy(checksum,0,contentWithHead,keyValue.length+3,10);
        System.arraycopy(contentKcvInfo,0,contentWithHead,keyValue.length+3+10,contentKcvInfo.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_WRITE_ENCRYPTED_TIK);

        // The body goes out as built; encryptSessionData is not applied here.
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CaldeRioLogger.debug("write enc tik, len:" + contentWithHead.length);
        CommandFrame cmdFrameRecv =transceive(commandFrame, commTimeout * 1000);

        return cmdFrameRecv.getRetCode();
    }



    /**
     * enable encrypt
     * if you want to set keypair directly, please deal it before {@link CaldeRioSdk#connect(DeviceInfo, int)}
     *
     * @param enable enable or not
     */
    public void setEncrypted(boolean enable) {
        // Read by the next connect command and by every key-writing call, so changing it without
        // reconnecting leaves encryptSessionData using the old session key state.
        this.sessionEncrypted = enable;
    }

    /**
     * set keypair before {@link CaldeRioSdk#connect(DeviceInfo, int)}
     *
     * @param keyPair keypair
     */
    public void setKeyPair(KeyPair keyPair) {
        // Needed before an encrypted connect; buildRsaKeyBlob and parseSessionKey both read it.
        this.keyPair = keyPair;
    }

    /**
     * Runs the remote key loading sequence through RkiHandler on the current link: connect to the
     * host, read the bind status, bind when needed, then download keys. Progress goes to the
     * callback.
     */
    public synchronized int initRki(String host, String port, IRKIStatusListener callback) {
        // Status messages are sent to the callback before each early return, so the caller's UI
        // sees the reason.
        if (!isConnected()) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        // Remote key loading is refused on IPC links with 6007.
        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(6007)));
            return 6007;
        }

        callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("RKI Init"));

        // A new handler per call; it shares the live comm and protocolHost, so this runs inside
        // the instance lock to keep other commands off the link.
        RkiHandler rkiHandler = new RkiHandler(context, callback);

        // The handler talks to the terminal through this SDK's link, not a separate one.
        rkiHandler.setDevice(connectedDevice, comm, protocolHost);

        // The two certificate file names are handed to the handler, which uses them for the host
        // connection.
        int ret = rkiHandler.connect(host, port, new String[]{"rki_cfca.pem", "rki_paxca.pem"});
        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream bosCertificate = new ByteArrayOutputStream();
        // The bind status certificate is collected in bosCertificate for the extraction below.
        ret = rkiHandler.getBindStatus(bosCertificate);
        if (ret != 0) {
            return ret;
        }

        // Content under the given tag is extracted from the certificate data; missing content
        // gives 1414 and closes the host connection.
        byte[] recvData = RkiHandler.extractDerContent("EF0001", bosCertificate);
        if (recvData == null || recvData.length == 0) {

            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1414)
                    + "\n" + ResponseCode.getRespCodeMsg(1408) + " : " + 1414));

            rkiHandler.disconnect();
            return 1414;
        }

        // Binding is skipped only when the first byte of that content is 3.
        if (recvData[0] != 3) {
            ret = rkiHandler.bind();
            if (ret != 0) {
                return ret;
            }
        }

        // The download is retried for as long as it returns 1417 and each rebind succeeds. Any
        // other non-zero code ends the call.
        do {
            ret = rkiHandler.downloadKey();
            // 1417 triggers a rebind followed by another download, rather than ending the loop.
            if (ret == 1417) {
                ret = rkiHandler.rebind();
                if (ret != 0) {
                    return ret;
                }
            } else {
                if (ret == 0) {
                    break;
                } else {
                    return ret;
                }
            }
        } while (true);

        // The host connection is closed here after a successful download.
        rkiHandler.disconnect();
        callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(0)));
        return 0;
    }

    /**
     * Checks the bind status the same way as initRki. When the first content byte is 0 it reports
     * success without changes; otherwise it unbinds and returns the unbind result.
     */
    public synchronized int verifyRki(String host, String port, IRKIStatusListener callback) {

        if (!isConnected()) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(6007)));
            return 6007;
        }

        callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("RKI Init"));

        RkiHandler rkiHandler = new RkiHandler(context, callback);
        rkiHandler.setDevice(connectedDevice, comm, protocolHost);

        int ret = rkiHandler.connect(host, port, new String[]{"rki_cfca.pem", "rki_paxca.pem"});
        if (ret != 0) {
            return ret;
        }

        ByteArrayOutputStream bosCertificate = new ByteArrayOutputStream();
        ret = rkiHandler.getBindStatus(bosCertificate);
        if (ret != 0) {
            return ret;
        }

        byte[] recvData = RkiHandler.extractDerContent("EF0001", bosCertificate);
        if (recvData == null || recvData.length == 0) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1414)
                    + "\n" + ResponseCode.getRespCodeMsg(1408) + " : " + 1414));

            rkiHandler.disconnect();
            return 1414;
        }

        // First byte 0 ends with success and no unbind.
        if (recvData[0] == 0) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(0)));
            rkiHandler.disconnect();
            return 0;
        }

        // Any other status is unbound; success status is shown only when unbind returns 0.
        ret = rkiHandler.unbind();
        if (ret == 0) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(0)));
        }

        // The host connection is closed after the unbind, whatever its result.
        rkiHandler.disconnect();
        return ret;

    }

    /**
     * Wraps a path as a file URI for injectRkiUri.
     */
    public synchronized int injectRkiFile(String fullFileName, IRKIStatusListener callback) {
        return injectRkiUri(Uri.fromFile(new File(fullFileName)), callback);
    }

    /**
     * Loads an offline key file of at most 5000 bytes into memory and passes it to
     * RkiHandler.injectOfflineKey on the current link. IPC links give 6007, a missing or
     * unreadable file 9007, and an empty file 1433.
     */
    public synchronized int injectRkiUri(Uri uri, IRKIStatusListener callback) {
        if (!isConnected()) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(6007)));
            return 6007;
        }

        callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Inject offline key file"));

        InputStream is = null;
        int length = 0;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9007)));
                return 9007;
            } else {
                // As in downloadUri: read whole, so the size is true and the opened stream closed.
                byte[] content = HexUtils.readStream(is);
                is.close();
                is = new ByteArrayInputStream(content);
                length = content.length;
            }
        } catch (FileNotFoundException e) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9007)
                    + "\n" + ResponseCode.getRespCodeMsg(1432) + " : " + 9007));
            return 9007;
        } catch (IOException e) {
            try {
                is.close();
            } catch (IOException e2) {
                CaldeRioLogger.debug(e2.getMessage());
            }
        } catch (SecurityException e) {
            CaldeRioLogger.debug("Please grant permission of " + uri.toString());
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9007)));
            return 9007;
        }

        // An empty file, or a read error that left length at 0, gives 1433.
        if (length == 0) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1433)
                    + "\n" + ResponseCode.getRespCodeMsg(1432) + " : " + 1433));
            return 1433;
        }

        // Files over 5000 bytes are refused with 1434 before any data reaches the terminal.
        if (length > 5000) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1434)
                    + "\n" + ResponseCode.getRespCodeMsg(1432) + " : " + 1434));
            return 1434;
        }

        byte[] recvData;
        try {
            // Reads back the in-memory copy made above, so this cannot hit the original source
            // again.
            recvData = HexUtils.readStream(is);
        } catch (IOException e) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1433)));
            return 1433;
        }
        RkiHandler rkiHandler = new RkiHandler(context, callback);
        rkiHandler.setDevice(connectedDevice, comm, protocolHost);

        // The whole file goes to the handler in one call; success status is shown only on 0.
        int ret = rkiHandler.injectOfflineKey(recvData);
        if (ret == 0) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(0)));
        }

        return ret;

    }

    /**
     * Fills certPem with the terminal's certificate list through RkiHandler. It is refused on IPC
     * links like the other key-loading calls.
     */
    public synchronized int getRkiCert(StringBuffer certPem, IRKIStatusListener callback) {
        if (!isConnected()) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        if (this.connectedDevice != null && this.connectedDevice.getCommType() == DeviceInfo.CommType.IPC) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(6007)));
            return 6007;
        }
        callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("get RKI cert"));

        RkiHandler rkiHandler = new RkiHandler(context, callback);
        rkiHandler.setDevice(connectedDevice, comm, protocolHost);

        // The handler appends into the caller's StringBuffer, so existing contents are kept.
        int ret = rkiHandler.getCertList(certPem);

        if (ret == 0) {
            callback.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(0)));
        }

        return ret;

    }

    /**
     * The open, close and mag commands below share one shape: a not-connected check, a body-less
     * command, a 20 s wait and the terminal's result code.
     */
    public int openPicc() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_OPEN);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Sends the detect mode byte; a reply longer than 3 bytes is parsed into resultPiccCard
     * whatever the return code.
     */
    public int detectPicc(EDetectMode eDetectMode, PiccCardInfo resultPiccCard) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == eDetectMode || null == resultPiccCard) {
            return 9001;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_DETECT);

        byte[] contentWithHead = new byte[1];
        contentWithHead[0] = eDetectMode.getDetectMode();

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // Replies of 3 bytes or fewer leave resultPiccCard unchanged.
        if (cmdFrameRecv.getData() != null && cmdFrameRecv.getData().length > 3) {
            CmdPayloadUtils.parsePiccCardInfo(cmdFrameRecv.getData(), resultPiccCard);
        }

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Body is [remove mode][user timeout], one byte each.
     */
    public int removePicc(EPiccRemoveMode piccRemoveMode, byte userTimeout) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == piccRemoveMode) {
            return 9001;
        }
        byte[] contentWithHead = new byte[2];
        contentWithHead[0] = piccRemoveMode.getRemoveMode();
        contentWithHead[1] = userTimeout;
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_REMOVE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    public int closePicc() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_CLOSE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Body is [key type][block][key length 1][key][CSN length 1][CSN]. Example: a 6-byte key and a
     * 4-byte CSN give 3+6+1+4 = 14 bytes.
     */
    public int m1Authenticate(EM1KeyType eM1KeyType, byte blockNumber, byte[] keyValue, byte[] csn) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == eM1KeyType || null == keyValue || keyValue.length == 0 || null == csn || csn.length == 0) {
            return 9001;
        }
        // Both lengths are single bytes, so only their low 8 bits reach the terminal.
        byte[] contentWithHead = new byte[1 + 1 + 1 + keyValue.length + 1 + csn.length];
        contentWithHead[0] = eM1KeyType.getM1KeyType();
        contentWithHead[1] = blockNumber;

        //key len
        contentWithHead[2] = (byte) keyValue.length;
        //value
        System.arraycopy(keyValue, 0, contentWithHead, 3, keyValue.length);
        //csn len
        contentWithHead[3 + keyValue.length] = (byte) csn.length;
        //csn value
        System.arraycopy(csn, 0, contentWithHead, 3 + keyValue.length + 1, csn.length);
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_M1_AUTHORITY);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * outData must hold at least 16 bytes. A reply of 16 or more bytes is [count][data], and count
     * bytes are copied to the start of outData.
     */
    public int m1ReadBlock(byte readBlockNum, byte[] outData) {
        if (!isConnected()) {
            return 9004;
        }

        // A buffer smaller than one 16-byte block gives 9001 before sending.
        if (null == outData || outData.length < 16) {
            return 9001;
        }
        byte[] contentWithHead = new byte[1];
        contentWithHead[0] = readBlockNum;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_M1_READBLOCK);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // Replies shorter than 16 bytes leave outData unchanged; only the return code is reported.
        if (null == cmdFrameRecv.getData() || cmdFrameRecv.getData().length < 16) {
        } else {
            // A reply longer than outData plus the count byte gives 9505. Example: a 17-byte reply
            // fits a 16-byte buffer.
            if (cmdFrameRecv.getData().length - 1 > outData.length) {
                return 9505;
            }
            CaldeRioLogger.info("piccM1ReadBlock, recv len:" + cmdFrameRecv.getData()[0]);
            // The count byte, not the reply length, decides how many bytes are copied.
            System.arraycopy(cmdFrameRecv.getData(), 1, outData, 0, cmdFrameRecv.getData()[0]);
        }


        return cmdFrameRecv.getRetCode();
    }

    /**
     * Block numbers 0 to 63 and at least 16 bytes of data are accepted. Body is
     * [block][length][data].
     */
    public int m1WriteBlock(byte writeBlockNum, byte[] writeData) {
        if (!isConnected()) {
            return 9004;
        }

        // Example: block 64 or 15 bytes of data give 9001.
        if (writeBlockNum < 0 || writeBlockNum > 63 || null == writeData || writeData.length < 16) {
            return 9001;
        }
        // Data longer than 16 bytes is sent as given, and its length byte holds only the low 8
        // bits.
        byte[] contentWithHead = new byte[2 + writeData.length];
        contentWithHead[0] = writeBlockNum;
        contentWithHead[1] = (byte) writeData.length;
        System.arraycopy(writeData, 0, contentWithHead, 2, writeData.length);
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_M1_WRITEBLOCK);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Body is [operation type][block][value length 1][value][transfer block].
     */
    public int m1Operate(EM1OperateType eM1OperateType, byte operateBlockNum, byte[] optValue, byte tranBlockNum) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == eM1OperateType || null == optValue || optValue.length == 0) {
            return 9001;
        }

        // Example: a 4-byte value gives 1+1+1+4+1 = 8 bytes.
        byte[] contentWithHead = new byte[1 + 1 + 1 + optValue.length + 1];
        contentWithHead[0] = eM1OperateType.getOperateType();
        contentWithHead[1] = operateBlockNum;

        //opt len
        contentWithHead[2] = (byte) optValue.length;
        //opt value
        System.arraycopy(optValue, 0, contentWithHead, 3, optValue.length);
        contentWithHead[3 + optValue.length] = tranBlockNum;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_M1_OPERATE);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Body is [LED selection][LED status], one byte each.
     */
    public int setPiccLight(byte selected, ELedStatus ledStatus) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == ledStatus) {
            return 9001;
        }

        byte[] contentWithHead = new byte[2];
        contentWithHead[0] = selected;
        contentWithHead[1] = ledStatus.getLedStatus();

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_LIGHT);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Sends [APDU length 4, big-endian][APDU] and reads back [length 4][data] into piccApduRecv,
     * returning 9505 if the data would not fit its buffer.
     */
    public int piccExchange(PiccApduSend piccApduSend, PiccApduRecv piccApduRecv) {
        if (!isConnected()) {
            return 9004;
        }

        // A zero send length is rejected; the length comes from getSendLen, not from the array
        // size.
        if (null == piccApduSend || piccApduSend.getSendLen() == 0 || null == piccApduRecv) {
            return 9001;
        }

        // Only getSendLen bytes of the send buffer are copied, so a larger buffer may carry unused
        // bytes.
        byte[] contentWithHead = new byte[4 + piccApduSend.getSendLen()];
        byte[] lenBytes = Convert.intToByteArray(piccApduSend.getSendLen(), Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(lenBytes, 0, contentWithHead, 0, 4);
        //apdu
        System.arraycopy(piccApduSend.getSendData(), 0, contentWithHead, 4, piccApduSend.getSendLen());
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PICC_CMD_EXCHANGE);
        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // Replies shorter than 4 bytes leave piccApduRecv unchanged and only the code is returned.
        if (null == cmdFrameRecv.getData() || cmdFrameRecv.getData().length < 4) {
        } else {
            byte[] rLen = new byte[4];
            System.arraycopy(cmdFrameRecv.getData(), 0, rLen, 0, 4);
            int recvDataLen = Convert.intFromByteArray(rLen, 0, Convert.EEndian.BIG_ENDIAN);
            CaldeRioLogger.info("recvDataLen:" + recvDataLen);
            // The length is checked against the caller's receive buffer, not against the reply
            // size.
            if (recvDataLen > piccApduRecv.getRecvData().length) {
                return 9505;
            }
            // The length is set before the copy, so it reflects the terminal's count.
            piccApduRecv.setRecvLen(recvDataLen);
            System.arraycopy(cmdFrameRecv.getData(), 4, piccApduRecv.getRecvData(), 0, recvDataLen);
        }

        return cmdFrameRecv.getRetCode();
    }


    public int openMag() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_MAG_OPEN);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    public int closeMag() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_MAG_CLOSE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    public int resetMag() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_MAG_RESET);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    public int magSwiped() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_MAG_SWIPED);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Reads three track records of [status][length][data] into the given TrackData objects.
     * Example: 00 02 'A' 'B' 01 00 00 01 'C' gives track 1 "AB" with status 0, track 2 empty with
     * status 1, and track 3 "C" with status 0.
     */
    public int readMagTracks(TrackData track1Data, TrackData track2Data, TrackData track3Data) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == track1Data || null == track2Data || null == track3Data) {
            return 9001;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_MAG_READ);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // The tracks are filled only when the code is 0 and a body is present.
        if (null == cmdFrameRecv.getData() || cmdFrameRecv.getRetCode() != 0) {
        } else {
            // index walks the body record by record; each record advances it by two plus its data
            // length.
            int index = 0;
            track1Data.setStatus(cmdFrameRecv.getData()[index]);
            byte[] track1 = new byte[cmdFrameRecv.getData()[index + 1]];
            System.arraycopy(cmdFrameRecv.getData(), index + 2, track1, 0, track1.length);
            index = index + 2 + track1.length;
            track1Data.setTrackData(track1);

            // Track 2 is read with explicit steps but follows the same record layout as tracks 1
            // and 3.
            track2Data.setStatus(cmdFrameRecv.getData()[index]);
            index += 1;
            byte track2Len = cmdFrameRecv.getData()[index];
            index += 1;
            CaldeRioLogger.info("track2Len:" + track2Len);
            byte[] track2 = new byte[track2Len];
            System.arraycopy(cmdFrameRecv.getData(), index, track2, 0, track2Len);
            index += track2Len;
            track2Data.setTrackData(track2);

            // Track 3 is the last record, so index is not advanced after it.
            track3Data.setStatus(cmdFrameRecv.getData()[index]);
            byte[] track3 = new byte[cmdFrameRecv.getData()[index + 1]];
            System.arraycopy(cmdFrameRecv.getData(), index + 2, track3, 0, track3.length);
            track3Data.setTrackData(track3);
        }

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Only the return code carries the reader status; no data is parsed.
     */
    public int readMagStatus() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_MAG_READ_STATUS);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Slots above 7 give 9001. The slot byte is the whole body.
     */
    public int openIcc(byte slot) {
        if (!isConnected()) {
            return 9004;
        }

        // The same slot limit applies to detect, close, init and both exchange calls.
        if (slot > 7) {
            return 9001;
        }

        byte[] contentWithHead = new byte[1];
        contentWithHead[0] = slot;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ICC_OPEN);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    public int detectIcc(byte slot) {
        if (!isConnected()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }
        byte[] contentWithHead = new byte[1];
        contentWithHead[0] = slot;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ICC_DETECT);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    public int closeIcc(byte slot) {
        if (!isConnected()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }
        byte[] contentWithHead = new byte[1];
        contentWithHead[0] = slot;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ICC_CLOSE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Powers up the card in the given slot with the options given. On success the reply [ATR
     * length][ATR] is copied into atr, which must hold at least 34 bytes.
     */
    public int initIcc(byte slot, byte timeoutUnit, byte voltage, byte selPTS, byte pts, byte[] atr) {
        if (!isConnected()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }
        // timeoutUnit must be 0 to 2, and voltage, selPTS and pts 0 or 1, each checked separately
        // to give 9001.
        if (timeoutUnit < 0 || timeoutUnit > 2) {
            return 9001;
        }
        if (voltage < 0 || voltage > 1) {
            return 9001;
        }
        if (selPTS < 0 || selPTS > 1) {
            return 9001;
        }
        if (pts < 0 || pts > 1) {
            return 9001;
        }
        // The 34-byte minimum lets a full ATR be copied into the caller's buffer.
        if (null == atr || atr.length < 34) {
            return 9001;
        }

        // Body is [slot][timeout unit][voltage][select PTS][PTS].
        byte[] contentWithHead = new byte[5];
        contentWithHead[0] = slot;
        contentWithHead[1] = timeoutUnit;
        contentWithHead[2] = voltage;
        contentWithHead[3] = selPTS;
        contentWithHead[4] = pts;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ICC_INIT);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // The ATR length byte decides how many bytes are copied into atr.
        if (null != cmdFrameRecv.getData() && cmdFrameRecv.getRetCode() == 0) {
            byte atrLen = cmdFrameRecv.getData()[0];
            System.arraycopy(cmdFrameRecv.getData(), 1, atr, 0, atrLen);
        }

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Sends one APDU and reads back only the length and the two status words. Body is
     * [slot][command 4][Lc 4, big-endian][data][expected length 4].
     */
    public int iccExchangeStatus(byte slot, ApduReq apduReq, ApduResp apduResp) {
        if (!isConnected()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }
        if (null == apduReq || null == apduResp) {
            return 9001;
        }

        // Data starts at byte 9: 1 slot byte, 4 command bytes and 4 Lc bytes.
        int apduDataIndex = 9;
        int apduRLenIndex = apduDataIndex + apduReq.getData().length;

        // Example: 3 data bytes give 9 + 3 + 4 = 16 bytes.
        byte[] contentWithHead = new byte[apduDataIndex + apduReq.getData().length + 4];
        //slot
        contentWithHead[0] = slot;
        //apdu-cmd
        System.arraycopy(apduReq.getCmd(), 0, contentWithHead, 1, 4);
        //apdu-lc
        Convert.intToByteArray(apduReq.getLc(), contentWithHead, 1 + 4, Convert.EEndian.BIG_ENDIAN);
        //apdu-data
        System.arraycopy(apduReq.getData(), 0, contentWithHead, apduDataIndex, apduReq.getData().length);
        //apdu-rLen
        Convert.intToByteArray(apduReq.getData().length, contentWithHead, apduRLenIndex, Convert.EEndian.BIG_ENDIAN);
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ICC_EXCHANGE_STATUS);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // Reply is read as [length 4][SW1][SW2], with the status words right after the length
        // field.
        if (null != cmdFrameRecv.getData() && cmdFrameRecv.getRetCode() == 0) {
            CaldeRioLogger.debug("iccCmdExchange resp data len :" + cmdFrameRecv.getData().length);
            // The reply length is stored in apduResp, but no response data is copied.
            byte[] rLen = new byte[4];
            System.arraycopy(cmdFrameRecv.getData(), 0, rLen, 0, 4);
            int recvDataLen = Convert.intFromByteArray(rLen, 0, Convert.EEndian.BIG_ENDIAN);
            CaldeRioLogger.info("recvDataLen:" + recvDataLen);
            apduResp.setLen(recvDataLen);
            //ignore data,for big
            apduResp.setSwa(cmdFrameRecv.getData()[4]);
            apduResp.setSwb(cmdFrameRecv.getData()[5]);
        }


        return cmdFrameRecv.getRetCode();
    }

    /**
     * Sends one APDU with a user timeout and reads back [length 4][data][SW1][SW2] into apduResp.
     * Body is [slot][timeout][command 4][Lc 4, big-endian][data][expected length 4].
     */
    public int iccExchange(byte slot, byte userTimeout, ApduReq apduReq, ApduResp apduResp) {
        if (!isConnected()) {
            return 9004;
        }

        if (slot > 7) {
            return 9001;
        }

        // Data starts at byte 10: slot, timeout, 4 command bytes and 4 Lc bytes.
        int apduDataIndex = 10;
        int apduRLenIndex = apduDataIndex + apduReq.getData().length;

        // Example: 3 data bytes give 10 + 3 + 4 = 17 bytes.
        byte[] contentWithHead = new byte[apduDataIndex + apduReq.getData().length + 4];
        //slot
        contentWithHead[0] = slot;
        // The user timeout byte follows the slot, so the APDU fields sit one byte later than in
        // iccExchangeStatus.
        contentWithHead[1] = userTimeout;
        //apdu-cmd
        System.arraycopy(apduReq.getCmd(), 0, contentWithHead, 1 + 1, 4);
        //apdu-lc
        Convert.intToByteArray(apduReq.getLc(), contentWithHead, 1 + 1 + 4, Convert.EEndian.BIG_ENDIAN);
        //apdu-data
        System.arraycopy(apduReq.getData(), 0, contentWithHead, apduDataIndex, apduReq.getData().length);
        //apdu-rLen
        Convert.intToByteArray(apduReq.getData().length, contentWithHead, apduRLenIndex, Convert.EEndian.BIG_ENDIAN);
        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ICC_EXCHANGE);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // Fields are decoded only on code 0 with a body.
        if (null != cmdFrameRecv.getData() && cmdFrameRecv.getRetCode() == 0) {
            CaldeRioLogger.debug("iccCmdExchange resp data:" + Convert.bcdToStr(cmdFrameRecv.getData()));
            CaldeRioLogger.debug("iccCmdExchange resp data len :" + cmdFrameRecv.getData().length);
            byte[] rLen = new byte[4];
            System.arraycopy(cmdFrameRecv.getData(), 0, rLen, 0, 4);
            int recvDataLen = Convert.intFromByteArray(rLen, 0, Convert.EEndian.BIG_ENDIAN);
            CaldeRioLogger.info("recvDataLen:" + recvDataLen);
            apduResp.setLen(recvDataLen);
            // The length field sizes the data copy.
            byte[] data = new byte[recvDataLen];
            System.arraycopy(cmdFrameRecv.getData(), 4, data, 0, data.length);
            apduResp.setData(data);
            // The status words follow the data directly. Example: length 2 puts SW1 at byte 6 and
            // SW2 at byte 7.
            int index = 4 + recvDataLen;
            apduResp.setSwa(cmdFrameRecv.getData()[index]);
            index++;
            apduResp.setSwb(cmdFrameRecv.getData()[index]);
        }
        return cmdFrameRecv.getRetCode();
    }

    /**
     * Download Smart Landing files and process.
     *
     * @param configFileUrl the config file url
     * @param parseScreenMode  parse screen mode
     * @param syncAndProcessListener required
     */
    public int syncAndProcessSmartLanding(String configFileUrl, int parseScreenMode, ISyncAndProcessListener syncAndProcessListener) {

        // Returns at once; the sync and process work runs on a new thread and reports only through
        // the listener's status messages.
        this.syncListener = syncAndProcessListener;
        // The API singleton gets this SDK's callback on every call, replacing any earlier one.
        smartLandingApi = SmartLandingApi.getInstance(context);
        smartLandingApi.setCallback(smartLandingCallback);

        // The callback is invoked with "clear" before the connection check, so it runs even when
        // this call returns 9004.
        smartLandingCallback.onGetDevParm("clear");

        // Checked before the thread starts; a lost link later is seen only through
        // SmartLandingApi's own results.
        if (!isConnected()) {
            syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        // The thread is not joined or tracked; a second call can start another while one is
        // running.
        Thread thread = new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void run() {
                syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Sync Task"));

                // The sync result decides the loop: above 0 means work to process, 0 means done,
                // and other values end with an error status.
                int ret = smartLandingApi.syncTask(configFileUrl,parseScreenMode, "");

                // A first sync result of 5 stops at once with the 1657 status.
                if(ret == 5){
                    syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1657)));
                    return;
                }

                CaldeRioLogger.debug("SmartLanding Sync&Process. Sync result: " + ret);
                // Each pass processes the synced task, then syncs again, until sync stops
                // returning positive values or the listener asks to abort.
                while (ret > 0 && !syncAndProcessListener.abort()) {
                    // A negative process result ends the thread with the mapped error status.
                    if (smartLandingApi.processTask(configFileUrl,parseScreenMode, "") < 0) {
                        int errorCode = smartLandingApi.getErrorCode();
                        CaldeRioLogger.error("SmartLanding Sync&Process. Process task error: " + SmartLandingResponseCode.getResponseCode(errorCode));
                        syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(SmartLandingResponseCode.getResponseCode(errorCode))));
                        return;
                    } else{
                        CaldeRioLogger.debug("SmartLanding Sync&Process. Process task: " + ret +"; Success");
                        syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Process Finish"));
                    }
                    // A later sync returning 5 is not special-cased; as a positive value it enters
                    // another pass.
                    ret = smartLandingApi.syncTask(configFileUrl,parseScreenMode, "");
                }
                // Abort is checked first, so a cancel wins over both the complete and error
                // messages.
                if (syncAndProcessListener.abort()) {
                    CaldeRioLogger.debug("SmartLanding Sync&Process. User Cancel");
                    syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1699)));
                } else if (ret == 0) {
                    syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Sync&Process Complete"));
                } else {
                    int errorCode = smartLandingApi.getErrorCode();
                    CaldeRioLogger.error("SmartLanding Sync&Process. Sync task error: " + SmartLandingResponseCode.getResponseCode(errorCode));
                    syncAndProcessListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(SmartLandingResponseCode.getResponseCode(errorCode))));
                }
            }
        });
        thread.start();

        // 0 means only that the thread was started.
        return 0;
    }

    /**
     * Body is [card number length 2, big-endian][card number]. The reply body is written to
     * bosBinIdx only on code 0.
     */
    public int getCardBinIndex(byte[] cardNo, ByteArrayOutputStream bosBinIdx) {
        if (!isConnected()) {
            return 9004;
        }

        if (null == cardNo) {
            return 9001;
        }

        // Example: a 16-digit card number passed as 16 bytes gives an 18-byte body.
        byte[] contentWithHead = new byte[2 + cardNo.length];
        byte[] cardNoL = new byte[2];
        Convert.shortToByteArray((short) cardNo.length, cardNoL, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(cardNoL, 0, contentWithHead, 0, 2);
        System.arraycopy(cardNo, 0, contentWithHead, 2, cardNo.length);


        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_GET_CARD_BIN_INDEX);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), contentWithHead);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        // Unlike the param calls above, the stream is left untouched on a non-zero code.
        if (null != cmdFrameRecv.getData() && cmdFrameRecv.getRetCode() == 0) {
            try {
                bosBinIdx.write(cmdFrameRecv.getData());
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }

        return cmdFrameRecv.getRetCode();
    }

    /**
     * Sends the Luhn check command with no body; the result code carries the answer.
     */
    public synchronized int checkCardLuhn() {
        if (!isConnected()) {
            return 9004;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_PARAM_CHECK_CARD_LUHN);

        CommandFrame commandFrame = new CommandFrame(command.getGroup(), command.getCode(), null);
        CommandFrame cmdFrameRecv = transceive(commandFrame, 20000);

        return cmdFrameRecv.getRetCode();
    }

    /**
     * @param pan        The account information required for PIN encryption
     * @param pinCipher  The encrypted pininfo information is returned
     * @param pinKsn     KSN information related to the encrypted PININFO
     * @return 0 - success; Other - error code
     */
    public synchronized int calcPinBlock(String pan, ByteArrayOutputStream pinCipher, ByteArrayOutputStream pinKsn) {
        // Sends [PAN length 1][PAN] or a single zero byte without a PAN, waits up to 260 s for PIN
        // entry, and splits the reply [cipher length][cipher][KSN length][KSN] into the two
        // streams.
        if (!isConnected()) {
            return 9004;
        }
        byte[] data;
        // With no PAN the one-byte array is left at its default 0, the same marker getPinBlock
        // sends.
        if (TextUtils.isEmpty(pan)) {
            data = new byte[1];
        } else {
            data = new byte[1 + pan.length()];
            data[0] = (byte) pan.length();
            System.arraycopy(pan.getBytes(), 0, data, 1, pan.length());
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_CALC_PIN_BLOCK);
        // The long wait covers the cardholder entering the PIN on the terminal.
        CommandFrame cmdFrameRecv = transceive(new CommandFrame(command.getGroup(), command.getCode(), data), 260000);

        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }
        byte[] returnData = cmdFrameRecv.getData();
        // Replies shorter than 8 bytes give 9006.
        if ((null != returnData) && (returnData.length >= 8)) {
            int offSet = 0;
            // offSet moves past the cipher length byte and the cipher, landing on the KSN length
            // byte. Example: cipher length 8 puts the KSN length at byte 9.
            int cipherLen = returnData[offSet];
            byte[] cipherData = new byte[cipherLen];
            offSet += cipherLen;
            offSet++;

            // Example: a 20-byte reply 08, 8 cipher bytes, 0A, 10 KSN bytes gives both parts in
            // full.
            int ksnLen = returnData[offSet];
            byte[] ksnData = new byte[ksnLen];
            try {
                // Copy or write errors are logged and the method still returns 0, so a short
                // stream is possible on success.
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
     * showPage with pages of attribute pairs: [len 4][prompt len][prompt][timeout 2][page count]
     * then per page [name len][name][pair count]([key len][key][value len][value])...
     */
    public synchronized int showPageMultiTuple(String promptMsg, int timeOut, List<ShowPageInfo> showPageInfoList, UIRespInfo uiRespInfo) {
        CaldeRioLogger.debug("showPage: isConnected:" + isConnected());
        if (!isConnected()) {
            return 9004;
        }

        if (TextUtils.isEmpty(promptMsg) || (timeOut < 0) || (null == uiRespInfo) || (null == showPageInfoList)) {
            return 9001;
        }

        // Fixed part: 4 length bytes, 1 prompt length byte, the prompt and 2 timeout bytes.
        int len = 4 + 1 + promptMsg.getBytes().length + 2;
        int pageNumber = showPageInfoList.size();

        // No pages reserves two zero bytes; otherwise one byte holds the page count.
        if (pageNumber == 0) {
            len += 2;
        } else {
            len += 1;
        }

        for (int i = 0; i < pageNumber; i++) {
            ShowPageInfo page = showPageInfoList.get(i);
            int widgetNameLen = TextUtils.isEmpty(page.getWidgetName()) ? 0 : page.getWidgetName().getBytes().length;
            len += widgetNameLen + 1;

            // The attribute map is read without a null check; an empty map counts as 0 pairs.
            int pairNumber = page.getAttrMap().isEmpty() ? 0 : page.getAttrMap().size();
            len += 1;

            // A page with no pairs reserves one byte more than the writer emits for it, so the
            // body ends with one zero byte per such page, included in the length field.
            if (0 == pairNumber) {
                len += 1;
            } else {
                for (Map.Entry<String, String> entry : page.getAttrMap().entrySet()) {
                    // Each pair takes a key length byte, the key, a value length byte and the
                    // value. Example: prompt "P" with one page "n" holding k=v gives 8 + 1 + 2 + 1
                    // + 4 = 16 bytes.
                    len += entry.getKey().getBytes().length + 1 + 1 + entry.getValue().getBytes().length;
                }
            }
        }

        byte[] data = new byte[len];
        byte[] lenbuf = new byte[4];
        // The length field counts every byte after itself, including any reserved zero bytes.
        Convert.intToByteArray(len - 4, lenbuf, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(lenbuf, 0, data, 0, 4);
        data[4] = (byte) promptMsg.getBytes().length;
        System.arraycopy(promptMsg.getBytes(), 0, data, 5, promptMsg.getBytes().length);
        int offset = 5 + promptMsg.getBytes().length;

        // the display time takes 2 bytes
        byte[] timelen = new byte[4];
        Convert.intToByteArray(timeOut, timelen, 0, Convert.EEndian.BIG_ENDIAN);
        // Only the low two timeout bytes are sent, as in showPage.
        System.arraycopy(timelen, 2, data, offset, 2);
        offset += 2;

        // With pages present the count byte replaces the two-zero default marker.
        if (pageNumber == 0) {
            data[offset] = 0x00;
            offset++;
            data[offset] = 0x00;
            offset++;
        } else {
            data[offset] = (byte) pageNumber;
            offset++;
        }

        for (int i = 0; i < pageNumber; i++) {
            ShowPageInfo page = showPageInfoList.get(i);
            int widgetNameLen = TextUtils.isEmpty(page.getWidgetName()) ? 0 : page.getWidgetName().getBytes().length;
            // The pair count byte holds only the low 8 bits of the map size.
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
                // Pairs are written in the map's iteration order, so a map without a fixed order
                // can change their order on the wire.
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

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_UI_SHOW_PAGE_MULTI_TUPLE);
        // Waits timeOut + 5 seconds, in milliseconds.
        CommandFrame cmdFrameRecv = transceive(new CommandFrame(command.getGroup(), command.getCode(), data), 1000 * (timeOut + 5));

        CaldeRioLogger.debug("showPage: dataRecv:" + cmdFrameRecv.getRetCode());

        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }

        byte[] response = cmdFrameRecv.getData();
        // Same response decoding as showPageWithResponse: byte 0 is the action type, bytes 1 and 2
        // are skipped, and the rest is action data.
        if ((null != response) && (response.length >= 3)) {
            uiRespInfo.setType(CaldeRioUtils.toActionType(response[0]));
            byte[] respData = new byte[response.length - 3];
            System.arraycopy(response, 3, respData, 0, response.length - 3);
            uiRespInfo.setActionData(respData);
        }
        return 0;
    }

    /**
     * writeAESKey
     *
     * @param aesInfo AES Info
     * @param kcvInfo Kcv Info
     * @param timeout Inject the timeout value of the key field (seconds)
     * @return 0 - success; Other - error code
     */
    public synchronized int writeAesKey(KeyInfo aesInfo, KcvInfo kcvInfo, int timeout) {
        // Not-connected gives 9004 here, and unlike writeKey IPC links are not refused.
        if (!isConnected()) {
            return 9004;
        }

        if ((null == aesInfo) || (null == kcvInfo) || (timeout < 0)) {
            return 9001;
        }
        // The AES key follows the same key-info and KCV body as writeKey, under its own command.
        return sendKey(CommandInfo.CommandId.CMD_WRITE_AES_KEY, aesInfo, kcvInfo, timeout);
    }

    /**
     * Used to read kcv for the key of the POS
     *
     * @param keyType    key type
     * @param keyIndex   key index
     * @param workingKey working key parameter
     * @param keyData    plain text for data
     * @param out        KCV, you need to verify it yourself
     * @return 0 - success; Other - error code
     */
    public synchronized int getKcv(int keyType, byte keyIndex, byte workingKey, byte[] keyData, ByteArrayOutputStream out) {
        // Sends [key type][key index][working key][data length 1][data] and writes the KCV from
        // the reply [length][KCV] to out.
        if (!isConnected()) {
            return 9004;
        }
        // Key index 0 and empty key data give 9001.
        if ((0 == keyIndex) || (null == keyData) || (0 == keyData.length) || (null == out)) {
            return 9001;
        }

        // The key type int is cast to a byte, so only its low 8 bits are sent.
        byte[] data = new byte[4 + keyData.length];
        data[0] = (byte) keyType;
        data[1] = keyIndex;
        data[2] = workingKey;
        data[3] = (byte) keyData.length;
        System.arraycopy(keyData, 0, data, 4, keyData.length);

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_GET_KCV);
        CommandFrame cmdFrameRecv = transceive(new CommandFrame(command.getGroup(), command.getCode(), data), 1000 * 20);

        if (cmdFrameRecv.getRetCode() != 0) {
            return cmdFrameRecv.getRetCode();
        }

        byte[] kcv = cmdFrameRecv.getData();
        if (null == kcv) {
            return 9006;
        }

        // The reply's first byte sets how many KCV bytes follow. Example: 04 then 4 bytes yields a
        // 4-byte KCV.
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
     * beep
     *
     * @param frequency frequency 0~0xFFFF
     * @param duration  duration 10~10000 ms
     * @param volume    volume 0~100
     * @return 0 - success; Other - error code
     */
    public synchronized int beep(short frequency, short duration, byte volume) {
        // Sends [frequency 2][duration 2][volume 1], big-endian. Frequency is not checked,
        // duration must be 10 to 10000 and volume 0 to 100.
        if (!isConnected()) {
            return 9004;
        }

        // Example: duration 5 or 20000 gives 9001.
        if ((duration < 10) || (duration > 10000)) {
            return 9001;
        }

        if ((volume < 0) || (volume > 100)) {
            return 9001;
        }

        // Frequency takes any short value; as a short its bits cover 0 to 0xFFFF.
        byte[] data = new byte[5];
        Convert.shortToByteArray(frequency, data, 0, Convert.EEndian.BIG_ENDIAN);
        Convert.shortToByteArray(duration, data, 2, Convert.EEndian.BIG_ENDIAN);
        data[4] = volume;

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_BEEP);
        return transceive(new CommandFrame(command.getGroup(), command.getCode(), data), 1000 * 20).getRetCode();
    }

    /**
     * ECDH key negotiation to derive working keys
     *
     * @param localEcdhAuthData  local public key, certificate and authentication info
     * @param rEcdhKeyInfoList   requested key types and indexes
     * @param rEcdhAuthData      receives the device public key, certificate and authentication info
     * @param locEcdhKeyInfoList receives the key types and indexes returned by the device
     * @return 0 - success; Other - error code
     */
    public synchronized int ecdhDeriveWorkKey(EcdhAuthData localEcdhAuthData, List<EcdhKeyInfo> rEcdhKeyInfoList,
                                             EcdhAuthData rEcdhAuthData, List<EcdhKeyInfo> locEcdhKeyInfoList) {
        // Sends the local ECDH public key, certificate and authentication info with the requested
        // key list, then decodes the terminal's matching fields and key list. Waits up to 130 s.
        if (!isConnected()) {
            return 9004;
        }

        // rEcdhKeyInfoList must be non-empty; locEcdhKeyInfoList is not checked and only receives
        // appended entries.
        if ((null == localEcdhAuthData) || (null == localEcdhAuthData.getPubKey()) || (null == localEcdhAuthData.getCertData())
                || (null == localEcdhAuthData.getAuthInfo()) || (null == rEcdhAuthData) || rEcdhKeyInfoList.isEmpty()) {
            return 9001;
        }

        // Sized for three [length 2][value] fields, one count byte, and three bytes per requested
        // key.
        byte[] data = new byte[2 + localEcdhAuthData.getPubKey().length + 2 + localEcdhAuthData.getCertData().length + 2 +
                localEcdhAuthData.getAuthInfo().length + 1 + rEcdhKeyInfoList.size() + rEcdhKeyInfoList.size() * 2];

        int offset = 0;
        // Each field is written as [length high byte][length low byte][value], in the order public
        // key, certificate, auth info.
        for (byte[] field : new byte[][]{localEcdhAuthData.getPubKey(), localEcdhAuthData.getCertData(), localEcdhAuthData.getAuthInfo()}) {
            // Dividing by 256 and taking the remainder gives the big-endian length bytes. Example:
            // 300 gives 01 2C.
            data[offset] = (byte) (field.length / 256);
            offset++;
            data[offset] = (byte) (field.length % 256);
            offset++;
            System.arraycopy(field, 0, data, offset, field.length);
            offset += field.length;
        }
        // The count byte holds the list size, including any null entries skipped below.
        data[offset] = (byte) (rEcdhKeyInfoList.size());
        offset++;

        // Each key is sent as [type][index].
        for (EcdhKeyInfo ecdhKeyInfo : rEcdhKeyInfoList) {
            if (null == ecdhKeyInfo) {
                continue;
            }
            data[offset] = ecdhKeyInfo.getKeyType();
            offset++;
            data[offset] = ecdhKeyInfo.getKeyIndex();
            offset++;
        }

        CommandInfo command = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_ECDH_DERIVE_WORK_KEY);
        // The 130 s wait allows the terminal to finish its key agreement.
        CommandFrame cmdFrameRecv = transceive(new CommandFrame(command.getGroup(), command.getCode(), data), 1000 * 130);

        byte[] returnData = cmdFrameRecv.getData();
        // With no reply body the code is returned and the output objects stay untouched.
        if ((null == returnData) || (0 == returnData.length)) {
            return cmdFrameRecv.getRetCode();
        }
        CaldeRioLogger.info("getData rsp:" + Convert.bcdToStr(returnData));

        // device public key, certificate and authentication info, each [len 2][value]
        byte[][] fields = new byte[3][];
        // Reply mirrors the request: three [length 2][value] fields, then a count and
        // [type][index] pairs.
        offset = 0;
        for (int i = 0; i < 3; i++) {
            // The high length byte is a signed Java byte and the low byte is masked to 0..255.
            // Example: 00 02 gives length 2.
            int length = returnData[offset] * 256 + (returnData[offset + 1] & 0xff);
            offset += 2;
            fields[i] = Arrays.copyOfRange(returnData, offset, offset + length);
            offset += length;
        }
        rEcdhAuthData.setPubKey(fields[0]);
        rEcdhAuthData.setCertData(fields[1]);
        rEcdhAuthData.setAuthInfo(fields[2]);

        // The key count follows the three fields directly.
        byte keyCount = returnData[offset];
        offset++;
        // Example: a tail of 01 05 07 appends one key with type 5 and index 7.
        for (int i = 0; i < keyCount; i++) {
            EcdhKeyInfo rEcdhKeyInfo = new EcdhKeyInfo();
            rEcdhKeyInfo.setKeyType(returnData[offset]);
            offset++;
            rEcdhKeyInfo.setKeyIndex(returnData[offset]);
            offset++;
            locEcdhKeyInfoList.add(rEcdhKeyInfo);
        }

        // Fields are filled before the code is returned, so a non-zero code can come with
        // populated outputs.
        return cmdFrameRecv.getRetCode();
    }

}
