/*
 * Drives package installation on a connected device from SmartLanding callbacks. onGetDevParm
 * queries the device configuration once and caches it in deviceParams. Its downloadDir entry later
 * lets onDownloadProcess unpack the downloaded package and fill fileInfos, testMode and infoValid.
 * onInstall then uses these values to decide, file by file, whether to skip, version-check and
 * push each file to the device, and onProcessRKI hands key files to the SDK. The clear key resets
 * the cached device and package state for the next session.
 */
package app.calderio.core;

import android.net.Uri;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.util.Log;

import com.pax.smartlanding.ISmartLandingCallback;
import com.tortebex.calderio.api.ResponseCode;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.FileDownloadListener;
import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.util.CaldeRioLogger;
import com.tortebex.calderio.util.CmdPayloadUtils;
import com.tortebex.calderio.util.FileUtils;
import com.tortebex.calderio.util.ZipUtils;
import com.tortebex.calderio.util.tlv.TLVUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Bridges SmartLanding callbacks to the CaldeRio device: gathers device parameters, reads the
 * package's FileInfo.json and sys_cap.p, then installs files on the connected device.
 */
class SmartLandingCallback implements ISmartLandingCallback {

    final CaldeRioSdk sdk;

    final HashMap<String, String[]> fileInfos;  // File name, <original name, version>

    /**
     * Device values keyed by names such as sn, model and downloadDir. onGetDevParm fills it
     * lazily, and only its clear key empties it.
     */
    final HashMap<String, String> deviceParams;

    /**
     * Created in onInit. Before that both are null, and onInstall and onProcessRKI pass them on as
     * they are.
     */
    FileDownloadListener downloadListener;
    IRKIStatusListener rkiStatusListener;

    /**
     * Name of the first file reported with code 0 whose name contains neither monitor nor bin. It
     * selects the package to unpack and is reset only by clear.
     */
    String downloadFileName;
    /**
     * True while the next code-0 progress report should show a Download header. It goes false
     * after the header is shown and back to true on code 1.
     */
    Boolean downloadStarted;

    /**
     * testMode stays true until sys_cap.p from an unpacked package decides it. infoValid likewise
     * stays true until a package is checked, so installs are not blocked before then.
     */
    boolean testMode;
    boolean infoValid;

    SmartLandingCallback(final CaldeRioSdk sdk) {
        this.sdk = sdk;
        this.fileInfos = new HashMap<>();
        this.deviceParams = new HashMap<>();
        this.downloadFileName = null;
        this.downloadStarted = true;
        this.testMode = true;
        this.infoValid = true;
    }

    /**
     * Builds the two listener adapters used by onInstall and onProcessRKI, then returns 0.
     */
    @Override
    public int onInit() {
        Log.d("SmartLanding Callback", "onInit");
        CaldeRioLogger.debug("SmartLanding Callback: onInit");

        downloadListener = new DownloadProgressAdapter(this);
        rkiStatusListener = new RkiStatusAdapter(this);

        return 0;
    }

    /**
     * Reports progress to the sync listener and, on code 2, unpacks the selected package to read
     * its metadata. Codes 0, 1 and 2 each trigger extra steps below; other codes only update the
     * progress counts and error text.
     */
    @Override
    public void onDownloadProcess(String fileName, String fileId, int code, int totalLength, int downLoadLength, String errorMsg) {
        CaldeRioLogger.debug("SmartLanding Callback: onDownloadProcess. fileName: " + fileName + " fileId: " + fileId + " code: " + code + " totalLength: " + totalLength + " downloadLength: " + downLoadLength + " errorMsg: " + errorMsg);

        // Shows the Download header once per file, since downloadStarted goes false here and
        // returns to true only on code 1.
        if (downloadStarted && code == 0) {
            sdk.syncListener.onDisplayStatus("Download " + fileName);
            downloadStarted = false;
        }

        sdk.syncListener.onDownloadStatus(downLoadLength, totalLength);

        if (code == 1) {
            sdk.syncListener.onDisplayStatus("Download success");
            downloadStarted = true;
        }

        if (errorMsg != null && !errorMsg.trim().isEmpty()) {
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(errorMsg));
        }

        // Example: code-0 reports for monitor.zip, then app.zip, then data.zip pick app.zip.
        // monitor.zip is excluded by name, and later names are ignored once one is held.
        if (code == 0 && downloadFileName == null && !fileName.contains("monitor") && !fileName.contains("bin")) {
            downloadFileName = fileName;
            CaldeRioLogger.debug("SmartLanding onDownload: " + downloadFileName);
        }

        // Nothing more is done until a package name has been chosen.
        if (downloadFileName == null) {
            return;
        }

        // downloadDir exists only after onGetDevParm has filled deviceParams, so the package is
        // unpacked only if the device was queried first.
        if (code == 2 && deviceParams.get("downloadDir") != null) {

            String downloadDir = deviceParams.get("downloadDir");
            // The package is read from downloadDir/download/downloadFileName and unpacked into
            // downloadDir/download/temp, which is deleted afterwards.
            File tempDir = new File(downloadDir + File.separator + "download" + File.separator + "temp");

            try (InputStream fis = new FileInputStream(downloadDir + File.separator + "download" + File.separator + downloadFileName)) {
                CaldeRioLogger.debug("SmartLanding onDownload zip:" + downloadDir + File.separator + "download" + File.separator + downloadFileName);

                boolean unzipSuccess = ZipUtils.unzip(fis, tempDir);

                if (unzipSuccess) {
                    String sysCapPFilePath = tempDir + File.separator + "sys_cap.p";
                    // The result decides whether capk files with _T in their name, or those
                    // without it, are installed; see onInstall.
                    testMode = sdk.isTestMode(sysCapPFilePath);

                    String fileInfoFilePath = tempDir + File.separator + "FileInfo.json";
                    sdk.parseFileInfo(fileInfoFilePath, fileInfos);

                    // Needs both the device values and the freshly parsed file list. A false
                    // result makes every later onInstall return 1658.
                    infoValid = sdk.isValidPackageForDevice(deviceParams, fileInfos);

                    fis.close();

                    // The temp dir is removed once the metadata is held in memory; a failed delete
                    // is only logged.
                    boolean tempDirDeleteSuccess = FileUtils.deleteDir(tempDir);
                    if (!tempDirDeleteSuccess) {
                        CaldeRioLogger.error("SmartLanding on Download: unable to delete dir");
                    }

                } else {
                    CaldeRioLogger.error("SmartLanding on Download: unable to unzip package");
                }

            } catch (Exception e) {
                CaldeRioLogger.error("SmartLanding on Download: unable to open zip");
                // Any exception while opening or reading the package is logged, and whatever was
                // unpacked into the temp dir is removed.
                FileUtils.deleteDir(tempDir);
            }

        }

        // While fileInfos stays empty, every onInstall returns 1656.
        if (code == 2 && fileInfos.isEmpty()) {
            CaldeRioLogger.error("SmartLanding on Download: cannot get FileInfo ");
        }

    }

    /**
     * Answers parameter queries from a cache built on the first call, or on the first call after
     * clear. Keys not handled below return an empty string.
     */
    @Override
    public String onGetDevParm(String key) {
        CaldeRioLogger.debug("SmartLanding Callback: onGetDevParm( " + key + " )");

        if (deviceParams.isEmpty()) {
            // Configuration tags: SN, model, app name/version, OS type/version, RF/IC/MAG support, param version
            byte[] tagsRequest = { 1, 1, 1, 2, 1, 24, 1, 25, 1, 38, 1, 39, 1, 16, 1, 17, 1, 18, 1, 43 };
            // getData writes the raw reply here. The first two bytes are skipped before TLV
            // unpacking, so a reply of two bytes or fewer yields no values.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            sdk.getData(DataModel.DataType.CONFIGURATION_DATA, tagsRequest, outputStream);

            if (outputStream.size() > 2) {
                ArrayList<TLVDataObject> tlvList = TLVUtils.unpackTLVs(DataModel.DataType.CONFIGURATION_DATA, Arrays.copyOfRange(outputStream.toByteArray(), 2, outputStream.size()));
                if (tlvList.size() > 0) {
                    for (TLVDataObject object : tlvList) {
                        // Each tag below fills one entry. Tags missing from the reply leave their
                        // entry unset, and later reads of that entry return null.
                        if (Arrays.equals(new byte[] {1, 1}, object.getTag())) {
                            deviceParams.put("sn", new String(object.getValue()));

                        } else if (Arrays.equals(new byte[] {1, 2}, object.getTag())) {
                            // Only the first value byte selects the model; any other byte value
                            // stores unrecognized model.
                            switch (object.getValue()[0]) {
                                case 0x23:
                                    deviceParams.put("model", "D180");
                                    break;
                                case 0x3A:
                                    deviceParams.put("model", "D135");
                                    break;
                                case 0x46:
                                    deviceParams.put("model", "R20");
                                    break;
                                default:
                                    deviceParams.put("model", "unrecognized model");
                                    break;
                            }

                        } else if (Arrays.equals(new byte[] {1, 39}, object.getTag())) {
                            deviceParams.put("osVer", new String(object.getValue()));

                        } else if (Arrays.equals(new byte[] {1, 38}, object.getTag())) {
                            deviceParams.put("osType", new String(object.getValue()));

                        } else if (Arrays.equals(new byte[] {1, 16}, object.getTag())) {
                            // Any non-zero first byte means supported. rf, ic and mag each become
                            // a key=yes or key=no string.
                            String rfInfo = (object.getValue()[0] != 0x00) ? "rf=yes" : "rf=no";
                            deviceParams.put("rfInfo", rfInfo);

                        } else if (Arrays.equals(new byte[] {1, 17}, object.getTag())) {
                            String icInfo = (object.getValue()[0] != 0x00) ? "ic=yes" : "ic=no";
                            deviceParams.put("icInfo", icInfo);

                        } else if (Arrays.equals(new byte[] {1, 18}, object.getTag())) {
                            String magInfo = (object.getValue()[0] != 0x00) ? "mag=yes" : "mag=no";
                            deviceParams.put("magInfo", magInfo);

                        } else if (Arrays.equals(new byte[] {1, 24}, object.getTag())) {
                            deviceParams.put("appName", new String(object.getValue()));

                        } else if (Arrays.equals(new byte[] {1, 25}, object.getTag())) {
                            deviceParams.put("appVersion", new String(object.getValue()));

                        } else if (Arrays.equals(new byte[] {1, 43}, object.getTag())) {
                            deviceParams.put("paramVer", new String(object.getValue()));

                        }
                    }
                }
            }
            // Added even when the device query returned nothing. This keeps the map non-empty, so
            // the device is not queried again until clear.
            deviceParams.put("downloadDir", sdk.context.getFilesDir().getPath());
        }

        switch (key) {
            case "sn":
            case "model":
            case "osType":
            case "osVer":
            case "downloadDir":
                return deviceParams.get(key);
            case "hardwareInfo":
                // Joins the three capability strings, e.g. rf=yes|ic=no|mag=yes; a missing entry
                // appears as null.
                return deviceParams.get("rfInfo") + '|' + deviceParams.get("icInfo") + '|' +deviceParams.get("magInfo");
            case "appInfo":
                return "appName=" + deviceParams.get("appName") + "," + "appVersion=" + deviceParams.get("appVersion");
            // Resets the device cache, package metadata and chosen package name so the next query
            // and download start afresh. testMode and infoValid keep their last values.
            case "clear":
                deviceParams.clear();
                fileInfos.clear();
                downloadFileName = null;
                return "";
            default:
                return "";
        }

    }

    /**
     * Only logs and returns 0.
     */
    @Override
    public int onFinish() {
        CaldeRioLogger.debug("SmartLanding Callback: onFinish");

        return 0;
    }

    /**
     * Decides whether one file from the package is installed and, if so, pushes it to the device.
     * A return of 0 means installed or skipped; any other value is an error code.
     */
    @Override
    public int onInstall(String filePath, int type, String extras) {
        CaldeRioLogger.debug("SmartLanding Callback: onInstall. installFilePath: " + filePath + "; installType:" + type + "; reserve:" + extras);

        // Checks run in this order: connection, package validity, then presence of parsed
        // FileInfo.json. FileInfo.json itself is then accepted without being installed.
        if (!sdk.isConnected()) {
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        if (!this.infoValid) {
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1658)));
            return 1658;
        }

        DeviceInfo connectedDevice = sdk.getConnectedDevice();
        // Only the last path segment is compared, so the directory holding the file does not
        // matter.
        String installFileNameUri = Uri.fromFile(new File(filePath)).getLastPathSegment();

        if (fileInfos.isEmpty()) {
            CaldeRioLogger.error("SmartLanding onInstall: no FileInfo.json");
            return 1656;
        } else if (installFileNameUri.equalsIgnoreCase("FileInfo.json")) {
            return 0;
        }

        // Example: in test mode root_T.capk passes and root.capk is skipped; outside test mode it
        // is the reverse. Files without capk in the name pass straight on.
        if (installFileNameUri.contains("capk")) {  // Skip the incorrect mode capk files
            if (testMode != installFileNameUri.contains("_T")) {
                CaldeRioLogger.debug("SmartLanding onInstall: skip " + installFileNameUri + "; isTestMode = " + testMode);
                return 0;
            }
        }

        String installFileName;
        String installFileVersion;

        // Files missing from FileInfo.json are installed only if their name contains .emv, .clss
        // or .capk, ignoring case. All other files are accepted with 0 and nothing is sent.
        if (!this.fileInfos.containsKey(installFileNameUri)) {
            if (!installFileNameUri.toLowerCase().contains(".emv") && !installFileNameUri.toLowerCase().contains(".clss") && !installFileNameUri.toLowerCase().contains(".capk")) {
                return 0;
            }

            installFileName = Objects.requireNonNull(installFileNameUri);
            installFileVersion = null;

            // The version is whatever follows _v in the part before the extension. kernel_v12.emv
            // gives kernel_v12 and then version 12; without _v the version stays null and the full
            // file name is kept.
            String fileName = null;
            if (installFileNameUri.toLowerCase().contains(".emv")) {
                fileName = installFileNameUri.split("(?i).emv")[0];
            } else if (installFileNameUri.toLowerCase().contains(".clss")) {
                fileName = installFileNameUri.split("(?i).clss")[0];
            } else if (installFileNameUri.toLowerCase().contains(".capk")) {
                fileName = installFileNameUri.split("(?i).capk")[0];
            }

            if (fileName == null) {
                sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1654)));
                return 1654;
            }

            if (fileName.split("_v").length > 1) {
                installFileVersion = fileName.split("_v")[1];
            }

        } else {
            // Listed files use the original name and version recorded for them in FileInfo.json.
            installFileName = Objects.requireNonNull(fileInfos.get(installFileNameUri))[0];
            installFileVersion = Objects.requireNonNull(fileInfos.get(installFileNameUri))[1];
        }

        CaldeRioLogger.debug("SmartLanding onInstall: version check. OriginalName:" + installFileName + "; version: " + installFileVersion + "\n return: " + sdk.isNewVersion(installFileName, installFileVersion, deviceParams));

        // When isNewVersion reports false, the file is skipped with 0 after a status message.
        if (!sdk.isNewVersion(installFileName, installFileVersion, deviceParams)) {  // Check version
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("No need to update " + installFileName));
            return 0;
        }

        sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("Install " + installFileName));

        int downLoadRet;
        try {
            // Progress and cancel requests during the transfer go through downloadListener to the
            // sync listener.
            downLoadRet = sdk.downloadFileWithName(filePath, downloadListener, installFileName);
        } catch (Exception e) {
            CaldeRioLogger.error("SmartLanding onInstall " + e);
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1654)));
            return -1;
        }

        CaldeRioLogger.debug("SmartLanding onInstall: filePath:" + filePath + "; download ret: " + downLoadRet);

        // The SDK's own code is returned, while the message displayed is that of 1654.
        if (downLoadRet != 0) {
            CaldeRioLogger.error("SmartLanding onInstall: " + ResponseCode.getRespCodeMsg(downLoadRet));
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1654)));
            return downLoadRet;
        }

        // For D135 with install type 0 or 6, waits 5 seconds, then blocks with no timeout until
        // the wait task opens the condition; close resets it afterwards. Other installs wait 500
        // ms.
        if ((type == 0 || type == 6) && "D135".equals(deviceParams.get("model"))) {
            SystemClock.sleep(5000);

            ConditionVariable condition = new ConditionVariable();
            sdk.startDeviceWaitTask(connectedDevice, condition);
            condition.block();
            condition.close();

        } else {
            SystemClock.sleep(500);
        }

        // Connection is checked again after the wait, so a link lost during install is reported as
        // 9004.
        if (!sdk.isConnected()) {
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(0)));

        return 0;
    }

    /**
     * Only logs and returns 0; nothing is removed from the device.
     */
    @Override
    public int onUninstall(int type, String extras) {
        CaldeRioLogger.debug("SmartLanding Callback: onUninstall");

        return 0;
    }

    /**
     * Only logs; no reboot is requested.
     */
    @Override
    public void onReboot() {
        CaldeRioLogger.debug("SmartLanding Callback: onReboot");
    }

    /**
     * Passes the key file path and its length, as text, to the SDK, with rkiStatusListener
     * relaying status messages.
     */
    @Override
    public int onProcessRKI(String rkiFilePath, int dataLength) {
        CaldeRioLogger.debug("SmartLanding Callback: onProcessRKI");
        sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage("ProcessRKI"));

        if (!sdk.isConnected()) {
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(9004)));
            return 9004;
        }

        // Starts at -1, so a thrown exception still reaches the failure branch below and the
        // method returns -1.
        int initRet = -1;
        try {
            initRet = sdk.initRki(rkiFilePath, String.valueOf(dataLength), rkiStatusListener);
        } catch (Exception e) {
            e.printStackTrace();
            CaldeRioLogger.errorWithCause("SmartLanding onProcessRKI: rkiDownload error", e);
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1655)));
        }

        if (initRet != 0) {
            CaldeRioLogger.debug("SmartLanding onProcessRKI: " + ResponseCode.getRespCodeMsg(initRet));
            sdk.syncListener.onDisplayStatus(CmdPayloadUtils.buildStatusMessage(ResponseCode.getRespCodeMsg(1655)));
            return initRet;
        }

        return 0;
    }

}
