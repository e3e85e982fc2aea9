/*
 * Stand-in for the survey SDK's server (the one com.dorberio.knowhow.sdk.api.Dorberio calls), which
 * can't be had here. It serves the SDK's five calls over HTTPS from a campaigns JSON file:
 *   {"<appId>": {"updatedAt": "...", "disabledReason": "...(only when the app is off)",
 *                "campaigns": [{"id", "code", "color", "url",
 *                               "rule": {"events": [{"type", "delay", "triggers": [{"eventCode"}]}]}}]}}
 * Start: java -Dsurvey.keystore=<PKCS12 file, password changeit> surveyserver.SurveyServer <campaigns.json> [port]
 */
package surveyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyServer {
    private static final Pattern PATH = Pattern.compile("/(api/)?sdk/v2/([^/]+)(/.*)?");
    private final JSONObject apps;
    private final Map<String, String> appIdsByToken = new ConcurrentHashMap<>();
    /** identified customers by "appId/uid": the identify body */
    public final Map<String, JSONObject> customers = new ConcurrentHashMap<>();
    /** each request served: "METHOD host path body" */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public SurveyServer(String campaignsFile) throws IOException, JSONException {
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get(campaignsFile)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        new SurveyServer(args[0]).start(args.length > 1 ? Integer.parseInt(args[1]) : 443);
    }

    public synchronized void start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("survey.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getPath() + " " + body;
            requests.add(request);
            System.out.println("[survey server] " + request);
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            if (answer == null) {
                status = 404;
            }
        } catch (SecurityException e) {
            status = 401;
            answer = null;
        } catch (Exception e) {
            status = 400;
            answer = null;
        }
        byte[] out = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    // the answer to one call, null when there is nothing to give
    private JSONObject answer(String method, String path, String token, JSONObject body) throws JSONException {
        Matcher m = PATH.matcher(path);
        JSONObject app = m.matches() ? apps.optJSONObject(m.group(2)) : null;
        if (app == null) {
            return null;
        }
        String appId = m.group(2);
        String call = method + (m.group(1) == null ? " " : " api") + (m.group(3) == null ? "" : m.group(3));
        if (call.equals("GET api")) {
            return init(appId, app);
        }
        if (token == null || !appId.equals(appIdsByToken.get(token))) {
            throw new SecurityException();
        }
        JSONObject campaign = findCampaign(app, body.optString("campaignId"));
        switch (call) {
            case "POST api/identify":
                customers.put(appId + "/" + body.getString("customerUid"), body);
                return new JSONObject().put("success", true);
            case "POST /check/open":
                return new JSONObject().put("success", campaign != null);
            case "POST /distribute":
                return campaign == null ? null : new JSONObject().put("success", true).put("url", campaign.getString("url"));
            case "POST /check/distribute":
                boolean triggered = campaign != null && isTriggered(campaign, body.optString("eventCode"));
                JSONObject result = new JSONObject().put("success", triggered);
                return triggered ? result.put("url", campaign.getString("url")) : result;
            default:
                return null;
        }
    }

    private JSONObject init(String appId, JSONObject app) throws JSONException {
        String token = UUID.randomUUID().toString();
        appIdsByToken.put(token, appId);
        JSONObject result = new JSONObject().put("accessToken", token)
                .put("campaignsUpdatedAt", app.optString("updatedAt"))
                .put("campaigns", app.has("campaigns") ? app.getJSONArray("campaigns") : new JSONArray());
        String disabledReason = app.optString("disabledReason", null);
        if (disabledReason == null) {
            // the SDK need not init again within 5 minutes
            return result.put("enabled", true).put("nextRequestInterval", 300);
        }
        return result.put("enabled", false).put("disabledReason", disabledReason)
                .put("nextEnabledTime", System.currentTimeMillis() + 10 * 60 * 1000);
    }

    private static JSONObject findCampaign(JSONObject app, String campaignId) throws JSONException {
        JSONArray campaigns = app.optJSONArray("campaigns");
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            if (campaigns.getJSONObject(i).getString("id").equals(campaignId)) {
                return campaigns.getJSONObject(i);
            }
        }
        return null;
    }

    // whether the campaign has an EVENT_RECEIVED trigger for the event code
    private static boolean isTriggered(JSONObject campaign, String eventCode) throws JSONException {
        JSONObject rule = campaign.optJSONObject("rule");
        JSONArray events = rule == null ? null : rule.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONArray triggers = event.optJSONArray("triggers");
            for (int j = 0; "EVENT_RECEIVED".equals(event.optString("type")) && triggers != null && j < triggers.length(); j++) {
                if (eventCode.equals(triggers.getJSONObject(j).optString("eventCode"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
