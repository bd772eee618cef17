/*
 * Runs a dedicated Looper thread that owns an EGL context, receives frames written into a
 * SurfaceTexture-backed Surface, and redraws them with a watermark into the encoder's input
 * surface at a capped frame rate. The outer class only posts messages to that thread's handler, so
 * setup, release and shutdown all run on the thread holding the GL state. Calls must go in order:
 * startGetDataThread, then createVirtualDisplay, then release and shutdown. mSurface and the frame
 * interval are static, so every instance shares them.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

/*
 getDataThread中获取数据
 */
@TargetApi(21)
public class GetScreenData {
    private static final String TAG = "PSR GetScreenData";
    private static final boolean DEBUG = false;

    // minimum interval between encoded frames, in microseconds
    private static int mFrameRate = 30;
    /**
     * Set on the data thread by createVirtualDisplay; null until that runs and again after
     * release.
     */
    private static Surface mSurface;

    private GetDataThread mGetDataThread;
    /**
     * Notified at the end of a successful createVirtualDisplay, so a caller can wait on it until
     * getSurface returns a value.
     */
    public static final Object mSyncLock = new Object();

    public GetScreenData(MediaProjection mediaProjection, int width, int height, int dpi,
                         Surface surface, MediaEncoder.MediaEncoderListener listener) {
        mGetDataThread = new GetDataThread(mediaProjection, width, height, dpi, surface, listener);

        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
        // Turns frames per second into a frame interval in microseconds, e.g. 30 gives 1000000 /
        // 30 = 33333.
        mFrameRate = 1000 * 1000 / frameRate;
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Blocks until the thread has created its handler, so the message-posting methods below can be
     * called as soon as this returns.
     */
    public void startGetDataThread() {
        if (mGetDataThread != null) {
            mGetDataThread.start();
            mGetDataThread.waitUntilReady();
        }
    }

    public void createVirtualDisplay() {
        LogUtil.d(TAG, "createVirtualDisplay");
        // getHandler throws a RuntimeException if startGetDataThread has not completed or the
        // looper has already quit.
        Handler h = mGetDataThread.getHandler();
        h.sendMessage(h.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }

    public void release() {
        LogUtil.d(TAG, "release");
        Handler h = mGetDataThread.getHandler();
        h.sendMessage(h.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    /**
     * Messages run in order on one looper, so a release posted earlier finishes before the looper
     * quits; join then waits for run to return, and an interrupt is only logged.
     */
    public void shutdown() {
        LogUtil.d(TAG, "shutdown");
        Handler h = mGetDataThread.getHandler();
        h.sendMessage(h.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));
        try {
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }

    private static class GetDataThread extends Thread {
        private final Object mLock = new Object();
        private volatile boolean mReady = false;
        private GetDataHandler mHandler;

        private EglCore mEglCore;
        private OffscreenSurface mOffscreenSurface;
        private SurfaceTexture mSurfaceTexture; // 输出surface， fullFrameBlit 的出入参数
        private FullFrameRect mFullFrameBlit; // Texture2dProgram, 将屏幕纹理绘制到编码surface
        private int mTextureId;
        private final float[] mTmpMatrix = new float[16]; // 临时transform矩阵
        private long mLastFrameTime = 0;

        private WindowSurface mEncoderSurface;
        private VirtualDisplay mDisplay;
        private WaterMarkTexture mWaterMarkTexture;

        protected final MediaEncoder.MediaEncoderListener mListener;

        MediaProjection mMediaProjection;
        int mWidth;
        int mHeight;
        int mDensity;
        Surface mInputSurface;

        public GetDataThread(MediaProjection mediaProjection, int width, int height, int dpi,
                             Surface surface, MediaEncoder.MediaEncoderListener listener) {
            mListener = listener;
            mMediaProjection = mediaProjection;
            mWidth = width;
            mHeight = height;
            mDensity = dpi;
            mInputSurface = surface;
        }

        @Override
        public void run() {
            // The looper must be prepared before the handler is created, because a Handler binds
            // to the current thread's looper.
            Looper.prepare();
            mHandler = new GetDataHandler(this);
            LogUtil.d(TAG, "thread ready");
            synchronized (mLock) {
                mReady = true;
                mLock.notify();    // signal waitUntilReady()
            }

            // Handles messages here until shutdown quits the looper; after that, ready is cleared
            // so getHandler rejects further use.
            Looper.loop();

            synchronized (mLock) {
                mReady = false;
                mHandler = null;
            }
            LogUtil.d(TAG, "looper quit");
        }

        public void waitUntilReady() {
            synchronized (mLock) {
                // Looping on the flag guards against spurious wakeups; interrupts are ignored and
                // the wait resumes.
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        public GetDataHandler getHandler() {
            synchronized (mLock) {
                if (!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        void shutdown() {
            LogUtil.d(TAG, "shutdown");
            // Quits the calling thread's own looper, so it must run on the data thread, which is
            // why it is reached through MSG_SHUTDOWN.
            Looper.myLooper().quit();
        }


        /**
         * The first frame is always drawn. After that, a frame arriving less than mFrameRate
         * microseconds after the last drawn one is dropped; at 30 fps a frame 20000 us later is
         * skipped, while one 34000 us later is drawn and becomes the new reference.
         */
        public void frameAvailableSoon() {
            // early out
            if (mSurfaceTexture == null) {
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }
            boolean bDropFrame = false;
            long curTime = System.nanoTime() / 1000;

            if (mLastFrameTime == 0) {
                mLastFrameTime = curTime;
            } else {
                long subTime = curTime - mLastFrameTime;
                if (subTime < mFrameRate) {
                    bDropFrame = true;
                } else {
                    mLastFrameTime = curTime;
                }
            }

            // The texture is updated even for dropped frames, so the pending buffer is consumed.
            mSurfaceTexture.updateTexImage();
            if (!bDropFrame) {
                try {
                    mSurfaceTexture.getTransformMatrix(mTmpMatrix);
                    mEncoderSurface.makeCurrent();
                    // Draws with the encoder surface current: the viewport is the output size, the
                    // blit applies the SurfaceTexture transform, and the watermark goes on top.
                    // The frame's own timestamp becomes its presentation time before the swap
                    // submits it.
                    GLES20.glViewport(0, 0, mWidth, mHeight);
                    mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix); // 绘制Surface的纹理
                    mWaterMarkTexture.draw();
                    mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                    mEncoderSurface.swapBuffers();
                } catch (Exception exp) {
                    LogUtil.e(TAG, "frameAvailableSoon exception");
                }
            }
        }

        public void createVirtualDisplay() {

            final int w = mWidth;
            final int h = mHeight;

            try {
                // An offscreen surface is made current first so GL objects can be created before
                // the encoder surface exists; on failure the listener is told and setup stops.
                mEglCore = new EglCore(null, 1);
                mOffscreenSurface = new OffscreenSurface(mEglCore, w, h);
            } catch (Exception exp) {
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG, "new OffscreenSurface Exception");
                return;
            }
            mOffscreenSurface.makeCurrent();

            mFullFrameBlit = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFullFrameBlit.createTextureObject();
            // Frames written into mSurface land in this external texture, buffered at the output
            // size w x h.
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setDefaultBufferSize(w, h);
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    frameAvailableSoon();
                }
            });
            mSurface = new Surface(mSurfaceTexture);
            try {
                // The encoder input surface shares the same EGL core; a failure here reports
                // onCreateWindowSurfaceFail and returns before onStartSuccess and before mSyncLock
                // is notified.
                mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);
                mWaterMarkTexture = new WaterMarkTexture(w, h);
            } catch (Exception exp) {
                mListener.onCreateWindowSurfaceFail();
                LogUtil.e(TAG, "new WindowSurface Exception");
                return;
            }
            mListener.onStartSuccess();

            // notify wakes one thread waiting on mSyncLock.
            synchronized (mSyncLock) {
                try {
                    mSyncLock.notify();
                } catch (Exception exp) {

                }
            }
        }

        /**
         * Always throws a SecurityException.
         */
        void TestException() {
            throw new SecurityException("Invalid media projection");
        }

        /**
         * Releases the watermark and display first, then the encoder surface and the
         * Surface/SurfaceTexture pair, then the GL program and offscreen surface, and the EGL core
         * last. Each field is nulled so a repeated release does nothing, and a null
         * mSurfaceTexture makes frameAvailableSoon return early.
         */
        public void release() {
            LogUtil.d(TAG, "release");

            if (mWaterMarkTexture != null) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
            }
            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            mTextureId = -1;

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        /**
         * Handler for GetDataThread.
         * <p>
         * Dispatches display creation, release and shutdown requests to the thread.
         */
        private static class GetDataHandler extends Handler {

            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;

            /**
             * A weak reference keeps queued messages from holding the thread object alive; if it
             * has been collected, the message is dropped with a warning.
             */
            private WeakReference<GetDataThread> mWeakThread;

            public GetDataHandler(GetDataThread et) {
                mWeakThread = new WeakReference<GetDataThread>(et);
            }

            @Override  // runs on GetDataThread
            public void handleMessage(Message msg) {
                int what = msg.what;

                GetDataThread thread = mWeakThread.get();
                if (thread == null) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY:
                        thread.createVirtualDisplay();
                        break;
                    case MSG_RELEASE:
                        thread.release();
                        break;
                    case MSG_SHUTDOWN:
                        thread.shutdown();
                        break;
                    default:
                        // Only the three MSG_ constants are accepted; any other code throws on the
                        // data thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }
}
