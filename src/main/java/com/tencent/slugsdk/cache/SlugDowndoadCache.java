/*
 * Keeps a local directory of preloaded files in step with a JSON preload config, and queues mini
 * program package downloads. Parsing the config turns every entry under the static, data and
 * source roots into a hashed file name, records it in a map file, and queues a download when the
 * local copy is absent or its MD5 differs from the listed version. Downloads run on the supplied
 * thread pool, write to a temporary name and are renamed on success. A shared counter lets the
 * last finishing task call shutdown, which deletes every cache file not named in the current list.
 * Mini program entries whose version or directory differs from local records are downloaded
 * separately.
 */
package com.tencent.slugsdk.cache;

import android.content.Context;

import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.minprogram.MinProgramUtil;
import com.tencent.slugsdk.util.SlugException;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work starts from the constructor and there is no other public method, so applying a new
 * config means building a new instance.
 */
public class SlugDowndoadCache {

    /**
     * 缓存配置文件
     */
    public static final String LOCALCACHEFILE_NAME = "cacheConfig.hashmap";
    /**
     * Passed to getMd5FileName to give each download its own temporary name, so a partly written
     * file never takes the final name that parsing checks.
     */
    private static final String TEMPTAG = "temp";
    private static final String KEY_ENABLECACHE = "enableCache";
    private static final String KEY_LIST = "list";
    private static final String KEY_URL = "url";
    private static final String KEY_VERSION = "version";
    private static final String TAG = "SlugDowndoadCache";
    private Context ctx;
    private String localCacheMapPath;
    private String localCacheDir;
    /**
     * Top-level config keys, scanned in this order; a missing one is logged and skipped rather
     * than stopping the parse.
     */
    private static final String[] ROOTS = {"static", "data", "source"};
    /**
     * 缓存源文件名列表
     */
    private ArrayList<String> cacheSourceList;

    /**
     * hippy 路由JS列表
     */
    private ArrayList<String> hippyPageRouteJS;
    /**
     * Runs every download task; this class never stops the pool, since its shutdown method only
     * prunes files.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Counts finished source download tasks; it is reset in downloadSource and changed only under
     * a lock on this instance, so exactly one task sees it reach the list size.
     */
    private int downloadCount;

    /**
     * Builds the map file path, e.g. localCacheDir /a/cache gives /a/cache/cacheConfig.hashmap,
     * then parses and starts downloads at once; any exception is logged and leaves the instance
     * partly set up.
     */
    public SlugDowndoadCache(Context ctx, ThreadPoolExecutor threadPool, String localCacheDir, JSONObject json) {

        try {
            this.ctx = ctx;
            this.threadPool = threadPool;
            this.localCacheDir = localCacheDir;
            StringBuilder bud = new StringBuilder(localCacheDir);
            bud.append(File.separator);
            bud.append(LOCALCACHEFILE_NAME);
            this.localCacheMapPath = bud.toString();
            // Parsing also submits downloads, so the thread pool must already accept tasks when
            // the constructor runs.
            parsePreloadCache(json);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * 解析预加载配置
     */
    private void parsePreloadCache(JSONObject json) {
        SlugLog.i(TAG, "start parsePreloadCache()");
        try {
            // cacheSourceList is still null at this point, so shutdown deletes every file in the
            // directory except one named like the map file.
            if (json == null) {
                //没有预加载配置，删除本地预加载的所有源
                SlugFile.deleteFile(this.localCacheMapPath);
                shutdown();
                return;
            }
            ArrayList<String> downLoadList = new ArrayList<>();
            HashMap<String, Map> hashMapCache = new HashMap<>();
            cacheSourceList = new ArrayList<>();
            hippyPageRouteJS = new ArrayList<>();
            for (int i = 0; i < ROOTS.length; i++) {
                JSONObject cache;
                try {
                    SlugLog.d(TAG, "" + ROOTS[i]);
                    cache = json.getJSONObject(ROOTS[i]);
                } catch (JSONException e) {
                    SlugLog.e(TAG, "\u4e0d\u5b58\u5728\u5b57\u6bb5\uff1a" + ROOTS[i]);
                    continue;
                }
                boolean cacheEnable;
                try {
                    cacheEnable = cache.getBoolean(KEY_ENABLECACHE);
                } catch (JSONException e) {
                    SlugLog.e(TAG, ROOTS[i] + "\u5bf9\u8c61\u4e0d\u5b58\u5728enableCache\u5b57\u6bb5");
                    // A root without the flag counts as enabled, so only an explicit false skips
                    // its list.
                    cacheEnable = true;
                }
                if (cacheEnable) {
                    JSONArray cacheArray;
                    try {
                        cacheArray = cache.getJSONArray(KEY_LIST);
                    } catch (JSONException e) {
                        SlugLog.e(TAG, e);
                        continue;
                    }
                    int len = cacheArray.length();
                    for (int j = 0; j < len; j++) {
                        try {
                            JSONObject item = cacheArray.getJSONObject(j);
                            String url = item.getString(KEY_URL);
                            String version = item.getString(KEY_VERSION);
                            // The same hashed name serves as the local file name, the map key and
                            // the keep-list entry, which ties the three together.
                            String hashKey = SlugFile.getMd5FileName(url, null);
                            String filePath = localCacheDir + File.separator + hashKey;
                            String fileMd5 = SlugFile.getFileMd5(filePath);
                            // Added whether or not a download is needed, so shutdown keeps both
                            // up-to-date files and files about to be replaced; the list holds
                            // hashed names, not URLs.
                            cacheSourceList.add(hashKey);
                            // A file that exists but whose MD5 comes back null is not queued.
                            // Example: version abc with a local MD5 of abd queues the URL, and a
                            // missing file queues it whatever the version.
                            if (!SlugFile.isExist(filePath) || (fileMd5 != null && !fileMd5.equals(version))) {
                                //不存在或者 MD5值不一致的文件都需要重新下载
                                downLoadList.add(url);
                            }
                            Map<String, String> sourceMap = new HashMap<>();
                            sourceMap.put(KEY_URL, url);
                            sourceMap.put(KEY_VERSION, version);
                            hashMapCache.put(hashKey, sourceMap);
                        } catch (JSONException | SlugException e) {
                            SlugLog.e(TAG, e);
                        }
                    }
                }
            }
            //最后处理hippy PageRoute 的JS文件
            try {
                SlugLog.i(TAG, "hippy pageroute js");
                // A missing key in any route stops the scan there but keeps the JS names already
                // collected; downloadSource uses this list to decide whether a failed download
                // keeps its old file.
                JSONObject pageRoute = json.getJSONObject("pageRoute");
                Iterator<String> sIterator = pageRoute.keys();
                while (sIterator.hasNext()) {
                    String key = sIterator.next();
                    JSONObject routeInfo = pageRoute.getJSONObject(key);
                    String enableHippy = routeInfo.getString("enableHippy");
                    // Only the exact string 1 enables a route; any other value skips it.
                    if (SlugUtil.strNotEmpty(enableHippy) && enableHippy.equals("1")) {
                        JSONObject hippyPage = routeInfo.getJSONObject("hippyPage");
                        String vendorjs = hippyPage.getString("vendor");
                        String indexjs = hippyPage.getString("index");
                        this.hippyPageRouteJS.add(vendorjs);
                        this.hippyPageRouteJS.add(indexjs);
                    }
                }
                SlugLog.i(TAG, "hippyPageRouteJS:" + this.hippyPageRouteJS.toString());
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
            // Written, and the downloads queued, before the mini program part, so a missing
            // "mini_program" key, which throws below, loses neither.
            SlugFile.writeMapToFile(localCacheMapPath, hashMapCache);
            // Downloads start before the mini program section, and the map file already lists
            // every entry, whether or not it needs downloading.
            downloadSource(downLoadList);

            //处理要下载的小程序
            JSONObject miniProgramData = json.getJSONObject("mini_program");
            if (miniProgramData.getBoolean(KEY_ENABLECACHE)) {
                JSONArray miniProgramList = miniProgramData.getJSONArray(KEY_LIST);
                JSONArray updateMinProgramList = new JSONArray();
                // A null result is handled like an appid with no record, so every listed mini
                // program gets queued.
                JSONObject localMiniProgramInfo = MinProgramUtil.getLocalMiniProgramInfo(this.ctx);
                int len = miniProgramList.length();
                for (int j = 0; j < len; j++) {
                    JSONObject item = miniProgramList.getJSONObject(j);
                    // A JSON error on any item goes to the outer catch, which ends the loop and
                    // skips the batch download below.
                    String appid = item.getString("appid");
                    String version = item.getString("version");

                    if (localMiniProgramInfo == null || !localMiniProgramInfo.has(appid)) {
                        //小程序不存在，直接下载
                        updateMinProgramList.put(item);
                    } else {
                        //小程序版本不一致，也要替换
                        JSONObject localItem = localMiniProgramInfo.getJSONObject(appid);
                        if (!localItem.getString("version").equals(version)) {
                            updateMinProgramList.put(item);
                        } else {
                            //版本一致但本地小程序目录不存在，也要重新下载
                            if (MinProgramConfig.localminiprogramDir == null) {
                                //初始化本地小程序存储目录
                                MinProgramConfig.localminiprogramDir = SlugUtil.getLocalDownLoadFilePath(this.ctx) + "miniprogramZip";
                            }
                            // The static directory is set on first use above when still null, and
                            // this appid's folder under it must exist for a matching version to be
                            // skipped.
                            String curMiniProgramDir = MinProgramConfig.localminiprogramDir + File.separator + appid;
                            File file = new File(curMiniProgramDir);
                            if (!file.exists()) {
                                updateMinProgramList.put(item);
                            }
                        }

                    }
                }
                //此处做批量下载小程序
                if (updateMinProgramList.length() > 0) {
                    // Each appid is downloaded in its own pool task.
                    downloadMinProgram(updateMinProgramList);
                } else {
                    SlugLog.i(TAG, "updateMinProgramList is null");
                }

            }

        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        SlugLog.i(TAG, "end parsePreloadCache()");
    }

    /**
     * 在线程池中下载小程序
     */
    private void downloadMinProgram(final JSONArray list) {
        try {
            SlugLog.i(TAG, "start downloadMinProgram list size:" + list.length());
            int len = list.length();
            for (int i = 0; i < len; i++) {

                // Each task reads its own item from the shared array by this copied index.
                final int index = i;
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        SlugLog.i(TAG, "start downloadMinProgram() thread");
                        try {
                            JSONObject downloadItem = list.getJSONObject(index);
                            // Items need downloadURL, appid and version; a missing field fails
                            // only this task.
                            MinProgramUtil.downloadMiniProgramZip(ctx, downloadItem.getString("downloadURL"), downloadItem.getString("appid"), downloadItem.getString("version"));
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }
                };
                threadPool.execute(worker);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

    }

    private void downloadSource(final ArrayList<String> list) {
        SlugLog.i(TAG, "start downloadSource()");
        try {

            // With nothing to fetch, pruning happens at once instead of after the last task.
            if (list == null || list.isEmpty()) {
                SlugLog.i(TAG, "list is null");
                //清理本地多余文件
                shutdown();
                return;
            }
            // Reset before any task is submitted, so counting starts from zero for this batch.
            downloadCount = 0;
            for (final String fileUrl : list) {
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        SlugLog.i(TAG, "start downloadSource() thread " + fileUrl);
                        try {
                            boolean downloadSuccess = SlugFile.downloadFile(fileUrl, new SlugFile.DownloadCallback() {
                                @Override
                                public boolean callback(InputStream inputStream) {
                                    //将下载流写入临时文件
                                    try {
                                        // Streams into the temporary name and returns true only
                                        // when the whole body was copied; the output file is
                                        // closed whenever it was opened.
                                        String md5FileName = SlugFile.getMd5FileName(fileUrl, TEMPTAG);
                                        StringBuilder filePath = new StringBuilder();
                                        filePath.append(localCacheDir).append(File.separator).append(md5FileName);
                                        FileOutputStream out = null;
                                        try {
                                            out = new FileOutputStream(filePath.toString());
                                            byte buf[] = new byte[1024];
                                            int numread;
                                            // Copies in 1024-byte chunks until read returns -1 at
                                            // end of stream.
                                            while ((numread = inputStream.read(buf)) != -1) {
                                                out.write(buf, 0, numread);
                                            }
                                            return true;
                                        } catch (Exception ex) {
                                            SlugLog.e(TAG, ex);
                                        } finally {
                                            if (out != null) {
                                                try {
                                                    out.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    } catch (SlugException e) {
                                        // A failure to build the temporary name reports the
                                        // download as failed.
                                        return false;
                                    }

                                    return false;
                                }
                            });

                            String md5TempFileName = SlugFile.getMd5FileName(fileUrl, TEMPTAG);
                            StringBuilder md5TempFileNameB = new StringBuilder();
                            md5TempFileNameB.append(localCacheDir).append(File.separator).append(md5TempFileName);
                            String md5FileName = SlugFile.getMd5FileName(fileUrl, null);
                            StringBuilder md5FileNameB = new StringBuilder();
                            md5FileNameB.append(localCacheDir).append(File.separator).append(md5FileName);


                            // The old file is dropped on success, and also on failure unless the
                            // URL appears in hippyPageRouteJS, so a route JS keeps its previous
                            // copy when a refresh fails while other sources are left missing.
                            if (downloadSuccess || hippyPageRouteJS.indexOf(fileUrl) == -1) {
                                SlugFile.deleteFile(md5FileNameB.toString());
                            }
                            if (downloadSuccess) {
                                SlugLog.i(TAG, "md5FileName:" + md5FileNameB.toString() + ";url:" + fileUrl);
                                // Renaming only after the copy completes means the final name is
                                // taken only by a file whose download finished.
                                SlugFile.renameFile(md5TempFileNameB.toString(), md5FileNameB.toString());

                            } else {
                                SlugFile.deleteFile(md5TempFileNameB.toString());
                                SlugLog.d(TAG, "download failed url is " + fileUrl);
                            }
                            boolean allDone;
                            // Increment and check happen together under the instance lock.
                            // Example: with three URLs the count reaches 1, 2 and 3 in whatever
                            // order tasks end, and only the task that makes it 3 prunes.
                            synchronized (SlugDowndoadCache.this) {
                                downloadCount++;
                                allDone = downloadCount >= list.size();
                            }
                            //全部下载完成后清理本地多余文件
                            if (allDone) {
                                // Runs once every task in this batch has finished, so none of this
                                // batch's temporary files is still being written.
                                shutdown();
                            }
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                        SlugLog.i(TAG, "end downloadSource() thread " + fileUrl);
                    }

                };
                threadPool.execute(worker);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        SlugLog.i(TAG, "end downloadSource()");
    }

    /**
     * 删除本地不在缓存列表中的多余文件
     */
    private void shutdown() {
        SlugLog.i(TAG, "start shutdown()");
        try {
            // Compares bare file names from the directory against cacheSourceList; temporary names
            // are never in that list, so leftover temporary files are removed too.
            ArrayList<String> files = SlugFile.getFilesByDir(localCacheDir);
            if (files != null && !files.isEmpty()) {
                for (String fileName : files) {
                    // The map file is always kept even though it is not in the list.
                    if (!LOCALCACHEFILE_NAME.equals(fileName)) {
                        // A null list, as after a null config, removes every other file in the
                        // directory.
                        if (cacheSourceList == null || !cacheSourceList.contains(fileName)) {
                            //本地文件不在列表中，直接删除
                            SlugFile.deleteFile(localCacheDir + File.separator + fileName);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        SlugLog.i(TAG, "end shutdown()");
    }


}
