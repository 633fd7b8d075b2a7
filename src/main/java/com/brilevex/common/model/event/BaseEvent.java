/*
 * Abstract base for events that carry a single message string, which toString prints inside
 * quotes.
 */
package com.brilevex.common.model.event;

public abstract class BaseEvent {
    public String message;

    public BaseEvent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BaseEvent{" +
                "message='" + message + '\'' +
                '}';
    }
}
