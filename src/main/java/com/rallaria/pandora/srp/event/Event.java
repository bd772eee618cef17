package com.rallaria.pandora.srp.event;

/**
 * One notification: its code (what) and its arguments, e.g. the path of a finished recording.
 */
public class Event {
    public enum EventRank {
        NORMAL
    }

    public final int what;
    public final Object[] args;

    public Event(int what, Object... args) {
        this.what = what;
        this.args = args;
    }
}
