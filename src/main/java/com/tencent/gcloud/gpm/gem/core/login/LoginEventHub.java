/*
 * Queues login events per category, in insertion order, until they are consumed. put appends to a
 * category's list and getLastEvent peeks at the newest entry. consumeAll returns a copy of the
 * list and removes the category, so the next put starts a fresh list. The map is keyed by
 * category, not by stage.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

final class LoginEventHub {
    private HashMap<String, List<LoginEvent>> mStage2EventMap = new HashMap<>();

    /**
     * Null events are rejected. The first event of a category creates its list, and later events
     * append to it.
     */
    public void put(String eventCategory, LoginEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event can not be null");
        }
        if (mStage2EventMap.get(eventCategory) == null) {
            List<LoginEvent> eventMap = new ArrayList<>();
            eventMap.add(event);
            mStage2EventMap.put(eventCategory, eventMap);
        } else {
            mStage2EventMap.get(eventCategory).add(event);
        }
    }

    public Set<String> getAllEventCategory() {
        // This returns the live key set, so a caller that consumes categories while iterating must
        // copy it first.
        return mStage2EventMap.keySet();
    }

    public LoginEvent getLastEvent(String eventCategory) {
        List<LoginEvent> eventArray = mStage2EventMap.get(eventCategory);
        // Returns null both for an unknown category and for one whose list is empty.
        if (eventArray == null || eventArray.size() == 0) {
            return null;
        } else {
            return eventArray.get(eventArray.size() - 1);
        }

    }

    /**
     * Returns the same result as consumeAll, including its removal of the category.
     */
    public List<LoginEvent> consumeAllAndReset(String eventCategory) {
        List<LoginEvent> events = consumeAll(eventCategory);

        return events;
    }

    public List<LoginEvent> consumeAll(String eventCategory) {
        List<LoginEvent> eventArray = mStage2EventMap.get(eventCategory);
        List<LoginEvent> events;
        // The empty result is immutable, and the map is left untouched in this branch.
        if (eventArray == null || eventArray.size() == 0) {
            GPMLogger.dispatch(5, "SetEvent");
            events = Collections.emptyList();
        } else {
            // The copy keeps the returned list valid after the category's list is dropped from the
            // map below.
            events = new ArrayList<>(eventArray.size());
            for (int stage = 0; stage < eventArray.size(); ++stage) {
                LoginEvent event = eventArray.get(stage);
                // Null entries are logged and left out, so the result can be shorter than the
                // stored list.
                if (event == null) {
                    GPMLogger.dispatch(4, "SetEvent");
                } else {
                    events.add(event);
                }
            }
            // Only this category is consumed; other categories stay pending.
            mStage2EventMap.remove(eventCategory);
        }
        return events;
    }
}
