/*
 * Drives remote key injection between a payment terminal, reached over IPC or a byte link, and a
 * key server session held in an RkiConnector. Each public flow (bind, rebind, unbind, key
 * download) follows the same pattern: the terminal is asked for data through sendCommand, those
 * bytes go to the server, and the server's reply is passed back to the terminal. sendCommand
 * frames the payload into numbered packets and splits it when needed. sendToDevice adds a length
 * prefix and sends the result by the route that transmit picks from the device type. setDevice
 * must run before any terminal command, and connect before any server phase; every reported error
 * closes the server session.
 */
package com.tortebex.calderio.connection;

import android.content.Context;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.Transmit.CommResult;
import com.tortebex.calderio.Transmit.RkiConnector;
import com.tortebex.calderio.api.CaldeRioSdkManager;
import com.tortebex.calderio.api.ResponseCode;
import com.tortebex.calderio.command.PhaseCommands;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.util.CaldeRioLogger;
import com.tortebex.calderio.util.CaldeRioUtils;
import com.tortebex.calderio.util.CmdPayloadUtils;
import com.tortebex.calderio.util.HexUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bft.BftManager;
import app.bft.CaldeRioClient;
import app.codec.ProtocolHost;
import app.command.CommandFrame;
import app.command.CommandInfo;

/**
 * RkiHandler handles the remote key injection process between the PAX terminal and the RKI server.
 */

public class RkiHandler {
    /**
     * Used to reach the SDK manager's connection state, the IPC client and the RkiConnector.
     */
    private final Context             context;
    /**
     * deviceInfo, comm and protocolHost are set only by setDevice. transmit reads deviceInfo to
     * choose the route, and comm and protocolHost are used only on the non-IPC route.
     */
    private       DeviceInfo          deviceInfo;
    private       IComm               comm;
    private       ProtocolHost       protocolHost;
    private final IRKIStatusListener statusListener;
    /**
     * Created by connect and set to null by disconnect, which reportError also calls. After any
     * reported failure, connect must run again before the next server phase.
     */
    private       RkiConnector             rkiConnector;
    /**
     * Display names keyed by the certificate types 4 to 6 that getCertList iterates over.
     */
    private static final Map<Integer, String> certNames = new HashMap<Integer, String>();

    public RkiHandler(Context context, IRKIStatusListener statusListener) {
        this.statusListener = statusListener;
        this.context = context;
    }

    /**
     * Shows an error to the listener and returns rspCode, not errorCode, so callers get the
     * underlying code. For example, a failed DNS lookup in connect calls reportError(1409, 602,
     * null) and returns 602.
     */
    private int reportError(int errorCode, int rspCode, ByteArrayOutputStream outStream) {
        String status;
        // The server session is closed on every error path, before anything is displayed.
        disconnect();
        // When the terminal returned bytes, they are shown as the message. Otherwise the text is
        // built from the two code descriptions, with rspCode appended.
        if (outStream != null && outStream.size() != 0) {
            status = CmdPayloadUtils.buildStatusMessage(outStream.toString());
            statusListener.onDisplayStatus(status);
        }
        else {
            status = ResponseCode.getRespCodeMsg(rspCode) + "\n" + ResponseCode.getRespCodeMsg(errorCode) + " : " + rspCode;
            statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(status));
        }
        return rspCode;
    }

    static {
        certNames.put(4, "DA Cert");
        certNames.put(5, "DE Cert");
        certNames.put(6, "RKIAK Cert");
    }

    /**
     * Looks up a tag in a list of entries (tag byte, 2-byte little-endian length, value).
     * Returns the value length, -1 if the value does not fit into outData, -2 if the tag is not found.
     */
    public static int findTlvTag(int inLen, byte[] inData, byte tag, int maxOutLen, byte[] outData, int[] offset) {
        int length;

        byte[] remain = inData;
        int currentOffset = 0;

        // Each entry is 3 header bytes plus its value. For input 01 02 00 AA BB 1C 01 00 CC and
        // tag 0x1C, the first entry has length 2, so currentOffset becomes 5. The second entry
        // matches, returning 1 with offset[0] = 5.
        while (currentOffset + 3 <= inLen) {
            // Little-endian length: the low byte is at index 1 and the high byte at index 2.
            length = (remain[1] & 0xFF) + (remain[2] << 8);
            if (length + 3 > inLen) {
                break;
            }

            if(remain[0] == tag) {
                if (outData != null) {
                    if (length > maxOutLen) {
                        return -1;
                    }
                    // With outData null, only the length and offset are reported; appendCertInfo
                    // uses this to slice the value itself.
                    System.arraycopy(remain, 3, outData, 0, length);
                }
                if (offset != null) {
                    offset[0] = currentOffset;
                }
                return length;
            }
            currentOffset += 3 + length;
            // remain is re-sliced so that index 0 is always the current tag, while currentOffset
            // keeps the position within inData for offset[0].
            remain = Arrays.copyOfRange(remain, 3 + length, remain.length);
        }
        return -2;
    }

    /**
     * Finds content as hex text inside the stream's bytes and takes the bytes from there on. It
     * then reads a DER-style length at index 3 and returns that many bytes following the length
     * field, or null when content is absent or the length form is not supported.
     */
    public static byte[] extractDerContent(String content, ByteArrayOutputStream outStream) {
        byte[] iData = outStream.toByteArray();
        String certHexStr = HexUtils.bytesToHex(iData);

        if (certHexStr.contains(content)) {
            int startIndex = certHexStr.indexOf(content);
            String derData = certHexStr.substring(startIndex);
            byte[] data = HexUtils.hexToBytes(derData);
            int dataLength;
            int iLen;
            int iNum;
            iLen = data[3] & 0xFF;
            // Short form: the byte itself is the length and the value starts at index 4.
            if(iLen <= 0x80) {
                iNum = 1;
            }
            else if(iLen == 0x81) {
                // 0x81 form: one length byte follows, so the value starts at index 5.
                iNum = 2;
                iLen = data[3 + iNum - 1] & 0xFF;
            }
            else if(iLen == 0x82) {
                iNum = 3;
                // 0x82 form: a two-byte big-endian length follows. For example, 82 01 2C gives 300
                // and the value starts at index 6.
                iLen = ((data[3 + iNum - 2] << 8) & 0xFF00) | (data[3 + iNum -1] & 0xFF);
            }
            else {
                return null;
            }
            CaldeRioLogger.info("iLen : " + iLen);
            dataLength = iLen;
            byte[] derContent = new byte[dataLength];
            System.arraycopy(data, iNum + 3, derContent, 0, dataLength);
            return derContent;
        } else {
            return null;
        }
    }

    /**
     * Parses the certificate of type reqType out of a terminal response and adds its version,
     * validity dates, issuer and subject to statusCode. Returns -1 for empty input, 1421 when the
     * tag is missing or parsing fails, and 0 on success.
     */
    private int appendCertInfo(final JSONObject statusCode, final int reqType, ByteArrayOutputStream outStream, StringBuilder mStoreOut) {
        if(outStream == null || outStream.size() == 0) {
            return -1;
        }
        if(mStoreOut == null) {
            return -1;
        }
        CertificateFactory certificateFactory;
        InputStream is;
        byte[] firstCert;
        int certTagId;
        int[] certOffset;

        firstCert = extractDerContent("", outStream);
        certOffset = new int[1];
        certOffset[0] = 0;

        // tag of the requested certificate in the terminal response
        switch (reqType) {
            // Types 4, 5 and 6 map to the entry tags 1, 28 and 31. Any other type gives -1, which
            // is cast to the byte 0xFF for the search.
            case 0x4:
                certTagId = 1;
                break;
            case 0x5:
                certTagId = 28;
                break;
            case 0x6:
                certTagId = 31;
                break;
            default:
                certTagId = -1;
                break;
        }

        // Passing null as outData makes findTlvTag report only the length and offset without
        // copying.
        int len = findTlvTag(firstCert.length, firstCert, (byte) certTagId, 0, null, certOffset);
        System.out.println(len + " " + certOffset[0]);
        if (len < 0) {
            // the answer holds no certificate of the requested type
            return 1421;
        }

        // Skips the 3-byte entry header at the found offset, so certData holds exactly the DER
        // certificate bytes.
        byte[] certData = Arrays.copyOfRange(firstCert, 3 + certOffset[0], 3 + certOffset[0] + len);
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");

            CaldeRioLogger.info("data : " + HexUtils.bytesToHex(certData));
            is = new ByteArrayInputStream(certData);
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
            return 1421;
        }
        try {
            try {
                X509Certificate theCert = (X509Certificate) certificateFactory.generateCertificate(is);
                CmdPayloadUtils.putIfValid(statusCode, "Version", theCert.getVersion());
                CmdPayloadUtils.putIfValid(statusCode, "", theCert.getSerialNumber());
                Date certStartDate = theCert.getNotBefore();
                Date certExpiryDate = theCert.getNotAfter();
                // Validity dates are written as year-month-day in the default time zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                CmdPayloadUtils.putIfValid(statusCode, "startDate", df.format(certStartDate));
                CmdPayloadUtils.putIfValid(statusCode, "expiry", df.format(certExpiryDate));
                CmdPayloadUtils.putIfValid(statusCode, "issueName", theCert.getIssuerDN());
                CmdPayloadUtils.putIfValid(statusCode, "SubjectName", theCert.getSubjectDN());
            } finally {
                // The stream is closed even when parsing throws, and the outer catch then maps the
                // failure to 1421.
                is.close();
            }

            return 0;
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
            return 1421;
        }
    }

    /**
     * Sends data to the terminal in packets (eof flag, sequence, 2-byte length, data).
     * Data longer than 5000 bytes is split; after the last packet acknowledgements are
     * sent until the terminal reports the final status.
     */
    private int sendCommand(CommandInfo.CommandId id, byte[] inData, ByteArrayOutputStream outStream) {
        // 310 is the code for bad arguments and malformed replies throughout this method.
        if (inData == null || outStream == null) {
            return 310;
        }
        CaldeRioLogger.info("send To Terminal all datas : " + HexUtils.bytesToHex(inData));
        int iOffset = 0;

        int seq = 1;
        byte[] dataSend;
        int eof = 0;
        int recAck = 0;
        int status = 0;
        int i;
        ByteArrayOutputStream sendOutStream;
        while(true) {
            // Once the last data packet has gone out and the terminal has not reported the final
            // status, a one-byte acknowledgement carrying the last received sequence is sent, to
            // pull the next reply part.
            if (eof == 1 && status == 0) {
                dataSend = new byte[1];
                dataSend[0] = (byte) recAck;
            } else {
                // Payloads above 5000 bytes are sent in chunks. iOffset advances by each chunk's
                // size, and eof becomes 1 with the chunk that reaches the end.
                if (inData.length > 5000) {
                    ByteArrayOutputStream sendOutStream1 = new ByteArrayOutputStream();
                    try {
                        this.splitSendBuffer(inData, iOffset, sendOutStream1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 310;
                    }

                    byte[] sendData = sendOutStream1.toByteArray();
                    iOffset += sendData.length;
                    if (iOffset < inData.length) {
                        eof = 0;
                    } else {
                        eof = 1;
                    }
                    dataSend = new byte[sendData.length + 4];
                    dataSend[0] = (byte) eof;
                    dataSend[1] = (byte) seq;
                    // The header's length is big-endian. For a 3000-byte payload the packet is 01
                    // 01 0B B8 followed by the data, since 3000 = 11 × 256 + 184.
                    dataSend[2] = (byte) ((sendData.length / 256) & 0xFF);
                    dataSend[3] = (byte) ((sendData.length % 256) & 0xFF);
                    System.arraycopy(sendData, 0, dataSend, 4, sendData.length);
                } else {
                    eof = 1;
                    byte[] bSendData = new byte[inData.length];
                    System.arraycopy(inData, 0, bSendData, 0, inData.length);
                    dataSend = new byte[bSendData.length + 4];
                    dataSend[0] = (byte) eof;
                    dataSend[1] = (byte) seq;
                    dataSend[2] = (byte) ((bSendData.length / 256) & 0xFF);
                    dataSend[3] = (byte) ((bSendData.length % 256) & 0xFF);
                    System.arraycopy(bSendData, 0, dataSend, 4, bSendData.length);
                }
            }

            // Holds the raw reply of this round only; after a failed send, its contents become the
            // caller's output.
            sendOutStream = new ByteArrayOutputStream();
            sendOutStream.reset();
            CaldeRioLogger.info(id.toString() + " : len=" + dataSend.length + " data: " + HexUtils.bytesToHex(dataSend));

            i = this.sendToDevice(id, dataSend, sendOutStream);
            if (i != 0 || sendOutStream.size() <= 0) {
                break;
            }
            byte[] recData = sendOutStream.toByteArray();

            int packLength;
            byte[] packData;
            // For intermediate packets, the reply's first byte is the sequence the terminal
            // acknowledged, and the next packet uses that sequence plus one.
            if (eof == 0) {
                seq = recData[0] + 1;
            } else {
                CaldeRioLogger.info("outByte : " + HexUtils.bytesToHex(recData));
                if (recData.length < 4) {
                    return 310;
                }
                // A final reply is laid out as status, sequence, big-endian length and payload.
                // The payload is appended to outStream, so multi-part answers accumulate in order.
                status = recData[0];
                seq = recData[1];
                packLength = ((recData[2] << 8) & 0xFF00) | (recData[3] & 0xFF);
                CaldeRioLogger.info("packLength : " + packLength);
                if (packLength > recData.length - 4) {
                    return 310;
                }
                packData = new byte[packLength];
                System.arraycopy(recData, 4, packData, 0, packLength);
                try {
                    outStream.write(packData);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Status 1 marks the last part and ends the exchange with the result of the last
                // send, which is 0 at this point.
                if (status == 1) {
                    return i;
                }

                recAck = seq;
            }
        }

        try {
            // Reached only when sendToDevice failed or returned nothing. The accumulated payload
            // is replaced by that last raw reply, which reportError later shows as the message
            // when it is not empty.
            outStream.reset();
            outStream.write(sendOutStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return i;
    }

    /**
     * Collects whole DER-length-encoded entries from iOffset on into totalsendStream, up to 5000 bytes;
     * an entry of 5000 bytes or more goes alone.
     */
    private void splitSendBuffer(byte[] requestData, int iOffset, ByteArrayOutputStream totalsendStream) throws IOException {
        // Each entry has 3 header bytes, then a DER-style length at offset 3, so an entry spans 3
        // + iNum + iLen bytes. iOffset is a local copy; sendCommand advances its own offset by the
        // number of bytes written.
        int iLen;
        int iNum;
        while (iOffset < requestData.length) {
            iNum = 0;
            iLen = requestData[iOffset + 3] & 255;
            if(iLen <= 128) {
                iNum = 1;
                CaldeRioLogger.info("0x80 iLen :" + iLen);
            } else if(iLen == 129) {
                iNum = 2;
                // Converts the single length byte through its hex text, which yields its unsigned
                // value.
                iLen = Integer.parseInt(CaldeRioUtils.byteToHex(requestData[iOffset + 3 + iNum - 1]), 16);
                CaldeRioLogger.info("0x81 iLen :" + iLen);
            } else if(iLen == 130) {
                iNum = 3;
                iLen = (requestData[iOffset + 3 + iNum - 2] << 8 & 0xFF00) | requestData[iOffset + 3 + iNum - 1] & 255;
                CaldeRioLogger.info("0x82 iLen  :" + iLen);
                // An entry longer than 5000 bytes is never merged. It ends the chunk if data is
                // already collected; otherwise it is written alone and the chunk ends.
                if(iLen > 5000) {
                    if(totalsendStream.size() > 0) {
                        CaldeRioLogger.info("sendStream = " + totalsendStream.size() + " : " + HexUtils.bytesToHex(totalsendStream.toByteArray()));
                        return;
                    }
                    byte[] bSendData = new byte[iLen + 3 + iNum];
                    System.arraycopy(requestData, iOffset, bSendData, 0, bSendData.length);
                    CaldeRioLogger.info("bSendData = " + bSendData.length + " : " + HexUtils.bytesToHex(bSendData));
                    totalsendStream.write(bSendData);
                    CaldeRioLogger.info("sendStream = " + totalsendStream.size() + " : " + HexUtils.bytesToHex(totalsendStream.toByteArray()));
                    return;
                }
            }
            int entryLen = iLen + 3 + iNum;
            // an entry too long to share a packet goes alone
            if(entryLen + totalsendStream.size() >= 5000 && totalsendStream.size() > 0) {
                break;
            }
            byte[] bSendData = new byte[entryLen];
            System.arraycopy(requestData, iOffset, bSendData, 0, bSendData.length);
            CaldeRioLogger.info("bSendData = " + bSendData.length + " : " + HexUtils.bytesToHex(bSendData));
            totalsendStream.write(bSendData);
            iOffset += entryLen;
            CaldeRioLogger.info("iOffset = " + iOffset);
        }
        CaldeRioLogger.info("sendStream = " + totalsendStream.size() + " : " + HexUtils.bytesToHex(totalsendStream.toByteArray()));
    }

    /**
     * Synchronized so that frames from concurrent callers are not interleaved on the link. Returns
     * 9004 when the SDK reports no connection, 9001 for null arguments, and otherwise the frame's
     * return code.
     */
    private synchronized int sendToDevice(final CommandInfo.CommandId id, byte[] buffer, ByteArrayOutputStream outData) {
        if (!CaldeRioSdkManager.getInstance(context).isConnected()) {
            return 9004;
        }
        if (buffer == null || outData == null) {
            return 9001;
        }


        byte[] data = new byte[buffer.length + 2];
        byte[] length = new byte[2];
        // The packet is prefixed with its length as a big-endian short. For a 5-byte packet the
        // frame data starts with 00 05.
        Convert.shortToByteArray((short) buffer.length, length, 0, Convert.EEndian.BIG_ENDIAN);
        System.arraycopy(length, 0, data, 0, 2);
        System.arraycopy(buffer, 0, data, 2, buffer.length);

        CommandInfo entry = CommandInfo.getCommands().get(id);
        CommandFrame command = new CommandFrame(entry.getGroup(), entry.getCode(), data);
        // Blocks until the reply arrives or the timeout of 10000 passes; any reply data is
        // appended to outData.
        CommandFrame response = transmit(command, 10000);
        byte[] value = response.getData();
        if (value == null || value.length == 0) {
            return response.getRetCode();
        }
        if (value != null && value.length > 0) {
            try {
                CaldeRioLogger.info("getData rsp:" + Convert.bcdToStr(value));
                outData.write(value);
            } catch (IOException e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }
        return response.getRetCode();
    }

    private CommandFrame transmit(CommandFrame request, int i32Timeout) {
        // IPC devices go through the shared client; all others use the link and protocol host
        // supplied by setDevice.
        if (deviceInfo.getCommType() == DeviceInfo.CommType.IPC) {
            return CaldeRioClient.getInstance(context).sendCommand(request, i32Timeout);
        } else {
            return BftManager.sendAndReceive(comm, protocolHost, request, i32Timeout);
        }

    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public RkiHandler setDevice(DeviceInfo deviceInfo, IComm comm, ProtocolHost protocolHost) {
        this.deviceInfo = deviceInfo;
        this.comm = comm;
        this.protocolHost = protocolHost;
        return this;
    }

    /**
     * Resolves the host name when it is not already an IP address, then opens the server session
     * that the bind, rebind, unbind and download phases use. Lookup failures return 602 through
     * reportError; otherwise 0 is returned whatever the connector's own result.
     */
    public int connect(final String hostAddress, String port, String[] certFiles) {
        String hostIP = "";
        if (CaldeRioUtils.isIpAddress(hostAddress)) {
            hostIP = hostAddress;
            CaldeRioLogger.info("hostURL :" + hostAddress);
        }
        else {
            // A network check is made only when a name must be resolved; a literal IP address
            // skips it.
            if (!statusListener.isNetworkEnable()) {
                CaldeRioLogger.error("Network Isn't Enable ");
                return reportError(1409, 602, null);
            }
            try {
                hostIP = CaldeRioUtils.resolveHostAddress(hostAddress);
                CaldeRioLogger.info("hostIP :" + (TextUtils.isEmpty(hostIP) ? "null" : hostIP));
            } catch (Exception e) {
                CaldeRioLogger.error("getIPAddress error");
                return reportError(1409, 602, null);
            }
        }
        rkiConnector = new RkiConnector(this.context, hostIP, port, certFiles, statusListener);
        rkiConnector.connect(true);
        return 0;
    }

    /**
     * Gets the list of installed certificates.
     */
    public int getCertList(StringBuffer certList) {
        // Builds a JSON object with a certList array of one entry per certificate type 4 to 6.
        // Each entry's statusMessage is "Error" on a failed command or parse, "Null" for an empty
        // answer, and an empty string on success. Always returns 0.
        StringBuilder certStr;
        String statusCode;

        if(certList == null) {
            certList = new StringBuffer();
        }
        JSONObject jsonCertList = new JSONObject();
        JSONArray array = new JSONArray();
        for(int i32CertType = 4; i32CertType < 7; ++i32CertType) {
            JSONObject jsonCertInfo = new JSONObject();
            CmdPayloadUtils.putIfValid(jsonCertInfo, "certType", certNames.get(i32CertType));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] requestData = new byte[5];
            certStr = new StringBuilder();
            // The request is three zero bytes, 0x01 and the certificate type, which fits one
            // packet.
            System.arraycopy(new byte[3], 0, requestData, 0, 3);
            requestData[3] = 0x1;
            requestData[4] = (byte) (i32CertType & 0xFF);
            outStream.reset();

            int ret = this.sendCommand(CommandInfo.CommandId.CMD_RKI_GET_RKI_CERT, requestData, outStream);
            if(ret != 0) {
                statusCode = "Error";
                CmdPayloadUtils.putIfValid(jsonCertInfo, "statusMessage", statusCode);
            } else if(outStream.size() == 0) {
                statusCode = "Null";
                CmdPayloadUtils.putIfValid(jsonCertInfo, "statusMessage", statusCode);
            } else {
                ret = this.appendCertInfo(jsonCertInfo, i32CertType, outStream, certStr);
                if(ret == 0) {
                    CmdPayloadUtils.putIfValid(jsonCertInfo, "statusMessage", "");
                } else {
                    statusCode = "Error";
                    CmdPayloadUtils.putIfValid(jsonCertInfo, "statusMessage", statusCode);
                }
            }
            array.put(jsonCertInfo);
        }
        CmdPayloadUtils.putIfValid(jsonCertList, "certList", array);
        certList.append(jsonCertList.toString());
        return 0;
    }

    /**
     * Inject the acquired key to the terminal
     */
    public int injectOfflineKey(byte[] buffer) {
        // Wraps the key in an entry of three zero bytes, 0x82 and a two-byte big-endian length,
        // the same layout splitSendBuffer reads. A 300-byte key therefore gets the header 00 00 00
        // 82 01 2C.
        ByteArrayOutputStream outData = new ByteArrayOutputStream();
        byte[] dataSend = new byte[buffer.length + 6];
        System.arraycopy(new byte[3], 0, dataSend, 0, 3);
        dataSend[3] = (byte) 0x82;
        dataSend[4] = (byte) ((buffer.length / 256) & 0xFF);
        dataSend[5] = (byte) ((buffer.length % 256) & 0xFF);
        System.arraycopy(buffer, 0, dataSend, 6, buffer.length);

        int cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_INJECT_OFFLINE_KEY,  dataSend, outData);
        if (cmdResult != 0) {
            return reportError(1432, cmdResult, outData);
        }
        return 0;
    }

    /**
     * Three rounds: the terminal's bind certificate goes to server phase one, and the server reply
     * goes back to the terminal for its auth data. That data goes to server phase two, and the
     * second server reply is sent to the terminal to bind it. Terminal failures pass the
     * terminal's output to reportError, while server failures pass null so the code text is shown.
     */
    public int bind() {
        statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Bind Phase 1\n Please Wait..."));
        byte[] requestData = new byte[1];
        requestData[0] = 0x00;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        int cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_BIND_CERT,  requestData, outStream);
        if (cmdResult != 0) {
            return reportError(1401, cmdResult, outStream);
        } else {
            CommResult rkiRsp = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_BIND_PHASE_ONE), outStream.toByteArray());
            if (rkiRsp.getCode() != 0) {
                return reportError(1401, rkiRsp.getCode(), null);
            } else {

                statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Bind Phase 2\n Please Wait..."));
                ByteArrayOutputStream outStream2 = new ByteArrayOutputStream();

                cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_BIND_AUTH_DATA,  rkiRsp.getData(), outStream2);
                if (cmdResult != 0) {
                    return reportError(1402, cmdResult, outStream2);
                } else {
                    CommResult rkiRsp2 = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_BIND_PHASE_TWO), outStream2.toByteArray());

                    if (rkiRsp2.getCode() != 0) {
                        return reportError(1402, rkiRsp2.getCode(), null);
                    }
                    else {
                        ByteArrayOutputStream outStream3 = new ByteArrayOutputStream();
                        cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_BIND_DEVICE, rkiRsp2.getData(), outStream3);
                        if (cmdResult != 0) {
                            return reportError(1402, cmdResult, outStream3);
                        }
                        else {
                            return cmdResult;
                        }
                    }
                }
            }
        }
    }

    /**
     * On success the terminal's status payload is left in the caller's outStream; on failure the
     * session is also closed by reportError.
     */
    public int getBindStatus(ByteArrayOutputStream outStream) {
        byte[] requestData = new byte[1];
        requestData[0] = 0x00;

        int cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_BIND_STATUS,  requestData, outStream);
        if (cmdResult != 0) {
            return reportError(1408, cmdResult, outStream);
        } else {
            return 0;
        }
    }

    /**
     * Same three-round pattern as bind, with 1405 for the first round and 1406 afterwards, ending
     * with the key injection.
     */
    public int downloadKey() {
        statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Download Key 1\n Please Wait..."));
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] requestData = new byte[1];
        requestData[0] = 0x00;
        outStream.reset();

        int cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_DOWNLOAD_KEY_CERT,  requestData, outStream);
        if (cmdResult != 0) {
            return reportError(1405, cmdResult, outStream);
        } else {
            CommResult rkiRsp = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_KEY_DOWNLOAD_PHASE_ONE), outStream.toByteArray());
            if (rkiRsp.getCode() != 0) {
                return reportError(1405, rkiRsp.getCode(), null);
            } else {

                statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Download Key 2\n Please Wait..."));
                ByteArrayOutputStream outStream2 = new ByteArrayOutputStream();

                cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_DOWNLOAD_KEY_AUTH_DATA,  rkiRsp.getData(), outStream2);
                if (cmdResult != 0) {

                    return reportError(1406, cmdResult, outStream2);
                } else {
                    CommResult rkiRsp2 = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_KEY_DOWNLOAD_PHASE_TWO), outStream2.toByteArray());

                    if (rkiRsp2.getCode() != 0) {
                        return reportError(1406, rkiRsp2.getCode(), null);
                    } else {
                        ByteArrayOutputStream outStream3 = new ByteArrayOutputStream();
                        cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_INJECT_KEY, rkiRsp2.getData(), outStream3);
                        // 1417 from the injection is returned directly, without reportError, so no
                        // message is shown and the server session stays open.
                        if (cmdResult == 1417) {
                            return cmdResult;
                        } else if (cmdResult != 0) {
                            return reportError(1406, cmdResult, outStream3);
                        } else {
                            statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Load Key Success"));
                            return cmdResult;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same three-round pattern as bind, using the rebind commands and the codes 1403 and 1404.
     */
    public int rebind() {
        statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("ReBind Phase 1\n Please Wait..."));
        byte[] requestData = new byte[1];
        requestData[0] = 0x00;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        int cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_REBIND_CERT,  requestData, outStream);
        if (cmdResult != 0) {
            return reportError(1403, cmdResult, outStream);
        } else {
            CommResult rkiRsp = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_REBIND_PHASE_ONE), outStream.toByteArray());
            if (rkiRsp.getCode() != 0) {
                return reportError(1403, rkiRsp.getCode(), null);
            } else {

                statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("ReBind Phase 2\n Please Wait..."));
                ByteArrayOutputStream outStream2 = new ByteArrayOutputStream();

                cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_REBIND_AUTH_DATA,  rkiRsp.getData(), outStream2);
                if (cmdResult != 0) {
                    return reportError(1404, cmdResult, outStream2);
                } else {
                    CommResult rkiRsp2 = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_REBIND_PHASE_TWO), outStream2.toByteArray());

                    if (rkiRsp2.getCode() != 0) {
                        return reportError(1404, rkiRsp2.getCode(), null);
                    }
                    else {
                        ByteArrayOutputStream outStream3 = new ByteArrayOutputStream();
                        cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_REBIND_DEVICE, rkiRsp2.getData(), outStream3);
                        if (cmdResult != 0) {
                            return reportError(1404, cmdResult, outStream3);
                        }
                        else {
                            return cmdResult;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same three-round pattern as bind, using the unbind commands and the codes 1430 and 1431.
     */
    public int unbind() {
        statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("UnBind Phase 1\n Please Wait..."));
        byte[] requestData = new byte[1];
        requestData[0] = 0x00;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        int cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_UNBIND_CERT,  requestData, outStream);
        if (cmdResult != 0) {
            return reportError(1430, cmdResult, outStream);
        } else {
            CommResult rkiRsp = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_UNBIND_PHASE_ONE), outStream.toByteArray());
            if (rkiRsp.getCode() != 0) {
                return reportError(1430, rkiRsp.getCode(), null);
            } else {
                statusListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("UnBind Phase 2\n Please Wait..."));
                ByteArrayOutputStream outStream2 = new ByteArrayOutputStream();

                cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_GET_UNBIND_AUTH_DATA,  rkiRsp.getData(), outStream2);
                if (cmdResult != 0) {
                    return reportError(1431, cmdResult, outStream2);
                } else {
                    CommResult rkiRsp2 = rkiConnector.sendCommand(PhaseCommands.getCommands().get(PhaseCommands.PhaseCommand.CMD_RKI_UNBIND_PHASE_TWO), outStream2.toByteArray());

                    if (rkiRsp2.getCode() != 0) {
                        return reportError(1431, rkiRsp2.getCode(), null);
                    }
                    else {
                        ByteArrayOutputStream outStream3 = new ByteArrayOutputStream();
                        cmdResult = sendCommand(CommandInfo.CommandId.CMD_RKI_UNBIND_DEVICE, rkiRsp2.getData(), outStream3);
                        if (cmdResult != 0) {
                            return reportError(1431, cmdResult, outStream3);
                        }
                        else {
                            return cmdResult;
                        }
                    }
                }
            }
        }
    }

    /**
     * Disconnect the server session.
     */
    public void disconnect() {
        // Calling this with no session open does nothing, so it may run more than once; connect
        // must follow before any further server phase.
        if (rkiConnector != null) {
            rkiConnector.close();
        }
        rkiConnector = null;
    }
}
