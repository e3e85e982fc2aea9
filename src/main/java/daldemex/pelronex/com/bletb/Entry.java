/*
 * Bridges Android Bluetooth Low Energy to a Unity scene: Unity calls the public methods, and
 * events and data go back through UnitySendMessage to the GameObject named by UNITY_OBJ, mostly as
 * "address,HEX" strings. BLETBInit must run first to get the adapter and watch its on/off
 * broadcasts. StartScan then has mScanCallback filter advertisements against filterUUIDs and
 * report all accepted devices as one semicolon-separated list. Connect accepts only addresses from
 * the current scan and hands events to mGattCallback. After service discovery, that callback
 * enables notifications one descriptor write at a time through a per-device queue, then starts
 * device-info reads and an MPAS write on retrying background threads. The address-keyed maps
 * connectedDevices and connectedGatt are shared by the write methods, the callbacks, the Bluetooth
 * state receiver and the read threads.
 */
package daldemex.pelronex.com.bletb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class Entry {
    /**
     * Indexed by a nibble value from 0 to 15 to give its uppercase hex digit.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two characters per byte, high nibble first; masking with 0xFF turns negative bytes
     * into 0 to 255 before the lookup. Example: {0x0F, (byte)0xA0} gives "0FA0", and an empty
     * array gives an empty string. Every data message sent to Unity carries its payload in this
     * form.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Reverses bytesToHex by reading two characters at a time, high digit first, so "1a" and "1A"
     * both give 0x1A. Character.digit returns -1 for a non-hex character, and that value is folded
     * in without error: "G1" gives (-1 << 4) + 1 = -15, the byte 0xF1. An odd-length string throws
     * StringIndexOutOfBoundsException at its last character. An empty string gives an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    /**
     * Turns each byte into its unsigned digits in the given radix and pads any group shorter than
     * four characters with zeros on the right. It then reverses the whole string, so the group of
     * the last array element comes first. Example with radix 2 and {0x01, 0x20}: the groups "1000"
     * and "100000" join to "1000100000", which reverses to "0000010001". Its charAt(5) is '1' and
     * its charAt(4) is '0'.
     */
    public static String analysisFitnessMachineType(byte[] typeBytes, int radix) {
        StringBuilder sb = new StringBuilder();
        for (byte eachByte : typeBytes) {
            // Signum 1 reads the single byte as unsigned, so (byte)0xA0 becomes 160, which is
            // "10100000" in radix 2.
            BigInteger unsignedByte = new BigInteger(1, new byte[]{eachByte});
            StringBuilder tmp = new StringBuilder(unsignedByte.toString(radix));
            // Negative when a group has more than four digits, and then the loop adds no padding.
            int len = 4 - tmp.length();
            for (int i = 0; i < len; ++i) {
                tmp.append("0");
            }
            sb.append(tmp.toString());//H[1] L[0]
        }
        return sb.reverse().toString();//L[0] H[1]
    }
    private BluetoothManager bleMan;
    /**
     * Set by BLETBInit. While it is null, isBleEnable() returns false, so no scan can start.
     */
    private BluetoothAdapter bleAdapter;
    /**
     * Name of the Unity GameObject that every UnitySendMessage call targets. The strings after it
     * are method names on that object, one per kind of event.
     */
    public String UNITY_OBJ =                               "__BLEBridge";
    public String UNITY_DATA =                              "OnData";
    public String UNITY_FTMS_INDOOR_BIKE =                  "OnFTMSIndoorBike";
    public String UNITY_FTMS_INDOOR_BIKE_FITNESS_MACHINE_FEATURE =                  "OnFTMSMachineFeature";
    public String UNITY_DATA_POWER =                        "OnPower";
    public String UNITY_DATA_FEC =                          "OnFec";
    public String UNIYT_DATA_HEART =                        "OnHeart";
    public String UNITY_DATA_CSC =                          "OnCsc";
    public String UNITY_DATA_DUAL =                         "OnDualData";
    public String UNITY_BIKE_COMPUTER =                     "OnBikeComputer";
    public String UNITY_DATA_ROWER =                        "OnFTMSRower";
    public String UNITY_DATA_C2_31 =                        "OnC2Rower31";
    public String UNITY_DATA_C2_32 =                        "OnC2Rower32";
    public String UNITY_DATA_C2_36 =                        "OnC2Rower36";
    public String UNITY_DATA_SN =                           "OnDeviceInfoSn";
    public String UNITY_DATA_MANU =                         "OnDeviceInfoManu";
    public String UNITY_DATA_MODE =                         "OnDeviceInfoMode";
    public String UNITY_FFF1_DATA =                         "OnFFF1Data";
    public String UNITY_SUPPORT_FFF0 =                      "OnDeviceSupportFFF0";
    public String UNITY_ON_FTMS_CONTROL =                   "OnFTMSControl";
    public String UNITY_SUPPORT_FTMS =                      "OnDeviceSupportFTMS";
    public String UNITY_SUPPORT_FTMS_ROWER =                "OnDeviceSupportFTMSRower";
    public String UNITY_SUPPORT_FEC =                       "OnDeviceSupportFEC";
    public String UNITY_SUPPORT_POWER =                     "OnDeviceSupportPower";
    public String UNITY_SUPPORT_CSC =                       "OnDeviceSupportCSC";
    public String UNITY_SUPPORT_HEART =                     "OnDeviceSupportHeart";
    public String UNITY_WAHOO_DEVICE =                      "OnDeviceSupportWahoo";
    public String UNITY_ROW_RESISTANCE_LEVEL =              "OnRowResistanceLevelData";
    public String UNITY_MPAS_STATUS =                       "OnDeviceMPASStatus";
    public String UNITY_MPAS_RESULT =                       "OnDeviceMPASResult";
    public String UNITY_BLE_STATUS_OFF =                    "OnBleStatusDisable";
    public String UNITY_BLE_STATUS_ON =                     "OnBleStatusEnable";
    public String UNITY_BLE_SCAN_ON =                       "OnBleScanning";
    public String UNITY_BLE_SCAN_OFF =                      "OnBleScanOff";
    public String UNITY_BLE_DISCOVER =                      "OnBleDiscover";
    public String UNITY_DEVICE_CONNECT_START =              "OnDeviceConnectionStatusStart";
    public String UNITY_DEVICE_CONNECT_FAIL =               "OnDeviceConnectionStatusFail";
    public String UNITY_DEVICE_CONNECT_SUCCESS =              "OnDeviceConnectionStatusSuccess";
    public String UNITY_IRAKE_HEART_DATA =                  "OnIrakeHeartData";
    public String UNITY_IRAKE_DEVICE_DATA =                  "OnIrakeDeviceData";
    public String UNITY_DEVICE_INFO = "OnDeviceLightInfo";
    public String UNITY_DEVICE_ACTIVE = "OnDeviceActive";
    public String UNITY_DEVICE_RECEIVECC05 = "OnDeviceReceiveCC05";
    /**
     * Standard 16-bit UUIDs expanded onto the base 0000xxxx-0000-1000-8000-00805f9b34fb.
     * onScanResult rebuilds advertised short UUIDs into the same form, so equals() comparisons
     * against these fields work.
     */
    private UUID FTMS_SERVICE = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_INDOOR_BIKE_CHARACTERISTIC = UUID.fromString("00002AD2-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_CONTROL_POINT_CHARACTERISTIC = UUID.fromString("00002AD9-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_FITNESS_MACHINE_FEATURE = UUID.fromString("00002ACC-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_RESISTANCE_TARGET_SETTING_CHARACTERISTIC = UUID.fromString("00002AD6-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_POWER_TARGET_SETTING_CHARACTERISTIC = UUID.fromString("00002AD8-0000-1000-8000-00805f9b34fb");
    private UUID FTMS_ROWER_CHARACTERISTIC = UUID.fromString("00002AD1-0000-1000-8000-00805f9b34fb");
    /**
     * 128-bit UUIDs like this one are used as written. An advertisement matches them only through
     * its 128-bit list structures.
     */
    private UUID FEC_SERVICE = UUID.fromString("6E40FEC1-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID FEC_SERVICE_SEC = UUID.fromString("669AA305-0C08-969E-E211-86AD5062675F");
    private UUID WAHOO_UPGRADE_UUID = UUID.fromString("a026ee01-0a7d-4ab3-97fa-f1500f9feb8b");
    private UUID WAHOO_CONTROL_CHARACTERISTIC = UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b");
    private UUID FEC_READ_CHARACTERISTIC = UUID.fromString("6E40FEC2-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID FEC_WRITE_CHARACTERISTIC = UUID.fromString("6E40FEC3-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID POWER_SERVICE = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    private UUID POWER_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
    private UUID SPEED_AND_CADANCE_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private UUID SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    private UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private UUID HEART_RATE_MESUREMENT_CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID UART_SERVICE_READ_CHARACTERISTIC = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID UART_SERVICE_WRITE_CHARACTERISTIC = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID BIKE_COMPUTER_SERVICE = UUID.fromString("8CE5CC01-0A4D-11E9-AB14-D663BD873D93");
    private UUID BIKE_COMPUTER_SERVICE_READ_CHARACTERISTIC = UUID.fromString("8CE5CC03-0A4D-11E9-AB14-D663BD873D93");
    private UUID BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC = UUID.fromString("8CE5CC02-0A4D-11E9-AB14-D663BD873D93");
    private UUID BIKE_SARP_SERVICE_WRITE_CHARACTERISTIC = UUID.fromString("8CE5CC05-0A4D-11E9-AB14-D663BD873D93");
    private UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private UUID BATTERY_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private UUID SERVICE_UUID_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private UUID CHARACTER_UUID_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private UUID CHARACTER_UUID_FFF2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private UUID DI_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private UUID DI_SN_CHARACTERISTIC_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private UUID DI_MANU_CHARACTERISTIC_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private UUID DI_MODE_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private UUID MPAS_SERVICE = UUID.fromString("8ce5ee01-0a4d-11e9-ab14-d663bd873d93");
    private UUID MPAS_CHARACTERISTIC_UUID = UUID.fromString("8ce5ee02-0a4d-11e9-ab14-d663bd873d93");
    private UUID IRAKE_SERVICE = UUID.fromString("59554C55-8000-6666-8888-4D4552414348");
    private UUID IRAKE_HEART_CHARACTERISTIC_UUID = UUID.fromString("59554C55-0000-6666-8888-4D4552414348");
    private UUID IRAKE_DATA_CHARACTERISTIC_UUID = UUID.fromString("59554C55-0001-6666-8888-4D4552414348");
    //Add Rowers support
    private UUID C2_BASE_SERVICE_UUID = UUID.fromString("CE060000-43E5-11E4-916C-0800200C9A66");
    private UUID C2_ROWER_SERVICE_UUID = UUID.fromString("CE060030-43E5-11E4-916C-0800200C9A66");
    private UUID C2_ROWER_CHARACTER31_UUID = UUID.fromString("CE060031-43E5-11E4-916C-0800200C9A66");
    private UUID C2_ROWER_CHARACTER32_UUID = UUID.fromString("CE060032-43E5-11E4-916C-0800200C9A66");
    private UUID C2_ROWER_CHARACTER36_UUID = UUID.fromString("CE060036-43E5-11E4-916C-0800200C9A66");
    private UUID BATTARY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private UUID BATTARY_READ_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * Standard descriptor 0x2902. Writing it at the peripheral switches notifications or
     * indications of its characteristic on, as __consume_notify_queue does.
     */
    private UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Devices accepted by mScanCallback during the current scan, keyed by address. StartScan and
     * StopScan both clear it. Connect refuses any address not in here, so a device must be
     * connected after it has been reported and before StopScan.
     */
    private ConcurrentHashMap<String, BluetoothDevice> availiableDevices = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Per address, the comma-separated advertisement fields that onScanResult built from the
     * latest accepted packet. They are read only when the discovery list is rebuilt.
     */
    private ConcurrentHashMap<String, String> deviceInfos = new ConcurrentHashMap<String, String>();
    /**
     * Addresses for which Connect has started a connection, used only to refuse a second Connect
     * to the same address. Disconnect and the Bluetooth-off broadcast clear entries.
     */
    private ConcurrentHashMap<String, BluetoothDevice> connectedDevices = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * The live BluetoothGatt per address, used by every write and read method. The retrying read
     * threads stop once their GATT object is no longer a value here. The delayed reconnect in
     * onConnectionStateChange replaces the entry.
     */
    private ConcurrentHashMap<String, BluetoothGatt> connectedGatt = new ConcurrentHashMap<String, BluetoothGatt>();

    /**
     * Set before startScan and cleared by StopScan or the Bluetooth-off broadcast. Scan results
     * that arrive while it is false are dropped.
     */
    private boolean isScanning = false;
    /**
     * startScan is always given a null filter list, so this callback sees every advertisement and
     * does all filtering itself against filterUUIDs.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        // Parses the raw advertisement twice: first for service UUID lists to filter on, then for
        // manufacturer data and FTMS service data. An accepted device is stored, and then the full
        // list of devices from this scan is sent to Unity. Each result therefore carries a
        // complete snapshot, not just the new device.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice foundDevice = result.getDevice();
            // The stack can still deliver results after StopScan or a Bluetooth-off broadcast;
            // this drops them.
            if (!isScanning) {
                return;
            }
            //skip devices without address or name
            if(foundDevice.getAddress() == null || foundDevice.getName() == null || foundDevice.getAddress().isEmpty()) {
                return;
            }
            //parse scan record file for filtering!!!
            ScanRecord scanRecord = result.getScanRecord();
            // getScanRecord() can return null, and without it there is nothing to filter on.
            if (scanRecord == null) return;
            ArrayList<UUID> devUUIDs = new ArrayList<UUID>();
            // Walks the advertising data as length-type-value structures, where the length byte
            // counts the type byte plus the data. Little-endian order matches how multi-byte UUIDs
            // are stored in advertisements.
            ByteBuffer recordBuf = ByteBuffer.wrap(result.getScanRecord().getBytes()).order(ByteOrder.LITTLE_ENDIAN);
            try {
                // Loops while at least three bytes remain. A zero length ends the walk, as the
                // zeros after the last structure do.
                while (recordBuf.remaining() > 2) {
                    byte length = recordBuf.get();
                    if (length == 0) break;

                    byte type = recordBuf.get();
                    // After the type byte is read, length counts only the data bytes, which the
                    // cases below consume.
                    --length;

                    switch (type) {
                        case 0x02: // Partial list of 16-bit UUIDs
                        case 0x03: // Complete list of 16-bit UUIDs
                        case 0x14: // List of 16-bit service solicitation UUIDs
                            while (length >= 2) {
                                // getShort returns a signed value, but %x on a Short prints it as
                                // unsigned 16 bits, padded here to eight digits. The bytes 26 18
                                // read as 0x1826 and become 00001826-0000-1000-8000-00805f9b34fb,
                                // which equals FTMS_SERVICE.
                                String uuidString = String.format("%08x-0000-1000-8000-00805f9b34fb", recordBuf.getShort());
                                devUUIDs.add(UUID.fromString(uuidString));
                                length -= 2;
                            }
                            break;

                        case 0x04: // Partial list of 32 - bit UUIDs
                        case 0x05: // Complete list of 32 - bit UUIDs
                            while (length >= 4) {
                                // An int prints as its own eight hex digits, negative values
                                // included, so a 32-bit UUID fills the first group directly.
                                String uuidString = String.format("%08x-0000-1000-8000-00805f9b34fb", recordBuf.getInt());
                                devUUIDs.add(UUID.fromString(uuidString));
                                length -= 4;
                            }
                            break;
                        case 0x06: // Partial list of 128-bit UUIDs
                        case 0x07: // Complete list of 128-bit UUIDs
                        case 0x15: // List of 128-bit service solicitation UUIDs
                            while (length >= 16) {
                                // A 128-bit UUID is stored least significant byte first, so the
                                // first eight little-endian bytes form the low half and the next
                                // eight the high half.
                                long lsb = recordBuf.getLong();
                                long msb = recordBuf.getLong();
                                devUUIDs.add(new UUID(msb, lsb));
                                length -= 16;
                            }
                            break;

                        // Other structure types are not read here. The skip after the switch moves
                        // the position past their remaining data bytes.
                        default:
                            break;

                    }
                    // skip the rest of this structure
                    if (length > 0) {
                        ((Buffer) recordBuf).position(recordBuf.position() + length);
                    }
                }
            }
            catch(Exception e) {
                // A length that runs past the end of the record throws, from get or from setting
                // the position. That rejects the device instead of letting the exception escape
                // the callback.
                return;
            }
            // A device that advertises no service UUIDs can never match the filter.
            if(devUUIDs.isEmpty()) {
                return;
            }
            // The device passes if any advertised UUID equals any entry of filterUUIDs, as set by
            // the last StartScan(int).
            boolean isContain=false;
            for(UUID filterUUID: filterUUIDs) {
                for(UUID eachUUID: devUUIDs) {
                    if(eachUUID.equals(filterUUID)) isContain = true;
                }
            }
            if(isContain == false) {
                return;
            }
            // Second pass over the same bytes, with plain indexes, to pick out manufacturer data
            // (type 0xFF) and service data (type 0x16) whose first two bytes are 26 18, the
            // little-endian form of FTMS_SERVICE's short number.
            byte[] scanRecordBytes = result.getScanRecord().getBytes();
            byte[] manufactureData = null;
            byte[] c2Data = null;
            int offset =0;
            while (offset < scanRecordBytes.length) {
                // The length again counts the type byte plus the data. A structure that would end
                // past the array stops the walk.
                int length = scanRecordBytes[offset++] & 0xFF;
                if (length == 0) {
                    break;
                }
                if (offset + length > scanRecordBytes.length) {
                    break;
                }

                int type = scanRecordBytes[offset++] & 0xFF;
                if (type == 0) {
                    break;
                }
                switch (type) {
                    case 0xff: // Manufacturer Specific data (BLUETOOTH_DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)
                        // Copies the length-1 data bytes that follow the type byte. A later
                        // structure of the same type overwrites an earlier one.
                        manufactureData = Arrays.copyOfRange(scanRecordBytes, offset, offset+length-1);
                        break;
                    case 0x16: // 16-bit service data
                        // Only FTMS service data is kept; c2Data then holds the two UUID bytes
                        // followed by the rest of that block.
                        if(length > 2 && scanRecordBytes[offset] == (byte)0x26 && scanRecordBytes[offset+1] == (byte)0x18) {
                            c2Data = Arrays.copyOfRange(scanRecordBytes, offset, offset+length-1);
                            break;
                        }
                }

                // offset already sits after the type byte, so length-1 data bytes remain to skip.
                offset += (length - 1);
            }
            // Defaults that are reported when the manufacturer data is absent or matches neither
            // layout: every number 0 and not dual-ready.
            boolean btmode = false;
            boolean isOutsideFTMS = false;
            int deviceSN = 0;
            int deviceType = 0;
            int deviceModel = 0;
            int deviceMode = 0;
            int c2HardwareVersion = 0;
            int c2SoftwareVersion = 0;
            int c2SN = 0;
            try {
                // Recognises two layouts that both start with FF FF. With 12 or more bytes, 16-bit
                // little-endian fields are read at offsets 2, 4 and 7, and single bytes at 6, 9,
                // 10 and 11. Data of 12 or more bytes without the prefix only feeds isOutsideFTMS.
                if(manufactureData != null && manufactureData.length >= 12) {
                    if(manufactureData[0] == (byte)0xFF && manufactureData[1] == (byte)0xFF) {
                        // wrap(array, offset, length) puts the position at the offset, and &
                        // 0xFFFF makes the signed short unsigned: the bytes 34 12 give 0x1234,
                        // which is 4660.
                        deviceSN = ByteBuffer.wrap(manufactureData, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                        deviceType = ByteBuffer.wrap(manufactureData, 7, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                        deviceModel = ByteBuffer.wrap(manufactureData, 4, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                        deviceMode = ByteBuffer.wrap(manufactureData, 6, 1).order(ByteOrder.LITTLE_ENDIAN).get() & 0xFF;
                        c2HardwareVersion = ByteBuffer.wrap(manufactureData, 9, 1).get() & 0xFF;
                        c2SoftwareVersion = ByteBuffer.wrap(manufactureData, 10, 1).get() & 0xFF;
                        c2SN = ByteBuffer.wrap(manufactureData, 11, 1).get() & 0xFF;
                    }
                    else {
                        // Checks only the high nibble of byte 3: 0x35 >> 4 is 3, so it counts. A
                        // byte of 0x80 or more is negative, its shift stays negative, and it never
                        // counts.
                        isOutsideFTMS = (manufactureData[3] >> 4) == 3;
                    }
                }
                else if(manufactureData != null && manufactureData.length >= 8
                        && manufactureData[0] == (byte)0xFF && manufactureData[1] == (byte)0xFF) {
                    // Shorter layout of 8 to 11 bytes with the FF FF prefix: deviceSN is at offset
                    // 3, deviceType at 5, and byte 2 carries the value the code calls
                    // protocolVersion in its low nibble.
                    deviceSN = ByteBuffer.wrap(manufactureData, 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                    deviceType = ByteBuffer.wrap(manufactureData, 5, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                    int infoBit = ByteBuffer.wrap(manufactureData, 2, 1).get() & 0xFF;
                    int protocolVersion = infoBit & 0x0F;
                    // A low nibble of 5 or more marks the device dual-ready. For example, infoBit
                    // 0x15 gives 5, so btmode is true and field 9 of the info string becomes 1.
                    btmode = protocolVersion >= 5;
                }
            } catch (Exception e) {
                // A bad layout is only logged. The fields keep whatever was read before the
                // exception.
                e.printStackTrace();
            }
            // FTMS support comes only from the advertised UUID list; the manufacturer data never
            // sets isFTMS.
            boolean isFTMS = devUUIDs.contains(FTMS_SERVICE);
            boolean isInsideFTMS = false;
            if(isFTMS) {
                // With 5-byte FTMS service data, bytes 4 and 3 are passed in that order into
                // analysisFitnessMachineType, and positions 5 and 4 of its radix-2 string decide
                // inside and outside FTMS; see the worked example there. Service data of any other
                // length, or none, counts the device as inside FTMS.
                if(c2Data != null && c2Data.length == 5) {
                    isInsideFTMS = analysisFitnessMachineType(new byte[] {c2Data[4], c2Data[3]}, 2).charAt(5) == '1';
                    if(analysisFitnessMachineType(new byte[] {c2Data[4], c2Data[3]}, 2).charAt(4) == '1') {
                        isOutsideFTMS = true;//automode
                    }
                }
                else {
                    isInsideFTMS = true;
                }
            }
            // modelType is a bit set: 1 FEC, 2 power, 4 speed and cadence, 8 heart rate, 16 inside
            // FTMS, and 32 outside FTMS or the C2 base service. Example: a device that advertises
            // power, speed and cadence and FTMS, with no service data, gives 2 | 4 | 16 = 22.
            int modelType = 0;
            int isDualReady=btmode?1:0;

            for(UUID subUUID: devUUIDs) {
                if(subUUID.equals(FEC_SERVICE) || subUUID.equals(FEC_SERVICE_SEC)) {
                    modelType |= 1;
                }
                if (subUUID.equals(POWER_SERVICE)) {
                    modelType |= 2;
                }
                if (subUUID.equals(SPEED_AND_CADANCE_SERVICE) ) {
                    modelType |= 4;
                }
                if(subUUID.equals(HEART_RATE_SERVICE)) {
                    modelType |= 8;
                }
            }
            if(isInsideFTMS == true) {
                modelType |= 16;
            }
            if(isOutsideFTMS == true) {
                //automode
                modelType |= 32;
            }
            // Sets the same bit 32 as the outside-FTMS case above.
            if(devUUIDs.contains(C2_BASE_SERVICE_UUID)) {
                modelType |= 32;
            }
            int rssi = result.getRssi();
            // Stored only after the filter has passed, which is what lets Connect reach the
            // device. A device seen again overwrites its entry.
            availiableDevices.put(foundDevice.getAddress(), foundDevice);
            StringBuilder sb = new StringBuilder();
            // Ten comma-separated fields in the indexed order. The position of each field is the
            // message format, so a change here changes what every receiver of UNITY_BLE_DISCOVER
            // reads.
            sb.append(String.valueOf(deviceType))                                  //0
                    .append(",")
                    .append(String.valueOf(deviceModel))                                 //1
                    .append(",")
                    .append(String.valueOf(deviceMode))                                  //2
                    .append(",")
                    .append(String.valueOf(rssi))                                 //3
                    .append(",")
                    .append(String.valueOf(modelType))                              //4
                    .append(",")
                    .append(String.valueOf(c2HardwareVersion))                           //5
                    .append(",")
                    .append(String.valueOf(c2SoftwareVersion))                           //6
                    .append(",")
                    .append(String.valueOf(c2SN))                                        //7
                    .append(",")
                    .append(String.valueOf(deviceSN))                                    //8
                    .append(",")
                    .append(String.valueOf(isDualReady))                                 //9
            ;
            deviceInfos.put(foundDevice.getAddress(), sb.toString());

            StringBuilder stringBuilder = new StringBuilder();
            // Rebuilds the list from every stored device, as "address,name,<ten fields>;" entries.
            // One message therefore carries all devices found so far in this scan.
            for (java.util.Map.Entry<String, BluetoothDevice> entry : availiableDevices.entrySet()) {
                String key = entry.getKey();
                BluetoothDevice value = entry.getValue();
                // Devices with an empty name are left out here, while the check at the top of
                // onScanResult rejects only a null name.
                if(value.getAddress() == null || value.getAddress().isEmpty() || value.getName() == null || value.getName().isEmpty()) {
                    continue;
                }
                stringBuilder.append(value.getAddress());
                stringBuilder.append(",");
                stringBuilder.append(value.getName());
                stringBuilder.append(",");
                stringBuilder.append(deviceInfos.get(key));
                stringBuilder.append(";");
            }
            Log.i("deviceInfo", stringBuilder.toString());
            // Sent once per accepted result, each time with the full list.
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_DISCOVER, stringBuilder.toString());
        }
    };

    /**
     * Lets Unity ask for the adapter state at any time. It answers with the same two messages that
     * BLETBInit and the state receiver send.
     */
    public void CheckBleStatus() {
        if(isBleEnable() == true) {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_ON, "");
        }
        else {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_OFF, "");
        }
    }

    /**
     * False until BLETBInit has found an adapter, and whenever the adapter is not fully on.
     */
    private boolean isBleEnable() {
        return bleAdapter != null && bleAdapter.isEnabled();
    }

    /**
     * Case-insensitive prefix match on a device name against four fixed prefixes; for example,
     * "FS-1234" lowercases to "fs-1234" and matches "fs-". A null name throws
     * NullPointerException.
     */
    private boolean isOutsideFTMS(String deviceName) {
        deviceName = deviceName.toLowerCase();
        return deviceName.startsWith("btm20")||deviceName.startsWith("smb1")||deviceName.startsWith("fs-")||deviceName.startsWith("ztsmartbike");
    }

    /**
     * True when the lowercased name contains one of the first two substrings and one of the next
     * four. For example, "MRK-S01" contains "mrk" and "s01".
     */
    private boolean isIrakeDeviceFTMS(String deviceName) {
        deviceName = deviceName.toLowerCase();
        return (deviceName.contains("merach") || deviceName.contains("mrk")) && (deviceName.contains("mr636") || deviceName.contains("mr667") || deviceName.contains("689") || deviceName.contains("s01"));
    }

    /**
     * Takes the part after the first dash, drops its first two characters and parses the rest as
     * an int: "ABC-XY123" gives "XY123" and then 123. A name without a dash, a second part of two
     * characters or fewer, or a part that is not a number gives 0.
     */
    private int getIrakeDeviceModelId(String deviceName) {
        String tep[] = deviceName.split("-");
        if(tep == null || tep.length <= 1) {
            return 0;
        }
        String d = tep[1];
        if(TextUtils.isEmpty(d) || d.length() <= 2) {
            return 0;
        }

        try {
            int modelId = Integer.parseInt(d.substring(2));
            return modelId;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //writes on a background thread, retrying with a random back-off until it succeeds or gives up
    public void InitialWriteOperation(final BluetoothGatt __gatt,
                                      final UUID sid,
                                      final UUID cid,
                                      final byte[] data) {
        // A missing service or characteristic makes this return at once on the calling thread,
        // with no thread started and no message to Unity.
        BluetoothGattService service = __gatt.getService(sid);
        if(service == null) return;

        final BluetoothGattCharacteristic char_foi = service.getCharacteristic(cid);
        if(char_foi == null) return;

        new Thread(new Runnable() {
            public void run() {

                // wait starts at 30 and is decremented before each try, so at most 31 writes are
                // attempted. A random sleep of 0 to 499 ms follows each failure, the last one
                // included. This loop does not consult connectedGatt, so it runs its tries out
                // even after a disconnect.
                int wait = 30;
                while(wait >= 0) {
                    --wait;
                    boolean success = false;
                    // writeCharacteristic returns false when the stack does not take the request,
                    // for example while another GATT operation on the same connection is still
                    // pending.
                    if(char_foi.setValue(data) == false) success = false;
                    else {
                        if(__gatt.writeCharacteristic(char_foi)) {
                            success = true;
                        }
                    }
                    if(success) break;
                    try {
                        Thread.sleep((int)(Math.random() * 500));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Must run before every other call. It registers statusChangeReceiver for adapter on/off
     * broadcasts, gets the adapter from BluetoothManager or falls back to getDefaultAdapter when
     * that service is null, and reports the current state to Unity.
     */
    public void BLETBInit() {
        isScanning = false;
        UnityPlayer.currentActivity.registerReceiver(statusChangeReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        bleMan = (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bleMan != null) {
            bleAdapter = bleMan.getAdapter();
        }
        else {
            bleAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if(isBleEnable() == true) {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_ON, "");
        }
        else {
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_OFF, "");
        }
    }

    /**
     * Clears the list and delegates to StartScan(-1). isScanning is still false at that point, so
     * the overload's own guard lets the scan through, and -1 selects its default branch with every
     * known service.
     */
    public void StartScan() {
        scanType = -1;
        if(isBleEnable() == false) {
            return;
        }
        if(isScanning == true) {
            return;
        }
        availiableDevices.clear();

        StartScan(-1);
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_ON, "");
        isScanning = true;
    }

    /**
     * UUIDs that onScanResult matches against. Each branch of StartScan(int) clears and refills it
     * before the scan starts.
     */
    ArrayList<UUID> filterUUIDs = new ArrayList<UUID>();
    int scanType = -1;
    boolean scanpaused=false;

    /**
     * Chooses a filter set by __type and starts a low-latency scan: 0 FTMS, both FEC services,
     * power and IRAKE; 1 power; 2 and 3 speed and cadence; 4 heart rate; 5 power, speed and
     * cadence, FTMS and IRAKE; 6 FTMS, C2 base and FFF0; 7 battery; any other value all of them.
     * It returns without a message when Bluetooth is off or a scan is already running, so StopScan
     * must come first to change the filter.
     */
    public void StartScan(int __type) {
        scanpaused = false;
        scanType = __type;
        if(isBleEnable() == false) {
            return;
        }
        if(isScanning == true) {
            return;
        }
        availiableDevices.clear();
        Log.i("HHHHHHHHHHBLE","Start Scan");
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_ON, "");
        // Set before startScan, so results that arrive at once are not dropped by the callback's
        // isScanning check.
        isScanning = true;
        BluetoothLeScanner scanner = bleAdapter.getBluetoothLeScanner();
        ScanSettings.Builder settingBuilder = new ScanSettings.Builder();
        settingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = settingBuilder.build();
        if(__type == 0) {
            filterUUIDs.clear();
            filterUUIDs.add(FTMS_SERVICE);
            filterUUIDs.add(FEC_SERVICE);
            filterUUIDs.add(FEC_SERVICE_SEC);
            filterUUIDs.add(POWER_SERVICE);
            filterUUIDs.add(IRAKE_SERVICE);
            // The null filter list makes the system report every advertisement, and filterUUIDs
            // does the selection in onScanResult.
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR FEC");
        }
        else if(__type == 1) {
            filterUUIDs.clear();
            filterUUIDs.add(POWER_SERVICE);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR POWER");
        }
        else if(__type == 2 || __type == 3) {
            filterUUIDs.clear();
            filterUUIDs.add(SPEED_AND_CADANCE_SERVICE);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR CSC");
        }
        else if(__type == 4) {
            filterUUIDs.clear();
            filterUUIDs.add(HEART_RATE_SERVICE);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR HEART");
        }
        else if(__type == 5) {
            filterUUIDs.clear();
            filterUUIDs.add(POWER_SERVICE);
            filterUUIDs.add(SPEED_AND_CADANCE_SERVICE);
            filterUUIDs.add(FTMS_SERVICE);
            filterUUIDs.add(IRAKE_SERVICE);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR TYPE5");
        }
        else if(__type == 6) {
            filterUUIDs.clear();
            filterUUIDs.add(FTMS_SERVICE);
            filterUUIDs.add(C2_BASE_SERVICE_UUID);
            filterUUIDs.add(SERVICE_UUID_FFF0);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR ROWER");
        }
        else if(__type == 7) {
            filterUUIDs.clear();
            filterUUIDs.add(BATTARY_SERVICE_UUID);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR Qed");
        }
        else {
            filterUUIDs.clear();
            filterUUIDs.add(FTMS_SERVICE);
            filterUUIDs.add(SERVICE_UUID_FFF0);
            filterUUIDs.add(POWER_SERVICE);
            filterUUIDs.add(SPEED_AND_CADANCE_SERVICE);
            filterUUIDs.add(FEC_SERVICE);
            filterUUIDs.add(FEC_SERVICE_SEC);
            filterUUIDs.add(HEART_RATE_SERVICE);
            filterUUIDs.add(IRAKE_SERVICE);
            //Rower support
            filterUUIDs.add(C2_BASE_SERVICE_UUID);
            filterUUIDs.add(BATTARY_SERVICE_UUID);
            scanner.startScan(null, settings, mScanCallback);
            Log.i("BLEBLEBLE","SEARCH FOR DEFAULT");
        }
    }

    /**
     * Also clears availiableDevices, so after this call Connect does nothing until the device is
     * reported by a new scan.
     */
    public void StopScan() {
        if(isScanning == false) {
            return;
        }
        scanpaused = false;
        Log.i("HHHHHHHHHHBLE","Stop Scan");

        availiableDevices.clear();
        isScanning = false;
        BluetoothLeScanner scanner = bleAdapter.getBluetoothLeScanner();
        scanner.stopScan(mScanCallback);
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_OFF, "");
    }

    /**
     * Connects only to a device from the current scan that is not already in connectedDevices.
     * connectGatt returns at once, and the GATT is stored before the connection completes. Until
     * onServicesDiscovered has run, getService finds nothing, so write methods called earlier do
     * nothing. autoConnect is false, so the stack attempts a direct connection.
     */
    public void Connect(String addr) {
        if(availiableDevices.containsKey(addr) == false) {
            return;
        }
        if(connectedDevices.containsKey(addr)) {
            return;
        }
        BluetoothDevice dev = bleAdapter.getRemoteDevice(addr);
        BluetoothGatt gt = dev.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

        connectedDevices.put(addr, dev);
        connectedGatt.put(addr, gt);
    }

    /**
     * Closes the GATT without a separate disconnect request. Removing it from connectedGatt also
     * ends any read threads still retrying on it. UNITY_DEVICE_CONNECT_FAIL doubles as the
     * disconnect notice, and an address that is not tracked sends nothing.
     */
    public void Disconnect(String addr) {
        connectedDevices.remove(addr);
        BluetoothGatt __gatt = connectedGatt.remove(addr);
        if(__gatt != null) {
            __gatt.close();
            UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_CONNECT_FAIL, __gatt.getDevice().getAddress());
        }
    }

    /**
     * Sends a hex payload once to the FEC write characteristic, looked up under FEC_SERVICE and
     * then under FEC_SERVICE_SEC. The result of writeCharacteristic is not reported. An unknown
     * address, or a device with neither service, gets nothing.
     */
    public void WriteCharaterictis(String devAddr, String data) {
        byte[] dataBytes = hexStringToByteArray(data);
        UUID characterUUID = FEC_WRITE_CHARACTERISTIC;
        BluetoothGatt gt = connectedGatt.get(devAddr);
        if(gt != null) {
            BluetoothGattService service = gt.getService(FEC_SERVICE);
            if(service == null) {
                service = gt.getService(FEC_SERVICE_SEC);
            }
            if(service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characterUUID);
                if(characteristic != null) {
                    characteristic.setValue(dataBytes);
                    gt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * One write to the FTMS control point. The device's answers arrive as indications in
     * onCharacteristicChanged and are forwarded as UNITY_ON_FTMS_CONTROL.
     */
    public void WriteCharacteristicFTMS(String devAddr, String data) {
        UUID characterUUID = FTMS_CONTROL_POINT_CHARACTERISTIC;
        BluetoothGatt gt = connectedGatt.get(devAddr);
        if(gt != null) {
            BluetoothGattService service = gt.getService(FTMS_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characterUUID);
                if(characteristic != null) {
                    characteristic.setValue(hexStringToByteArray(data));
                    gt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Same target as WriteCharacteristicFTMS, but through InitialWriteOperation, so up to 31
     * attempts run on a background thread. The hex string is converted before that thread starts,
     * so a malformed string throws on the caller's thread.
     */
    public void WriteCharacteristicFTMSWithRetry(String devAddr, String data) {

        BluetoothGatt __gatt = connectedGatt.get(devAddr);
        if(__gatt == null) return;
        byte[] arr = hexStringToByteArray(data);
        InitialWriteOperation(__gatt, FTMS_SERVICE,
                FTMS_CONTROL_POINT_CHARACTERISTIC,
                arr);
    }

    /**
     * Looks for WAHOO_CONTROL_CHARACTERISTIC inside the standard power service, which is where
     * onServicesDiscovered checks before it sends UNITY_WAHOO_DEVICE.
     */
    public void WriteCharaterictisWahoo(String devAddr, String data) {
        byte[] dataBytes = hexStringToByteArray(data);
        UUID characterUUID = WAHOO_CONTROL_CHARACTERISTIC;
        BluetoothGatt gt = connectedGatt.get(devAddr);
        if(gt != null) {
            BluetoothGattService service = gt.getService(POWER_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characterUUID);
                if(characteristic != null) {
                    characteristic.setValue(dataBytes);
                    gt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * One attempt at the MPAS characteristic. The device's replies come back as notifications
     * handled in onCharacteristicChanged.
     */
    public void WriteCharaterictisMPAS(String devAddr, String data) {
        byte[] dataBytes = hexStringToByteArray(data);
        UUID characterUUID = MPAS_CHARACTERISTIC_UUID;
        BluetoothGatt gt = connectedGatt.get(devAddr);
        if(gt != null) {
            BluetoothGattService service = gt.getService(MPAS_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characterUUID);
                if(characteristic != null) {
                    characteristic.setValue(dataBytes);
                    gt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Opens the system settings page for this app's details (ACTION_APPLICATION_DETAILS_SETTINGS
     * for the package of the current Unity activity).
     */
    public void OpenLocationSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Receives the adapter state broadcasts registered in BLETBInit. It asks the adapter instead
     * of reading the intent's state extra, so intermediate states such as turning on are reported
     * as off.
     */
    private BroadcastReceiver statusChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(isBleEnable() == false) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_OFF, "");
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_SCAN_OFF, "");
                // Resetting the flag lets a later StartScan through, and results still delivered
                // are dropped by the callback.
                isScanning = false;
                // Every GATT is closed and both connection maps are emptied, so each device needs
                // a new Connect once Bluetooth is back.
                for (java.util.Map.Entry<String, BluetoothGatt> entry : connectedGatt.entrySet()) {
                    if(entry.getValue() != null){
                        entry.getValue().close();
                    }
                }
                connectedGatt.clear();
                connectedDevices.clear();
            }
            else {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BLE_STATUS_ON, "");
            }
        }
    };

    /**
     * Unlike the other send methods, the text is sent as its UTF-8 bytes and is not parsed as hex.
     * Replies arrive on UART_SERVICE_READ_CHARACTERISTIC and go to Unity as UNITY_DATA_DUAL.
     */
    public void SendUARTMsg(String addr, String content) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            byte[] rawMsg = content.getBytes(Charset.forName("UTF-8"));
            BluetoothGattService service = gt.getService(UART_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic charater = service.getCharacteristic(UART_SERVICE_WRITE_CHARACTERISTIC);
                if(charater != null) {
                    charater.setValue(rawMsg);
                    gt.writeCharacteristic(charater);
                }
            }
        }
    }

    /**
     * Hex payload to the bike computer write characteristic. That characteristic is also
     * subscribed, and its notifications come back as UNITY_DEVICE_INFO.
     */
    public void SendBikeComputerMsg(String addr, String content) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            byte[] rawMsg = hexStringToByteArray(content);
            BluetoothGattService service = gt.getService(BIKE_COMPUTER_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic charater = service.getCharacteristic(BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC);
                if(charater != null) {
                    charater.setValue(rawMsg);
                    gt.writeCharacteristic(charater);
                }
            }
        }
    }

    /**
     * Same service as SendBikeComputerMsg but the BIKE_SARP characteristic, whose notifications
     * come back as UNITY_DEVICE_RECEIVECC05.
     */
    public void BLETBWriteCC05(String addr, String content) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            byte[] rawMsg = hexStringToByteArray(content);
            BluetoothGattService service = gt.getService(BIKE_COMPUTER_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic charater = service.getCharacteristic(BIKE_SARP_SERVICE_WRITE_CHARACTERISTIC);
                if(charater != null) {
                    charater.setValue(rawMsg);
                    gt.writeCharacteristic(charater);
                }
            }
        }
    }

    /**
     * Writes to the MPAS characteristic just as WriteCharaterictisMPAS does, with an added log
     * line.
     */
    public void SendBikeActivityMsg(String addr, String content) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            byte[] rawMsg = hexStringToByteArray(content);
            BluetoothGattService service = gt.getService(MPAS_SERVICE);
            if(service != null) {
                BluetoothGattCharacteristic charater = service.getCharacteristic(MPAS_CHARACTERISTIC_UUID);
                if(charater != null) {
                    Log.e("SendBikeActivityMsg", "SendBikeActivityMsg====");
                    charater.setValue(rawMsg);
                    gt.writeCharacteristic(charater);
                }
            }
        }
    }
    /**
     * Hex payload to the IRAKE heart characteristic. It is subscribed with indications, and
     * incoming values arrive as UNITY_IRAKE_HEART_DATA.
     */
    public void SendIrakeHeartPacket(String addr, String content) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            byte[] data = hexStringToByteArray(content);
            BluetoothGattService service = gt.getService(IRAKE_SERVICE);
            if(service == null) return;
            BluetoothGattCharacteristic character = service.getCharacteristic(IRAKE_HEART_CHARACTERISTIC_UUID);
            if(character != null) {
                character.setValue(data);
                gt.writeCharacteristic(character);
            }
        }
    }
    /**
     * Hex payload to the IRAKE data characteristic. Incoming values on it arrive as
     * UNITY_IRAKE_DEVICE_DATA.
     */
    public void SendIrakeDeviceDataPacket(String addr, String content) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            byte[] data = hexStringToByteArray(content);
            BluetoothGattService service = gt.getService(IRAKE_SERVICE);
            if(service == null) return;
            BluetoothGattCharacteristic character = service.getCharacteristic(IRAKE_DATA_CHARACTERISTIC_UUID);
            if(character != null) {
                character.setValue(data);
                gt.writeCharacteristic(character);
            }
        }
    }
    /**
     * Accepts short forms: four hex digits such as "180a" become
     * 0000180a-0000-1000-8000-00805f9b34fb, and eight digits go in front of the base suffix. Any
     * other string must be a full UUID, or UUID.fromString throws IllegalArgumentException.
     */
    private UUID getBleUUIDFromString(String _uuid) {
        if(_uuid.length() == 4) {
            return UUID.fromString("0000"+_uuid+"-0000-1000-8000-00805f9b34fb");
        }
        else if(_uuid.length() == 8) {
            return UUID.fromString(_uuid+"-0000-1000-8000-00805f9b34fb");
        }
        else {
            return UUID.fromString(_uuid);
        }
    }
    /**
     * Returns 0 when the stack accepted the read and 1 when it refused it, for example while
     * another request was pending. It returns -1 for an unknown address, service or
     * characteristic. The value arrives later through onCharacteristicRead, which forwards only
     * the characteristics it lists.
     */
    public int SendReadCommand(String addr, String sid, String cid) {
        BluetoothGatt gt = connectedGatt.get(addr);
        if(gt != null) {
            UUID serviceUUID = getBleUUIDFromString(sid);
            UUID characterUUID = getBleUUIDFromString(cid);
            BluetoothGattService service = gt.getService(serviceUUID);
            if(service != null) {
                BluetoothGattCharacteristic character = service.getCharacteristic(characterUUID);
                if(character != null) {
                    return gt.readCharacteristic(character)?0:1;
                }
            }
        }
        return -1;
    }

    /**
     * Events from every connected device arrive here and are told apart by
     * gatt.getDevice().getAddress(). The Android GATT client takes one operation per connection at
     * a time. That is why descriptor writes are chained through onDescriptorWrite and reads run on
     * retrying threads.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Starts one thread per read. There is no retry limit: the thread ends once the stack
        // accepts the read or the GATT is no longer the device's connection, with 0 to 299 ms of
        // sleep between tries. The value arrives later in onCharacteristicRead.
        private void InitialReadOperation(final BluetoothGatt __gatt,
                                          final UUID sid,
                                          final UUID cid) {
            // A device without the characteristic gets no thread, so no read and no Unity message
            // follow.
            BluetoothGattService service = __gatt.getService(sid);
            if(service == null) return;

            final BluetoothGattCharacteristic char_foi = service.getCharacteristic(cid);
            if(char_foi == null) return;

            //keeps retrying the read with a random back-off until the stack accepts it
            new Thread(new Runnable() {
                public void run() {
                    // The read is tried before each sleep, so a first success ends the thread with
                    // no delay.
                    while(connectedGatt.containsValue(__gatt) && !__gatt.readCharacteristic(char_foi)) {
                        try {
                            Thread.sleep((int)(Math.random() * 300));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        // Runs once, after every queued descriptor has been written. The four reads start their
        // own threads at the same time and compete for the connection. Each retries until
        // accepted, so the results can reach Unity in any order.
        private void IssueDeviceRequest(BluetoothGatt __gatt, UUID uuid) {
            InitialReadOperation(__gatt, DI_SERVICE_UUID, DI_SN_CHARACTERISTIC_UUID);
            InitialReadOperation(__gatt, DI_SERVICE_UUID, DI_MANU_CHARACTERISTIC_UUID);
            InitialReadOperation(__gatt, DI_SERVICE_UUID, DI_MODE_CHARACTERISTIC_UUID);
            InitialReadOperation(__gatt, FTMS_SERVICE, FTMS_RESISTANCE_TARGET_SETTING_CHARACTERISTIC);
            IssueMPASRequest(__gatt);
        }
        // Sends UNITY_MPAS_STATUS with 0 straight away when the device has no MPAS service or
        // characteristic. Otherwise it writes 30 02 with retries, and the status arrives later
        // from the device's notification in onCharacteristicChanged.
        private void IssueMPASRequest(BluetoothGatt __gatt) {
            BluetoothGattService service = __gatt.getService(MPAS_SERVICE);
            if(service == null) {
                onMPASNeeded(__gatt.getDevice().getAddress(), false);
            }
            else {
                BluetoothGattCharacteristic character = service.getCharacteristic(MPAS_CHARACTERISTIC_UUID);
                if(character == null) {
                    onMPASNeeded(__gatt.getDevice().getAddress(), false);
                }
                else {
                    InitialWriteOperation(__gatt, MPAS_SERVICE, MPAS_CHARACTERISTIC_UUID, new byte[]{0x30,0x02});
                }
            }
        }

        // Pending descriptor writes per device address. An entry exists only from
        // onServicesDiscovered until its queue runs empty, so at other times onDescriptorWrite
        // does nothing for that device.
        private ConcurrentHashMap<String,ArrayBlockingQueue<__QueueItem>> queueMap = new ConcurrentHashMap<String, ArrayBlockingQueue<__QueueItem>>();

        // ArrayBlockingQueue.add throws IllegalStateException when all slots are full. The item is
        // then dropped with a log line, and that characteristic never gets its descriptor written.
        private void __added_to_notify_queue(BluetoothGatt __gatt,
                                             UUID sid,
                                             UUID cid,
                                             UUID did,
                                             boolean __set_local_notify,
                                             ArrayBlockingQueue<__QueueItem> q) {
            __QueueItem item = new __QueueItem();
            item.cid = cid;
            item.sid = sid;
            item.did = did;
            item.setLocal = __set_local_notify;
            item.gatt = __gatt;
            try {
                q.add(item);
            }
            catch (Exception e) {
                Log.e("ADD TO QUEUE FAIL", "NEED TO ADJUST MAX SIZE");
            }
        }


        // Does one step of the chain: it takes the next item, sends its support message, enables
        // notification locally and writes the descriptor. The stack's onDescriptorWrite for that
        // write calls back in here for the next item.
        private void __consume_notify_queue(BluetoothGatt __gatt,
                                            ArrayBlockingQueue<__QueueItem> q) {
            __QueueItem item = q.poll();
            // An empty queue ends the chain. Removing the map entry stops later descriptor
            // callbacks from re-entering, and the device-info reads start now that no descriptor
            // write is pending.
            if(item == null) {
                queueMap.remove(__gatt.getDevice().getAddress());
                IssueDeviceRequest(__gatt, DI_SN_CHARACTERISTIC_UUID);
                return;
            }

            // setNotifyOn queued only items whose service, characteristic and config descriptor
            // were found, so these lookups normally succeed. A return here writes nothing, and
            // then no onDescriptorWrite follows to take the next item.
            BluetoothGattService service = item.gatt.getService(item.sid);
            if(service == null) {
                return;
            }

            BluetoothGattCharacteristic char_foi = service.getCharacteristic(item.cid);
            if(char_foi == null){
                return;
            }

            // Support messages go out once per queued item, i.e. once per subscribed
            // characteristic.
            if(char_foi.getUuid().equals(FTMS_ROWER_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FTMS_ROWER, item.gatt.getDevice().getAddress());
            }
            else if(char_foi.getUuid().equals(FTMS_INDOOR_BIKE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FTMS, item.gatt.getDevice().getAddress());
            }
            else if(char_foi.getUuid().equals(FEC_READ_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FEC, item.gatt.getDevice().getAddress());
            }
            else if(char_foi.getUuid().equals(POWER_MEASUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_POWER, item.gatt.getDevice().getAddress());
            }
            else if(char_foi.getUuid().equals(SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_CSC, item.gatt.getDevice().getAddress());
            }
            else if(char_foi.getUuid().equals(HEART_RATE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_HEART, item.gatt.getDevice().getAddress());
            }
            else if(char_foi.getUuid().equals(CHARACTER_UUID_FFF1)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FFF0, item.gatt.getDevice().getAddress());
            }

            // setCharacteristicNotification only makes the local stack deliver
            // onCharacteristicChanged. The peripheral sends nothing until the descriptor below is
            // written.
            if(item.setLocal) {
                item.gatt.setCharacteristicNotification(char_foi, true);
            }

            BluetoothGattDescriptor descriptor = char_foi.getDescriptor(item.did);

            if(descriptor == null) {
                return;
            }

            //Enable Notification or Indication
            if(char_foi.getUuid().equals(FTMS_CONTROL_POINT_CHARACTERISTIC) ||
                    char_foi.getUuid().equals(IRAKE_HEART_CHARACTERISTIC_UUID) ||
                    char_foi.getUuid().equals(IRAKE_DATA_CHARACTERISTIC_UUID)) {
                // The three characteristics above get ENABLE_INDICATION_VALUE, and every other
                // characteristic gets ENABLE_NOTIFICATION_VALUE, whichever of the two properties
                // it declares.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // Its completion arrives in onDescriptorWrite, which takes the next item.
            item.gatt.writeDescriptor(descriptor);
        }

        // Forwards read results as "address,value". The three device-information strings are
        // decoded as UTF-8 and the others sent as hex. The status is not checked, and a
        // characteristic that is not listed is dropped.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            byte[] data = characteristic.getValue();

            if(characteristic.getUuid().equals(DI_SN_CHARACTERISTIC_UUID)) {
                String SN = new String(data, Charset.forName("UTF-8"));
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_SN, gatt.getDevice().getAddress()+","+SN);
            }
            else if(characteristic.getUuid().equals(DI_MANU_CHARACTERISTIC_UUID)) {
                String Manu = new String(data, Charset.forName("UTF-8"));
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_MANU, gatt.getDevice().getAddress()+","+Manu);
            }
            else if(characteristic.getUuid().equals(DI_MODE_CHARACTERISTIC_UUID)) {
                String Mode = new String(data, Charset.forName("UTF-8"));
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_MODE, gatt.getDevice().getAddress()+","+Mode);
            }
            else if(characteristic.getUuid().equals(FTMS_FITNESS_MACHINE_FEATURE)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_FTMS_INDOOR_BIKE_FITNESS_MACHINE_FEATURE, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(IRAKE_HEART_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_HEART_DATA, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(IRAKE_DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_DEVICE_DATA, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(FTMS_RESISTANCE_TARGET_SETTING_CHARACTERISTIC.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_ROW_RESISTANCE_LEVEL, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }

        }

        // On connect, service discovery starts before Unity is told of success; the status
        // argument is not checked. Any state other than connected or disconnected is ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_CONNECT_SUCCESS, gatt.getDevice().getAddress());
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closes and forgets the GATT only if it is still tracked. After Disconnect, it is
                // already gone from the map.
                if(connectedGatt.containsKey(gatt.getDevice().getAddress())) {
                    gatt.close();
                    connectedGatt.remove(gatt.getDevice().getAddress());
                }
                // This reconnect is posted to the main thread for 1000 ms later on every
                // disconnect, and it puts a new GATT into connectedGatt for the address.
                // connectedDevices is not touched here.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //reconnect after a short delay
                        BluetoothDevice dev = bleAdapter.getRemoteDevice(gatt.getDevice().getAddress());
                        connectedGatt.put(dev.getAddress(), dev.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE));
                    }
                }, 1000);

                // Unity hears of the disconnect as UNITY_DEVICE_CONNECT_FAIL right away, before
                // the delayed reconnect runs.
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_CONNECT_FAIL, gatt.getDevice().getAddress());
            }
        }

        // One pending descriptor write. setLocal is true only for the first config descriptor of a
        // characteristic, so setCharacteristicNotification is called at most once per
        // characteristic.
        class __QueueItem {
            UUID sid;
            UUID cid;
            UUID did;
            boolean setLocal;
            BluetoothGatt gatt;
        }

        // Only queues work; nothing is written until __consume_notify_queue runs. A characteristic
        // without a 0x2902 descriptor adds nothing.
        void setNotifyOn(
                BluetoothGatt __gatt,
                UUID __sid, UUID __cid,
                ArrayBlockingQueue<__QueueItem> q
        ) {

            BluetoothGattService service = __gatt.getService(__sid);
            if(service == null) return;

            BluetoothGattCharacteristic char_foi = service.getCharacteristic(__cid);
            if(char_foi == null) return;

            boolean __set_local_notify = true;
            // One queue item for the characteristic's client configuration descriptor, the one
            // that switches notifications on.
            for(BluetoothGattDescriptor d: char_foi.getDescriptors()) {
                if(!CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid())) continue;
                __added_to_notify_queue(__gatt, __sid, __cid, d.getUuid(), __set_local_notify, q);
                __set_local_notify = false;
            }
        }

        // Advances the chain on every descriptor-write callback, whatever its status, so a failed
        // write does not hold back the remaining items.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            ArrayBlockingQueue<__QueueItem> q = queueMap.get(gatt.getDevice().getAddress());
            if(q != null) {
                __consume_notify_queue(gatt, q);
            }
        }

        // After a successful discovery, fills the queue from the nineteen subscribeFeature calls
        // below and sends the WAHOO notices when that characteristic exists. It then starts the
        // chain with one __consume_notify_queue call, and onDescriptorWrite drives every later
        // step.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Room for 50 items, one per subscribed characteristic. The put
                // replaces any queue left from an earlier discovery on the same address.
                ArrayBlockingQueue<__QueueItem> waitQ = new ArrayBlockingQueue<__QueueItem>(50);
                queueMap.put(gatt.getDevice().getAddress(), waitQ);

                // This order is the order in which descriptors get written and support messages
                // reach Unity.
                subscribeFeature(
                        gatt,
                        FTMS_SERVICE,
                        FTMS_INDOOR_BIKE_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        FTMS_SERVICE,
                        FTMS_CONTROL_POINT_CHARACTERISTIC,
                        waitQ
                );

                //Rower support
                subscribeFeature(
                        gatt,
                        FTMS_SERVICE,
                        FTMS_ROWER_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        C2_ROWER_SERVICE_UUID,
                        C2_ROWER_CHARACTER31_UUID,
                        waitQ
                );

                subscribeFeature(
                        gatt,
                        C2_ROWER_SERVICE_UUID,
                        C2_ROWER_CHARACTER32_UUID,
                        waitQ
                );

                subscribeFeature(
                        gatt,
                        C2_ROWER_SERVICE_UUID,
                        C2_ROWER_CHARACTER36_UUID,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        FEC_SERVICE,
                        FEC_READ_CHARACTERISTIC,
                        waitQ
                );
                // FEC_READ_CHARACTERISTIC is looked up under both FEC services, so it is found
                // whichever one the device has.
                subscribeFeature(
                        gatt,
                        FEC_SERVICE_SEC,
                        FEC_READ_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        POWER_SERVICE,
                        POWER_MEASUREMENT_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        SPEED_AND_CADANCE_SERVICE,
                        SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        HEART_RATE_SERVICE,
                        HEART_RATE_MESUREMENT_CHARACTERISTIC,
                        waitQ
                );


                // The FFF1 characteristic is subscribed only on devices without the FTMS service.
                if(gatt.getService(FTMS_SERVICE) == null) {
                    subscribeFeature(
                            gatt,
                            SERVICE_UUID_FFF0,
                            CHARACTER_UUID_FFF1,
                            waitQ
                    );
                }

                subscribeFeature(
                        gatt,
                        MPAS_SERVICE,
                        MPAS_CHARACTERISTIC_UUID,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        UART_SERVICE,
                        UART_SERVICE_READ_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        BIKE_COMPUTER_SERVICE,
                        BIKE_COMPUTER_SERVICE_READ_CHARACTERISTIC,
                        waitQ
                );
                // The bike computer write characteristic and the BIKE_SARP one are subscribed as
                // well. Their notifications arrive as UNITY_DEVICE_INFO and
                // UNITY_DEVICE_RECEIVECC05.
                subscribeFeature(
                        gatt,
                        BIKE_COMPUTER_SERVICE,
                        BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        BIKE_COMPUTER_SERVICE,
                        BIKE_SARP_SERVICE_WRITE_CHARACTERISTIC,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        IRAKE_SERVICE,
                        IRAKE_HEART_CHARACTERISTIC_UUID,
                        waitQ
                );
                subscribeFeature(
                        gatt,
                        IRAKE_SERVICE,
                        IRAKE_DATA_CHARACTERISTIC_UUID,
                        waitQ
                );

                // A power service that also holds WAHOO_CONTROL_CHARACTERISTIC is reported both as
                // UNITY_SUPPORT_FEC and as UNITY_WAHOO_DEVICE, before any descriptor is written.
                BluetoothGattService powerService = gatt.getService(POWER_SERVICE);
                if(powerService != null && powerService.getCharacteristic(WAHOO_CONTROL_CHARACTERISTIC) != null) {
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_SUPPORT_FEC, gatt.getDevice().getAddress());
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_WAHOO_DEVICE, gatt.getDevice().getAddress());
                }

                // Starts the chain; with an empty queue this goes straight to the device-info
                // reads.
                __consume_notify_queue(gatt, waitQ);
            }
            else {
                Log.e("BLE", "Service discovery failed: " + status);
                gatt.close();
                // Forgets the connection and tells Unity, so that Connect can try again.
                Disconnect(gatt.getDevice().getAddress());
            }
        }

        // Queues only characteristics that declare PROPERTY_NOTIFY or PROPERTY_INDICATE. Absent
        // services and characteristics are skipped, so one list serves every device type.
        private void subscribeFeature(
                BluetoothGatt __gatt,
                UUID service,
                UUID character,
                ArrayBlockingQueue<__QueueItem> waitQ) {

            BluetoothGattService b = __gatt.getService(service);
            if(b != null) {
                BluetoothGattCharacteristic char_foi = b.getCharacteristic(character);
                if(char_foi != null) {
                    int properties = char_foi.getProperties();
                    // Either property is enough. Which descriptor value gets written is decided
                    // later by UUID in __consume_notify_queue.
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0 ) {
                        setNotifyOn(__gatt, service, character, waitQ);//add to queue
                    }
                }
            }
        }

        // Forwards each notification or indication as "address,HEX" under the Unity method for its
        // characteristic, and drops unknown characteristics. It reads the value held on the
        // characteristic object, as this two-argument callback requires.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if(characteristic.getUuid().equals(UART_SERVICE_READ_CHARACTERISTIC)) {
                try {
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_DUAL, gatt.getDevice().getAddress() + "," + bytesToHex(data));
                } catch (Exception e) {
                }
            }
            else if(characteristic.getUuid().equals(BIKE_COMPUTER_SERVICE_READ_CHARACTERISTIC)) {
                try {
                    UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_BIKE_COMPUTER, gatt.getDevice().getAddress() + "," + bytesToHex(data));
                }
                catch (Exception e) {

                }
            }
            else if(characteristic.getUuid().equals(MPAS_CHARACTERISTIC_UUID)) {
                // MPAS frames need more than four bytes, and byte 2 selects the kind. Kind 02 with
                // bytes 3 and 4 equal to 00 01 reports status "address,1", and kind 01 with 00 00
                // reports result "address,1". Other byte values of those kinds report 0.
                if(data.length > 4 && data[2] == (byte)0x02) {
                    onMPASNeeded(gatt.getDevice().getAddress(), data[3] == 0 && data[4] == 0x01);
                }
                else if(data.length > 4 && data[2] == (byte)0x01) {
                    onMPASResult(gatt.getDevice().getAddress(),data[3] == 0 && data[4] == 0x00);
                }
                // Every MPAS notification is also forwarded raw, including frames shorter than
                // five bytes.
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_ACTIVE, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(FTMS_INDOOR_BIKE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_FTMS_INDOOR_BIKE, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            //Light Device Info
            else if(characteristic.getUuid().equals(BIKE_COMPUTER_SERVICE_WRITE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_INFO, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(BIKE_SARP_SERVICE_WRITE_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DEVICE_RECEIVECC05, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(FEC_READ_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_FEC, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(POWER_MEASUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_POWER, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(SPEED_AND_CADANCE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_CSC, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(HEART_RATE_MESUREMENT_CHARACTERISTIC)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNIYT_DATA_HEART, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(characteristic.getUuid().equals(CHARACTER_UUID_FFF1)) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_FFF1_DATA, gatt.getDevice().getAddress() + "," + bytesToHex(data));
            }
            else if(IRAKE_HEART_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_HEART_DATA, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(IRAKE_DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_IRAKE_DEVICE_DATA, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(FTMS_ROWER_CHARACTERISTIC.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_ROWER, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(C2_ROWER_CHARACTER31_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_C2_31, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(C2_ROWER_CHARACTER32_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_C2_32, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(C2_ROWER_CHARACTER36_UUID.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_DATA_C2_36, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
            else if(FTMS_CONTROL_POINT_CHARACTERISTIC.equals(characteristic.getUuid())) {
                UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_ON_FTMS_CONTROL, gatt.getDevice().getAddress()+","+bytesToHex(data));
            }
        }
    };

    /**
     * Sends "address,1" or "address,0" as UNITY_MPAS_STATUS. It is called with false when the
     * device lacks MPAS, and otherwise from MPAS notifications.
     */
    private void onMPASNeeded(String address, boolean ok) {
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_MPAS_STATUS, address+","+(ok?"1":"0"));
    }

    /**
     * Same "address,1" or "address,0" format, sent as UNITY_MPAS_RESULT.
     */
    private void onMPASResult(String address, boolean ok) {
        UnityPlayer.UnitySendMessage(UNITY_OBJ, UNITY_MPAS_RESULT, address+","+(ok?"1":"0"));
    }

    /**
     * Compares the whole value with six fixed codes instead of testing bits: 0x54 and 0x55 match,
     * while 0x57 does not.
     */
    private boolean isInsideFTMS(int modelType) {

        if(modelType == 0x55 || modelType == 0x54 || modelType == 0x56 || modelType == 0x240 || modelType == 0x241 || modelType == 0x10c) {
            return true;
        }
        else {
            return false;
        }
    }
}
