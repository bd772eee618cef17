package com.tencent.gcloud.gpm;

import com.tencent.gcloud.gpm.apm.ApmModule;
import com.tencent.gcloud.gpm.gem.core.game.GameCollector;
import com.tencent.gcloud.gpm.messageobserver.IMessageObserver;
import com.tencent.gcloud.gpm.portal.GPMAgent;
import com.tencent.gcloud.gpm.utils.ApplicationProvider;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The SDK keeps process-wide singletons (the agent, the Application it found, the init
 * semaphore, the in-game custom params), while Robolectric gives each test a new Application in
 * the same process: each test starts from a fresh process state here. The engine's log callback is stood in for by a recorder
 * of the "[GPM]code__message" lines, installed before any init (the first observer stays).
 */
public final class GpmTestSupport {
    public static final String APP_ID = "1234567890";
    public static final String CHANNEL = "official";
    public static final Recorder LOG = new Recorder();

    public static GPMAgent freshAgent() {
        set(GPMAgent.class, "sInstance", null);
        set(GPMAgent.class, "mApplication", null);
        set(ApplicationProvider.class, "sApplication", null);
        set(ApmModule.class, "mInitSem", new Semaphore(0));
        set(GameCollector.class, "sCustomParams", null);
        GPMLogger.setLogObserver(LOG);
        LOG.clear();
        return GPMAgent.getInstance();
    }

    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Recorder implements IMessageObserver {
        private final List<String> mMessages = new ArrayList<>();

        @Override
        public synchronized void onMessage(String msg) {
            mMessages.add(msg);
            notifyAll();
        }

        public synchronized List<String> messages() {
            return new ArrayList<>(mMessages);
        }

        public synchronized void clear() {
            mMessages.clear();
        }

        /** Waits up to 10 s until msg has been received count times in all. */
        public synchronized boolean await(String msg, int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (count(msg) < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }

        public synchronized int count(String msg) {
            int n = 0;
            for (String m : mMessages) {
                if (m.equals(msg)) {
                    n++;
                }
            }
            return n;
        }
    }
}
