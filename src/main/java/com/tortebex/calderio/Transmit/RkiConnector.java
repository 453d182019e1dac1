/*
 * Sends framed commands to the key server and returns the checked reply payload. connect opens or
 * reuses an AssetCertChannel, connects it, records the outcome in status and opens
 * connectedSignal. sendCommand waits on that signal while a connect is pending, then wraps the
 * request as STX, command, length, data and CRC and exchanges it through transceive. A reply
 * reported as disconnected triggers one reconnect and one resend.
 */
package com.tortebex.calderio.Transmit;

import android.content.Context;
import android.os.ConditionVariable;

import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.util.CaldeRioUtils;
import com.tortebex.calderio.util.HexUtils;
import com.tortebex.calderio.util.CaldeRioLogger;

public class RkiConnector {
    private final String host;
    private final String port;
    private final Context context;
    private final String[] certFiles;
    /**
     * The value is "2" while a connect is in progress, "0" after success and "1" after failure. It
     * is null until connect is first called.
     */
    private String status;
    /**
     * A new signal is made on every connect call. Either callback opens it, so waiters wake on
     * success or failure alike.
     */
    private ConditionVariable connectedSignal;
    private final IRKIStatusListener statusListener;
    private CommChannel channel;

    public RkiConnector(Context context, String host, String port, String[] certFiles, IRKIStatusListener statusListener) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.certFiles = certFiles;
        this.statusListener = statusListener;
    }

    private void openChannel(boolean reconnect, ConnectCallback connectCallback) {
        // A new channel is built only when none exists or reconnect is true; otherwise the
        // existing channel and its opened certificate streams are reused. If a certificate fails
        // to open, channel becomes null and the failure callback fires.
        if (channel == null || reconnect) {
            AssetCertChannel assetCertChannel = new AssetCertChannel(context, host, Integer.parseInt(port), 30 * 1000);
            channel = assetCertChannel.openCertFiles(certFiles);
            if (channel == null) {
                CaldeRioLogger.info("EL_RKI_SERVER_RET_CERT_FILE_ERR ");
                connectCallback.onFailure(CommChannel.EL_RKI_SERVER_RET_CERT_FILE_ERR);
                return;
            }
        }
        channel.setCallback(connectCallback);
        // Connect runs on the calling thread, so onSuccess or onFailure has already fired by the
        // time openChannel returns.
        int retCode = channel.connect(20 * 1000);
        if (retCode == CommChannel.EL_RKI_SERVER_SUCCESS) {
            connectCallback.onSuccess(null);
        } else {
            connectCallback.onFailure(retCode);
        }
    }

    private int sendRaw(byte[] data) {
        if (channel == null) {
            return CommChannel.EL_RKI_SERVER_RET_COMM_DISCONNECT;
        }
        return channel.send(data, 5 * 1000);
    }

    private CommResult receiveRaw() {
        if (channel == null) {
            return new CommResult(CommChannel.EL_RKI_SERVER_RET_COMM_DISCONNECT, null);
        }
        return channel.receive(20 * 1000);
    }

    /**
     * With this at 1 the loop makes a single attempt: a failed send or receive raises times to 1
     * and the loop exits.
     */
    private static final int RETRY_TIMES = 1;

    private CommResult transceive(byte[] data, long timeout) {
        int status = CommChannel.EL_RKI_SERVER_RET_CONNECTION_FAILED;
        int times = 0;
        // The deadline is checked only before each attempt. An attempt already under way is
        // bounded by the 5 s send and 20 s receive timeouts.
        long timeoutPoint = System.currentTimeMillis() + timeout;
        int retCode;
        CommResult commResult;
        while (times < RETRY_TIMES) {
            if (System.currentTimeMillis() > timeoutPoint) {
                status = CommChannel.EL_RKI_SERVER_RET_COMM_TIMEOUT;
                break;
            }
            status = sendRaw(data);
            if (status != CommChannel.EL_RKI_SERVER_SUCCESS) {
                // Any other failed send counts as an attempt; only the disconnected code breaks
                // out at once.
                if (status == CommChannel.EL_RKI_SERVER_RET_COMM_DISCONNECTED) {
                    break;
                }
                ++times;
                continue;
            }

            commResult = receiveRaw();
            retCode = commResult.getCode();
            if (retCode == CommChannel.EL_RKI_SERVER_RET_COMM_DISCONNECTED) {
                status = retCode;
                break;
            }
            if (retCode != CommChannel.EL_RKI_SERVER_SUCCESS) {
                status = retCode;
                ++times;
                continue;
            }
            return commResult;
        }
        //通信失败返回错误码
        return new CommResult(status, null);
    }

    public void close() {
        if (channel != null) {
            channel.close();
        }
    }

    public void connect(boolean reconnect) {
        // The connect is marked as pending before openChannel runs, so a sendCommand on another
        // thread waits on the signal instead of failing.
        status = "2";
        CaldeRioLogger.info("---connectRKIServer ---");
        connectedSignal = new ConditionVariable();
        openChannel(reconnect, new ConnectCallback() {
            @Override
            public boolean isNetworkEnable() {
                return statusListener.isNetworkEnable();
            }

            @Override
            public void onSuccess(byte[] rspPkt) {
                CaldeRioLogger.info("---onSuccess ---");
                if (connectedSignal != null) {
                    connectedSignal.open();
                }
                status = "0";
            }

            @Override
            public void onFailure(int errCode) {
                CaldeRioLogger.info("onFailed : " + errCode);
                if (connectedSignal != null) {
                    connectedSignal.open();
                }
                status = "1";
            }
        });
    }

    public CommResult sendCommand(byte commandId, byte[] request) {
        // Any status other than "0" first waits up to 20 s if a connect is pending. It then fails
        // with the connection-failed code unless that connect succeeded.
        if (!"0".equals(status)) {
            if ("2".equals(status)) {
                connectedSignal.block(20 * 1000);
            }
            if (!"0".equals(status)) {
                return new CommResult(CommChannel.EL_RKI_SERVER_RET_CONNECTION_FAILED, null);
            }
        }

        // The frame is 1 STX byte, 1 command byte, 2 length bytes, the data and 4 CRC bytes, so a
        // 300-byte request gives 308 bytes.
        int sendBufLen = 8 + request.length;
        byte[] sendBuf = new byte[sendBufLen];

        // STX
        sendBuf[0] = 2;
        // COMMAND ID
        sendBuf[1] = commandId;
        // LENGTH
        sendBuf[2] = (byte) (request.length / 0x100);
        // The length is split big-endian: 300 gives 0x01 and 0x2C (44).
        sendBuf[3] = (byte) (request.length % 0x100);
        // DATA
        System.arraycopy(request, 0, sendBuf, 4, request.length);
        // CRC
        // 计算校验
        byte[] crcData = new byte[request.length + 3];
        // Copies the command, length and data from the frame, so the CRC covers exactly what
        // receive checks on replies.
        System.arraycopy(sendBuf, 1, crcData, 0, request.length + 3);  // commandId(1) + Length(2) + Data(X)
        CaldeRioLogger.debug("crcData :" + HexUtils.bytesToHexWithLength(crcData, crcData.length));
        byte[] crcout = new byte[4];
        CaldeRioUtils.updateCrc32(crcout, crcData, 0, crcData.length);
        CaldeRioLogger.debug("crcout :" + HexUtils.bytesToHexWithLength(crcout, crcout.length));
        System.arraycopy(crcout, 0, sendBuf, request.length + 4, crcout.length);
        CommResult commResult = transceive(sendBuf, 40 * 1000);
        int sendStatus = commResult.getCode();

        // Only a disconnect triggers this retry. connect(false) reuses the channel and waits up to
        // 20 s, then resends once if the status came back as "0"; otherwise the disconnected
        // result is returned.
        if (sendStatus == CommChannel.EL_RKI_SERVER_RET_COMM_DISCONNECTED) {
            connect(false);
            connectedSignal.block(20 * 1000);
            if ("0".equals(status)) {
                commResult = transceive(sendBuf, 40 * 1000);
            }
        }

        if (commResult.getCode() != CommChannel.EL_RKI_SERVER_SUCCESS) {
            return commResult;
        }

        byte[] data = commResult.getData();
        // Command ID
        if (data[0] != commandId) {
            commResult.setCode(CommChannel.EL_RKI_SERVER_RET_COMM_RECV_ERR);
            return commResult;
        }

        // Strips the command byte so that only the payload is returned.
        byte[] response = new byte[data.length - 1];
        // DATA
        System.arraycopy(data, 1, response, 0, data.length - 1);
        return new CommResult(CommChannel.EL_RKI_SERVER_SUCCESS, response);
    }

}
