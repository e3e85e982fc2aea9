/*
 * Finds Wahoo fitness devices on the local network through Android NSD and reports each one to a
 * Unity object. startDiscovery reaches the Unity activity by reflection, builds the NsdManager and
 * the discovery listener once, and starts browsing SERVICE_TYPE. Each service that is found is
 * queued. The queue is resolved one entry at a time, because every resolve callback clears
 * isProcessingQueue and then starts the next entry. A resolved service's name, host, port and two
 * TXT attributes are joined with semicolons and sent to Unity by reflection. The searched flag
 * pairs start and stop calls, so the single listener is registered at most once at a time.
 */
package com.daldemex.mdnsmodule;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MDNSManager extends Activity {

    private static final String TAG = "MDNSManager";
    /**
     * DNS-SD service type that is browsed. The trailing dot is part of the type string passed to
     * discoverServices.
     */
    private static final String SERVICE_TYPE = "_wahoo-fitness-tnp._tcp.";
    /**
     * Static, so the activity found by reflection is cached once and shared by every instance.
     */
    private static Activity _unityActivity;
    private NsdManager nsdManager;
    /**
     * True from a start until a stop or a failed start. It gates both discoverServices and
     * stopServiceDiscovery.
     */
    private boolean searched = false;
    /**
     * Found services wait here until processServiceQueue polls them. A concurrent queue is used
     * because discovery callbacks add to it.
     */
    private ConcurrentLinkedQueue<NsdServiceInfo> serviceQueue = new ConcurrentLinkedQueue<>();
    private boolean isProcessingQueue = false;
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * Reads the static UnityPlayer.currentActivity field by reflection. On any reflection error it
     * logs the error and returns whatever is cached, which is null on the first failure.
     */
    private Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field activityField = classtype.getDeclaredField("currentActivity");
                // The field is static, so the object passed to Field.get is ignored.
                _unityActivity = (Activity) activityField.get(classtype);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
                Log.e(TAG, "Error getting UnityPlayer Activity", e);
            }
        }
        return _unityActivity;
    }

    private void initDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            //  Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success: " + service);
                serviceQueue.add(service);
                processServiceQueue();
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                Log.e(TAG, "Service lost: " + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code: " + errorCode);
                // The platform has already released the listener, so a later start can reuse it.
                searched = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery stop failed: Error code: " + errorCode);
                // Retries the stop with this same listener whenever the platform reports that
                // stopping failed.
                nsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private void processServiceQueue() {
        // One resolve at a time: a call that arrives while a resolve is running returns at once
        // and leaves its entry to the end of that resolve.
        if (isProcessingQueue) return;
        NsdServiceInfo serviceInfo = serviceQueue.poll();
        if (serviceInfo != null) {
            isProcessingQueue = true;
            NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.e(TAG, "Resolve failed with error code: " + errorCode);
                    isProcessingQueue = false;
                    processServiceQueue();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {

                    String name = serviceInfo.getServiceName();
                    // The dotted address text of the resolved host is what reaches Unity, not a
                    // host name.
                    String host = serviceInfo.getHost().getHostAddress();
                    int port = serviceInfo.getPort();

                    // Default values
                    String serviceType = "";
                    String snNumber = "";

                    // TXT attributes are decoded with the platform default charset. A missing key,
                    // or a key without a value, leaves its field as an empty string.
                    Map<String, byte[]> attributes = serviceInfo.getAttributes();
                    for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
                        String key = entry.getKey();
                        // A TXT key with no value becomes an empty array, so decoding yields ""
                        // instead of failing.
                        byte[] value = entry.getValue() == null ? new byte[0] : entry.getValue();
                        Log.d(TAG, "key: " + key + ", value: " + new String(value));

                        if ("serial-number".equals(key)) {
                            snNumber = new String(value);
                        } else if ("ble-service-uuids".equals(key)) {
                            serviceType = new String(value);
                        }
                    }

                    // Unity is notified before the flag is cleared, so the next resolve starts
                    // only after this report has been sent.
                    sendDataToUnity(name, host, port, serviceType, snNumber);
                    isProcessingQueue = false;
                    processServiceQueue();
                }
            };
            // The platform refuses a second resolve while one is running, so the next one starts
            // from this one's callback.
            nsdManager.resolveService(serviceInfo, resolveListener);
        }
    }

    /**
     * The first call creates the NsdManager and the listener. This needs the Unity activity to be
     * reachable. Later calls reuse both.
     */
    public void startDiscovery() {

        if (nsdManager == null) {
            nsdManager = (NsdManager) getActivity().getBaseContext().getSystemService(Context.NSD_SERVICE);
            initDiscoveryListener();
        }

        // The listener can be registered once; a start while discovery runs leaves it running.
        if (!searched) nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        searched = true;
    }

    /**
     * Does nothing unless a start is active, so stopping twice or stopping before any start is
     * harmless.
     */
    public void stopDiscovery() {
        if (searched) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            searched = false;
        }
    }

    private void sendDataToUnity(String name, String host, int port, String type, String snNumber) {
        // Missing TXT attributes leave empty fields. For example, name "A", host "h", port 80 and
        // no attributes give "A;h;80;;".
        callUnity("OnMDNSDataReceived", name + ";" + host + ";" + port + ";" + type + ";" + snNumber);
    }

    /**
     * Calls the static UnityPlayer.UnitySendMessage with TAG as the target object name. It returns
     * false after logging any reflection error, but sendDataToUnity ignores the result.
     */
    private static boolean callUnity(String methodName, String args) {
        try {
            Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessageMethod = unityClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessageMethod.invoke(unityClass, TAG, methodName, args);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Log.e(TAG, "Error calling UnitySendMessage", e);
            return false;
        }
    }
}
