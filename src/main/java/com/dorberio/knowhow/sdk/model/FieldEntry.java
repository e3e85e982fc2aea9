/*
 * Built by the dialog bridge from each element of a page's answers array, with empty strings for
 * missing keys.
 */
package com.dorberio.knowhow.sdk.model;

// one answer of a survey page
public class FieldEntry {
    private final String field;
    private final String value;

    public FieldEntry(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
