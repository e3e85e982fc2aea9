/*
 * Immutable holder of a customer's uid, name, email, mobile and attribute map, as passed to
 * identify and open; the map reference is stored as given, so the caller's later changes to it
 * show through.
 */
package com.dorberio.knowhow.sdk.model;

import java.util.Map;

public class Customer {
    private final String uid;
    private final String name;
    private final String email;
    private final String mobile;
    private final Map<String, Object> attrValues;

    public Customer(String uid, String name, String email, String mobile, Map<String, Object> attrValues) {
        this.uid = uid;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
        this.attrValues = attrValues;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public Map<String, Object> getAttrValues() {
        return attrValues;
    }
}
