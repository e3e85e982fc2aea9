/*
 * Shows a campaign's survey page in a WebView inside a dialog. onCreate paints the layout with the
 * campaign color, enables JavaScript and DOM storage, registers a Bridge under "xsdk" and loads
 * the URL; the dialog itself is shown only when the page finishes loading. The page's scripts
 * reach Dorberio's static listeners through Bridge, and every dismiss, including one asked for by
 * the page, also clears Dorberio's current dialog.
 */
package com.dorberio.knowhow.sdk.api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorberio.knowhow.sdk.R;
import com.dorberio.knowhow.sdk.model.FieldEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// the survey page in a WebView; it shows once the page has loaded and talks back through the "xsdk" bridge
class CampaignDialog extends Dialog {
    private final String url;
    private final String color;

    CampaignDialog(Context context, String url, String color) {
        super(context, R.style.DialogTheme);
        this.url = url;
        this.color = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_widget);
        // #RGB as #RRGGBB
        findViewById(R.id.webViewLayout).setBackgroundColor(Color.parseColor(color.replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3")));
        WebView webView = findViewById(R.id.xsdk_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "xsdk");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Later page loads inside the same dialog fire this again; the check keeps show
                // from running twice.
                if (!isShowing()) {
                    show();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Dorberio.clearCurrentDialog();
    }

    class Bridge {
        @JavascriptInterface
        public void complete(String campaignId) {
            // Methods marked @JavascriptInterface run on a WebView thread, not the main thread;
            // copying the static listener once keeps the null check and the call on the same
            // value.
            Dorberio.OnCompleteListener listener = Dorberio.completeListener;
            if (listener != null) {
                listener.onComplete(campaignId, Dorberio.getCurrentCustomerUid());
            }
        }

        // answers: [{"field": ..., "value": ...}, ...]
        @JavascriptInterface
        public void pageComplete(String campaignId, String answers) throws JSONException {
            Dorberio.OnPageCompleteListener listener = Dorberio.pageCompleteListener;
            if (listener == null) {
                return;
            }
            // Throws JSONException if answers is not a JSON array or an element is not an object;
            // a missing field or value key becomes an empty string through optString.
            JSONArray array = new JSONArray(answers);
            List<FieldEntry> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(new FieldEntry(array.getJSONObject(i).optString("field"), array.getJSONObject(i).optString("value")));
            }
            listener.onPageComplete(campaignId, Dorberio.getCurrentCustomerUid(), result);
        }

        @JavascriptInterface
        public void close() {
            dismiss();
        }
    }
}
