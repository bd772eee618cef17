/*
 * Checks the gatherer's provider registry and the TAID SDK, with android.os.Process shadowed so
 * that myTid returns the calling thread's kernel id or a forced one. The first test initialises
 * GathererCoreContext and reaches HardwareInfoProvider both by its interface and by numeric id. It
 * compares a priority that caches a successful answer with one that asks the system every time.
 * The second test checks ABI detection, and that device values are read only when init is told the
 * user agreed, waiting on the init executor before looking.
 */
package com.tencent.gatherer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.gatherer.core.GathererCoreContext;
import com.tencent.gatherer.core.HardwareInfoProvider;
import com.tencent.gatherer.core.ProviderMethodPriority;
import com.tencent.gatherer.core.ProviderResult;
import com.tencent.gatherer.core.internal.GathererConfigInternal;
import com.tencent.gatherer.core.internal.provider.ProviderMethodPriorityImpl;
import com.tencent.gatherer.taid.TAIDSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GathererTest.ThreadIdProcess.class)
public class GathererTest {
    /** Process.myTid as Android answers it: the calling thread's kernel id, unless a test sets one. */
    @Implements(android.os.Process.class)
    public static class ThreadIdProcess extends ShadowProcess {
        /**
         * Zero means no override; the test that sets it resets it to 0 in a finally block.
         */
        static int tid;

        @Implementation
        protected static int myTid() {
            try {
                // The link is read even when tid overrides it; its last path part is the kernel
                // thread id.
                String self = Files.readSymbolicLink(Paths.get("/proc/thread-self")).toString();
                return tid != 0 ? tid : Integer.parseInt(self.substring(self.lastIndexOf('/') + 1));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    public void providersAreReachedByInterfaceAndByIdAndFollowTheirPriority() {
        Application app = RuntimeEnvironment.getApplication();
        GathererCoreContext.init(new GathererConfigInternal(app, null));
        // Looks in the cache first, then asks the interface, and keeps a successful answer in
        // memory.
        ProviderMethodPriority cached = ProviderMethodPriorityImpl.create().firstCache().secondInterface()
                .cacheInMemoryWhenSuccessed(true).build();
        // With no cache step, every call reaches the system.
        ProviderMethodPriority fresh = ProviderMethodPriorityImpl.create().secondInterface().build();
        HardwareInfoProvider hardware = GathererCoreContext.getProvider(HardwareInfoProvider.class);

        ProviderResult model = hardware.getModel(fresh);
        assertTrue(model.isSuccessed());
        assertEquals(Build.MODEL, model.getRetObj());
        // Id 117 reaches getModel without going through the interface.
        assertEquals(Build.MODEL, ((ProviderResult) GathererCoreContext.get(117, fresh)).getRetObj());
        // listIDImpl describes each id's provider, method and parameter types in exactly this
        // text.
        assertEquals("ID : 115 ; Provider : HardwareInfoProvider ; Method : getAndroidId ; Param : ProviderMethodPriority,",
                GathererCoreContext.listIDImpl().get(115));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        // The first cached read stores a1. After ANDROID_ID changes to b2, the cached priority
        // still answers a1 while the fresh one reads b2.
        assertEquals("a1", hardware.getAndroidId(cached).getRetObj());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "b2");
        assertEquals("a1", hardware.getAndroidId(cached).getRetObj());
        assertEquals("b2", hardware.getAndroidId(fresh).getRetObj());
        // getImsi does not succeed here with the fresh priority.
        assertTrue(!hardware.getImsi(fresh).isSuccessed());

        // A non-priority argument gives null rather than an exception, while the unknown id 999
        // throws IllegalStateException.
        assertNull(GathererCoreContext.get(117, "not a priority"));
        try {
            GathererCoreContext.get(999);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void taidReadsDeviceValuesOnlyOnceTheUserAgreed() throws Exception {
        String arch = System.getProperty("os.arch");
        // The expected ABI maps the JVM's os.arch: aarch64 to arm64-v8a, amd64 to x86_64, and any
        // other value passed through.
        assertEquals(arch.equals("aarch64") ? "arm64-v8a" : arch.equals("amd64") ? "x86_64" : arch, TAIDSDK.getCPUABI());
        // An id whose /proc entry is missing: the ABI is unknown, and the Turing SDK is built on
        // this machine whatever its processor.
        ThreadIdProcess.tid = Integer.MAX_VALUE;
        assertEquals("unknown", TAIDSDK.getCPUABI());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone-state permission is granted and an IMEI is set, so only the agreement flag can
        // keep it from being read.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The executor given to the core context runs the SDK's background work; it is shut down
        // and awaited below.
        GathererCoreContext.init(new GathererConfigInternal(app, executor));
        // sImei is static and is cleared so that a value from an earlier init cannot pass the
        // check.
        TAIDSDK.sImei = null;
        try {
            // With the agreement flag false and the callback answering false, no IMEI is read.
            TAIDSDK.init(app, "1001", TAIDSDK.IEG, false, () -> false, new ConcurrentHashMap<>());
            assertNull(TAIDSDK.sImei);

            TAIDSDK.init(app, "1001", TAIDSDK.IEG, true, () -> true, new ConcurrentHashMap<>());
            // shutdown and awaitTermination wait for the queued work, so sImei is checked only
            // after it finishes.
            executor.shutdown();
            assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
            assertEquals("861234567890123", TAIDSDK.sImei);
        } finally {
            // Resets the forced id even on failure, so myTid answers truthfully again.
            ThreadIdProcess.tid = 0;
        }
    }
}
