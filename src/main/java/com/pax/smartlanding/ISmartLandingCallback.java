/*
 * Host hooks that SmartLandingApi forwards to: device parameters, init and teardown, app install
 * and uninstall, reboot and RKI handling, with int status returns where not void.
 */
package com.pax.smartlanding;

public interface ISmartLandingCallback {

    /**
     * Download progress report; SmartLandingApi.onProgress passes its arguments through unchanged.
     */
    void onDownloadProcess(String filename, String fileId, int code, int totalLength, int downloadLength, String errorMsg);

    /**
     * 当前设备参数
     *
     * @return 当前设备参数
     */
    String onGetDevParm(String key);

    /**
     * 初始化
     */
    int onInit();

    /**
     * 反初始化
     */
    int onFinish();

    /**
     * 安装应用
     */
    int onInstall(String appName, int svrPort, String taskId);

    /**
     * 卸载应用
     */
    int onUninstall(int svrPort, String taskId);

    /**
     * 重启设备
     */
    void onReboot();

    /**
     * 处理 RKI
     */
    int onProcessRKI(String params, int paramLen);
}
