package com.tortebex.calderio.Transmit;

/**
 * Receives the outcome of CommChannel.connect. RkiConnector passes null to onSuccess.
 */
public interface ConnectCallback {
    /**
     * 返回network是否可用
     *
     * @return true:可用   false:不可用
     */
    public boolean isNetworkEnable();

    /**
     * 连接成功
     */
    public void onSuccess(byte[] info);

    /**
     * 连接失败
     *
     * @param errCode Error Code
     */
    public void onFailure(int errCode);

}
