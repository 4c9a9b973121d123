package ru.oblerex.asteriumapp.core;

/**
 * Called with true when the user answers yes and false when the answer is no.
 */
public interface AnswerListener {
    /**
     * One call per answer; a boolean leaves no separate value for a dismissed question.
     */
    public void onAnswer(boolean yes);
}
