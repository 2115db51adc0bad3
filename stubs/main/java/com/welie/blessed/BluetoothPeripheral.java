/*
 * Stand-in for the BLESSED library (com.welie.blessed), which no registry we reach serves: a small
 * replacement over android.bluetooth, written from SignantBLEFW's calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * One BLE peripheral. GATT allows one operation at a time, so descriptor and characteristic writes
 * are queued and each starts when the previous one has completed.
 */
@SuppressWarnings("deprecation")
public class BluetoothPeripheral {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothCentralManager central;
    private final Handler handler;
    private final Queue<BooleanSupplier> commands = new ArrayDeque<>();
    private boolean commandRunning = false;
    private volatile BluetoothGatt gatt;
    private volatile boolean connected = false;
    private BluetoothPeripheralCallback callback;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                central.connected(BluetoothPeripheral.this);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                closeGatt(g);
                if (!wasConnected && status != BluetoothGatt.GATT_SUCCESS) {
                    central.connectionFailed(BluetoothPeripheral.this, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothPeripheralCallback c = callback;
            handler.post(() -> c.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothPeripheralCallback c = callback;
            byte[] copy = value.clone();
            handler.post(() -> c.onCharacteristicUpdate(BluetoothPeripheral.this, copy, characteristic, GattStatus.SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // This stub ignores the write's status and sends no callback. BLESSED reports a
            // descriptor write as onNotificationStateUpdate and a characteristic write as
            // onCharacteristicWrite, each with its GattStatus.
            completedCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            completedCommand();
        }
    };

    BluetoothPeripheral(BluetoothDevice device, BluetoothCentralManager central, Handler handler) {
        this.device = device;
        this.central = central;
        this.handler = handler;
    }

    public String getName() {
        String name = device.getName();
        return name != null ? name : "";
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * The services found on the current connection; none while disconnected.
     */
    public List<BluetoothGattService> getServices() {
        BluetoothGatt g = gatt;
        return g != null && connected ? g.getServices() : Collections.emptyList();
    }

    /**
     * Turns notifications of the characteristic on or off, on the phone and, through its CCC
     * descriptor, on the peripheral.
     */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt g = gatt;
        if (g == null || !g.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            // With no CCC descriptor, this stub returns true after turning notifications on for
            // the phone only, unlike BLESSED, which returns false.
            return true;
        }
        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        return enqueue(() -> {
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
            }
            descriptor.setValue(value);
            return g.writeDescriptor(descriptor);
        });
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType) {
        BluetoothGatt g = gatt;
        // Only a missing GATT is refused here. BLESSED also returns false when the peripheral is
        // not connected or the characteristic does not support the write type.
        if (g == null) {
            return false;
        }
        byte[] copy = value.clone();
        return enqueue(() -> {
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeCharacteristic(characteristic, copy, writeType.value) == BluetoothGatt.GATT_SUCCESS;
            }
            characteristic.setWriteType(writeType.value);
            characteristic.setValue(copy);
            return g.writeCharacteristic(characteristic);
        });
    }

    void connect(Context context, BluetoothPeripheralCallback peripheralCallback) {
        callback = peripheralCallback;
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null) {
            g.disconnect();
        }
    }

    private void closeGatt(BluetoothGatt g) {
        connected = false;
        synchronized (this) {
            commands.clear();
            commandRunning = false;
        }
        g.close();
        if (gatt == g) {
            gatt = null;
        }
    }

    private synchronized boolean enqueue(BooleanSupplier command) {
        commands.add(command);
        nextCommand();
        return true;
    }

    private synchronized void completedCommand() {
        commandRunning = false;
        nextCommand();
    }

    private synchronized void nextCommand() {
        BooleanSupplier command = commandRunning ? null : commands.poll();
        if (command != null) {
            commandRunning = true;
            // A command that could not start is dropped, and the next one is tried. One that
            // completes at once has already started the next one.
            if (!command.getAsBoolean()) {
                commandRunning = false;
                nextCommand();
            }
        }
    }
}
