/*
 * Stand-in for the BLESSED library (com.welie.blessed), which no registry we reach serves: a small
 * replacement over android.bluetooth, written from SignantBLEFW's calls.
 */
package com.welie.blessed;

/**
 * Status of a connection change; toString names the status code android.bluetooth gave.
 */
public final class HciStatus {
    final int value;

    HciStatus(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "HCI status " + value;
    }
}
