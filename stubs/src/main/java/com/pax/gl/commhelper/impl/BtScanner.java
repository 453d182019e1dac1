package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IBtScanner;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the replacement of the outside communication library: Bluetooth discovery that reports
 * each device found once and finishes when the time is up.
 */
class BtScanner implements IBtScanner {

    private final Context context;
    private BroadcastReceiver receiver;
    private Handler handler;
    private Runnable finish;

    BtScanner(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start(final IBtScannerListener listener, int timeoutSeconds) {
        stop();
        final Set<String> seen = new HashSet<>();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && seen.add(device.getAddress())) {
                    listener.onDiscovered(new IBtDevice() {
                        @Override
                        public String getName() {
                            return device.getName();
                        }

                        @Override
                        public String getIdentifier() {
                            return device.getAddress();
                        }
                    });
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        finish = () -> {
            stop();
            listener.onFinished();
        };
        handler.postDelayed(finish, timeoutSeconds * 1000L);
    }

    @Override
    public synchronized void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            handler.removeCallbacks(finish);
            receiver = null;
        }
    }
}
