/*
 * Tests the BLE bridge Entry by calling it as Unity does, with Robolectric's Bluetooth shadows
 * playing the adapter, scanner and trainer. Every Unity message is read back from the "Unity" log
 * with the __BLEBridge. prefix removed. TrainerGatt sits on each GATT, counting reads and
 * recording each write as a UUID prefix and hex value. connect scans, delivers the trainer's
 * advert and connects, then builds services from the trainer table, plus MORE if asked. It then
 * polls until three device-info messages have arrived, and with MORE also until the bridge has
 * made a write. Tests then push notifications, adapter state broadcasts and disconnections through
 * the shadows and compare the resulting Unity messages and recorded writes.
 */
package daldemex.pelronex.com.bletb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.pelronex.daldemexMatch.MainActivity;
import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

/** J8..J13: Unity's calls on Entry, Robolectric's Bluetooth shadows standing in for radio and trainer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntryTest.TrainerGatt.class)
public class EntryTest {
    /** Robolectric's GATT, which also answers reads from the value and notes each write. */
    @Implements(BluetoothGatt.class)
    public static class TrainerGatt extends ShadowBluetoothGatt {
        /**
         * Each entry is the first 13 characters of the characteristic UUID, then "=", then the
         * value in upper-case hex, for example 00002ad9-0000=0500. The copy-on-write list lets
         * writes be added while a test reads it.
         */
        final List<String> writes = new CopyOnWriteArrayList<>();
        /**
         * Sampled twice after a disconnection, so a test can tell whether reads continued once the
         * link was gone.
         */
        final AtomicInteger reads = new AtomicInteger();

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            reads.incrementAndGet();
            // The stock shadow's incoming-read path answers with the characteristic's current
            // value, which connect sets to "<id>-value".
            return readIncomingCharacteristic(c);
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            // The write is recorded before it is handed on, so it is noted whatever the shadow
            // then returns.
            writes.add(c.getUuid().toString().substring(0, 13) + "=" + hex(c.getValue()));
            return writeIncomingCharacteristic(c);
        }
    }

    /**
     * NUS, LEZ and IRK are shared UUID tails, joined to the leading parts in MORE to form full
     * UUIDs.
     */
    static final String ADDR = "C0:11:22:33:44:55", NUS = "-b5a3-f393-e0a9-e50e24dcca9e",
            LEZ = "-0a4d-11e9-ab14-d663bd873d93", IRK = "-6666-8888-4d4552414348";
    // service, then characteristic and properties (Notify, Indicate, Read, Write) pairs
    static final String[][] TRAINER = {
            {"1826", "2ad2", "N", "2ad9", "WI"},
            {"1818", "2a63", "N", "a026e005-0a7d-4ab3-97fa-f1500f9feb8b", "W"},
            {"180a", "2a25", "R", "2a29", "R", "2a24", "R"}};
    /**
     * Extra services, in the same layout as TRAINER, added only when connect is called with more
     * set; the command tests aim at their write characteristics, and 8ce5ee02 under LEZ also
     * notifies.
     */
    static final String[][] MORE = {
            {"6e40fec1" + NUS, "6e40fec3" + NUS, "W"},
            {"8ce5ee01" + LEZ, "8ce5ee02" + LEZ, "WN"},
            {"6e400001" + NUS, "6e400002" + NUS, "W"},
            {"8ce5cc01" + LEZ, "8ce5cc02" + LEZ, "W", "8ce5cc05" + LEZ, "W"},
            {"59554c55-8000" + IRK, "59554c55-0000" + IRK, "W", "59554c55-0001" + IRK, "W"}};
    // flags, 16-bit UUIDs FTMS and cycling power, FTMS service data (indoor bike)
    static final String TRAINER_AD = "020106" + "050326181818" + "06162618012000";

    MainActivity activity;
    BluetoothAdapter adapter;
    /**
     * A new instance comes with each test, and setUp initialises it against that test's activity.
     */
    Entry entry = new Entry();
    /**
     * Defaults to TRAINER; a test may replace it before connect to give the trainer more
     * characteristics.
     */
    String[][] trainer = TRAINER;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is enabled before BLETBInit, so the bridge starts with Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        entry.BLETBInit();
    }

    static byte[] hex(String s) {
        // The leading "1" keeps leading zero bytes. For example, "00FF" parses as 0x100FF, which
        // is the bytes 01 00 FF, and dropping the first byte leaves 00 FF.
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    static String hex(byte[] b) {
        // The width is two digits per byte, so leading zeros survive: the bytes 00 64 format with
        // %04X as "0064".
        return String.format("%0" + b.length * 2 + "X", new BigInteger(1, b));
    }

    static UUID uuid(String s) {
        // Four-character ids are short Bluetooth UUIDs placed on the standard base UUID, so "2902"
        // becomes 00002902-0000-1000-8000-00805f9b34fb. Any other string must already be a full
        // UUID.
        return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s);
    }

    static String unity() {
        StringBuilder sb = new StringBuilder();
        // Gives one line per message, so tests can compare whole sequences and count occurrences
        // by splitting.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) sb.append(i.msg.replace("__BLEBridge.", "")).append('\n');
        return sb.toString();
    }

    static void has(String... parts) {
        String u = unity();
        // Each part is checked on its own, after "@" is replaced with ADDR; the failure message
        // shows the whole log.
        for (String p : parts) assertTrue(u, u.contains(p.replace("@", ADDR)));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about five seconds, then asserts once more, so
        // a timeout fails instead of passing silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    static TrainerGatt trainer(BluetoothGatt g) {
        // Returns the TrainerGatt that @Config put on the GATT, which gives access to its writes
        // and reads.
        return Shadow.extract(g);
    }

    void advertise(String addr, String name, String record) {
        // Delivers one result at RSSI -60 to every callback the bridge has registered with the
        // scanner; with no scan running, nothing is delivered.
        BluetoothDevice d = adapter.getRemoteDevice(addr);
        shadowOf(d).setName(name);
        ScanResult r = new ScanResult(d, ScanRecord.parseFromBytes(hex(record)), -60, 0);
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, r);
    }

    List<BluetoothGatt> gatts() {
        // The shadow keeps every GATT opened for ADDR in order, so the last one is the newest
        // connection.
        return shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts();
    }

    /** Scans and connects the trainer (with MORE's services if more), through its device-info reads. */
    BluetoothGatt connect(boolean more) throws InterruptedException {
        // The trainer must be seen in a scan before Connect is called, and the newest GATT is
        // used, so a reconnect picks up the current one.
        entry.StartScan();
        advertise(ADDR, "Trainer", TRAINER_AD);
        entry.Connect(ADDR);
        BluetoothGatt g = gatts().get(gatts().size() - 1);
        // trainer comes first, so MORE's services are added after the standard ones.
        for (String[][] table : more ? new String[][][] {trainer, MORE} : new String[][][] {trainer}) {
            for (String[] row : table) {
                BluetoothGattService s = new BluetoothGattService(uuid(row[0]), 0);
                for (int i = 1; i < row.length; i += 2) {
                    // Each letter in the flags string sets one property: "WI" gives write plus
                    // indicate, and "N" gives notify only.
                    int p = (row[i + 1].contains("N") ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0)
                            | (row[i + 1].contains("I") ? BluetoothGattCharacteristic.PROPERTY_INDICATE : 0)
                            | (row[i + 1].contains("R") ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                            | (row[i + 1].contains("W") ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(row[i]), p, 0);
                    // The value is the id followed by "-value", for example "2a25-value", which is
                    // what the device-info reads report back.
                    c.setValue(row[i] + "-value");
                    // Every characteristic gets a 2902 descriptor, where subscriptions show up,
                    // and a 2901 descriptor, which tests check is never written.
                    c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
                    c.addDescriptor(new BluetoothGattDescriptor(uuid("2901"), 0));
                    s.addCharacteristic(c);
                }
                shadowOf(g).addDiscoverableService(s);
            }
        }
        // Services are added before the connection is announced, so discovery after connecting
        // finds all of them.
        shadowOf(g).notifyConnection(ADDR);
        // Splitting into 4 pieces means OnDeviceInfo has appeared three times, for serial,
        // manufacturer and model.
        await(() -> unity().split("OnDeviceInfo").length == 4 && (!more || !trainer(g).writes.isEmpty()));
        return g;
    }

    static BluetoothGattCharacteristic chr(BluetoothGatt g, String s, String c) {
        return g.getService(uuid(s)).getCharacteristic(uuid(c));
    }

    static String cccd(BluetoothGatt g, String s, String c) {
        return descriptor(g, s, c, "2902");
    }

    static String descriptor(BluetoothGatt g, String s, String c, String d) {
        // Arrays.toString of the descriptor value: [1, 0] when notifications are enabled, [2, 0]
        // when indications are enabled, and "null" if the bridge never wrote it.
        return Arrays.toString(chr(g, s, c).getDescriptor(uuid(d)).getValue());
    }

    static void notify(BluetoothGatt g, String s, String c, String value) {
        BluetoothGattCharacteristic ch = chr(g, s, c);
        // Stores the new value, then calls the bridge's own GATT callback directly with it.
        ch.setValue(hex(value));
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, ch, ch.getValue());
    }

    void stateChanged() {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The broadcast reaches the bridge's receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothStateJ8() throws Exception {
        BluetoothGatt g = connect(false);
        // The log is cleared after connecting, so only messages caused by the state changes are
        // compared.
        ShadowLog.clear();
        shadowOf(adapter).setEnabled(false);
        stateChanged();
        entry.CheckBleStatus();
        entry.StartScan();
        entry.WriteCharacteristicFTMS(ADDR, "00");
        shadowOf(adapter).setEnabled(true);
        stateChanged();
        entry.CheckBleStatus();
        // The disabled phase logs OnBleStatusDisable twice with OnBleScanOff between them, and the
        // enabled phase logs OnBleStatusEnable twice. The GATT ends up closed, and the FTMS write
        // sent while Bluetooth was off never reaches the trainer.
        assertEquals("OnBleStatusDisable()\nOnBleScanOff()\nOnBleStatusDisable()\n"
                + "OnBleStatusEnable()\nOnBleStatusEnable()\n", unity());
        assertTrue(shadowOf(g).isClosed());
        assertTrue(trainer(g).writes.isEmpty());
    }

    @Test
    public void scanJ9() {
        entry.StartScan();
        advertise(ADDR, "Trainer", TRAINER_AD + "0DFF" + "FFFF34120200052100070809");
        advertise("C0:11:22:33:44:66", "HRM", "020106" + "03030D18");
        entry.StopScan();
        // The extra manufacturer data fills the numeric fields after the trainer's name, while the
        // HRM advert has none, so its fields are zero apart from RSSI and 8.
        has("OnBleScanning()", "OnBleDiscover(@,Trainer,33,2,5,-60,18,7,8,9,4660,0;)\n",
                "C0:11:22:33:44:66,HRM,0,0,0,-60,8,0,0,0,0,0;");
        // Three pieces means the trainer entry appears twice, once in each OnBleDiscover, since
        // each message lists every device seen so far.
        assertEquals(3, unity().split(ADDR + ",Trainer,33,2,5,-60,18,7,8,9,4660,0;").length);
        // StopScan reports OnBleScanOff last and leaves no scan callback registered.
        assertTrue(unity().endsWith(";)\nOnBleScanOff()\n"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectAndStreamJ10() throws Exception {
        BluetoothGatt g = connect(false);
        // Notifications are forwarded by characteristic as hex, in arrival order: 2a63 goes to
        // OnPower, 2ad2 to OnFTMSIndoorBike and 2ad9 to OnFTMSControl.
        notify(g, "1818", "2a63", "00006400");
        notify(g, "1826", "2ad2", "4400C409");
        notify(g, "1826", "2ad9", "800101");
        // Connecting also reports the supported profiles and the serial, manufacturer and model
        // strings from the read values.
        has("OnDeviceConnectionStatusSuccess(@)", "OnDeviceSupportFTMS(@)", "OnDeviceSupportPower(@)",
                "OnDeviceSupportFEC(@)", "OnDeviceSupportWahoo(@)", "OnDeviceInfoSn(@,2a25-value)",
                "OnDeviceInfoManu(@,2a29-value)", "OnDeviceInfoMode(@,2a24-value)", "OnDeviceMPASStatus(@,0)",
                "OnPower(@,00006400)\nOnFTMSIndoorBike(@,4400C409)\nOnFTMSControl(@,800101)\n");
        ShadowLog.clear();
        // A disconnection the app did not ask for closes the GATT. Within a second on the main
        // looper a new GATT opens for the same address, and Disconnect closes that one as well.
        // Only two OnDeviceConnectionStatusFail messages are logged.
        shadowOf(g).notifyDisconnection(ADDR);
        assertTrue(shadowOf(g).isClosed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BluetoothGatt again = gatts().get(gatts().size() - 1);
        entry.Disconnect(ADDR);
        assertTrue(again != g && shadowOf(again).isClosed());
        assertEquals(("OnDeviceConnectionStatusFail(@)\n").repeat(2).replace("@", ADDR), unity());
    }

    @Test
    public void commandsJ11() throws Exception {
        BluetoothGatt g = connect(true);
        List<String> w = trainer(g).writes;
        // Cleared so the write connect made with MORE present is not counted.
        w.clear();
        entry.WriteCharaterictis(ADDR, "A4");
        entry.WriteCharacteristicFTMS(ADDR, "0001");
        entry.WriteCharaterictisWahoo(ADDR, "4201");
        entry.WriteCharaterictisMPAS(ADDR, "3001");
        // SendUARTMsg sends the text's bytes, so "hi" is recorded as 6869.
        entry.SendUARTMsg(ADDR, "hi");
        entry.SendBikeComputerMsg(ADDR, "CC02");
        entry.BLETBWriteCC05(ADDR, "CC05");
        entry.SendBikeActivityMsg(ADDR, "3003");
        entry.SendIrakeHeartPacket(ADDR, "0A");
        entry.SendIrakeDeviceDataPacket(ADDR, "0B");
        String other = "C0:11:22:33:44:99";
        // Calls for an address that is not connected write nothing, so the 14 calls must produce
        // 11 writes, in call order.
        entry.WriteCharaterictis(other, "01");
        entry.SendUARTMsg(other, "x");
        entry.WriteCharacteristicFTMSWithRetry(other, "02");
        entry.WriteCharacteristicFTMSWithRetry(ADDR, "0500");
        // Writes happen asynchronously, so the test waits for the count before comparing.
        await(() -> w.size() == 11);
        assertEquals("[6e40fec3-b5a3=A4, 00002ad9-0000=0001, a026e005-0a7d=4201, 8ce5ee02-0a4d=3001, "
                + "6e400002-b5a3=6869, 8ce5cc02-0a4d=CC02, 8ce5cc05-0a4d=CC05, 8ce5ee02-0a4d=3003, "
                + "59554c55-0000=0A, 59554c55-0001=0B, 00002ad9-0000=0500]", w.toString());
    }

    @Test
    public void readJ12() throws Exception {
        connect(false);
        ShadowLog.clear();
        // SendReadCommand returns 0 once the read has started; the answer comes back as
        // OnDeviceInfoSn carrying the read value.
        assertEquals(0, entry.SendReadCommand(ADDR, "180a", "2a25"));
        assertEquals("OnDeviceInfoSn(" + ADDR + ",2a25-value)\n", unity());
    }

    @Test
    public void settingsJ13() {
        entry.OpenLocationSetting();
        // OpenLocationSetting opens this app's details page in system settings, addressed by a
        // package: URI.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.pelronex.daldemexMatch", i.getDataString());
    }

    @Test
    public void advertFieldsAndScanFilters() {
        entry.StartScan();
        advertise("C0:00:00:00:00:01", "Ftms", "03032618");
        advertise("C0:00:00:00:00:02", "Rower", "03032618" + "06162618011000");
        advertise("C0:00:00:00:00:03", "Fec", "1107" + "9ECADC240EE5A9E093F3A3B5C1FE406E"
                + "0DFF" + "0102033F0000000000000000");
        advertise("C0:00:00:00:00:04", "Hrm", "05050D180000" + "09FF" + "FFFF053412210000");
        advertise("C0:00:00:00:00:05", null, "03030D18");
        advertise("C0:00:00:00:00:06", "NoUuids", "020106");
        advertise("C0:00:00:00:00:07", "Other", "03031018");
        advertise("C0:00:00:00:00:08", new String(""), "03030D18");
        advertise("C0:00:00:00:00:09", "Hrm2", "05050D180000" + "09FF" + "FFFF313412210000");
        // Only six of the nine adverts produce an OnBleDiscover, and the device with an empty name
        // never appears; the split count minus one is the number of occurrences.
        String u = unity();
        assertEquals(6, u.split("OnBleDiscover").length - 1);
        assertTrue(!u.contains("C0:00:00:00:00:08"));
        // The field after RSSI depends on the advert: 16 for Ftms, 32 for Rower, 33 for Fec and 8
        // for the heart-rate adverts. Hrm and Hrm2 differ in one manufacturer byte, and their last
        // field is 1 and 0.
        has("C0:00:00:00:00:01,Ftms,0,0,0,-60,16,0,0,0,0,0;", "C0:00:00:00:00:02,Rower,0,0,0,-60,32,0,0,0,0,0;",
                "C0:00:00:00:00:03,Fec,0,0,0,-60,33,0,0,0,0,0;", "C0:00:00:00:00:04,Hrm,33,0,0,-60,8,0,0,0,4660,1;",
                "C0:00:00:00:00:09,Hrm2,33,0,0,-60,8,0,0,0,4660,0;");
        // The first active scan must run in low-latency mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY,
                shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode());
        entry.StopScan();
        // After restarting with 4, the newest OnBleDiscover lists only Hrm, so the new scan starts
        // with an empty list and the Ftms advert is not reported.
        entry.StartScan(4);
        advertise("C0:00:00:00:00:01", "Ftms", "03032618");
        advertise("C0:00:00:00:00:04", "Hrm", "03030D18");
        assertTrue(unity().endsWith("OnBleDiscover(C0:00:00:00:00:04,Hrm,0,0,0,-60,8,0,0,0,0,0;)\n"));
    }

    @Test
    public void subscriptionsAndMpasFrames() throws Exception {
        BluetoothGatt g = connect(true);
        // With MORE present, the bridge writes 3002 to 8ce5ee02 after connecting. It enables
        // indications on 2ad9 and notifications on 2a63, and writes no descriptor on the
        // write-only a026e005 characteristic or on any 2901.
        assertEquals("[8ce5ee02-0a4d=3002]", trainer(g).writes.toString());
        assertEquals("[2, 0]", cccd(g, "1826", "2ad9"));
        assertEquals("[1, 0]", cccd(g, "1818", "2a63"));
        assertEquals("null", cccd(g, "1818", "a026e005-0a7d-4ab3-97fa-f1500f9feb8b"));
        assertEquals("null", descriptor(g, "1818", "2a63", "2901"));
        ShadowLog.clear();
        // Every frame reaches Unity as OnDeviceActive. AA55020001 first gives MPAS status 1,
        // AA55020100 status 0 and AA55010000 result 1, while the short AA5501 gives only
        // OnDeviceActive.
        for (String frame : new String[] {"AA55020001", "AA55020100", "AA55010000", "AA5501"})
            notify(g, "8ce5ee01" + LEZ, "8ce5ee02" + LEZ, frame);
        assertEquals(("OnDeviceMPASStatus(@,1)\nOnDeviceActive(@,AA55020001)\nOnDeviceMPASStatus(@,0)\n"
                + "OnDeviceActive(@,AA55020100)\nOnDeviceMPASResult(@,1)\nOnDeviceActive(@,AA55010000)\n"
                + "OnDeviceActive(@,AA5501)\n").replace("@", ADDR), unity());
    }

    @Test
    public void readRefusedOrMissing() throws Exception {
        connect(false);
        // 1 means the characteristic exists but cannot be read (2ad2 is notify-only); -1 covers an
        // unknown characteristic, an unknown service and an unconnected device.
        assertEquals(1, entry.SendReadCommand(ADDR, "1826", "2ad2"));
        assertEquals(-1, entry.SendReadCommand(ADDR, "1826", "00002a00-0000-1000-8000-00805f9b34fb"));
        assertEquals(-1, entry.SendReadCommand(ADDR, "0000180f", "2a19"));
        assertEquals(-1, entry.SendReadCommand("C0:11:22:33:44:99", "180a", "2a25"));
    }

    @Test
    public void machineFeatureReadAndRefusedReadsEndWithTheLink() throws Exception {
        // clone copies only the outer array, so replacing row 0 leaves TRAINER unchanged for other
        // tests.
        trainer = TRAINER.clone();
        // Adds a readable 2acc and a notify-only 2ad6 to the FTMS service.
        trainer[0] = new String[] {"1826", "2ad2", "N", "2ad9", "WI", "2acc", "R", "2ad6", "N"};
        BluetoothGatt g = connect(false);
        ShadowLog.clear();
        assertEquals(0, entry.SendReadCommand(ADDR, "1826", "2acc"));
        // The machine feature is reported as the hex of the value's bytes, so "2acc-value" appears
        // as its ASCII codes.
        assertEquals("OnFTMSMachineFeature(" + ADDR + "," + hex("2acc-value".getBytes()) + ")\n", unity());
        // The unreadable resistance target is retried while the link lasts, and no longer.
        shadowOf(g).notifyDisconnection(ADDR);
        // After 400 ms the read count is sampled, and a further 700 ms must add no reads.
        Thread.sleep(400);
        int reads = trainer(g).reads.get();
        Thread.sleep(700);
        assertEquals(reads, trainer(g).reads.get());
    }

    @Test
    public void failedServiceDiscoveryEndsTheConnection() {
        entry.StartScan();
        advertise(ADDR, "Trainer", TRAINER_AD);
        entry.Connect(ADDR);
        BluetoothGatt g = gatts().get(0);
        ShadowLog.clear();
        // The callback is called directly with GATT_FAILURE, as discovery would report a failure.
        shadowOf(g).getGattCallback().onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
        assertTrue(shadowOf(g).isClosed());
        assertEquals("OnDeviceConnectionStatusFail(" + ADDR + ")\n", unity());
        // A second Connect opens a second GATT, so a failed discovery does not block reconnecting.
        entry.Connect(ADDR);
        assertEquals(2, gatts().size());
    }
}
