/*
 * Stand-in for the BLESSED library (com.welie.blessed), which no registry we reach serves: a small
 * replacement over android.bluetooth, written from SignantBLEFW's calls.
 */
package com.welie.blessed;

/**
 * Status of a GATT operation, as android.bluetooth reports it.
 */
public enum GattStatus {
    SUCCESS
}
