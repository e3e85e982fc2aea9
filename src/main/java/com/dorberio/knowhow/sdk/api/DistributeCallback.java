/*
 * Names the distribute operation, with ApiRequest's default key and response handling.
 */
package com.dorberio.knowhow.sdk.api;

class DistributeCallback extends ApiRequest {
    static final DistributeCallback INSTANCE = new DistributeCallback();

    @Override
    public String getOperationName() {
        return "distribute";
    }
}
