/*
 * Builds an attachment from its type string: LOCATION gives a LocationAttachment that parses its
 * payload, and any other type gives a plain Attachment.
 */
package ru.oblerex.asteriumapp.message;

import org.json.JSONException;

public class AttachmentFactory {

    public static Attachment createAttachment(String type, String payload) throws JSONException {
        Attachment attach = null;
        switch(type) {
            case "LOCATION":
                attach = new LocationAttachment(type);
                break;
            default:
                attach = new Attachment(type);
        }
        attach.setPayload(payload);
        return attach;
    }
}
