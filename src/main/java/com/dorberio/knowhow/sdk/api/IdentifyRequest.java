/*
 * Identify request whose sending is skipped when its body equals the last one that got a response.
 * shouldSend compares against a static body shared by all instances. onResponse stores this
 * customer in the shared session and records the body. The request key is the body's customerUid.
 */
package com.dorberio.knowhow.sdk.api;

import com.dorberio.knowhow.sdk.model.Customer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class IdentifyRequest extends ApiRequest {

    /**
     * Static, so every instance compares against the same last body; it stays empty until the
     * first response, which lets the first identify through.
     */
    private static Map<String, Object> lastRequestBody = new HashMap<>();
    private final Customer customer;


    IdentifyRequest(Customer customer) {
        this.customer = customer;
    }

    @Override
    public String getOperationName() {
        return "identify";
    }

    @Override
    protected String getRequestKey(Map<String, Object> requestBody) {
        return (String) requestBody.get("customerUid");
    }

    @Override
    protected void onResponse(JSONObject jsonObject, Map<String, Object> requestBody) {
        Dorberio.session.setCustomer(customer);
        lastRequestBody = requestBody;
    }

    @Override
    protected boolean shouldSend(ApiState state, Map<String, Object> body) {
        if (lastRequestBody.isEmpty()) {
            return true;
        } else {
            if (lastRequestBody.equals(body)) {
                return false;
            } else {
                String oldUid = (String) lastRequestBody.get("customerUid");
                String newUid = (String) body.get("customerUid");
                assert oldUid != null;
                // a changed body is sent whether or not the uid changed
                oldUid.equals(newUid);
                return true;
            }
        }
    }
}
