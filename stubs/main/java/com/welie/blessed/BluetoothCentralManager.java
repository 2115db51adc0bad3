/*
 * Stand-in for the BLESSED library (com.welie.blessed), which no registry we reach serves: a small
 * replacement over android.bluetooth, written from SignantBLEFW's calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Scans for, connects to and disconnects from BLE peripherals. Every callback is posted to the
 * Handler given to the constructor.
 */
public class BluetoothCentralManager {

    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private volatile boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothPeripheral peripheral = getPeripheral(result.getDevice());
            // A result still queued when the scan stops is dropped.
            handler.post(() -> {
                if (scanning) {
                    callback.onDiscoveredPeripheral(peripheral, result);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan only clears the flag in this stub and reports nothing, unlike BLESSED,
            // whose central manager passes the failure to the callback's onScanFailed; this stub's
            // callback class has no such method.
            scanning = false;
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.handler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                handler.post(() -> callback.onBluetoothAdapterStateChanged(state));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Scans for every peripheral; each one seen is reported through onDiscoveredPeripheral.
     */
    public void scanForPeripherals() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        scanning = true;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
    }

    public void stopScan() {
        scanning = false;
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private BluetoothLeScanner scanner() {
        return isBluetoothEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * A short discovery, so that a pairing request of the peripheral shows as a dialog in the
     * foreground instead of as a notification.
     */
    public void startPairingPopupHack() {
        if (isBluetoothEnabled() && adapter.startDiscovery()) {
            handler.postDelayed(adapter::cancelDiscovery, 1000);
        }
    }

    public BluetoothPeripheral getPeripheral(String address) {
        return getPeripheral(adapter.getRemoteDevice(address));
    }

    private synchronized BluetoothPeripheral getPeripheral(BluetoothDevice device) {
        BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(device, this, handler);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(context, peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }

    void connected(BluetoothPeripheral peripheral) {
        handler.post(() -> callback.onConnectedPeripheral(peripheral));
    }

    void connectionFailed(BluetoothPeripheral peripheral, int status) {
        handler.post(() -> callback.onConnectionFailed(peripheral, new HciStatus(status)));
    }
}
