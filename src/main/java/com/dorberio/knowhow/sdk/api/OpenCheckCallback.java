/*
 * Names the checkOpen operation, with ApiRequest's default key and response handling.
 */
package com.dorberio.knowhow.sdk.api;

class OpenCheckCallback extends ApiRequest {
    static final OpenCheckCallback INSTANCE = new OpenCheckCallback();

    @Override
    public String getOperationName() {
        return "checkOpen";
    }
}
