/*
 * Holds an attachment's type and raw payload; subclasses may parse the payload in setPayload.
 */
package ru.oblerex.asteriumapp.message;

import org.json.JSONException;

public class Attachment {

    private String payload;
    private final String type;

    public Attachment(String type) {
        this.type = type;
    }

    public void setPayload(String payload) throws JSONException {
        this.payload = payload;
    }
}
