/*
 * Names the checkDistribute operation; keeps ApiRequest's null request key and empty onResponse.
 */
package com.dorberio.knowhow.sdk.api;

class CheckDistributeCallback extends ApiRequest {
    static final CheckDistributeCallback INSTANCE = new CheckDistributeCallback();

    @Override
    public String getOperationName() {
        return "checkDistribute";
    }
}
