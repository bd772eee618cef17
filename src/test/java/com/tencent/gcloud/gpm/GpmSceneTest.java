/*
 * Drives the agent's scene, tag and sampling calls under Robolectric. It checks them through three
 * things: the recorded "[GPM]code__message" log lines, the state of the APM-RoutineThread sampler,
 * and the broadcast receivers registered on the Application. In these lines code 0 marks an
 * accepted call and -1 a rejected or filtered one. Each test starts from freshAgent, and init
 * snapshots the live threads before initContext so it can pick out the sampler that this init
 * started. Sampling tests poll that thread: WAITING means it is parked with nothing to sample,
 * TIMED_WAITING means it sleeps between sampling ticks.
 */
package com.tencent.gcloud.gpm;

import static com.tencent.gcloud.gpm.GpmTestSupport.APP_ID;
import static com.tencent.gcloud.gpm.GpmTestSupport.CHANNEL;
import static com.tencent.gcloud.gpm.GpmTestSupport.LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.apm.Routine;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.portal.GPMAgent;
import com.tencent.gcloud.gpm.receiver.ReceiverMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GpmSceneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GPMAgent agent;

    /**
     * Sampler of the current test, from init or from a Routine the test starts itself; awaitState
     * polls it.
     */
    private Thread sampler;

    @Before
    public void init() {
        agent = GpmTestSupport.freshAgent();
        // Snapshot taken before init, so sampler threads left running by earlier tests in this
        // process are not mistaken for this one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A return of 0 from initContext is what the test treats as success.
        assertEquals(0, agent.initContext(app, APP_ID, CHANNEL, true));
        sampler = newSampler(before);
        // Drops the lines logged during init, so assertions compare only the test's own calls.
        LOG.clear();
    }

    /** The sampling thread that is not among the threads in before. */
    private static Thread newSampler(Set<Thread> before) {
        // If several new threads carry the name, the last one seen wins; if none does, null is
        // returned.
        Thread found = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("APM-RoutineThread") && !before.contains(t)) {
                found = t;
            }
        }
        return found;
    }

    @Test
    public void sceneIsLoadedCompletedAndFinishedOnce() {
        agent.markLevelLoad("Battle_01");
        // The same name again while that scene is open is filtered with -1, and so is a second
        // completion of the same load.
        agent.markLevelLoad("Battle_01");
        agent.markLevelLoadCompleted();
        agent.markLevelLoadCompleted();
        agent.markLevelFin();
        // markLevelFin closes the scene, so a second call finds no scene marked.
        agent.markLevelFin();
        // An empty scene name is logged as the placeholder A_DEF_NULL_ rather than rejected.
        agent.markLevelLoad("");

        assertEquals(Arrays.asList(
                "[GPM]0__markLevelLoad: Battle_01",
                "[GPM]-1__markLevelLoad repeated: Battle_01, filtered",
                "[GPM]0__MarkLevelloadCompleted:  Battle_01",
                "[GPM]-1__MarkLevelloadCompleted:  the current level is loaded, Battle_01",
                "[GPM]0__markLevelFin, sceneName: Battle_01",
                "[GPM]-1__markLevelFin, no scene marked",
                "[GPM]0__markLevelLoad: A_DEF_NULL_"), apm(LOG.messages()));
    }

    @Test
    public void tagsNestInsideAScene() {
        // Tags need an open scene, so this first beginTag is refused.
        agent.beginTag("Boss");
        agent.markLevelLoad("Battle_01");
        agent.beginTag("Boss");
        // A tag equal to the last one is refused, so only one Boss is on the stack and the second
        // endTag finds nothing to close.
        agent.beginTag("Boss");
        agent.endTag();
        agent.endTag();
        agent.postNetLatency(48);

        assertEquals(Arrays.asList(
                "[GPM]-1__beginTagError, no scene marked",
                "[GPM]0__markLevelLoad: Battle_01",
                "[GPM]0__BeginTag: Boss",
                "[GPM]-1__AddTag ERROR, equals the last TagName : Boss",
                "[GPM]0__endTag",
                "[GPM]-1__EndTag ERROR, there's no tag marked",
                "[GPM]0__Post NetworkLatency 48"), apm(LOG.messages()));
    }

    @Test
    public void backgroundSamplingRunsWhileASceneIsOpenInTheForeground() throws Exception {
        // setup drives the activity to resumed, so the app is in the foreground but no scene is
        // open yet and the sampler stays parked.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        awaitState(Thread.State.WAITING);

        agent.markLevelLoad("Battle_01");
        // An open scene in the foreground makes the sampler sleep between ticks.
        awaitState(Thread.State.TIMED_WAITING);
        // Going to the background parks it again; coming back to the foreground with the scene
        // still open resumes the timed sleeps.
        controller.pause().stop();
        awaitState(Thread.State.WAITING);
        controller.start().resume();
        awaitState(Thread.State.TIMED_WAITING);
        // Closing the scene parks the sampler again.
        agent.markLevelFin();
        awaitState(Thread.State.WAITING);
    }

    @Test
    public void netTrafficAloneIsSampledOnceASceneIsMarked() throws Exception {
        // cloud control that turns PSS and battery sampling off and keeps net traffic on
        APMCCStrategy conf = new APMCCStrategy(false);
        for (String interval : new String[] {"mPssIntervals", "mBatteryIntervals"}) {
            // The intervals are private, so reflection sets them to 0 on this strategy before the
            // Routine reads it.
            Field field = APMCCStrategy.class.getDeclaredField(interval);
            field.setAccessible(true);
            field.setInt(conf, 0);
        }
        Routine routine = new Routine(app, conf);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // start spawns the sampler, which is found by comparing with the thread snapshot just
        // taken.
        routine.start();
        sampler = newSampler(before);
        awaitState(Thread.State.WAITING);
        // Even with the PSS and battery intervals at 0, marking a level moves the routine into
        // timed sampling, which leaves net traffic as the only sampled item.
        routine.markLevel();
        awaitState(Thread.State.TIMED_WAITING);
    }

    @Test
    public void receiversCanBeRegisteredAgainAfterUnregister() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Counts battery receivers registered before this manager, for example by the agent's
        // init, so the final check is relative to them.
        int others = shadowOf(app).getReceiversForIntent(battery).size();
        ReceiverMgr receivers = new ReceiverMgr();
        receivers.registerStatusReceiver(app);
        receivers.unregisterStatusReceiver();
        receivers.registerStatusReceiver(app);
        // Exactly one more than before: the unregister removed the first registration and the
        // second one added a single receiver.
        assertEquals(others + 1, shadowOf(app).getReceiversForIntent(battery).size());
    }

    @Test
    public void lastActivityDestroyedEndsTheBackgroundReceivers() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Once the activity is set up, a receiver for ACTION_BATTERY_CHANGED is registered on the
        // Application.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));

        // Destroying the only activity removes that receiver.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void rotatingTheScreenKeepsTheBackgroundReceivers() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        // recreate destroys and rebuilds the activity as on a configuration change, and the
        // receiver must still be there afterwards.
        controller.recreate();
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void engineCallsReachTheNativeCore() {
        agent.setEngineMetaInfo(1, "2019.4", 3, "Qualcomm", "Adreno (TM) 650", "OpenGL ES 3.2", 0, 1, 0, 1);
        // The version and the renderer passed to setEngineMetaInfo read back through
        // EngineMetaInfoHandler's static getters.
        assertEquals("2019.4", EngineMetaInfoHandler.getEngineMetaInfo().getEngineVersion());
        assertEquals("Adreno (TM) 650", EngineMetaInfoHandler.getGpuInfo(app, false).getRender());

        agent.setOpenId("oAbc123");
        agent.setServerInfo("zone1", "10.0.0.1");
        agent.setQulaity(2);
        agent.setVersionIden("1.0.3");
        agent.setTargetFramerate(60);
        agent.setDefinedDeviceClass(2);
        agent.syncServerTime(1_700_000_000_000L);
        // The calls from here on only need to run without throwing; just two of their log lines
        // are asserted below.
        agent.enableDebugMode();
        agent.markLevelLoad("Battle_01");
        agent.beginExtTag("Wave");
        agent.endExtTag("Wave");
        agent.beginTupleWrap("net");
        agent.postValueF("net", "ping", 42f);
        agent.postValueF("net", "ping", 42f, 43f);
        agent.postValueF("net", "ping", 42f, 43f, 44f);
        agent.postValueI("net", "ping", 42);
        agent.postValueI("net", "ping", 42, 43);
        agent.postValueI("net", "ping", 42, 43, 44);
        agent.postValueS("net", "route", "a-b");
        agent.endTupleWrap();
        agent.postEvent(3, "lv2");
        agent.postFrame(0.016f);
        agent.postCoordinates(1, 2, 3, 0, 90, 0);
        // beignExclude is spelled as the agent's method is named.
        agent.beignExclude();
        agent.endExclude();
        agent.linkStepEventSession("login");
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, false);
        agent.markLevelFin();

        assertTrue(LOG.messages().contains("[GPM]0__setOpenId: oAbc123"));
        assertTrue(LOG.messages().contains("[GPM]0__endTupleWrap"));
    }

    /** Waits up to 10 s for the sampling thread (sleeping between ticks, or parked) to be in state. */
    private void awaitState(Thread.State state) throws InterruptedException {
        // Deadline of 10 s, polled every 5 ms; the assert after the loop reports the state
        // actually reached on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (sampler.getState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(state, sampler.getState());
    }

    /** APM's lines: GEM's start and end of a level are left out. */
    private static java.util.List<String> apm(java.util.List<String> messages) {
        // removeAll drops every occurrence of both lines. The list is the copy returned by
        // messages(), so the recorder keeps its own lines.
        messages.removeAll(Arrays.asList("[GPM]-1__End", "[GPM]1__ReportEvent"));
        return messages;
    }
}
