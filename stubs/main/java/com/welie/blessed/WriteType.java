/*
 * Stand-in for the BLESSED library (com.welie.blessed), which no registry we reach serves: a small
 * replacement over android.bluetooth, written from SignantBLEFW's calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * How a characteristic is written.
 */
public enum WriteType {
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    final int value;

    WriteType(int value) {
        this.value = value;
    }
}
