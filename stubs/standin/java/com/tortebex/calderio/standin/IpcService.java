package com.tortebex.calderio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.tortebex.calderio.aidl.ClientInfo;
import com.tortebex.calderio.aidl.ICaldeRio;
import com.tortebex.calderio.aidl.IRemoteReportListener;

import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the on-device CaldeRio service, another program on the terminal: it unwraps each
 * exchanged frame ([len, 2][command][XOR of all before]), hands the command to the terminal
 * stand-in's logic and wraps its answer the same way. A client counts as connected between its
 * connect and disconnect commands. Reports go to the registered remote listener; shutdown cancels
 * the running command. {@link #install} registers it with Robolectric's package manager and
 * application, where Android would find and bind it.
 */
public class IpcService extends ICaldeRio.Stub implements Terminal.Host {

    public static final String ACTION = "com.pax.easylinkserver.EasyService";

    private final Terminal terminal;
    private final Set<String> clients = Collections.synchronizedSet(new HashSet<>());
    private volatile IRemoteReportListener listener;
    private volatile boolean cancelled;

    public IpcService(Terminal terminal) {
        this.terminal = terminal;
        attachInterface(this, "com.tortebex.calderio.aidl.ICaldeRio");
    }

    public static <T extends IpcService> T install(Application app, T service) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.pax.easylinkserver";
        resolveInfo.serviceInfo.name = ACTION;
        resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.serviceInfo.applicationInfo.packageName = "com.pax.easylinkserver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), resolveInfo);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName("com.pax.easylinkserver", ACTION), service);
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        return service;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean checkClient(ClientInfo clientInfo) {
        return clients.contains(clientInfo.getPackageName());
    }

    @Override
    public byte[] exchangeData(ClientInfo clientInfo, byte[] data) {
        int len = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (len != data.length - 3 || xor(data, data.length - 1) != data[data.length - 1]) {
            return null;
        }
        byte[] request = Arrays.copyOfRange(data, 2, data.length - 1);
        cancelled = false;
        byte[] response = terminal.handle(request, this);
        if (response[2] == 0 && response[3] == 0 && request[0] == (byte) 0x80 && request[1] <= 1) {
            if (request[1] == 0) {
                clients.add(clientInfo.getPackageName());
            } else {
                clients.remove(clientInfo.getPackageName());
            }
        }
        byte[] frame = new byte[response.length + 3];
        frame[0] = (byte) (response.length >> 8);
        frame[1] = (byte) response.length;
        System.arraycopy(response, 0, frame, 2, response.length);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    private static byte xor(byte[] data, int end) {
        byte check = 0;
        for (int i = 0; i < end; i++) {
            check ^= data[i];
        }
        return check;
    }

    @Override
    public void registerListener(IRemoteReportListener remoteListener) {
        listener = remoteListener;
    }

    @Override
    public void unregisterListener(IRemoteReportListener remoteListener) {
        listener = null;
    }

    @Override
    public void shutdown() {
        cancelled = true;
    }

    @Override
    public byte[] report(byte[] report) {
        IRemoteReportListener remote = listener;
        try {
            return remote == null ? null : remote.onReceive(report);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public boolean cancelled() {
        return cancelled;
    }
}
