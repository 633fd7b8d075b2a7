/*
 * Event that pairs a message with an optional BluetoothModel and an optional error code. The error
 * is attached after construction through setErr.
 */
package com.brilevex.common.model.event;

import com.brilevex.common.model.m1.BluetoothModel;

public class BluetoothEvent extends BaseEvent {
    public BluetoothModel model;
    public Err err;

    public BluetoothEvent(String message) {
        super(message);
    }

    public BluetoothEvent(String message, BluetoothModel model) {
        super(message);
        this.model = model;
    }

    /**
     * Returns this so the error can be set in the same expression that builds the event. toString
     * prints model and message but not err.
     */
    public BluetoothEvent setErr(Err err) {
        this.err = err;
        return this;
    }

    @Override
    public String toString() {
        return "BluetoothEvent{" +
                "model=" + model +
                "} " + super.toString();
    }

    public enum Err {
        ERR_PASS(1);
        public int err;

        Err(int err) {
            this.err = err;
        }
    }
}
