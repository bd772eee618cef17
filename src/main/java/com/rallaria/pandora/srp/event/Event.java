package com.rallaria.pandora.srp.event;

/**
 * One notification: its source, its code (what) and its arguments.
 */
public class Event {
    public enum EventRank {
        NORMAL
    }

    public final EventSource source;
    public final int what;
    public final EventRank rank;
    public final Object[] args;

    public Event(EventSource source, int what, EventRank rank, Object... args) {
        this.source = source;
        this.what = what;
        this.rank = rank;
        this.args = args;
    }
}
