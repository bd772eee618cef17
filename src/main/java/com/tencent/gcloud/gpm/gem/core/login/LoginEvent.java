/*
 * Builds an immutable record of one login stage and stamps it with the time since the previous
 * event of the same category. A static map shared by all instances holds the last uptime for each
 * category, so building an event is what advances that category's timer. Events must therefore be
 * built in the order their stages happen.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import android.os.SystemClock;

import java.util.HashMap;

final class LoginEvent {
    /**
     * Holds the last event's uptime in milliseconds for each category. It is shared across all
     * events and is never cleared.
     */
    private static HashMap<String, Long> stageTimeMillsMap = new HashMap<>();

    public static void init() {
    }

    public final String eventCategory;
    public final int stage;
    public final boolean succeeded;
    public final boolean finished;
    public final long delayFromLastStage;
    public final String extraMsg;
    public final boolean nextStageNeedAuthorize;

    public LoginEvent(String eventCategory, int stage, boolean succeeded, boolean finished, String extraMsg, boolean nextStageNeedAuthorize) {
        this.eventCategory = eventCategory;
        long curTimeMills = SystemClock.uptimeMillis();
        // The first event of a category has no entry, so its delay is the full uptime since boot.
        // Otherwise, with the previous event at 5000 and now 5300, the delay is 300.
        long sLastStageTimeMills = 0;
        if (stageTimeMillsMap.get(eventCategory) != null) {
            sLastStageTimeMills = stageTimeMillsMap.get(eventCategory);
        }

        this.stage = stage;
        this.succeeded = succeeded;
        this.finished = finished;
        this.delayFromLastStage = curTimeMills - sLastStageTimeMills;
        this.extraMsg = extraMsg;
        this.nextStageNeedAuthorize = nextStageNeedAuthorize;

        // The entry is overwritten only after the delay is computed, so the next event of this
        // category measures from this one.
        stageTimeMillsMap.put(eventCategory, new Long(curTimeMills));
    }

    /**
     * True when the stage failed or the flow is marked finished. For example, succeeded=false with
     * finished=false still ends the flow.
     */
    public boolean isEnd() {
        return !succeeded || finished;
    }

    @Override
    public String toString() {
        return "LoginEvent{" +
                "stage=" + stage +
                ", succeeded=" + succeeded +
                ", finished=" + finished +
                ", delayFromLastStage=" + delayFromLastStage +
                ", extraMsg='" + extraMsg + '\'' +
                ", nextStageNeedAuthorize=" + nextStageNeedAuthorize +
                '}';
    }
}
