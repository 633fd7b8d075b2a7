package com.brilevex.atom2.model;

/**
 * The EventBus event atom2 posts between its link, presenters and screens: an action key (see
 * Atom2Message) and the values that go with it.
 */
public class BroadcastActionEvent {

    private String action;
    private boolean aBoolean;
    private int anInt1;
    private int anInt2;
    private byte aByte;
    private byte aByte1;
    private String extra;

    public BroadcastActionEvent(String action) {
        this.action = action;
    }

    public BroadcastActionEvent(String action, boolean aBoolean) {
        this.action = action;
        this.aBoolean = aBoolean;
    }

    public BroadcastActionEvent(String action, String extra) {
        this.action = action;
        this.extra = extra;
    }

    public BroadcastActionEvent(String action, int anInt1) {
        this.action = action;
        this.anInt1 = anInt1;
    }

    public BroadcastActionEvent(String action, byte aByte) {
        this.action = action;
        this.aByte = aByte;
    }

    public BroadcastActionEvent(String action, int anInt1, boolean aBoolean) {
        this.action = action;
        this.anInt1 = anInt1;
        this.aBoolean = aBoolean;
    }

    public BroadcastActionEvent(String action, int anInt1, int anInt2) {
        this.action = action;
        this.anInt1 = anInt1;
        this.anInt2 = anInt2;
    }

    public BroadcastActionEvent(String action, int anInt1, byte aByte) {
        this.action = action;
        this.anInt1 = anInt1;
        this.aByte = aByte;
    }

    public BroadcastActionEvent(String action, byte aByte, byte aByte1) {
        this.action = action;
        this.aByte = aByte;
        this.aByte1 = aByte1;
    }

    public String getAction() {
        return action;
    }

    public boolean isaBoolean() {
        return aBoolean;
    }

    public int getAnInt1() {
        return anInt1;
    }

    public int getAnInt2() {
        return anInt2;
    }

    public byte getaByte() {
        return aByte;
    }

    public byte getaByte1() {
        return aByte1;
    }

    public String getExtra() {
        return extra;
    }
}
