/*
 * Drives MDNSManager through Robolectric's NsdManager shadow. The tests play the platform by
 * calling the discovery and resolve listeners that MDNSManager registered, then read what reached
 * Unity from log lines under the "Unity" tag. setUp builds MainActivity before MDNSManager and
 * takes the shadow of that activity's NsdManager. The cases cover a full discovery, resolving
 * found services one at a time, and reusing the listener after a repeated or failed start.
 */
package com.daldemex.mdnsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import com.pelronex.daldemexMatch.MainActivity;
import java.net.InetAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;

/** J14: Unity's MDNSManager, with Robolectric's NsdManager shadow standing in for the network. */
@RunWith(RobolectricTestRunner.class)
public class MDNSManagerTest {
    /**
     * The service type MDNSManager is expected to discover; the shadow keys its discovery
     * listeners by this string.
     */
    static final String TYPE = "_wahoo-fitness-tnp._tcp.";
    MDNSManager mdns;
    ShadowNsdManager nsd;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mdns = new MDNSManager();
        nsd = shadowOf(activity.getSystemService(NsdManager.class));
    }

    static NsdServiceInfo service(String name) {
        NsdServiceInfo s = new NsdServiceInfo();
        s.setServiceName(name);
        s.setServiceType(TYPE);
        return s;
    }

    /** The network answers the resolve of a found service: host, port and TXT key/value pairs. */
    void resolve(NsdServiceInfo found, String... txt) {
        // A new NsdServiceInfo with the found service's name carries the resolved host, port and
        // TXT data back.
        NsdServiceInfo r = service(found.getServiceName());
        r.setHost(InetAddress.getLoopbackAddress());
        r.setPort(36866);
        // txt is read in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException;
        // a null value is allowed, as the second test passes one for mac-address.
        for (int i = 0; i < txt.length; i += 2) r.setAttribute(txt[i], txt[i + 1]);
        // If MDNSManager never asked to resolve found, the shadow gives null here and the call
        // fails with NullPointerException.
        nsd.getResolveListeners(found).get(0).onServiceResolved(r);
    }

    static String unity() {
        StringBuilder sb = new StringBuilder();
        // Joins every Unity-tagged message with a newline after each, so each expected string ends
        // in "\n".
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) sb.append(i.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void discoveryJ14() {
        mdns.startDiscovery();
        NsdServiceInfo found = service("KICKR 1234");
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(found);
        resolve(found, "serial-number", "SN9", "ble-service-uuids", "0x1818,0x1826", "mac-address", "0A0B");
        mdns.stopDiscovery();
        assertNull(nsd.getDiscoveryListeners(TYPE));
        // The message reads name;host;port;ble-service-uuids;serial-number, so KICKR 1234 on
        // loopback port 36866 gives the line below, and mac-address does not appear.
        assertEquals("MDNSManager.OnMDNSDataReceived(KICKR 1234;127.0.0.1;36866;0x1818,0x1826;SN9)\n", unity());
    }

    @Test
    public void everyFoundServiceResolvedInTurnAndStopBeforeStartIgnored() {
        // A stop with nothing started must not throw or break the start that follows.
        mdns.stopDiscovery();
        mdns.startDiscovery();
        NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners(TYPE).get(0);
        NsdServiceInfo a = service("A"), b = service("B");
        listener.onServiceFound(a);
        listener.onServiceFound(b);
        // The platform refuses a second resolve while one runs: B waits for A's answer.
        assertNull(nsd.getResolveListeners(b));
        // A null mac-address value is accepted; the missing ble-service-uuids key gives an empty
        // field in A's line.
        resolve(a, "serial-number", "S1", "mac-address", null);
        // B's resolve listener exists only now that A has been answered; a service with no TXT
        // data gives two empty trailing fields.
        resolve(b);
        assertEquals("MDNSManager.OnMDNSDataReceived(A;127.0.0.1;36866;;S1)\n"
                + "MDNSManager.OnMDNSDataReceived(B;127.0.0.1;36866;;)\n", unity());
    }

    @Test
    public void repeatedStartAndFailedStartLeaveDiscoveryUsable() {
        mdns.startDiscovery();
        mdns.startDiscovery();
        NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners(TYPE).get(0);
        // The second start adds no second listener.
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());
        // A failed start: the platform drops the listener, then tells it.
        RuntimeEnvironment.getApplication().getSystemService(NsdManager.class).stopServiceDiscovery(listener);
        listener.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        mdns.stopDiscovery();
        mdns.startDiscovery();
        // The same listener object is registered again after the failed start and the stop.
        assertEquals(listener, nsd.getDiscoveryListeners(TYPE).get(0));
    }
}
