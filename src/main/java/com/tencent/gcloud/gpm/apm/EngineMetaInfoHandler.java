/*
 * Keeps one process-wide record of game-engine and GPU details and serves GPU strings to callers.
 * setEngineMetaInfo overwrites the fields of the static instance, and the getters and getGpuInfo
 * read from that same instance, so the values stay at their "NA" or zero defaults until the setter
 * runs. For Unreal on OpenGL ES, getGpuInfo falls back from the stored values to a
 * SharedPreferences cache and then to live GLES queries, and it writes what it queries back into
 * the cache. readGpuInfoByCache and writeGpuInfoInCache share the "apm_cfg" preferences file and
 * the three GPU keys from Constant.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.tencent.gcloud.gpm.utils.GPMLogger;

public class EngineMetaInfoHandler {
    private GpuInfo mGpuInfo;
    private EngineType mEngineType;
    private String mEngineVersion;
    private int mGraphicApi;
    private int mGraphicMemSz;
    private boolean mGraphicMT;
    private int mSupportRenderTargetCount;

    private boolean mIsOpenGLES;

    /**
     * The instance is created eagerly with the UnKnow type and "NA" GPU strings, so getGpuInfo
     * returns a placeholder rather than null before any setter call. Setters change this object's
     * fields instead of replacing the object, so a handler reference taken from getEngineMetaInfo
     * sees later updates.
     */
    static private EngineMetaInfoHandler sMetaInfoSingleton = new EngineMetaInfoHandler(EngineType.UnKnow, "NA", 0, "NA", "NA", "NA", 0, 0, 0, 0);

    public static EngineMetaInfoHandler getEngineMetaInfo() {
        return sMetaInfoSingleton;
    }

    public static class GpuInfo {
        private String mVendor = Constant.APM_CFG_GPU_NA;
        private String mRender = Constant.APM_CFG_GPU_NA;
        private String mVersion = Constant.APM_CFG_GPU_NA;

        public GpuInfo(String vendor, String render, String version) {
            setGpuDevice(vendor, render, version);
        }

        public void setGpuDevice(String vendor, String render, String version) {
            mVendor = vendor;
            mRender = render;
            mVersion = version;
        }

        public String getVendor() {
            return mVendor;
        }

        public String getRender() {
            return mRender;
        }

        public String getVersion() {
            return mVersion;
        }

        /**
         * Valid only when all three strings are non-null and none equals "NA". The null checks run
         * first, so the equals calls cannot throw.
         */
        public boolean isValid() {
            boolean isValid = mVendor != null && mRender != null && mVersion != null;
            isValid = isValid && !mVendor.equals(Constant.APM_CFG_GPU_NA) && !mRender.equals(Constant.APM_CFG_GPU_NA) && !mVersion.equals(Constant.APM_CFG_GPU_NA);
            return isValid;
        }
    }


    public enum EngineType {
        Unity,
        Unreal,
        UnKnow
    }

    private EngineMetaInfoHandler(EngineType engineType, String engineVersion, int graphicsApi, String vendor, String render, String version, int graphicsMemSize, int graphicsMT, int supportRendertargetCount, int isOpenGLES) {
        mGpuInfo = new GpuInfo(vendor, render, version);
        mEngineType = engineType;
        mEngineVersion = engineVersion;

        mGraphicApi = graphicsApi;
        mGraphicMemSz = graphicsMemSize;
        // Only exactly 1 becomes true; 0, 2 or -1 all map to false.
        mGraphicMT = graphicsMT == 1 ? true : false;
        mSupportRenderTargetCount = supportRendertargetCount;

        mIsOpenGLES = isOpenGLES == 1 ? true : false;
    }

    public static void setEngineMetaInfo(EngineType engineType, String engineVersion, int graphicsApi, String vendor, String render, String version, int graphicsMemSize, int graphicsMT, int supportRendertargetCount, int isOpenGLES) {
        // A fresh GpuInfo object replaces the old one here, so a GpuInfo that getGpuInfo returned
        // earlier keeps the old strings.
        sMetaInfoSingleton.mGpuInfo = new GpuInfo(vendor, render, version);
        sMetaInfoSingleton.mEngineType = engineType;
        sMetaInfoSingleton.mEngineVersion = engineVersion;

        sMetaInfoSingleton.mGraphicApi = graphicsApi;
        sMetaInfoSingleton.mGraphicMemSz = graphicsMemSize;
        sMetaInfoSingleton.mGraphicMT = graphicsMT == 1 ? true : false;
        sMetaInfoSingleton.mSupportRenderTargetCount = supportRendertargetCount;

        sMetaInfoSingleton.mIsOpenGLES = isOpenGLES == 1 ? true : false;

        final StringBuilder buffer = new StringBuilder();
        buffer.append(String.format("GPU: %s %s %s\n EngineType: %d\n GraphicsApi: %d\n" +
                        "GraphicMemInfo: %d\n GraphicMT: %d\n SupportRenderTargetCount: %d\n OpenGLES: %d", vendor, render, version,
                engineType.ordinal(), graphicsApi, graphicsMemSize, graphicsMT, supportRendertargetCount,
                isOpenGLES));
    }


    public String getEngineVersion() {
        return mEngineVersion;
    }

    public int getGraphicApi() {
        return mGraphicApi;
    }

    public int getGraphicMemInfo() {
        return mGraphicMemSz;
    }

    public boolean isGraphicMT() {
        return mGraphicMT;
    }

    public int getSupportRenderTargetCount() {
        return mSupportRenderTargetCount;
    }

    public boolean isOpenGLES() {
        return mIsOpenGLES;
    }


    /**
     * Unity gets the stored info as is. For Unreal with OpenGL ES, valid stored info is returned
     * first. Otherwise the cache is read; when unrealCachedFence is false, a valid cache is
     * adopted, and failing that the live GL strings are queried, stored and cached. With the fence
     * set, the cached object is returned even when it is all "NA", and the stored info is left
     * untouched. Every other case, and any exception, returns the stored info.
     */
    public static synchronized GpuInfo getGpuInfo(Context context, boolean unrealCachedFence) {
        try {
            if (sMetaInfoSingleton.mEngineType == EngineType.Unity) {
                GPMLogger.d("Unity Engine");
                GPMLogger.d("Unity engine return gpu info");
                return sMetaInfoSingleton.mGpuInfo;
            } else if (sMetaInfoSingleton.mEngineType == EngineType.Unreal) {
                if (sMetaInfoSingleton.mIsOpenGLES) {
                    GPMLogger.d("UE OpenGLES");
                    if (sMetaInfoSingleton.mGpuInfo.isValid()) {
                        GPMLogger.d("ue engine, check gpu valid true");
                        return sMetaInfoSingleton.mGpuInfo;
                    } else {
                        //检测缓存
                        GpuInfo gpuInfo = readGpuInfoByCache(context);

                        // When this is false the method may call into GL; when it is true, this
                        // call never queries GL and never writes the cache.
                        if (!unrealCachedFence) {
                            boolean isGpuInfoCacheValid = gpuInfo.isValid();
                            if (isGpuInfoCacheValid) {
                                GPMLogger.d("ue engine, gpu cached valid, return");
                                // Adopting the cache replaces the stored object, so later calls
                                // skip both the cache read and the GL queries.
                                sMetaInfoSingleton.mGpuInfo = gpuInfo;
                                return sMetaInfoSingleton.mGpuInfo;
                            }

                            GPMLogger.v("Gfx info read by apis");
                            // Each string is tried through GLES20, then GLES30 on null, then
                            // replaced by "NA". For example, if the renderer is null from both, it
                            // becomes "NA", isValid stays false, and the next unfenced call
                            // queries again.
                            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                            String version = GLES20.glGetString(GLES20.GL_VERSION);
                            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                            if (renderer == null) {
                                renderer = GLES30.glGetString(GLES30.GL_RENDERER);
                                if (renderer == null) {
                                    renderer = Constant.APM_CFG_GPU_NA;
                                }
                            }
                            if (version == null) {
                                version = GLES30.glGetString(GLES30.GL_VERSION);
                                if (version == null) {
                                    version = Constant.APM_CFG_GPU_NA;
                                }
                            }
                            if (vendor == null) {
                                vendor = GLES30.glGetString(GLES30.GL_VENDOR);
                                if (vendor == null) {
                                    vendor = Constant.APM_CFG_GPU_NA;
                                }
                            }

                            sMetaInfoSingleton.mGpuInfo.setGpuDevice(vendor, renderer, version);

                            // The cache is written even when some fields ended up "NA"; a later
                            // read then yields invalid info and the query path runs again.
                            writeGpuInfoInCache(context, sMetaInfoSingleton.mGpuInfo);
                            GPMLogger.d("ue engine, write gpu info ");
                            return sMetaInfoSingleton.mGpuInfo;
                        }

                        // With the fence set, hand back whatever the cache holds
                        return gpuInfo;
                    }
                }
            }
        } catch (Exception e) {

        }

        // Reached for the UnKnow type, for Unreal without OpenGL ES, and after any exception.
        return sMetaInfoSingleton.mGpuInfo;
    }



    /**
     * A null context, null preferences or a missing key each yield "NA" for the affected fields,
     * so a first run with no cache gives an invalid GpuInfo.
     */
    private static synchronized GpuInfo readGpuInfoByCache(Context ctx) {
        if (ctx == null) return new GpuInfo(Constant.APM_CFG_GPU_NA, Constant.APM_CFG_GPU_NA, Constant.APM_CFG_GPU_NA);

        String vendor = Constant.APM_CFG_GPU_NA;
        String renderer = Constant.APM_CFG_GPU_NA;
        String version = Constant.APM_CFG_GPU_NA;
        SharedPreferences settings = ctx.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (settings != null) {
            vendor = settings.getString(Constant.APM_CFG_GPU_VENDOR, Constant.APM_CFG_GPU_NA);
            renderer = settings.getString(Constant.APM_CFG_GPU_RENDERER, Constant.APM_CFG_GPU_NA);
            version = settings.getString(Constant.APM_CFG_GPU_VERSION, Constant.APM_CFG_GPU_NA);
        }

        return new GpuInfo(vendor, renderer, version);
    }

    private static synchronized void writeGpuInfoInCache(Context ctx, GpuInfo gpuInfo) {
        if (ctx == null) return ;

        SharedPreferences settings = ctx.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Constant.APM_CFG_GPU_VENDOR, gpuInfo.getVendor());
                editor.putString(Constant.APM_CFG_GPU_RENDERER, gpuInfo.getRender());
                editor.putString(Constant.APM_CFG_GPU_VERSION, gpuInfo.getVersion() );
                // commit writes synchronously and its success result is ignored.
                editor.commit();
                GPMLogger.v("WriteGfxInfoInCache" );
            }


        } else {
            GPMLogger.e("WriteGpuInfoInCache error");
        }

    }


}
