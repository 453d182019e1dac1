package com.tortebex.calderio.standin;

import com.pax.smartlanding.SmartLandingApi;
import com.tortebex.calderio.model.SmartLandingResponseCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the smart landing engine, the native library "smartlanding" and its server (which
 * cannot be had here): a Robolectric shadow of SmartLandingApi's native methods that plays a local
 * package through the Java class's own private callbacks. The task id names a zip file.
 * syncTask "downloads" it into downloadDir/download, reporting through onProgress (code 0 start,
 * 1 done, 2 all downloaded) and answers 1 task pending, or 0 once the task was processed;
 * processTask unpacks it with zipUnpack, then calls init, install for each file (processRKI for a
 * file rki.cfg holding "host:port") and finish. Listed in robolectric.properties.
 */
@Implements(SmartLandingApi.class)
public class ShadowSmartLandingApi {

    @RealObject
    private SmartLandingApi api;
    private final Set<String> processed = new HashSet<>();
    private int errorCode;

    @Implementation
    protected static int initMethodID() {
        return 0;
    }

    @Implementation
    protected int initEnv() {
        return 0;
    }

    private Object call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = args[i] instanceof Integer ? int.class : String.class;
            params[i] = new ClassParameter<>((Class<Object>) type, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(api, method, params);
    }

    private File downloaded(String taskId) {
        return new File(call("getParam", "downloadDir") + File.separator + "download", new File(taskId).getName());
    }

    @Implementation
    protected int syncTask(String taskId, int taskType, String filePath) {
        if (processed.contains(taskId)) {
            return 0;
        }
        File zip = new File(taskId);
        int total = (int) zip.length();
        call("onProgress", zip.getName(), taskId, 0, total, 0, "");
        try {
            File target = downloaded(taskId);
            target.getParentFile().mkdirs();
            Files.copy(zip.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            errorCode = SmartLandingResponseCode.DOWNLOAD_FAILED;
            call("onProgress", zip.getName(), taskId, 1, total, 0, "download failed");
            return -1;
        }
        call("onProgress", zip.getName(), taskId, 1, total, total, "");
        call("onProgress", zip.getName(), taskId, 2, total, total, "");
        return 1;
    }

    @Implementation
    protected int processTask(String taskId, int taskType, String filePath) {
        File zip = downloaded(taskId);
        File dir = new File(zip.getParentFile(), "install" + File.separator + zip.getName());
        if ((Integer) call("zipUnpack", zip.getPath(), dir.getPath()) != 0) {
            errorCode = SmartLandingResponseCode.UNPACK_FAILED;
            return -1;
        }
        call("init");
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            int ret;
            if (file.getName().equals("rki.cfg")) {
                String[] server;
                try {
                    server = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim().split(":");
                } catch (IOException e) {
                    server = new String[]{"", "0"};
                }
                ret = (Integer) call("processRKI", server[0], Integer.parseInt(server[1]));
            } else {
                ret = (Integer) call("install", file.getPath(), taskType, taskId);
            }
            if (ret != 0) {
                errorCode = SmartLandingResponseCode.INSTALL_FAILED;
                call("finish");
                return -1;
            }
        }
        call("finish");
        processed.add(taskId);
        return 0;
    }

    @Implementation
    protected int getErrorCode() {
        return errorCode;
    }

    @Implementation
    protected String getErrorMsg(int code) {
        return "smart landing error " + code;
    }

    @Implementation
    protected int stopSync() {
        return 0;
    }
}
