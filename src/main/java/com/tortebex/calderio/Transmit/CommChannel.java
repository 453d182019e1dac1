/*
 * Drives one TLS session to the key server through the static SslComm calls. connect asks the
 * callback whether the network is up, then tries certificate indexes 0 and 1 in turn, each
 * configured by the subclass's connectCertificate, and stops at the first that connects. send
 * writes a ready-made frame. receive reads one reply frame, checks its CRC and returns the command
 * byte followed by the payload. setCallback must be called before connect, since the network check
 * goes through the callback.
 */
package com.tortebex.calderio.Transmit;

import android.content.Context;

import com.pax.gl.commhelper.exception.CommException;
import com.tortebex.calderio.util.CaldeRioUtils;
import com.tortebex.calderio.util.HexUtils;
import com.tortebex.calderio.util.CaldeRioLogger;

import java.util.Arrays;

abstract class CommChannel {
    protected String host;
    protected int port;
    /**
     * This is read only by the network check in connect, and it stays null until setCallback is
     * called.
     */
    protected ConnectCallback callback;

    /**
     * context and timeout are accepted for subclasses but are not stored here.
     */
    public CommChannel(Context context, String host, int port, int timeout) {
        this.host = host;
        this.port = port;
    }

    private boolean isNetworkAvailable() {
        return callback.isNetworkEnable();
    }

    private int tryConnectWithCerts(String server, int port, int timeout) {
        // Only an address that CaldeRioUtils.isIpAddress accepts is tried. A null server or a host
        // name gives the invalid-parameter code without touching SslComm.
        if (server != null && CaldeRioUtils.isIpAddress(server)) {
            // 两个证书重试
            final int certCount = 2;
            // If index 0 configures but fails to connect, index 1 is configured and tried. The
            // connection-failed code is returned only when both fail.
            for (int i = 0; i < certCount; i++) {
                int ret = connectCertificate(server, port, i);
                if (ret == 0) {
                    if (SslComm.connect() == 0) {
                        SslComm.setConnectTimeout(timeout);
                        CaldeRioLogger.info("connect OK using certificate index: " + i);
                        return CommChannel.EL_RKI_SERVER_SUCCESS;
                    }
                    CaldeRioLogger.error("Failed to connect using certificate index: " + i);
                }
            }
            return CommChannel.EL_RKI_SERVER_RET_CONNECTION_FAILED;
        }
        CaldeRioLogger.error("connect EL_RKI_SERVER_RET_PARAM_INVALID ：" + (server != null ? server : "null"));
        return EL_RKI_SERVER_RET_PARAM_INVALID;
    }

    /**
     * Subclasses configure SslComm with certificate number certIndex (0 or 1). They return the
     * success code only when config accepts it.
     */
    protected abstract int connectCertificate(String server, int port, int certIndex);

    protected void setCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    public int connect(int timeout) {
        if (isNetworkAvailable()) {
            return tryConnectWithCerts(this.host, this.port, timeout);
        }
        CaldeRioLogger.info("onConnect EL_RKI_SERVER_RET_COMM_NET_ERR ");
        return CommChannel.EL_RKI_SERVER_RET_COMM_NET_ERR;
    }

    public int send(byte[] request, int timeout) {
        SslComm.setSendTimeout(timeout);
        CaldeRioLogger.debug("onSend : " + HexUtils.bytesToHexWithLength(request, request.length));
        int status = SslComm.send(request);
        // SslComm.send returns the count written. Anything other than the full length, including a
        // negative result, is reported with the send-timeout code.
        if (status != request.length) {
            CaldeRioLogger.error("onSend  Error : Error code " + status);
            return CommChannel.EL_RKI_SERVER_RET_COMM_SEND_TIMEOUT;
        } else {
            return CommChannel.EL_RKI_SERVER_SUCCESS;
        }

    }

    public CommResult receive(int timeout) {
        try {
            SslComm.setRecvTimeout(timeout);

            // STX
            byte[] recvSTX = SslComm.recv(1);
            // Each frame starts with the byte 0x02. A null read or any other first byte ends the
            // receive with the receive-error code.
            if (recvSTX == null || recvSTX[0] != 2) {
                CaldeRioLogger.info("recvSTX : EL_RKI_SERVER_RET_COMM_RECV_ERR");
                return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);
            }

            // COMMAND
            byte[] cmd = SslComm.recv(1);
            if (cmd == null) {
                CaldeRioLogger.info("cmd : EL_RKI_SERVER_RET_COMM_RECV_ERR");
                return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);
            }

            // LENGTH
            byte[] lenBuf = SslComm.recv(2);
            if (lenBuf == null || lenBuf.length != 2) {
                CaldeRioLogger.info("lenBuf : EL_RKI_SERVER_RET_COMM_RECV_ERR");
                return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);
            }
            // The length is big-endian: bytes 0x01 0x2C give 0x0100 + 0x2C = 300. The masks stop a
            // sign-extended high byte from making the value negative.
            int responseLen = (lenBuf[0] << 8) & 0xff00 | (lenBuf[1] & 0xff);
            // DATA
            byte[] rsp = SslComm.recv(responseLen);
            // SslComm.recv can return fewer bytes than asked for, so each read checks its length.
            if (rsp == null || rsp.length != responseLen) {
                CaldeRioLogger.info("rsp : EL_RKI_SERVER_RET_COMM_RECV_ERR");
                return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);
            }

            // CRC
            byte[] crc = SslComm.recv(4);
            if (crc == null || crc.length != 4) {
                CaldeRioLogger.info("crc : EL_RKI_SERVER_RET_COMM_RECV_ERR");
                return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);
            }

            // 校验crcData
            byte[] crcData = new byte[responseLen + 3];
            crcData[0] = cmd[0];
            System.arraycopy(lenBuf, 0, crcData, 1, 2);
            System.arraycopy(rsp, 0, crcData, 3, responseLen);
            byte[] tmp = new byte[4];
            CaldeRioUtils.updateCrc32(tmp, crcData, 0, crcData.length);
            // The four received bytes must match the computed CRC-32 byte for byte, so both sides
            // must write it in the same byte order.
            if (!Arrays.equals(crc, tmp)) {
                CaldeRioLogger.info("crc : " + HexUtils.bytesToHexWithLength(crc, 4));
                CaldeRioLogger.info("tmp : " + HexUtils.bytesToHexWithLength(tmp, 4));
                CaldeRioLogger.info("crcData : EL_RKI_SERVER_RET_COMM_RECV_ERR");
                return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);
            }

            // The command byte stays at index 0 so the caller can match the reply to its request,
            // and the payload follows it.
            byte[] rspData = new byte[responseLen + 1];
            rspData[0] = cmd[0];
            System.arraycopy(rsp, 0, rspData, 1, responseLen);
            CaldeRioLogger.debug("rspData : " + HexUtils.bytesToHexWithLength(rspData, rspData.length - 1));
            return new CommResult(EL_RKI_SERVER_SUCCESS, rspData);
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
            // A CommException with error code 4 is reported as disconnected, which RkiConnector
            // uses to reconnect and resend. Every other exception becomes a receive error.
            if (e instanceof CommException && ((CommException) e).getErrCode() == 4) {
                CaldeRioLogger.info("onRecv : EL_RKI_SERVER_RET_COMM_DISCONNECTED");
                return new CommResult(EL_RKI_SERVER_RET_COMM_DISCONNECTED, null);
            }
            CaldeRioLogger.info("onRecv : EL_RKI_SERVER_RET_COMM_RECV_ERR" + e.getMessage());
            return new CommResult(EL_RKI_SERVER_RET_COMM_RECV_ERR, null);

        }
    }

    public void close() {
        try {
            CaldeRioLogger.info("onClose");
            // Ends the SslComm session. Any exception is logged rather than thrown.
            SslComm.disconnect();
        } catch (Exception e) {
            CaldeRioLogger.error("onClose : " + e);
        }
    }

    /**
     * SUCCESS
     */
    public static final int EL_RKI_SERVER_SUCCESS = 0;

    /**
     * EL : CONNECTION FAILED
     */
    public static final int EL_RKI_SERVER_RET_CONNECTION_FAILED = 1201;

    /**
     * EL : CERTIFICATE FILE ERROR
     */
    public static final int EL_RKI_SERVER_RET_CERT_FILE_ERR = 1202;

    /**
     * EL : COMMUNICATION TIMEOUT
     */
    public static final int EL_RKI_SERVER_RET_COMM_TIMEOUT = 303;
    /**
     * EL : COMMUNICATION NET ERROR
     */
    public static final int EL_RKI_SERVER_RET_COMM_NET_ERR = 305;
    /**
     * EL : COMMUNICATION Disconnected
     */
    public static final int EL_RKI_SERVER_RET_COMM_DISCONNECTED = 307;
    /**
     * EL : COMMUNICATION CHANNEL DISCONNECT
     */
    public static final int EL_RKI_SERVER_RET_COMM_DISCONNECT = 308;
    /**
     * EL : COMMUNICATION Send error
     */
    public static final int EL_RKI_SERVER_RET_COMM_SEND_TIMEOUT = 309;
    /**
     * EL : COMMUNICATION Recv error
     */
    public static final int EL_RKI_SERVER_RET_COMM_RECV_ERR = 310;

    /**
     * Invalid parameter
     */
    public static final int EL_RKI_SERVER_RET_PARAM_INVALID = 602;
}
