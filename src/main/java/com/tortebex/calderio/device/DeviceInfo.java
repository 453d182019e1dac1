package com.tortebex.calderio.device;

/**
 * A terminal the SDK can connect to, and how.
 * <ul>
 * <li>BLUETOOTH: the identifier is the device's address.</li>
 * <li>USB: the identifier is the UsbDevice id; vendor id, product id and name come from the listing.</li>
 * <li>TCP: ip and port (1024..65535); the identifier must not be empty.</li>
 * <li>SERIAL_PORT: the file descriptor is the device path, attr its setting, such as "115200,8,e,1".</li>
 * </ul>
 */
public class DeviceInfo {

    public enum CommType { BLUETOOTH, USB, TCP, IPC, SERIAL_PORT, CUSTOM_COMM }

    private final CommType commType;
    private String deviceName;
    private String identifier;
    private int vendorId;
    private int productId;
    private String ip;
    private int port;
    private String fileDescriptor;
    private String attr;

    public DeviceInfo(CommType commType) {
        this.commType = commType;
    }

    public DeviceInfo(CommType commType, String deviceName, String identifier) {
        this.commType = commType;
        this.deviceName = deviceName;
        this.identifier = identifier;
    }

    public CommType getCommType() {
        return commType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFileDescriptor() {
        return fileDescriptor;
    }

    public void setFileDescriptor(String fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" + commType + ", name=" + deviceName + ", id=" + identifier + ", vid=" + vendorId
                + ", pid=" + productId + ", ip=" + ip + ", port=" + port + ", fd=" + fileDescriptor + ", attr=" + attr + "}";
    }
}
