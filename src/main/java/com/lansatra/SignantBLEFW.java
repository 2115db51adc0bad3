/*
 * Drives a Bluetooth LE pulse oximeter through the blessed central manager. It either scans for a
 * peripheral whose name matches a configured regex or connects directly to a stored hardware
 * address, turns on notifications, writes framed commands to one characteristic and parses the
 * replies that arrive on a return characteristic. The public requests getLatestMeasurement,
 * clearMeasurements and setTime each reset the per-request callbacks, store the configuration and
 * call initializeManager; its success handler installs the callbacks that onCharacteristicUpdate
 * fires when the matching replies arrive. A measurement is a chain of device information, set
 * time, start and stop streaming and a trend request, ordered by whether an address is stored and
 * bounded by a main-thread timeout. Manufacturer data, device information and streaming frames
 * also go to the listener as JSON-capable payloads.
 */
package com.lansatra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.WriteType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one request at a time: the device, the active callbacks, the session IDs and
 * the split-packet buffers are shared fields, so starting a new request replaces those of the one
 * before.
 */
public class SignantBLEFW {

    private static final String TAG="SignantBLE";
    /**
     * Acknowledgement packets carry this value in byte 2 and the code of the acknowledged command
     * in byte 3; both bytes are masked with 0xff before comparing because Java bytes are signed.
     */
    private static final int ACK_MARKER = 254;

    /**
     * Pairs the peripheral with its advertised or address-only ManufacturerData; manufacturerData
     * is left mutable because the device-information callbacks write it back after connecting.
     */
    private class SignantBLEDevice{
        SignantBLEDevice(BluetoothPeripheral peripheral, ManufacturerData manufacturerData) {
            this.peripheral = peripheral;
            this.manufacturerData = manufacturerData;
        }
        BluetoothPeripheral peripheral;
        ManufacturerData manufacturerData;
    }
    private final UUID characteristicUUID = UUID.fromString("00002a5e-0000-1000-8000-00805f9b34fb");
    private final UUID characteristic2UUID = UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb");
    private final UUID serviceUUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
    private final UUID writeService = UUID.fromString("54c21000-a720-4b4f-11e4-9fe20002a5d5");
    private final UUID writeCharacteristic = UUID.fromString("54c21001-a720-4b4f-11e4-9fe20002a5d5");
    private final UUID commandCharacteristicUUID = UUID.fromString("54c21001-a720-4b4f-11e4-9fe20002a5d5");
    private final UUID returnCharacteristicUUID = UUID.fromString("54c21002-a720-4b4f-11e4-9fe20002a5d5");
    private BluetoothGattCharacteristic commandCharacteristic;

    private final int commandDeviceInformation = 1;
    private final int commandSetTime = 2;
    private final int commandConfigureStreamingData = 3;
    private final int commandTrendInformation = 6;
    private final int commandClearTrendData = 7;
    private final int deviceInformationFullLength = 22;
    private final int trendInformationFullLength = 32;
    /**
     * Responses too long for one notification arrive as a 20-byte head followed by a tail: 20 + 2
     * gives the 22-byte device information, and 20 + 12 gives the 32-byte trend.
     */
    private final int bufferLength = 20;
    /**
     * Alternative byte 3 that isStreamingFinishedACK accepts after command 3 in byte 2 as a reply
     * to a streaming command.
     */
    private final int unknownStreamResponse = 0xCB;
    /**
     * A 6-byte packet with 0xFF in byte 2 is treated as a NACK, and it is tested before any other
     * packet type.
     */
    private final int fullNackMessageLength = 6;

    private Runnable measurementTimeoutRunnable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True after start streaming was sent and false after stop streaming; both commands get the
     * same acknowledgement, so this flag decides which next step that acknowledgement triggers.
     */
    private boolean isStreamingActive = false;
    /**
     * Copied from the sensor-off bit of the latest streaming frame; it starts true, so a timeout
     * before any frame arrives reports TIMEOUT_FINGER_OFF.
     */
    private boolean isSensorOffFromFinger = true;

    /**
     * Each holds the 20-byte head of a split response until its tail arrives; null means no split
     * response of that kind is in progress.
     */
    private DataHolder lastGetDevice;
    private DataHolder lastGetTrend;

    private final SignantBLEFWListener listener;


    private SignantBLEFWTrendCallback trendCallBack;
    private SignantBLEFWDeviceInformationCallback deviceInformationCallBack;
    private SignantBLEFWClearTrendCallback clearTrendCallback;
    private SignantBLEFWSetTimeCallback setTimeCallback;

    private final BluetoothCentralManager central;
    private SignantBLEDevice pulseOx;
    private InitializeManagerCompletionHandler initializeManagerCallback;
    private boolean isBluetoothOffReported = false;
    /**
     * Both come from the latest device-information reply, and one of them becomes the 4-byte
     * session argument of the trend request.
     */
    private byte[] currentSessionId;
    private byte[] previousSessionId;
    private final SignantBLEFWLogger logger;
    private SignantBLEFWConfiguration signantBLEFWConfiguration;
    /**
     * Start of the current request, used only to log elapsed milliseconds.
     */
    private long startTime = 0;

    /**
     * Set by initializeManager from whether the configured hardware address is non-empty; it
     * selects the connect path and the order of the measurement steps.
     */
    private boolean isHardwareAddressStored = false;
    public SignantBLEFW(Context context, SignantBLEFWListener listener, SignantBLEFWLogger logger){
        this.listener = listener;
        this.logger = logger;
        // The manager delivers its callbacks through mainHandler, the same main-looper handler
        // that runs the measurement timeout.
        this.central = new BluetoothCentralManager(context, bluetoothCentralManagerCallback, mainHandler);
    }

    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {
        // Accepts the first peripheral whose name contains a match of the regex (find, not a full
        // match), so "Ox" matches a name such as "AOxB". It parses the first manufacturer-specific
        // entry, reports it to the listener, keeps the device, stops the scan and connects. An
        // entry of the wrong size throws inside the try and fails the request through
        // handleException.
        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {

            Pattern pattern = signantBLEFWConfiguration.getNameRegex();
            Matcher matcher = pattern.matcher(peripheral.getName());
            boolean found = matcher.find();
            if (found) {
                SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                try {
                    ManufacturerData manufacturerData = new ManufacturerData(manufacturerSpecificData.valueAt(0), peripheral.getAddress());
                    listener.updateCallBack(manufacturerData);
                    pulseOx = new SignantBLEDevice(peripheral, manufacturerData);
                    // Stopping the scan also ends the wait loop in initializeManager, which polls
                    // isScanning.
                    central.stopScan();
                    central.connectPeripheral(peripheral, peripheralCallback);
                }
                catch (Exception e) {
                    handleException(e);
                }
            }
        }

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            super.onConnectedPeripheral(peripheral);
        }

        // Removes the timeout first so it cannot fail the same request a second time, then reports
        // CONNECTION with the HCI status text.
        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final HciStatus status) {
            super.onConnectionFailed(peripheral, status);
            removeMeasurementTimeout();
            initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.CONNECTION, status.toString()));
        }

        @Override
        public void onBluetoothAdapterStateChanged(int state) {
            super.onBluetoothAdapterStateChanged(state);
            if (state != BluetoothAdapter.STATE_ON) {
                // A switch-off brings TURNING_OFF and then OFF: the request fails once, and its
                // timeout is removed so that it cannot fail it again.
                if (initializeManagerCallback != null && !isBluetoothOffReported) {
                    isBluetoothOffReported = true;
                    removeMeasurementTimeout();
                    initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.BLUETOOTH_DISABLED));
                }
            }
        }
    };

    BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        // Enables notifications on every characteristic that supports them, in every service; any
        // that throws is logged and skipped. The one whose UUID equals writeCharacteristic is kept
        // for all command writes. Success is reported only after the loop because the success
        // handlers immediately send their first command, and every sender writes nothing while
        // commandCharacteristic is null.
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            super.onServicesDiscovered(peripheral);
            for (BluetoothGattService service: peripheral.getServices()) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                for(BluetoothGattCharacteristic characteristic: characteristics) {
                    try {
                        if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            peripheral.setNotify(characteristic, true);
                        }
                    } catch (Exception e) {
                        logger.error(TAG, null, "EXCEPTION: " + e.toString(), e);
                    }
                    if (characteristic != null && characteristic.getUuid().equals(writeCharacteristic)) {
                        commandCharacteristic = characteristic;
                    }
                }
            }
            initializeManagerCallback.success();
            // For getLatestMeasurement, clearMeasurements and setTime, success() has just
            // installed deviceInformationCallBack, so this check sees the fresh callback, which
            // writes pulseOx's own ManufacturerData back onto it.
            if(deviceInformationCallBack!=null && pulseOx!=null)
                deviceInformationCallBack.callBack(pulseOx.manufacturerData);
        }

        // Every notification is tested against each packet type below in turn rather than in an
        // if-else chain, so a new block must not match a packet another block already handles
        // unless it is gated the way the two set-time blocks are. A NACK, tested first, ends the
        // request with the signed value of byte 4 as the message.
        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            super.onCharacteristicUpdate(peripheral, value, characteristic, status);
            if(isNACKResponse(value)){
                removeMeasurementTimeout();
                int errCode = value[4];
                initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.NACK, String.valueOf(errCode)));
            }
            else if(characteristic.getUuid().equals(returnCharacteristicUUID)) {
                // Byte 2 is the command code; packets of two bytes or fewer get 0xFF, which
                // matches no command. For example, the 2-byte device-information tail yields 0xFF,
                // so it enters this branch only while lastGetDevice already holds a head.
                int command = value.length>2?value[2] & 0xff:0xFF;

                if(lastGetDevice!=null || command==commandDeviceInformation) {
                    if(value.length == bufferLength) {
                        lastGetDevice = new DataHolder();
                        lastGetDevice.data = value;
                    }
                    else if(value.length == 2) {
                        // Reached only with a stored head, because a 2-byte packet has command
                        // 0xFF; the head plus the tail gives the 22 bytes that
                        // MasimoDeviceInformation requires.
                        byte[] deviceInformationData = concatenateBytes(lastGetDevice.data,value);
                        lastGetDevice = null;
                        try {
                            MasimoDeviceInformation deviceInformation = new MasimoDeviceInformation(deviceInformationData);
                            currentSessionId = deviceInformation.currentSession;
                            previousSessionId = deviceInformation.previousSession;
                            listener.updateCallBack(deviceInformation);
                            // A device with no stored measurements has no trend to read, so the
                            // request fails here and no set-time command is sent.
                            if (deviceInformation.measurementCount == 0) {
                                removeMeasurementTimeout();
                                initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.NO_MEASUREMENTS,
                                        "No measurements in the device"));
                                return;
                            }
                            // Both flows send set time after device information; its
                            // acknowledgement then picks either the trend step or the streaming
                            // step below.
                            sendSetTime(peripheral);
                        }
                        catch (Exception e) {
                            handleException(e);
                        }
                    }
                }

                // Acknowledgement of set time: byte 2 is ACK_MARKER and byte 3 is commandSetTime.
                // With no setTimeCallback this is the measurement flow and continues here. The
                // set-time block further below handles the same ack only when setTime() registered
                // a callback, so just one of the two acts.
                if(value.length>3 && (value[2] & 0xff) ==ACK_MARKER && (value[3] & 0xff) == commandSetTime) {
                    if(setTimeCallback == null) {
                        logger.debug(TAG, "Got response from set time command " + (System.currentTimeMillis() - startTime) + " ms");
                        try {
                            if(isHardwareAddressStored) {
                                sendGetTrend(peripheral, previousSessionId);
                            }
                            else {
                                sendStartStream();
                                isStreamingActive = true;
                            }
                        }
                        catch (Exception e) {
                            handleException(e);
                        }
                    }
                }

                // Accepts the shared acknowledgement of start and stop streaming;
                // isStreamingActive tells the two apart.
                if(isStreamingFinishedACK(value)) {
                    // isStreamingActive was cleared when a sensor-off frame triggered
                    // sendStopStream, so this is the stop reply. With a stored address, device
                    // information is requested next and the trend for the previous session comes
                    // later; otherwise the trend for the current session is requested at once.
                    if(!isStreamingActive) {
                        logger.debug(TAG, "Got response from stop streaming command " + (System.currentTimeMillis() - startTime) + " ms");
                        try {
                            if (isHardwareAddressStored) {
                                sendGetDeviceInformation();
                            } else {
                                sendGetTrend(peripheral, currentSessionId);
                            }
                        }
                        catch (Exception e) {
                            handleException(e);
                        }
                    }
                    else {
                        logger.debug(TAG, "Got response from start streaming command in " + (System.currentTimeMillis() - startTime) + " ms");
                    }
                }


                // Trend replies are a 20-byte head and a 12-byte tail; once lastGetTrend holds the
                // head, the tail is recognized by its length of 12.
                if(lastGetTrend!=null || command==commandTrendInformation) {
                    if(value.length == bufferLength) {
                        lastGetTrend = new DataHolder();
                        lastGetTrend.data = value;
                    } else if(value.length == 12) {
                        byte[] trendData = concatenateBytes(lastGetTrend.data, value);
                        lastGetTrend = null;
                        try {
                            if (trendCallBack != null) {
                                removeMeasurementTimeout();
                                // The CRC is checked over all 32 bytes before parsing; a mismatch
                                // ends the request with CRC. The timeout is already removed in
                                // both cases.
                                if(CRCUtil.isValidCRC(trendData,trendInformationFullLength)) {
                                    // With a stored address the trend was requested for
                                    // previousSessionId, so the result carries that ID; otherwise
                                    // it carries currentSessionId.
                                    MasimoPulseOxTrend masimoPulseOxTrend = isHardwareAddressStored?new MasimoPulseOxTrend(trendData, previousSessionId):new MasimoPulseOxTrend(trendData, currentSessionId);
                                    trendCallBack.callBack(masimoPulseOxTrend);
                                }
                                else {
                                    initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.CRC));
                                }
                            }
                        }
                        catch (Exception e) {
                            handleException(e);
                        }
                    }
                }

                // Clear-trend acknowledgement: ACK_MARKER followed by command 7; it acts only
                // while clearMeasurements has a callback registered.
                if(value.length>3 && (value[2] & 0xff) ==ACK_MARKER && (value[3] & 0xff) == commandClearTrendData) {
                    if(clearTrendCallback !=null) {
                        logger.debug(TAG, "Call clearTrendCallback.callback");
                        clearTrendCallback.callback();
                    }
                }

                if(value.length>3 && (value[2] & 0xff) ==ACK_MARKER && (value[3] & 0xff) == commandSetTime) {
                    if(setTimeCallback !=null) {
                        logger.debug(TAG, "Call setTimeCallback.callback");
                        setTimeCallback.callback();
                    }
                }

                // A live streaming frame is 19 bytes with 5 in byte 2. Once a frame reports the
                // sensor off, streaming is stopped and the flag is cleared, so the following
                // acknowledgement is read as the stop reply.
                if(value.length==19 && (value[2] & 0xff) == 5) {
                    MasimoPulseOxData masimoPulseOxData = new MasimoPulseOxData(value);
                    isSensorOffFromFinger = masimoPulseOxData.sensorOff;
                    listener.updateCallBack(masimoPulseOxData);
                    if(isSensorOffFromFinger) {
                        sendStopStream();
                        isStreamingActive = false;
                    }
                }
            }
        }
    };

    /**
     * Stores the handler through which every later success or failure of this request goes, then
     * takes one of three paths: Bluetooth off fails at once; a stored address connects directly
     * with no scan and no search timeout; otherwise a device with discovered services is reused,
     * or a scan starts and this thread waits. The wait sleeps in 500 ms rounds until the scan
     * stops or timeout / 500 rounds pass; for example, 10000 ms gives at most 20 rounds, and a
     * timeout under 500 gives none.
     */
    private void initializeManager(InitializeManagerCompletionHandler initializeManagerCallback, final int timeout) {
        this.initializeManagerCallback = initializeManagerCallback;
        this.isBluetoothOffReported = false;

        String hardwareAddress = this.signantBLEFWConfiguration.hardwareAddress;
        // An empty address selects scan mode; the address must not be null, since isEmpty is
        // called on it.
        this.isHardwareAddressStored = !hardwareAddress.isEmpty();

        if (!isBluetoothEnabled()) {
            removeMeasurementTimeout();
            this.initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.BLUETOOTH_DISABLED));
        }
        else if (this.isHardwareAddressStored) {
            BluetoothPeripheral peripheral = central.getPeripheral(hardwareAddress);
            // No advertisement is read on this path, so the address-only ManufacturerData reports
            // just the address.
            ManufacturerData manufacturerData = new ManufacturerData(hardwareAddress);
            pulseOx = new SignantBLEDevice(peripheral, manufacturerData);
            central.connectPeripheral(peripheral, peripheralCallback);
        }
        else {
            // Reports success without reconnecting when the kept device already has discovered
            // services.
            if (this.pulseOx != null && this.pulseOx.peripheral.getServices().size() != 0) {
                initializeManagerCallback.success();
            }
            else {
                logger.info(TAG, "Starting the scan... " + (System.currentTimeMillis() - startTime) + " ms");
                startPairingPopupHack();
                central.scanForPeripherals();
                int sleepIntervalInMS = 500;
                final int maxCount = timeout / sleepIntervalInMS;
                int count = 0;
                while (central.isScanning() && count < maxCount) {
                    try {
                        Thread.sleep(sleepIntervalInMS);
                    } catch (InterruptedException e) {
                        handleException(e);
                    }
                    count++;
                }
                // Still scanning after the wait means no matching device stopped the scan;
                // NO_DEVICE is sent only if no device with discovered services exists by then.
                if (central.isScanning()) {
                    logger.debug(TAG, "Scan: Hit timeout");
                    central.stopScan();
                    if (this.pulseOx == null || this.pulseOx.peripheral.getServices().size() == 0) {
                        logger.debug(TAG, "Scan: timeout; sending failure payload");
                        removeMeasurementTimeout();
                        initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.NO_DEVICE));
                    }
                }
            }
        }
    }

    /**
     * Scan flow: device information, set time, start streaming, frames until the sensor is off,
     * stop streaming, then the trend for the current session. Stored-address flow: start
     * streaming, frames until the sensor is off, stop streaming, device information, set time,
     * then the trend for the previous session. The completion handler succeeds only when the trend
     * callback fires.
     */
    public void getLatestMeasurement(final SignantBLEFWConfiguration signantBLEFWConfiguration, final GetLatestMeasurementCompletionHandler completionHandler) {
        this.startTime = System.currentTimeMillis();
        resetCallbackState();
        // The configuration must be assigned before setMeasurementTimeout, which reads its
        // measurement timeout, and before initializeManager, which reads its address and search
        // timeout.
        this.signantBLEFWConfiguration = signantBLEFWConfiguration;
        // The timer covers the whole request, including the scan or connect.
        setMeasurementTimeout();
        initializeManager(new InitializeManagerCompletionHandler() {
            @Override
            public void success() {
                // Stores the ManufacturerData passed in on pulseOx; onServicesDiscovered calls it
                // right after success.
                deviceInformationCallBack = (manufacturerData) -> {
                    if(pulseOx!=null) {
                        pulseOx.manufacturerData = manufacturerData;
                    }
                };
                // Clears both callbacks before finishing so a repeated trend reply cannot complete
                // the request twice, then disconnects; success is skipped when pulseOx or its data
                // is null.
                trendCallBack = (masimoPulseOxTrend) -> {
                    trendCallBack = null;
                    deviceInformationCallBack = null;
                    if(pulseOx!=null) {
                        if(pulseOx.peripheral!=null)
                            central.cancelConnection(pulseOx.peripheral);
                        if (pulseOx.manufacturerData != null)
                            completionHandler.success(pulseOx.manufacturerData, masimoPulseOxTrend);
                    }
                };
                // With a stored address, streaming starts first and device information follows
                // once streaming stops.
                if(isHardwareAddressStored) {
                    try {
                        logger.debug(TAG, "Send Start Streaming " + (System.currentTimeMillis() - startTime) + " ms");
                        sendStartStream();
                        isStreamingActive = true;
                    }
                    catch (Exception e) {
                        handleException(e);
                    }
                }
                else {
                    logger.debug(TAG, "Device Information Sent " + (System.currentTimeMillis() - startTime) + " ms");
                    sendGetDeviceInformation();
                }
            }
            @Override
            public void failure(SignantBLEFWError error) {
                if(pulseOx!=null &&pulseOx.peripheral!=null) {
                    central.cancelConnection(pulseOx.peripheral);
                }
                completionHandler.failure(error);
            }
        }, this.signantBLEFWConfiguration.getSearchTimeoutInMillis());
        logger.debug(TAG, "Inside getLatestMeasurement " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public interface SignantBLEFWLogger {
        void debug(String tag, String message);
        void error(String tag, String errorCode, String message, Exception error);
        void info(String tag, String message);
        void warning(String tag, String message);
    }

    /**
     * Parses a 19-byte streaming frame at fixed offsets: a 4-byte exceptions mask from byte 3,
     * SpO2 at byte 8, PR at 10, PVI at 12, a signed 16-bit PI at 14 scaled by 1/100, and RRp at
     * 17; the single bytes are read unsigned, 0 to 255.
     */
    static class MasimoPulseOxData implements PayLoad{
        int exceptionsMask;
        boolean sensorOff;
        int SPO2;
        int PR;
        float PI;
        int PVI;
        int RRp;
        MasimoPulseOxData(byte data[]) {
            exceptionsMask = (int) ConversionUtil.toLong(data, 3, 4);
            // Bit 0x200000 of the mask is the sensor-off flag that triggers sendStopStream and
            // chooses the timeout's error code.
            sensorOff = (exceptionsMask & 0x200000) != 0;
            SPO2 = data[8] & 0xFF;
            PR = data[10] & 0xFF;
            // The short cast keeps the sign: raw 250 gives PI 2.5, and raw 65436 becomes -100,
            // giving -1.0.
            short pi_tmp = (short) ConversionUtil.toLong(data, 14, 2);
            PI = (float) (pi_tmp / 100.0);
            PVI = data[12] & 0xFF;
            RRp = data[17] & 0xFF;
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt("spO2", SPO2);
                json.putOpt("pr", PR);
                json.putOpt("pi", PI);
                json.putOpt("pVi", PVI);
                json.putOpt("rRp", RRp);
                json.putOpt("exceptionsMask", exceptionsMask);
                json.putOpt("sensorOff", sensorOff);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Trend summary for one session, built from the reassembled trend reply.
     */
    static class MasimoPulseOxTrend implements PayLoad {

        /**
         * Accepts only a 32-byte reply with 6 in byte 2 and throws otherwise, which the caller
         * turns into an ERROR failure through handleException. Duration comes from bytes 7–10 and
         * the timestamp in seconds from 11–14, followed by four 4-byte min/max/avg/last blocks at
         * 15, 19, 23 and 27; byte 31 is not read here. sessionId must hold at least 4 bytes.
         */
        MasimoPulseOxTrend(byte[] value, byte[] sessionId) throws Exception {

            if (value.length != 32 ) throw new Exception("incorrect data");
            if ((value[2] & 0xff) !=6 ) throw new Exception("incorrect data");

            duration = ConversionUtil.toLong(value, 7, 4);
            timeStamp = ConversionUtil.toLong(value, 11, 4);

            // Seconds become milliseconds; for example, 86400 formats as "1970-01-02T00:00:00Z".
            isoTimestamp = getISO8601String(timeStamp * 1000);

            SPO2 = new MasimoTrend(Arrays.copyOfRange(value, 15, 19));
            PR   = new MasimoTrend(Arrays.copyOfRange(value, 19, 23));
            PVI  = new MasimoTrend(Arrays.copyOfRange(value, 23, 27));
            RRp  = new MasimoTrend(Arrays.copyOfRange(value, 27, 31));

            this.sessionId = ConversionUtil.toLong(sessionId, 0, 4);
        }

        long       duration;
        long       timeStamp;
        String     isoTimestamp;
        long       sessionId;
        MasimoTrend    SPO2;
        MasimoTrend    PR;
        MasimoTrend    PVI;
        MasimoTrend    RRp;

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt("duration", duration);
                json.putOpt("timestamp", timeStamp);
                json.putOpt("isoTimestamp", isoTimestamp);
                json.putOpt("sessionId", sessionId);
                json.putOpt("spO2", SPO2.toJSON());
                json.putOpt("pr", PR.toJSON());
                json.putOpt("pVi", PVI.toJSON());
                json.putOpt("rRp", RRp.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Four unsigned bytes in the order min, max, avg, last; for example, {0x5A, 0x62, 0x5F, 0x60}
     * gives 90, 98, 95 and 96, and any other length throws.
     */
    static class MasimoTrend implements PayLoad{

        MasimoTrend(byte[] value) throws Exception {
            if(value.length != 4) throw new Exception("incorrect data");
            Min = value[0]&0xFF;
            Max = value[1]&0xFF;
            Avg = value[2]&0xFF;
            Last = value[3]&0xFF;
        }

        int Min;
        int Max;
        int Avg;
        int Last;

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt("min", Min);
                json.putOpt("max", Max);
                json.putOpt("avg", Avg);
                json.putOpt("last", Last);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    static class MasimoDeviceInformation implements PayLoad {

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt("previousSession", ConversionUtil.toLong(previousSession, 0, 4));
                json.putOpt("currentSession", ConversionUtil.toLong(currentSession, 0, 4));
                json.putOpt("measurementCount", measurementCount);
                json.putOpt("SWVersion", SWVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Requires 22 bytes with 1 in byte 2. The current session ID comes from bytes 17–20, the
         * measurement count from byte 12 (0 to 255) and the software version from bytes 3–4.
         */
        MasimoDeviceInformation(byte[] value) throws Exception{
            if (value.length != 22) throw new Exception("incorrect data");
            if ((value[2] & 0xff) != 1) throw new Exception("incorrect data");

            currentSession = Arrays.copyOfRange(value, 17, 21);
            long cs = ConversionUtil.toLong(currentSession, 0, 4);
            Log.d(TAG, "current session ID: " + cs);

            measurementCount = value[12] & 0xFF;
            Log.d(TAG, "trend measurement count in the device: " + measurementCount);
            // The previous session is the current ID minus one, re-encoded to 4 bytes; for
            // example, current 42 gives 41. This is the session whose trend the stored-address
            // flow requests.
            previousSession = ConversionUtil.toByteArray(cs-1, 4);

            SWVersion = (short) ConversionUtil.toLong(value, 3, 2);
        }

        short SWVersion;
        byte[] previousSession;
        byte[] currentSession;
        int measurementCount;

    }

    static class ManufacturerData implements PayLoad {

        /**
         * Requires exactly 7 bytes of manufacturer-specific data, with single-byte fields at bytes
         * 0–2 and a 4-byte serial number from byte 3; any other size throws.
         */
        ManufacturerData(byte[] value, String address) throws Exception {
            if(value.length != 7) throw new Exception("incorrect data");
            structureVersion = value[0]&0xff;
            productType = value[1]&0xff;
            productVariant =value[2]&0xff;
            serialNumber = ConversionUtil.toLong(value, 3, 4);
            hardwareAddress = address;
        }

        /**
         * Used when connecting by stored address; isSensorScanned false makes toJSON emit only the
         * hardware address.
         */
        ManufacturerData(String address) {
            hardwareAddress = address;
            isSensorScanned = false;
        }

        int structureVersion;
        int productType;
        int productVariant;
        long serialNumber;
        String hardwareAddress;
        boolean isSensorScanned = true;
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt ("hardwareAddress", hardwareAddress);
                if(isSensorScanned) json.putOpt("structureVersion", structureVersion);
                if(isSensorScanned) json.putOpt("productType", productType);
                if(isSensorScanned) json.putOpt("productVariant", productVariant);
                if(isSensorScanned) json.putOpt("serialNumber", serialNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

    }

    /**
     * This is supposed to be immutable
     */
    public static class SignantBLEFWConfiguration {

        /**
         * Compiled once from the constructor's name argument and applied with find(), so it can
         * match anywhere in a peripheral name.
         */
        private Pattern nameRegex;
        private int searchTimeoutInMillis;
        private int measurementTimeoutInMillis;
        /**
         * An empty value selects scanning; any other value is passed to getPeripheral as the
         * address to connect to.
         */
        private String hardwareAddress;

        public SignantBLEFWConfiguration(String name, String hardwareAddress, int searchTimeoutInMillis, int measurementTimeoutInMillis) {
            this.searchTimeoutInMillis = searchTimeoutInMillis;
            this.measurementTimeoutInMillis = measurementTimeoutInMillis;
            this.hardwareAddress = hardwareAddress;
            this.nameRegex = Pattern.compile(name);
        }

        public int getSearchTimeoutInMillis() {
            return searchTimeoutInMillis;
        }

        public int getMeasurementTimeoutInMillis() {
            return measurementTimeoutInMillis;
        }

        public Pattern getNameRegex() {
            return nameRegex;
        }
    }

    /**
     * Carries an ErrorCodes value and an optional message to completion handlers; with the
     * one-argument constructor errorMessage stays null, and putOpt then leaves "message" out of
     * the JSON.
     */
    public static class SignantBLEFWError extends Error {
        public enum ErrorCodes {
            UNKNOWN("UNKNOWN"),
            NO_DEVICE("NO_DEVICE"),
            BLUETOOTH_DISABLED("BLUETOOTH_DISABLED"),
            CONNECTION("CONNECTION"),
            LOCATION_PERMISSION_NOT_GRANTED("LOCATION_PERMISSION_NOT_GRANTED"),
            BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED("android.permission.BLUETOOTH_SCAN"),
            BLUETOOTH_CONNECT_PERMISSION_NOT_GRANTED("android.permission.BLUETOOTH_CONNECT"),
            RETRY("RETRY"),
            CRC("CRC"),
            NACK("NACK"),
            NO_MEASUREMENTS("NO_MEASUREMENTS"),
            ERROR("ERROR"),
            TIMEOUT_FINGER_OFF("TIMEOUT_FINGER_OFF"),
            TIMEOUT_FINGER_ON("TIMEOUT_FINGER_ON");

            private String errorCode;

            ErrorCodes(String errorCode) {
                this.errorCode = errorCode;
            }

            public String getErrorCode() {
                return this.errorCode;
            }

            /**
             * Looks up by the stored string, not the constant name:
             * "android.permission.BLUETOOTH_SCAN" returns BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED,
             * and an unmatched string returns UNKNOWN.
             */
            public static ErrorCodes valueOfError(String errorCode) {
                for (ErrorCodes errorCodes : ErrorCodes.values()) {
                    if (errorCodes.errorCode.equals(errorCode)) {
                        return errorCodes;
                    }
                }
                return UNKNOWN;
            }
        }

        ErrorCodes errorCode;
        String errorMessage;


        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                // name() is the constant name, so the permission codes serialize as, for example,
                // "BLUETOOTH_SCAN_PERMISSION_NOT_GRANTED" rather than their permission strings.
                json.putOpt("code", errorCode.name());
                json.putOpt("message", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        SignantBLEFWError(ErrorCodes errorCode) {
            this.errorCode = errorCode;
        }
        SignantBLEFWError(ErrorCodes errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    private void startPairingPopupHack() {
        central.startPairingPopupHack();
    }

    /**
     * Mutable box for a head packet; a fresh one is created for each head received.
     */
    static class DataHolder {
        byte [] data;
    }

    /**
     * Shared failure path for exceptions: it logs, stops any scan, drops the connection, removes
     * the timeout and fails the current request with ERROR and the exception message. The inner
     * catch stops an exception during this cleanup from escaping into the BLE callback that called
     * it.
     */
    private void handleException(Exception e) {
        logger.error(TAG, null, "EXCEPTION: " + e.toString(), e);
        // The steps run in this order so the timeout is gone before failure() runs and cannot
        // report the same request again.
        try {
            if (central.isScanning()) {
                central.stopScan();
            }
            if (pulseOx!=null && pulseOx.peripheral!=null) {
                central.cancelConnection(pulseOx.peripheral);
            }
            if (initializeManagerCallback != null) {
                removeMeasurementTimeout();
                initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.ERROR, e.getMessage()));
            }
        }catch (Exception ee){
            logger.error(TAG, null, "EXCEPTION IN EXCEPTION HANDLER: " + ee.toString(), ee);
        }
    }


    /**
     * Replaces any pending timeout with one that runs on the main looper after the configured
     * measurement time. When it fires, it stops streaming, disconnects and fails the request.
     * Every failure path removes the timeout before reporting, so a request fails once.
     */
    private void setMeasurementTimeout() {
        removeMeasurementTimeout();
        measurementTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                sendStopStream();
                central.cancelConnection(pulseOx.peripheral);
                // TIMEOUT_FINGER_OFF when no frame has arrived or the last frame showed the sensor
                // off, otherwise TIMEOUT_FINGER_ON.
                if (isSensorOffFromFinger) {
                    initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.TIMEOUT_FINGER_OFF));
                } else {
                    initializeManagerCallback.failure(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.TIMEOUT_FINGER_ON));
                }
            }
        };
        mainHandler.postDelayed(measurementTimeoutRunnable, signantBLEFWConfiguration.getMeasurementTimeoutInMillis());
    }

    /**
     * Does nothing when no timeout is pending; clearing the field makes a second call a no-op.
     */
    private void removeMeasurementTimeout() {
        if (measurementTimeoutRunnable != null) {
            mainHandler.removeCallbacks(measurementTimeoutRunnable);
            measurementTimeoutRunnable = null;
        }
    }

    private interface SignantBLEFWTrendCallback {
        void callBack(MasimoPulseOxTrend pulseOx);
    }

    private interface SignantBLEFWDeviceInformationCallback {
        void callBack(ManufacturerData manufacturerData);
    }

    private interface SignantBLEFWClearTrendCallback {
        void callback();
    }

    private interface SignantBLEFWSetTimeCallback {
        void callback();
    }

    public interface PayLoad {
        JSONObject toJSON();
    }

    public interface SignantBLEFWListener {
        void updateCallBack(PayLoad data);
    }

    public interface InitializeManagerCompletionHandler
    {
        void success();
        void failure(SignantBLEFWError error);
    }

    public interface GetLatestMeasurementCompletionHandler {
        void success(ManufacturerData manufacturerDataReading, MasimoPulseOxTrend trendDataReading);
        void failure(SignantBLEFWError error);
    }

    public boolean isBluetoothEnabled()  {
        return this.central.isBluetoothEnabled();
    }

    /**
     * Does not set a configuration, so one from an earlier request must exist for
     * initializeManager and the name regex. It uses a fixed 30000 ms search timeout, asks for
     * device information on success and drops failures. Callbacks are not reset, so those of the
     * previous request still react to replies.
     */
    public void startScanning() {
        final SignantBLEFW localThis = this;

        InitializeManagerCompletionHandler initializeManagerCompletionHandler = new InitializeManagerCompletionHandler() {
            @Override
            public void success() {
                localThis.sendGetDeviceInformation();
            }
            @Override
            public void failure(SignantBLEFWError error) {
            }
        };
        initializeManager(initializeManagerCompletionHandler, 30000);
    }


    /**
     * Same connect path as startScanning with the same 30000 ms wait and reuse of the earlier
     * configuration; on success it starts streaming and marks streaming active so the
     * acknowledgement is logged as a start.
     */
    public void startStreaming() {
        final SignantBLEFW localThis = this;
        InitializeManagerCompletionHandler initializeManagerCompletionHandler = new InitializeManagerCompletionHandler() {
            @Override
            public void success() {
                localThis.sendStartStream();
                localThis.isStreamingActive = true;
            }
            @Override
            public void failure(SignantBLEFWError error) {

            }
        };
        initializeManager(initializeManagerCompletionHandler, 30000);
    }

    /**
     * Written without response, so the only confirmation is the streaming acknowledgement handled
     * in onCharacteristicUpdate.
     */
    private void sendStartStream() {
        if(commandCharacteristic!=null && pulseOx!=null) {
            //Start streaming
            byte[] command = {0x77, 0x05, 0x03, 0x1F, 0x00, 0x03, (byte) 0xD6};
            pulseOx.peripheral.writeCharacteristic(commandCharacteristic, command, WriteType.WITHOUT_RESPONSE);
        }
    }

    /**
     * Built frames follow the layout 0x77, a length byte counting the bytes after it, the command
     * code, its payload and a CRC-8 CCITT byte.
     */
    public void sendStopStream() {
        byte[] commandToBytes = {0x77, 0x05};
        byte[] dataToBytes = {commandConfigureStreamingData};
        byte[] disconnectZeroToBytes = {0x00, 0x00, 0x00};
        byte[] dataToSend = concatenateBytes(dataToBytes, disconnectZeroToBytes);
        // The CRC covers only the command and payload: {3, 0, 0, 0} plus its CRC, then {0x77,
        // 0x05} in front, gives 7 bytes, with the length counting the 5 that follow it.
        byte[] crcToBytes = {(byte) CRCUtil.crc8ccitt(dataToSend)};
        dataToSend = concatenateBytes(dataToSend, crcToBytes);
        dataToSend = concatenateBytes(commandToBytes, dataToSend);

        if(commandCharacteristic!=null && pulseOx!=null){
            //Stop streaming
            pulseOx.peripheral.writeCharacteristic(commandCharacteristic, dataToSend,WriteType.WITHOUT_RESPONSE);
        }
    }
    /**
     * The reply arrives split 20 + 2 and is reassembled in onCharacteristicUpdate.
     */
    private void sendGetDeviceInformation() {
        if(commandCharacteristic!=null && pulseOx!=null){
            //Get device information
            byte [] command = {0x77, 0x02, 0x01, 0x07};
            pulseOx.peripheral.writeCharacteristic(commandCharacteristic, command,WriteType.WITHOUT_RESPONSE);
        }
    }

    /**
     * Builds 0x77, 0x06, command 6, the session bytes and a CRC over the command and session; the
     * length byte 6 holds only for a 4-byte session ID. The write goes through the pulseOx field's
     * peripheral.
     */
    private void sendGetTrend(BluetoothPeripheral pulseOx, byte[] sessionId) {
        byte[] commandToBytes = {0x77, 0x06};
        byte[] dataToBytes = {commandTrendInformation};

        byte[] dataToSend = concatenateBytes(dataToBytes, sessionId);
        byte[] crcToBytes = {(byte) CRCUtil.crc8ccitt(dataToSend)};
        dataToSend = concatenateBytes(dataToSend, crcToBytes);
        dataToSend = concatenateBytes(commandToBytes, dataToSend);

        if(commandCharacteristic!=null && this.pulseOx!=null){
            //Get trend
            this.pulseOx.peripheral.writeCharacteristic(commandCharacteristic, dataToSend,WriteType.WITHOUT_RESPONSE);
        }
    }

    /**
     * Returns a new array with a's bytes followed by b's. ByteArrayOutputStream does not raise
     * IOException itself, so the catch only satisfies the declaration, and a null argument throws
     * NullPointerException out of this method.
     */
    private byte[] concatenateBytes(byte[] a, byte[] b) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        try {
            outputStream.write(a);
            outputStream.write(b);
        }
        catch (IOException e) {
            handleException(e);
        }
        return outputStream.toByteArray( );
    }

    /**
     * Any 6-byte packet with 0xFF at byte 2 counts as a NACK, whatever characteristic it came
     * from.
     */
    private boolean isNACKResponse(byte[] value) {
        return (value.length == fullNackMessageLength && (value[2] & 0xff)==0xFF );
    }

    /**
     * True for ACK_MARKER followed by 3, or for 3 followed by 0xCB, and it covers both start and
     * stop streaming.
     */
    private boolean isStreamingFinishedACK(byte[] value) {
        if( value.length>3  &&
                ( ((value[2] & 0xff) == ACK_MARKER && (value[3] & 0xff) ==commandConfigureStreamingData)
                        || ((value[2] & 0xff) ==commandConfigureStreamingData && (value[3] & 0xff) ==unknownStreamResponse)))
            return true;
        return false;
    }

    /**
     * Acknowledged by ACK_MARKER followed by 7, which onCharacteristicUpdate passes to
     * clearTrendCallback.
     */
    private void sendClearTrendData() {
        if(commandCharacteristic!=null && pulseOx!=null){
            //Clear trend data
            byte [] command = {0x77, 0x02, 0x07, 0x15};
            pulseOx.peripheral.writeCharacteristic(commandCharacteristic, command,WriteType.WITHOUT_RESPONSE);
        }
    }

    public interface ClearTrendDataCompletionHandler
    {
        void success();
        void failure(SignantBLEFWError error);
    }


    /**
     * No measurement timeout is set, so once connected the request ends only on the clear
     * acknowledgement or a failure, and success is reported only while pulseOx is set.
     */
    public void clearMeasurements(final SignantBLEFWConfiguration signantBLEFWConfiguration, final ClearTrendDataCompletionHandler completionHandler)  {
        resetCallbackState();
        this.signantBLEFWConfiguration = signantBLEFWConfiguration;
        final SignantBLEFW localThis = this;

        InitializeManagerCompletionHandler initializeManagerCompletionHandler = new InitializeManagerCompletionHandler() {
            @Override
            public void success() {
                deviceInformationCallBack = (manufacturerData) -> {
                    if(pulseOx!=null) {
                        pulseOx.manufacturerData = manufacturerData;
                    }
                };
                // Clears itself before disconnecting so a repeated acknowledgement cannot complete
                // the request twice.
                clearTrendCallback = () -> {
                    clearTrendCallback = null;
                    logger.debug(TAG, "Clear trend data success");
                    if(pulseOx!=null) {
                        if(pulseOx.peripheral!=null)
                            central.cancelConnection(pulseOx.peripheral);
                        completionHandler.success();
                    }
                };
                logger.debug(TAG, "Clear trend data sent");
                localThis.sendClearTrendData();
            }
            @Override
            public void failure(SignantBLEFWError error) {
                if(pulseOx!=null && pulseOx.peripheral!=null) {
                    central.cancelConnection(pulseOx.peripheral);
                }
                completionHandler.failure(error);
            }
        };
        initializeManager(initializeManagerCompletionHandler, signantBLEFWConfiguration.getSearchTimeoutInMillis());
        logger.debug(TAG, "Inside clearTrendData");
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe; it is
     * fixed to UTC and Locale.US, and any failure returns the epoch string.
     */
    private static String getISO8601String(long timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = new Date(timestamp);

            return sdf.format(date);
        } catch (Exception e) {
            Log.w(TAG, "Could not convert time to ISO timestamp");

            // Return default timestamp
            return "1970-01-01T00:00:00Z";
        }
    }


    /**
     * Sends the current Unix time in whole seconds as 4 bytes, framed as in sendStopStream; any
     * exception goes to handleException.
     */
    private void sendSetTime(final BluetoothPeripheral pulseOx) {
        try {

            byte[] commandToBytes = {0x77, 0x06};
            byte[] dataToBytes = {commandSetTime};
            long currentTimeMilliseconds = new Date().getTime();
            // Integer division drops the milliseconds; for example, 12345 ms becomes 12.
            long currentTimeSeconds =  currentTimeMilliseconds / 1000;
            byte[] dataToSend = concatenateBytes(dataToBytes, ConversionUtil.toByteArray(currentTimeSeconds, 4));
            byte[] crcToBytes = {(byte) CRCUtil.crc8ccitt(dataToSend)};

            dataToSend = concatenateBytes(dataToSend, crcToBytes);
            dataToSend = concatenateBytes(commandToBytes, dataToSend);
            if (commandCharacteristic != null && this.pulseOx != null) {
                logger.debug(TAG, "Set current time " + (System.currentTimeMillis() - startTime) + " ms");
                this.pulseOx.peripheral.writeCharacteristic(commandCharacteristic, dataToSend, WriteType.WITHOUT_RESPONSE);
            }
        }
        catch (Exception e) {
            handleException(e);
        }
    }


    public interface SetTimeCompletionHandler
    {
        void success(ManufacturerData manufacturerDataReading);
        void failure(SignantBLEFWError error);
    }


    /**
     * Connects, sends set time and completes when the acknowledgement reaches setTimeCallback.
     * While that callback is set, the measurement branch in onCharacteristicUpdate ignores the
     * same acknowledgement, so streaming does not start. Success also requires
     * pulseOx.manufacturerData to be non-null.
     */
    public void setTime(final SignantBLEFWConfiguration signantBLEFWConfiguration, final SetTimeCompletionHandler completionHandler)  {
        resetCallbackState();
        this.signantBLEFWConfiguration = signantBLEFWConfiguration;
        final SignantBLEFW localThis = this;

        InitializeManagerCompletionHandler initializeManagerCompletionHandler = new InitializeManagerCompletionHandler() {
            @Override
            public void success() {
                deviceInformationCallBack = (manufacturerData) -> {
                    if(pulseOx!=null) {
                        pulseOx.manufacturerData = manufacturerData;
                    }
                };
                // Clears itself first so that only one acknowledgement can complete the request.
                setTimeCallback = () -> {
                    setTimeCallback = null;
                    logger.debug(TAG, "Set time success");
                    if(pulseOx!=null) {
                        if(pulseOx.peripheral!=null)
                            central.cancelConnection(pulseOx.peripheral);
                        if (pulseOx.manufacturerData != null) {
                            completionHandler.success(pulseOx.manufacturerData);
                        }
                    }
                };
                logger.debug(TAG, "Set time sent " + (System.currentTimeMillis() - startTime) + " ms");
                localThis.sendSetTime(pulseOx.peripheral);
            }
            @Override
            public void failure(SignantBLEFWError error) {
                // Cleared on failure so a late acknowledgement no longer reaches this request's
                // completion handler.
                setTimeCallback = null;
                if(pulseOx!=null && pulseOx.peripheral!=null) {
                    central.cancelConnection(pulseOx.peripheral);
                }
                completionHandler.failure(error);
            }
        };
        initializeManager(initializeManagerCompletionHandler, signantBLEFWConfiguration.getSearchTimeoutInMillis());
        logger.debug(TAG, "Inside setTime " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Clears every per-request callback so an acknowledgement cannot reach a previous request's
     * handler, and restores the streaming and sensor-off flags to their starting values.
     */
    private void resetCallbackState() {
        trendCallBack = null;
        deviceInformationCallBack = null;
        clearTrendCallback = null;
        setTimeCallback = null;
        isStreamingActive = false;
        isSensorOffFromFinger = true;
    }
}
