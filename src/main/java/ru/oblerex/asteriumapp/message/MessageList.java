/*
 * Serializable wrapper around a message list. getMessages returns the list it was given, not a
 * copy.
 */
package ru.oblerex.asteriumapp.message;

import java.io.Serializable;
import java.util.List;

public class MessageList implements Serializable {

    private final List<Message2> messages;

    public MessageList(List<Message2> messages) {
        this.messages = messages;
    }

    public List<Message2> getMessages() {
        return messages;
    }

}
