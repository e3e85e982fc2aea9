/*
 * Static entry point of the SDK. initializeSDK stores the app, client and package identity in the
 * shared session, picks hosts by region and schedules an init request on a four-thread pool.
 * identify, open, event and checkOpen then build parameter maps and headers from that session and
 * post them to the servers. open and event run as AsyncTasks: the background step queries the
 * server and the main-thread step shows a CampaignDialog, while currentDialog holds the last
 * dialog built and the registered static listeners are told before opening, on show and on
 * dismiss. initializeSDK must run first, because every request reads the app id, client id and SDK
 * version it stores.
 */
package com.dorberio.knowhow.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorberio.knowhow.sdk.R;
import com.dorberio.knowhow.sdk.model.Customer;
import com.dorberio.knowhow.sdk.model.FieldEntry;
import com.dorberio.knowhow.sdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Dorberio {
    /**
     * Single process-wide session shared with the request callbacks; the code here reads its
     * token, customer and campaign list inside synchronized(Dorberio.class) blocks.
     */
    final static SdkSession session = new SdkSession();
    //默认域名
    private static String apiHost = "collect.sdk-service.example";
    /**
     * Host behind getSdkBaseUrl, used for the check/open, distribute and check/distribute calls.
     */
    private static String sdkHost = "gateway.sdk-service.example";
    /**
     * A non-null value makes showEventDialog skip event-triggered dialogs; showCampaignDialog sets
     * it and clearCurrentDialog nulls it.
     */
    private static volatile Dialog currentDialog;
    /**
     * Shared pool for init, identify and check-open work, so at most four of these tasks run at
     * once.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Per-operation request state keyed by operation name; only these five keys exist, so
     * getApiState returns null for any other name.
     */
    private static final Map<String, ApiState> apiStates = new HashMap<String, ApiState>(5) {
        {
            put("init", new ApiState(0, null));
            put("identify", new ApiState(0, null));
            put("checkOpen", new ApiState(0, null));
            put("distribute", new ApiState(0, null));
            put("checkDistribute", new ApiState(0, null));
        }
    };

    /**
     * One listener of each kind; each on* registration method replaces the stored one, and the
     * show-related ones are copied to a local before their null check.
     */
    static OnOpenListener openListener;
    static OnBeforeOpenListener beforeOpenListener;
    static OnCloseListener closeListener;
    static OnCompleteListener completeListener;
    static OnPageCompleteListener pageCompleteListener;

    static String getSdkBaseUrl() {
        return String.format("https://%s/sdk/v2/", sdkHost);
    }

    /**
     * Collects the campaigns that react to eventCode. Only rule events of type EVENT_RECEIVED
     * count, and each trigger whose code matches adds one entry with that event's delay, so a
     * campaign can appear more than once. Example: an EVENT_RECEIVED event with delay 5 and two
     * triggers for "pay" yields two entries (id, 5) for eventCode "pay". An empty list means no
     * match.
     */
    static List<EventCampaign> findEventCampaigns(String eventCode) {
        List<EventCampaign> eventCampaigns = new ArrayList<EventCampaign>();
        List<Campaign> campaigns;
        // Only the list reference is taken under the class lock; the loop then walks that
        // reference without the lock.
        synchronized (Dorberio.class) {
            campaigns = session.getCampaigns();
        }
        for (Campaign campaign : campaigns) {
            for (CampaignEvent event : campaign.getRule().getEvents()) {
                //如果不是接收事件类型
                if (!"EVENT_RECEIVED".equals(event.getType())) continue;
                long delay = event.getDelay();

                for (EventTrigger trigger : event.getTriggers()) {
                    if (eventCode.equals(trigger.getEventCode())) {
                        eventCampaigns.add(new EventCampaign(campaign.getId(), delay));
                    }
                }
            }
        }
        Logger.debug("[SDK EVENT]: eventCode = " + eventCode + ", found event campaigns=" + eventCampaigns);
        return eventCampaigns;
    }

    //检查问卷是否可以打开
    private static JSONObject requestCheckOpen(String campaignId, String uid) throws Exception {
        // Posts the campaign id and uid to the gateway's check/open endpoint and returns what
        // HttpClient.post gives back through OpenCheckCallback; isCampaignOpen reads its success
        // flag.
        String url = getSdkBaseUrl() + session.getAppId() + "/check/open";
        Map<String, Object> params = buildRequestParams(campaignId, uid, null, null);
        String token;
        synchronized (Dorberio.class) {
            token = session.getAccessToken();
        }
        return HttpClient.post(url, params, buildHeaders(token), OpenCheckCallback.INSTANCE);
    }

    static String getCurrentCustomerUid() {
        Customer customer;
        synchronized (Dorberio.class) {
            customer = session.getCustomer();
        }
        // Null when no customer has been stored in the session yet.
        return (customer != null) ? customer.getUid() : null;
    }

    /**
     * Submits requestInit only when it is allowed. While the SDK is enabled, the current time must
     * be strictly past the init ApiState's next request time. While it is disabled, the time must
     * have reached the session's next-enabled time, and the disabled reason is logged. Otherwise
     * the method returns without a request.
     */
    private static void scheduleInit() {
        boolean sessionReady;
        EnableState enableState = session.getEnableState();
        long now = System.currentTimeMillis();
        if (enableState.isEnabled()) {
            sessionReady = now > apiStates.get("init").getNextRequestTime();
        } else {
            Log.w("DORBERIO_SDK_LOG", "[SDK INIT]: sdk is not enabled,reason is: " + enableState.getDisabledReason());
            sessionReady = now >= enableState.getNextEnabledTime();
        }
        if (!sessionReady) {
            Logger.debug("[SDK INIT]: Do not init again");
            return;
        }

        executor.submit(()-> {
            Dorberio.requestInit();
        });
    }

    //sdk初始化接口
    private static void requestInit() {
        // Sends the client id and the stored campaigns-updated-at stamp (empty when none) as query
        // parameters to the init endpoint on apiHost; failures are only logged, so the caller
        // never sees them.
        try {
            String baseUrl = String.format("https://%s/api/sdk/v2/", apiHost);
            String url = baseUrl + session.getAppId() + "?client_id=" + session.getClientId() + "&cua=" + session.getCampaignsUpdatedAt();
            String token;
            synchronized (Dorberio.class) {
                token = session.getAccessToken();
            }
            HttpClient.get(url, buildHeaders(token), InitCallback.INSTANCE);
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK INIT]: Request init fail：" + e.getLocalizedMessage());
        }
    }

    /**
     * Returns without a request when the uid is null; otherwise the identify request runs on the
     * executor, so this method returns before the server answers.
     */
    public static void identify(final Customer customer) {
        if (customer.getUid() == null) {
            Log.w("DORBERIO_SDK_LOG", "[SDK IDENTIFY]: uid is blank");
            return;
        }
        executor.submit(()->{
            Dorberio.requestIdentify(customer);
        });
    }

    /**
     * Setup call that must precede the others. It requires an Activity, takes the device's
     * android_id setting as client id, stores the package name and app id, and reads the SDK
     * version from the application's x-sdk-version meta-data. The session fields are set before
     * applyRegion and scheduleInit because the init request builds its URL and headers from them.
     * Any exception ends setup with a log entry rather than a throw.
     */
    public static void initializeSDK(String appId, Context context, Object... args) {

        try {
            if (!(context instanceof Activity)) {
                Log.w("DORBERIO_SDK_LOG", "初始化sdk传入的 context 必须是Activity的子类，否则无法显示问卷弹框");
                return;
            }
            String clientId = android.provider.Settings.System.getString(context.getContentResolver(), "android_id");
            session.setClientId(clientId);
            session.setPkgName(context.getPackageName());
            session.setAppId(appId);
            // get sdk version name
            String sdkVersion;
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = appInfo.metaData;
                sdkVersion = meta.getString("x-sdk-version");
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("DORBERIO_SDK_LOG", "getAppVersionName fail by:" +e.getLocalizedMessage());
                // Fallback used only when the package lookup throws NameNotFoundException.
                sdkVersion = "v3.3.0";
            }

            session.setSdkVersion(sdkVersion);

            applyRegion(context, args);
            scheduleInit();
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK INIT]:初始化sdk失败,原因是：" + e.getLocalizedMessage());
        }
    }

    private static String appendQuery(String url, String appendString) {
        if (!url.contains("?")) {
            return url + "?" + appendString;
        }
        return url + "&" + appendString;
    }

    /**
     * Only args[0] counts, turned into text with String.valueOf. "usd" and "cny" pick their own
     * host resources, and any other value, including null (which becomes "null"), picks the prod
     * pair. With no args both default hosts stay.
     */
    private static void applyRegion(Context sdkContext, Object[] args) {
        if (args == null || args.length == 0) {
            return;
        }
        String region = String.valueOf(args[0]);
        int hostResId;
        if ("usd".equals(region)) {
            Dorberio.setApiHost(sdkContext.getString(R.string.sophon_usd));
            hostResId = R.string.xm_usd;
        } else if ("cny".equals(region)) {
            Dorberio.setApiHost(sdkContext.getString(R.string.sophon_cny));
            hostResId = R.string.xm_cny;
        } else {
            Dorberio.setApiHost(sdkContext.getString(R.string.sophon_prod));
            hostResId = R.string.xm_prod;
        }
        // The setters ignore an empty resource string, so the previous host is kept in that case.
        Dorberio.setSdkHost(sdkContext.getString(hostResId));
    }

    /**
     * Shows the URL in a CampaignDialog with preview mode and a close option added to its query.
     * It needs an Activity and a non-empty URL, and any Throwable while building the dialog is
     * logged. It neither sets currentDialog nor calls any listener.
     */
    public static void preview(String url, String bgColor, Context context) {
        if (isInvalidContext(context)) return;
        if (url.length() == 0) return;
        // print sdk version
        Log.d("DORBERIO_SDK_LOG", "Dorberio SDK version: " + session.getSdkVersion());
        String previewUrl = appendQuery(url, "mode=preview&closeable=1");
        try {
            CampaignDialog dialog = new CampaignDialog(context, previewUrl, bgColor);
            dialog.create();
        } catch (Throwable e) {
            Log.e("DORBERIO_SDK_LOG", "preview failed ,cause by:" + e.getLocalizedMessage());
        }
    }

    static void clearCurrentDialog() {
        if (currentDialog != null) {
            // Dropping the reference lets showEventDialog show the next event dialog.
            currentDialog = null;
        }
    }

    /**
     * Logs and returns true for anything that is not an Activity, since the dialogs are built from
     * this context.
     */
    private static boolean isInvalidContext(Context context) {
        if (context instanceof Activity) {
            return false;
        } else {
            Log.e("DORBERIO_SDK_LOG", "[SDK preCheck]: 请传入正确的context来进行event调用");
            return true;
        }
    }

    /**
     * Blocks the calling thread for up to two seconds while waiting on the check-open request.
     */
    public static boolean checkOpen(String campaignId, String uid) {
        return Dorberio.isCampaignOpen(campaignId, uid);
    }

    static ApiState getApiState(String apiName) {
        return apiStates.get(apiName);
    }

    private static boolean isBlank(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Posts the client id and uid, plus whichever of name, email, mobile and non-empty attribute
     * values are set, to apiHost's identify endpoint. IdentifyRequest decides whether the request
     * is sent and stores the customer in the session once a response arrives. Exceptions are only
     * logged.
     */
    private static void requestIdentify(Customer customer) {
        try {
            String baseUrl = String.format("https://%s/api/sdk/v2/", apiHost);

            String url = baseUrl + session.getAppId() + "/identify";

            Map<String, Object> params = new HashMap<>();
            params.put("clientId", session.getClientId());
            params.put("customerUid", customer.getUid());

            if (customer.getName() != null) {
                params.put("customerName", customer.getName());
            }
            if (customer.getEmail() != null) {
                params.put("customerEmail", customer.getEmail());
            }
            if (customer.getMobile() != null) {
                params.put("customerMobile", customer.getMobile());
            }
            if (customer.getAttrValues() != null && customer.getAttrValues().size() != 0) {
                params.put("customerAttrValues", customer.getAttrValues());
            }
            String token;
            synchronized (Dorberio.class) {
                token = session.getAccessToken();
            }
            HttpClient.post(url, params, buildHeaders(token), new IdentifyRequest(customer));
        } catch (Exception e) {
            Log.e("DORBERIO_SDK_LOG", "[SDK IDENTIFY]: Request Error by: " + e.getLocalizedMessage());
        }
    }

    public static void enableDebugMode() {
        session.enableDebug();
    }

    public static boolean isDebugMode() {
        return session.isDebugMode();
    }

    private static void setApiHost(String domain) {
        // A blank or null value is ignored, so a missing region string keeps the current host.
        if (isBlank(domain)) return;
        Dorberio.apiHost = domain;
    }

    private static void setSdkHost(String domain) {
        if (isBlank(domain)) return;
        Dorberio.sdkHost = domain;
    }

    /**
     * Returns at once. The campaign lookup and check/distribute requests run in EventTask's
     * background step, and any dialog appears later on the main thread.
     */
    public static void event(String eventCode, Map<String, Object> eventExtra, Context context) {
        if (isInvalidContext(context)) return;
        new Dorberio.EventTask(eventCode, eventExtra, context).execute();
    }

    /**
     * Returns at once. OpenTask identifies the customer if one is given, asks the distribute
     * endpoint for a URL and shows it.
     */
    public static void open(String campaignId, Customer customer, Map<String, Object> extraAttrs, Context context) {
        if (isInvalidContext(context)) return;
        new Dorberio.OpenTask(campaignId, customer, extraAttrs, context).execute();
    }

    private Dorberio() {}

    /**
     * Builds the common body. clientId and campaignId are always present, even when null;
     * customerUid and eventCode are added only when non-empty, and extraAttrs only when it has
     * entries.
     */
    private static Map<String, Object> buildRequestParams(String campaignId, String customerUid, String eventCode, Map<String, Object> extraAttrs) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("clientId", session.getClientId());
        params.put("campaignId", campaignId);
        if (!isBlank(customerUid)) {
            params.put("customerUid", customerUid);
        }
        if (!isBlank(eventCode)) {
            params.put("eventCode", eventCode);
        }
        if (extraAttrs != null && extraAttrs.size() != 0) {
            params.put("extraAttrs", extraAttrs);
        }
        return params;
    }

    /**
     * Waits at most two seconds for the check-open result. A timeout, any exception or a null
     * response gives false; otherwise the response's success boolean is returned. On a timeout the
     * submitted task is not cancelled and may still finish.
     */
    private static boolean isCampaignOpen(String campaignId, String uid) {
        Future<JSONObject> future = executor.submit(()-> Dorberio.requestCheckOpen(campaignId, uid));
        try {
            int timeoutS = 2;
            JSONObject jsonObject = future.get(timeoutS, TimeUnit.SECONDS);
            if (jsonObject != null) {
                return jsonObject.getBoolean("success");
            }
        } catch (Exception e) {
            Log.w("DORBERIO_SDK_LOG", "[SDK CHECK]: 调用check 失败，原因是："+e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Every request carries the package name as identity, fixed referer and mode values, and "a/"
     * plus the SDK version. Authorization is added only once a token is known, so calls made
     * before that go without it.
     */
    private static Map<String, String> buildHeaders(String token) {
        HashMap<String, String> headers = new HashMap<>(5);
        headers.put("x-identity", getPkgName());
        headers.put("x-referer", "android page");
        headers.put("x-req-mode", "a");
        headers.put("x-sdk-ver", "a/" + session.getSdkVersion());
        if (token != null) {
            headers.put("Authorization", token);
        }
        return headers;
    }

    public static String getPkgName() {
        return session.getPkgName();
    }

    /**
     * Registering replaces any earlier listener; null stops beforeOpen callbacks, because
     * showCampaignDialog checks for it.
     */
    public static void onBeforeOpen(OnBeforeOpenListener onBeforeOpenListener) {
        beforeOpenListener = onBeforeOpenListener;
    }

    public static void onOpen(OnOpenListener onOpenListener) {
        openListener = onOpenListener;
    }

    public static void onClose(OnCloseListener onCloseListener) {
        closeListener = onCloseListener;
    }

    public static void onComplete(OnCompleteListener onCompleteListener) {
        completeListener = onCompleteListener;
    }

    public static void onPageComplete(OnPageCompleteListener onPageCompleteListener) {
        pageCompleteListener = onPageCompleteListener;
    }

    /**
     * The background step identifies the customer and requests a survey URL from distribute; the
     * main-thread step opens that URL in a dialog.
     */
    static class OpenTask extends AsyncTask<Void, Void, JSONObject> {

        private final String campaignId;
        private final Customer customer;
        private final Map<String, Object> extraAttrs;
        private final Context context;

        public OpenTask(String campaignId, Customer customer, Map<String, Object> extraAttrs, Context context) {
            this.campaignId = campaignId;
            this.customer = customer;
            this.extraAttrs = extraAttrs;
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(Void[] voids) {
            JSONObject result = null;
            try {
                if (customer != null) {
                    // identify only queues its request on the executor, so the distribute call
                    // below can reach the server before identification finishes; the uid is
                    // therefore taken from the given customer rather than from the session.
                    Dorberio.identify(customer);
                }
                String url = Dorberio.getSdkBaseUrl() + session.getAppId() + "/distribute";
                String uid = customer == null ? null : customer.getUid();
                Map<String, Object> params = Dorberio.buildRequestParams(this.campaignId, uid, null, this.extraAttrs);
                String token;
                synchronized (Dorberio.class) {
                    token = session.getAccessToken();
                }
                // Stays null on any failure, which makes onPostExecute do nothing.
                result = HttpClient.post(url, params, Dorberio.buildHeaders(token), DistributeCallback.INSTANCE);
            } catch (Throwable e) {
                Log.e("DORBERIO_SDK_LOG", "[SDK OPEN]: OpenTask error by:"+e.getLocalizedMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    // A response without a url key throws here; the exception is caught and
                    // logged.
                    showCampaignDialog(result.getString("url"), this.campaignId, this.extraAttrs, this.context);
                } catch (Exception e) {
                    Log.e("DORBERIO_SDK_LOG", "[SDK OPEN]: PostExecute Error by:"+e.getLocalizedMessage());
                }
            }
        }
    }

    static class EventTask extends AsyncTask<Void, Void, EventCampaign> {
        private final String eventCode;
        private final Map<String, Object> eventExtra;
        private final Context context;

        public EventTask(String eventCode, Map<String, Object> eventExtra, Context context) {
            this.eventCode = eventCode;
            this.eventExtra = eventExtra;
            this.context = context;
        }

        @Override
        protected EventCampaign doInBackground(Void[] voids) {
            // Tries the matching campaigns in the order findEventCampaigns returns them, posting
            // one check/distribute request each, and stops at the first success, saving its URL.
            // The uid and token are read again for every campaign, so a customer stored in the
            // meantime is used by later requests. The result is null when none succeeds or when a
            // request throws, which also ends the loop.
            String url = Dorberio.getSdkBaseUrl() + Dorberio.session.getAppId() + "/check/distribute";
            EventCampaign result = null;
            try {
                for (EventCampaign eventCampaign : Dorberio.findEventCampaigns(eventCode)) {
                    String campaignId = eventCampaign.getCampaignId();
                    String uid;
                    String token;
                    synchronized (Dorberio.class) {
                        Customer customer = session.getCustomer();
                        uid = customer != null ? customer.getUid() : null;
                    }
                    Map<String, Object> params = Dorberio.buildRequestParams(campaignId, uid, eventCode, eventExtra);
                    synchronized (Dorberio.class) {
                        token = session.getAccessToken();
                    }
                    JSONObject response = HttpClient.post(url, params, Dorberio.buildHeaders(token), CheckDistributeCallback.INSTANCE);
                    if (response != null && response.getBoolean("success")) {
                        eventCampaign.setUrl(response.getString("url"));
                        result = eventCampaign;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("DORBERIO_SDK_LOG", "[SDK EVENT]:发送event失败，原因是："+e.getLocalizedMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(EventCampaign eventCampaign) {
            if (eventCampaign == null) {
                return;
            }
            try {
                // Shows the dialog after the event's delay, given in seconds, on the main looper.
                // Example: a delay of 3 posts the display 3000 ms later.
                Handler handler = new Handler(Looper.getMainLooper());
                String campaignId = eventCampaign.getCampaignId();
                handler.postDelayed(() -> {
                    showEventDialog(campaignId, eventCampaign);
                }, eventCampaign.getDelay() * 1000L);
            } catch (Throwable e) {
                Log.e("DORBERIO_SDK_LOG", "[SDK EventTask]:EventTask error by:" + e.getLocalizedMessage());
            }
        }

        private void showEventDialog(String campaignId, EventCampaign eventCampaign) {
            // Checked when the delayed callback runs, so a dialog already recorded is not covered
            // by another.
            if (currentDialog != null) {
                Logger.debug("[SDK DIALOG]: Exists for" + campaignId);
                return;
            }
            Dorberio.showCampaignDialog(eventCampaign.getUrl(), eventCampaign.getCampaignId(), this.eventExtra, this.context);
        }
    }

    /**
     * Adds closeable=1 and takes the campaign's color from the session (#FFF when the id is
     * unknown). It fires beforeOpen before the dialog is built, then records the dialog in
     * currentDialog and attaches show and dismiss handlers that fire onOpen and onClose. Each
     * listener field is copied to a local so the null check and the call use the same instance.
     */
    private static void showCampaignDialog(String url, String campaignId, Map<String, Object> extraAttrs, Context context) {
        String newUrl = appendQuery(url, "closeable=1");
        String color = session.getCampaignColor(campaignId);
        OnBeforeOpenListener listener = beforeOpenListener;
        if (listener != null) {
            listener.onBeforeOpen(campaignId, getCurrentCustomerUid(), extraAttrs);
        }
        CampaignDialog dialog = new CampaignDialog(context, newUrl, color);
        dialog.create();
        currentDialog = dialog;
        currentDialog.setOnShowListener(di -> onDialogShown(campaignId, extraAttrs, di));
        currentDialog.setOnDismissListener(di -> onDialogDismissed(campaignId, di));
    }

    private static void onDialogShown(String campaignId, final Map<String, Object> extraAttrs, DialogInterface dialog) {
        OnOpenListener listener = openListener;
        if (listener != null) {
            listener.onOpen(campaignId, getCurrentCustomerUid(), extraAttrs);
        }
    }

    private static void onDialogDismissed(String campaignId, DialogInterface dialog) {
        OnCloseListener listener = closeListener;
        if (listener != null) {
            listener.onClose(campaignId, getCurrentCustomerUid());
        }
    }

    public interface OnBeforeOpenListener {
        /**
         * 唤起问卷前被调用
         * 回调的参数Map的kv和卷的预设置一致
         *
         * @param campId    展示的问卷id
         * @param customUid 用户自定义的id
         * @param args      问卷的预设置
         */
        void onBeforeOpen(String campId, String customUid, Map<String, Object> args);
    }

    public interface OnOpenListener {
        /**
         * 唤起问卷时被调用
         * 回调的参数Map的kv和卷的预设置一致
         *
         * @param campId    展示的问卷id
         * @param customUid 用户自定义的id
         * @param args      问卷的预设置
         */
        void onOpen(String campId, String customUid, Map<String, Object> args);
    }

    public interface OnCloseListener {
        /**
         * 关闭问卷时被调用
         *
         * @param campId    展示的问卷id
         * @param customUid 用户自定义的id
         */

        void onClose(String campId, String customUid);
    }

    public interface OnCompleteListener {
        /**
         * 答完问卷时被调用
         *
         * @param campId    展示的问卷id
         * @param customUid 用户自定义的id
         */
        void onComplete(String campId, String customUid);
    }

    public interface OnPageCompleteListener {
        /**
         * 问卷页面完成时被调用
         *
         * @param campId    展示的问卷id
         * @param customUid 用户自定义的id
         * @param result    问卷的结果
         */
        void onPageComplete(String campId, String customUid, List<FieldEntry> result);
    }
}
