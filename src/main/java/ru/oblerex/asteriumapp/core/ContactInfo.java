/*
 * Holds a contact's name and phone, built directly or from JSON, and written back to JSON under
 * the same two keys.
 */
package ru.oblerex.asteriumapp.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {
    public String name;
    public String phone;
    public ContactInfo(String name, String phone) {
        this.name  = name;
        this.phone = phone;
    }
    public ContactInfo(JSONObject json) {
        try {
            // A missing key leaves that field null instead of failing, and a JSON error clears
            // both fields.
            name = json.has("name") ? json.getString("name") : null;
            phone = json.has("phone") ? json.getString("phone") : null;
        } catch (JSONException e) {
            name = null;
            phone = null;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("phone", phone);
        return json;
    }
}
