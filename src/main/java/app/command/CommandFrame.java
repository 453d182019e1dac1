package app.command;

import java.util.Arrays;

/**
 * One command exchange. A request is built from group, code and payload, and getData gives the
 * bytes to send: [group][code][payload]. A response is filled with setData from the raw reply
 * [group][code][status, 2 bytes big endian][payload]; getData then gives the payload and
 * getRetCode the status. A local failure is set with setErrorCode; the return code and the error
 * code are one value, and a frame that was never filled reads as a failure (-1).
 */
public class CommandFrame {

    private byte[] data;
    private int retCode = -1;

    public CommandFrame() {
    }

    public CommandFrame(byte group, byte code) {
        this(group, code, null);
    }

    public CommandFrame(byte group, byte code, byte[] payload) {
        int len = payload == null ? 0 : payload.length;
        data = new byte[2 + len];
        data[0] = group;
        data[1] = code;
        if (len > 0) {
            System.arraycopy(payload, 0, data, 2, len);
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Parses a raw reply; one shorter than its 4-byte header leaves the frame unfilled.
     */
    public void setData(byte[] raw) {
        if (raw == null || raw.length < 4) {
            data = null;
            return;
        }
        retCode = ((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF);
        data = Arrays.copyOfRange(raw, 4, raw.length);
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getErrorCode() {
        return retCode;
    }

    public void setErrorCode(int errorCode) {
        this.retCode = errorCode;
    }
}
