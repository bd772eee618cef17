/*
 * Keeps observers in a static map from source to event code to list. addUIObserver fills it and
 * removeObserver prunes the lists. notify copies the matching list under the lock, then posts one
 * Runnable per observer to the main Looper, so observers run later, in registration order and
 * outside the lock.
 */
package com.rallaria.pandora.srp.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events from any thread to the observers registered for their source and code, on the
 * main thread. An observer is registered at most once per source and code.
 */
public class EventCenter {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Emptied code lists and source maps stay in place after removal.
     */
    private static final Map<EventSource, Map<Integer, List<Observer>>> sObservers = new HashMap<>();

    public static void addUIObserver(Observer observer, String sourceName, int... whats) {
        EventSource source = new EventSource(sourceName);
        synchronized (sObservers) {
            Map<Integer, List<Observer>> byWhat = sObservers.get(source);
            if (byWhat == null) {
                byWhat = new HashMap<>();
                sObservers.put(source, byWhat);
            }
            // An empty whats list still creates the source entry but adds no observer.
            for (int what : whats) {
                List<Observer> list = byWhat.get(what);
                if (list == null) {
                    list = new ArrayList<>();
                    byWhat.put(what, list);
                }
                if (!list.contains(observer)) {
                    list.add(observer);
                }
            }
        }
    }

    /**
     * Observers that are not present are ignored; this takes an EventSource, while addUIObserver
     * takes a name.
     */
    public static void removeObserver(Observer observer, EventSource source, int... whats) {
        synchronized (sObservers) {
            Map<Integer, List<Observer>> byWhat = sObservers.get(source);
            if (byWhat != null) {
                for (int what : whats) {
                    List<Observer> list = byWhat.get(what);
                    if (list != null) {
                        list.remove(observer);
                    }
                }
            }
        }
    }

    /**
     * rank is not used; every event goes through the same main-thread post.
     */
    public static void notify(EventSource source, int what, Event.EventRank rank, Object... args) {
        final Event event = new Event(what, args);
        // The copy is taken now, so an observer removed after notify returns still receives this
        // event.
        final List<Observer> targets = new ArrayList<>();
        synchronized (sObservers) {
            Map<Integer, List<Observer>> byWhat = sObservers.get(source);
            if (byWhat != null && byWhat.get(what) != null) {
                targets.addAll(byWhat.get(what));
            }
        }
        for (final Observer observer : targets) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Every observer receives the same Event instance, so its args array is
                    // shared.
                    observer.onNotify(event);
                }
            });
        }
    }
}
