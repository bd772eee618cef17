/*
 * Checks GPMAgent's start-up. On a fresh agent, initContext returns 0 and leaves preferences, a
 * marker file, a battery receiver and two bound services; a second call returns 10001. It also
 * covers a null context, startUpFinish called before init, disk size known only after init, and
 * DaemonService answering a binder call. Each test takes a fresh agent from GpmTestSupport, since
 * init is refused once it has run.
 */
package com.tencent.gcloud.gpm;

import static com.tencent.gcloud.gpm.GpmTestSupport.APP_ID;
import static com.tencent.gcloud.gpm.GpmTestSupport.CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.tencent.gcloud.gpm.portal.GPMAgent;
import com.tencent.gcloud.gpm.service.DaemonService;
import com.tencent.gcloud.gpm.service.IMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GpmInitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initContextPreparesTheSdkOnceAndRefusesARepeat() {
        GPMAgent agent = GpmTestSupport.freshAgent();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(0, agent.initContext(activity, APP_ID, CHANNEL, false));

        // Init records the SDK version text in a preference, the same text getSDKVersion returns.
        assertEquals("8.0.6.2.2.3", app.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE).getString("b563002ef4", null));
        // create_time holds a positive value after init.
        assertTrue(app.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE).getInt("create_time", -1) > 0);
        // tri_init in the app's files dir marks that init has run.
        assertTrue(app.getFileStreamPath("tri_init").exists());
        // battery and network receivers, and the two process-alive services
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        // A repeat init returns 10001, and its message is read with code 130.
        assertEquals(10001, agent.initContext(activity, APP_ID, CHANNEL, false));
        assertEquals("InitContext, init more than once", agent.getErrorMsg(130));
        assertEquals("8.0.6.2.2.3", agent.getSDKVersion());
    }

    @Test
    public void initContextWithoutAContextFallsBackToTheApplication() {
        GPMAgent agent = GpmTestSupport.freshAgent();

        // A null context falls back to the application, as the marker file shows.
        assertEquals(0, agent.initContext(null, APP_ID, CHANNEL, false));
        assertTrue(app.getFileStreamPath("tri_init").exists());
    }

    @Test
    public void startUpFinishCalledBeforeInitWaitsForIt() throws Exception {
        GPMAgent agent = GpmTestSupport.freshAgent();
        // Called before init, startUpFinish leaves a thread named APM-startUpFinishThread waiting
        // for it.
        GPMAgent.startUpFinish();
        Thread waiting = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("APM-startUpFinishThread") && t.isAlive()) {
                waiting = t;
            }
        }
        assertNotNull(waiting);
        long end = System.currentTimeMillis() + 10_000;
        // Polls up to 10 s for the WAITING state, since the thread may not have blocked yet.
        while (waiting.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, waiting.getState());

        // Init wakes the waiting thread, which must end within 10 s.
        agent.initContext(app, APP_ID, CHANNEL, false);
        waiting.join(10_000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void freeDiskIsKnownOnlyAfterInit() {
        GPMAgent agent = GpmTestSupport.freshAgent();
        // Registers 1000 blocks, 600 free and 512 available for the data dir.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 512);
        // Before init the size is -1, and code 5 has no message of its own.
        assertEquals(-1, agent.getDiskStorageAvailableSizeInKiB());
        assertEquals("unknow error: 5", agent.getErrorMsg(5));

        agent.initContext(app, APP_ID, CHANNEL, false);
        // 512 free blocks of 4 KiB: 2 MiB
        assertEquals(2048, agent.getDiskStorageAvailableSizeInKiB());
    }

    @Test
    public void daemonServiceAnswersThroughItsBinder() throws Exception {
        // onBind is called directly on a created service, without binding through a context.
        IBinder binder = Robolectric.buildService(DaemonService.class).create().get()
                .onBind(new Intent(app, DaemonService.class));
        // The binder's local interface is the IMonitorService stub.
        assertTrue(binder.queryLocalInterface("com.tencent.gcloud.gpm.service.IMonitorService") instanceof IMonitorService);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The interface token must match the descriptor, or the stub rejects the call.
        data.writeInterfaceToken("com.tencent.gcloud.gpm.service.IMonitorService");
        // transact returns true when the stub handled the first call code.
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        // Rewinds the reply; readException throws if the service wrote an exception, and readInt
        // reads the result.
        reply.setDataPosition(0);
        reply.readException();
        reply.readInt();
        // Both parcels are returned to the pool.
        data.recycle();
        reply.recycle();
    }
}
