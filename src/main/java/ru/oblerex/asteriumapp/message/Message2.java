/*
 * One chat message. pending marks a send in progress, and sent stays null until a send result sets
 * it true or false. The adapter matches that result by clientKey.
 */
package ru.oblerex.asteriumapp.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message2 implements Serializable {

    public long messageId;
    public Long clientId;
    public String clientKey;
    public Long replyTo;
    public Date sentDate;
    public String skytag;
    public String text;
    public boolean pending = false;
    public Boolean sent = null;
    public List<Attachment> attachments = new ArrayList<>();

    public String toString() {
        return "[" + messageId + "] " + sentDate + " " + skytag + ": " + text;
    }

}
