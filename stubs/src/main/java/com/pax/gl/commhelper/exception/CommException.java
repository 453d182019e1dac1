package com.pax.gl.commhelper.exception;

/**
 * Replacement of the outside communication library's link error: a code and a message.
 */
public class CommException extends Exception {

    public static final int CONNECT_ERROR = 1;
    public static final int SEND_ERROR = 2;
    public static final int RECV_ERROR = 3;
    /** The link was lost. */
    public static final int DISCONNECTED = 4;

    private final int errCode;

    public CommException(int errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return getMessage();
    }
}
