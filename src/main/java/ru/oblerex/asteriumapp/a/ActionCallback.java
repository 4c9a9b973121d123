package ru.oblerex.asteriumapp.a;

/**
 * Called back when the user confirms an action, such as a purchase.
 */
public interface ActionCallback {
    /**
     * Takes no arguments, so the implementer must already hold whatever the action needs.
     */
    void onAction();
}
