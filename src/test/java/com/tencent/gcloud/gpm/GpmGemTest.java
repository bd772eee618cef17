/*
 * Exercises GPMAgent's event reporting, using GpmTestSupport for a fresh agent and for LOG, a
 * captured log searched for lines such as [GPM]1__ReportEvent. Each test starts from an agent
 * initialised on the application with an emptied log. It then posts custom events, step funnels or
 * level data and counts report lines. Reports can come from other threads, so most counts wait
 * with LOG.await rather than counting at once.
 */
package com.tencent.gcloud.gpm;

import static com.tencent.gcloud.gpm.GpmTestSupport.APP_ID;
import static com.tencent.gcloud.gpm.GpmTestSupport.CHANNEL;
import static com.tencent.gcloud.gpm.GpmTestSupport.LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GpmGemTest {
    /**
     * The log line that marks one report sent.
     */
    private static final String REPORTED = "[GPM]1__ReportEvent";
    private final Application app = RuntimeEnvironment.getApplication();
    private GPMAgent agent;

    @Before
    public void init() {
        agent = GpmTestSupport.freshAgent();
        // initContext returns 0 on success; the log is cleared afterwards so init's own lines are
        // not counted.
        assertEquals(0, agent.initContext(app, APP_ID, CHANNEL, true));
        LOG.clear();
    }

    @Test
    public void customEventGetsNetworkAndPlayerAndBadJsonIsDropped() {
        agent.setOpenId("oAbc123");
        Map<String, String> params = new HashMap<>();
        params.put("item", "5");
        // postEvent with a map adds openid and network fields to the caller's own map, as the
        // assertions below show.
        agent.postEvent("shop_open", params);
        // Truncated JSON is not reported, so only one report line appears.
        agent.postEvent("shop_open", "{\"item\":");

        assertEquals("oAbc123", params.get("openid"));
        assertTrue(params.containsKey("xg") && params.containsKey("ldns"));
        assertEquals(1, LOG.count(REPORTED));
        // setOpenId also stores the id in two preference files.
        assertEquals("oAbc123", app.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE).getString("openid", null));
        assertEquals("oAbc123", app.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE).getString("apm_user_name", null));
    }

    @Test
    public void stepFunnelIsReportedWhenItEndsWithItsCustomParams() throws Exception {
        Map<String, String> custom = new HashMap<>();
        custom.put("server", "s1");
        // Custom params registered for login are merged into the funnel's report, after which the
        // caller's map is empty.
        agent.addCustomParamsInStepEvent("login", custom);
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, false);
        // The null funnel name and the null params map are invalid calls; -1 and -1000 SetEvent
        // lines are expected among the log lines.
        agent.postStepEvent(null, 2, 0, 0, "ok", "", false, false);
        agent.addCustomParamsInStepEvent("login", (Map<String, String>) null);
        // The final argument true ends the funnel and triggers its report.
        agent.postStepEvent("login", 2, 0, 0, "ok", "", false, true);

        assertTrue(LOG.await("[GPM]3__SetEvent", 1));
        assertTrue(LOG.await(REPORTED, 1));
        assertTrue(LOG.messages().contains("[GPM]-1__SetEvent"));
        assertTrue(LOG.messages().contains("[GPM]-1000__SetEvent"));
        assertTrue(custom.isEmpty());
    }

    @Test
    public void endingOneFunnelKeepsTheOthersForTheNextActivityStop() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, false);
        agent.postStepEvent("update", 1, 0, 0, "ok", "", false, false);
        // The failing pay step is reported at once, while login and update stay open.
        agent.postStepEvent("pay", 1, 5, 0, "fail", "", false, false);
        assertTrue(LOG.await(REPORTED, 1));

        // Stopping the activity reports the two open funnels, bringing the count to three.
        controller.pause().stop();
        assertTrue(LOG.await(REPORTED, 3));
    }

    @Test
    public void activityStopReportsTheFunnelsThatAwaitNoAuthorization() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // pay is posted with the authorization flag true, so only login is reported when the
        // activity stops.
        agent.postStepEvent("pay", 1, 0, 0, "ok", "", true, false);
        agent.postStepEvent("login", 1, 0, 0, "ok", "", false, false);

        controller.pause().stop();
        assertTrue(LOG.await(REPORTED, 1));
    }

    @Test
    public void levelReportCarriesTheInGameParams() throws Exception {
        // This saveFps comes before markLevelLoad; exactly one -1__saveFps line is expected across
        // both calls.
        agent.saveFps(58.5f, 60, 30, 120, 0, 2, 1, 0, 0, 3, "60.0,58.5,");
        // A null map is passed as well; one -1000__Start line is expected overall.
        agent.addCustomParamsInGame((Map<String, String>) null);
        Map<String, String> custom = new HashMap<>();
        custom.put("hero", "12");
        agent.addCustomParamsInGame(custom);
        agent.addCustomParamsInGame("{\"mode\":\"pvp\"}");

        agent.markLevelLoad("Battle_01");
        // GEM opens the level on its work thread: the probe's answer comes after it
        agent.detectInTimeout();
        assertTrue(LOG.await("[GPM]0__DetectInTimeout", 1));
        agent.saveFps(58.5f, 60, 30, 120, 0, 2, 1, 0, 0, 3, "60.0,58.5,");
        // GPU info saved after the level opens draws no -1 line.
        agent.saveGpuInfo("Adreno (TM) 650");
        agent.markLevelFin();

        assertTrue(LOG.await(REPORTED, 1));
        assertEquals(1, LOG.count("[GPM]-1__saveFps"));
        assertEquals(0, LOG.count("[GPM]-1__saveGpuInfo"));
        assertEquals(1, LOG.count("[GPM]-1000__Start"));
        // The custom map is emptied once its entries go into the level report.
        assertTrue(custom.isEmpty());
    }

    @Test
    public void timeoutProbeAnswersWhenDone() throws Exception {
        agent.detectInTimeout();
        assertTrue(LOG.await("[GPM]0__DetectInTimeout", 1));
    }
}
