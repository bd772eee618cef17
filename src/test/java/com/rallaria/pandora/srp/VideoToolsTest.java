/*
 * Drives the engine's static video entry points and reads each answer through last(), a JSON
 * result with eventID, errorCode and extraInfo. recording() writes a small file and registers a
 * frame and a duration with the shadow metadata reader, so the info, cover and fingerprint calls
 * have something to read. The gallery test first denies storage permission through the shadow
 * activity, then grants it and queries the content URI the save returns. The clip and merge cases
 * exercise the argument checks and the output-path answer.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's video tools: clip, video info, cover and fingerprint, gallery save and delete, and
 * header/tail merge. The native codec library is absent here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest extends RecorderTestBase {

    /** A recorded file of 1000 bytes, as the metadata reader sees it: 400x200, 5 s. */
    private File recording() throws Exception {
        // The recordings folder sits under the app's external files dir, and the cover path
        // asserted later is built relative to it.
        File dir = new File(activity.getExternalFilesDir("GameJoyRecorder"), "ManualScreenRecord");
        dir.mkdirs();
        // The timestamp-like name becomes the stem of the cover file, 20240101120000-100x50.png.
        File video = new File(dir, "20240101120000.mp4");
        byte[] bytes = new byte[1000];
        // Each byte equals its index mod 256, so the fingerprint check can rebuild any sampled
        // range without reading the file back. With 1000 bytes, the tail window ends at 1000 - 256
        // = 744 and starts at 488.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        FileOutputStream out = new FileOutputStream(video);
        out.write(bytes);
        out.close();
        // The shadow keys frames and metadata by data source, so this path must match the one the
        // tools hand to the retriever.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        // A 400x200 frame at time 0 sets a 2:1 aspect, so the 100x100 cover request below comes
        // back as 100x50.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        // The duration is metadata text in milliseconds, which getVideoInfo reports as the number
        // 5000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        return video;
    }

    @Test
    public void infoCoverAndFingerprintOfARecording() throws Exception {
        File video = recording();
        // Requests are a JSON object whose paths array lists the files; the final call shows that
        // the key name matters.
        String paths = new JSONObject().put("paths", new JSONArray().put(video.getAbsolutePath())).toString();

        // Event id 7 is echoed back, and extraInfo is JSON array text with one object per path.
        ScreenRecordAssistant.getVideoInfo(7, paths);
        JSONObject info = new JSONArray(last().getString("extraInfo")).getJSONObject(0);
        assertEquals(video.getAbsolutePath(), info.getString("localVideoPath"));
        assertEquals(5000, info.getLong("duration"));
        assertEquals(1000, info.getLong("size"));

        // The cover size is set before the cover call; the 400x200 frame fits it as 100x50, as the
        // expected file name shows.
        ScreenRecordAssistant.setCoverSize(100, 100);
        ScreenRecordAssistant.generateVideoCover(8, paths);
        // For covers, extraInfo holds one object that maps the video path to a PNG written under
        // ScreenRecordImg beside the video.
        String cover = new JSONArray(last().getString("extraInfo")).getJSONObject(0)
                .getString(video.getAbsolutePath());
        assertEquals(new File(video.getParentFile(), "ScreenRecordImg/20240101120000-100x50.png").getAbsolutePath(), cover);
        assertEquals(100, BitmapFactory.decodeFile(cover).getWidth());

        // the fingerprint covers bytes 0-255 and the 256 bytes that end 256 before the end
        ScreenRecordAssistant.getVideoMd5(9, paths);
        // The expected value is the MD5 of these 512 bytes, rebuilt from the index pattern the
        // file was written with.
        byte[] sampled = new byte[512];
        for (int i = 0; i < 256; i++) {
            sampled[i] = (byte) i;
            sampled[256 + i] = (byte) (488 + i);
        }
        // The digest is written as lower-case two-digit hex, the form the tool returns.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sampled)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals(md5.toString(), new JSONObject(last().getString("extraInfo")).getString(video.getAbsolutePath()));
        // The earlier getVideoInfo answer already carried the same md5, so both calls sample the
        // file the same way.
        assertEquals(md5.toString(), info.getString("md5"));

        // The key path instead of paths is answered with errorCode -1.
        ScreenRecordAssistant.getVideoInfo(10, "{\"path\":[]}");
        assertEquals(-1, last().getInt("errorCode"));
    }

    @Test
    public void clipChecksItsRequestBeforeTheNativeCut() throws Exception {
        // Unparsable text fails with -1 before any path is checked.
        ScreenRecordAssistant.clipVideo(10, "not json");
        assertResult(10, -1, "video edit info invalid", last());
        // An empty srcVideo is answered with -2 and the startRecord message, because no recording
        // has been made in this test.
        ScreenRecordAssistant.clipVideo(11, "[{\"srcVideo\":\"\",\"timestamps\":[{\"start\":0,\"end\":5000}]}]");
        assertResult(11, -2, "please invoke startRecord first", last());
        // moments use the last recording, and there is none yet
        ScreenRecordAssistant.generateMomentsVideo("[{\"timestamps\":[{\"start\":0,\"end\":5000}],\"speed\":0.5}]");
        // Moments take no event id of their own; the answer arrives as event 3.
        assertResult(3, -2, "please invoke startRecord first", last());

        // VideoEditInfo parses one request entry directly: speed becomes a float, and each
        // timestamps entry becomes a tss element.
        VideoEditInfo edit = new VideoEditInfo(12, null);
        edit.fromJson(new JSONObject("{\"srcVideo\":\"/a.mp4\",\"speed\":0.5,\"timestamps\":[{\"start\":1000,\"end\":4000}]}"));
        assertEquals(0.5f, edit.speed, 0f);
        assertEquals(4000, edit.tss[0].endTime);
    }

    @Test
    public void galleryKeepsAndDeletesRecordings() throws Exception {
        File video = recording();
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        ScreenRecordAssistant.moveVideoToAlbum(20, "MyGame", video.getAbsolutePath());
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A denial is answered with -17 and the permission's name.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertResult(20, -17, "WRITE_EXTERNAL_STORAGE denied", last());

        // With the permission granted and storage mounted, the save answers asynchronously, so
        // results() is polled for up to 10 s.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowLog.clear();
        ScreenRecordAssistant.moveVideoToAlbum(21, "MyGame", video.getAbsolutePath());
        long end = System.currentTimeMillis() + 10000;
        while (results().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        JSONObject saved = last();
        assertEquals(21, saved.getInt("eventID"));
        assertEquals(0, saved.getInt("errorCode"));
        // On success, extraInfo is the content URI of the new MediaStore entry.
        Uri uri = Uri.parse(saved.getString("extraInfo"));
        Cursor entry = activity.getContentResolver().query(uri, null, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(video.getName(), entry.getString(entry.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
        // The album name becomes a subfolder of Movies in the entry's relative path.
        assertTrue(entry.getString(entry.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH)).startsWith("Movies/MyGame"));
        entry.close();

        // Deletion takes the same album name and the URI text the save returned; its success
        // message is the method's name.
        ScreenRecordAssistant.deleteVideoByAlbum(22, "MyGame", uri.toString());
        assertResult(22, 0, "deleteVideoByAlbum", last());
    }

    @Test
    public void mergeNeedsASourceAndAnImage() throws Exception {
        // The source is checked first, so an empty source fails with -2 even when a header image
        // is given.
        ScreenRecordAssistant.videoMerge(30, "", "/head.png", "");
        assertResult(30, -2, "src path is empty", last());
        File video = recording();
        // A real source with neither a header nor a tail is answered with -1.
        ScreenRecordAssistant.videoMerge(31, video.getAbsolutePath(), "", "");
        assertResult(31, -1, "header and tail both empty", last());
        // The merged output is merge_ plus the source name in the same folder; creating it
        // beforehand lets the merge answer 0 with that path.
        File merged = new File(video.getParentFile(), "merge_" + video.getName());
        merged.createNewFile();
        ScreenRecordAssistant.videoMerge(32, video.getAbsolutePath(), "/head.png", "");
        assertResult(32, 0, merged.getAbsolutePath(), last());
    }

    @Test
    public void anEmptyClipRequestIsAnsweredAsInvalid() throws Exception {
        // An empty array parses but holds no entry, and gets the same -1 as unparsable text.
        ScreenRecordAssistant.clipVideo(13, "[]");
        assertResult(13, -1, "video edit info invalid", last());
    }
}
