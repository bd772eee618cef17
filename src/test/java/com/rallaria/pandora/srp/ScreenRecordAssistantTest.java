/*
 * Exercises the engine-facing static calls of ScreenRecordAssistant and the ScreenRecordService as
 * Android starts it, checking each outcome through the onRecordResult messages that
 * RecorderTestBase collects from the Unity log tag. Capture requests are answered by feeding
 * results back through the shadow activity, and permission requests through answer(), which goes
 * through the activity's own dispatch. Under Robolectric the codec library and a media projection
 * are not available, so a granted capture ends in code 1003 rather than a running recording.
 * Settings are checked by reading them back from MediaInfo, VideoQuality and UserSettings.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

/**
 * The engine's calls into ScreenRecordAssistant: start and stop, settings, permissions and device
 * info; and the recorder service as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordAssistantTest extends RecorderTestBase {
    @Test
    public void startAsksForCaptureThenReportsCancelOrTheMissingCodec() throws Exception {
        assertTrue(ScreenRecordAssistant.startRecorder());
        // The first capture request is still unanswered, so the recorder is still starting and the
        // second call returns false.
        assertFalse("a second start while starting is refused", ScreenRecordAssistant.startRecorder());
        ShadowActivity.IntentForResult request = captureRequest();
        assertEquals(captureDialog(), request.intent.getComponent());

        // A cancelled capture reports event 1 with code -15 and leaves the recorder free, which is
        // why the next start returns true.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertResult(1, -15, "permission request cancel by user", last());

        assertTrue(ScreenRecordAssistant.startRecorder());
        shadowOf(activity).receiveResult(captureRequest().intent, Activity.RESULT_OK, new Intent());
        // the codec library is not on this machine, so the recorder refuses
        assertResult(1, 1003, "fail to start record", last());
        assertFalse(ScreenRecordAssistant.isRecording());
        ScreenRecordAssistant.stopRecorder();
        // Stopping after the failed start sends no message: only the cancel and the failure are
        // logged.
        assertEquals(2, results().size());
    }

    @Test
    public void withTheActivityLayerTheCaptureIsAskedFromItsOwnActivity() throws Exception {
        // The activity layer is a static setting, so the finally block turns it off for the other
        // tests.
        ScreenRecordAssistant.enableActivityLayer(true);
        try {
            assertTrue(ScreenRecordAssistant.startRecorder());
            Intent layer = shadowOf(activity).getNextStartedActivity();
            assertEquals(RecordControllerActivity.class.getName(), layer.getComponent().getClassName());
            // Robolectric does not launch started activities, so the layer is built from the
            // recorded intent; its capture request uses code 111, the same code captureRequest
            // looks for.
            RecordControllerActivity controller = Robolectric.buildActivity(RecordControllerActivity.class, layer)
                    .setup().get();
            ShadowActivity.IntentForResult request = shadowOf(controller).getNextStartedActivityForResult();
            assertEquals(111, request.requestCode);
            shadowOf(controller).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertResult(1, -15, "permission request cancel by user", last());
            assertTrue(controller.isFinishing());

            // stopping goes through it too; a launch without a type stops and closes at once
            ScreenRecordAssistant.stopRecorder();
            layer = shadowOf(activity).getNextStartedActivity();
            // The stop launch carries key_type 103, read back from the started intent.
            assertEquals(103, layer.getIntExtra("key_type", 0));
            // An empty intent has no key_type, and that activity is already finishing once setup
            // returns.
            assertTrue(Robolectric.buildActivity(RecordControllerActivity.class, new Intent()).setup().get()
                    .isFinishing());
        } finally {
            ScreenRecordAssistant.enableActivityLayer(false);
        }
    }

    @Test
    public void settingsReachTheNextRecordingAndOutOfRangeValuesAreIgnored() {
        ScreenRecordAssistant.setVideoBitrate(3, 6000000);
        // 500000 is out of range and ignored, leaving 6000000 for quality 3; quality 9 was never
        // set and reads 4000000.
        ScreenRecordAssistant.setVideoBitrate(3, 500000);
        assertEquals(6000000, MediaInfo.getBitRate(3));
        assertEquals(4000000, MediaInfo.getBitRate(9));

        ScreenRecordAssistant.setVideoQuality(1, 200);
        // A height of 5000 is ignored, so quality 1 keeps 200, with a width larger than its
        // height.
        ScreenRecordAssistant.setVideoQuality(1, 5000);
        VideoQuality low = new VideoQuality(1);
        assertEquals(200, low.mVideoHeight);
        assertTrue(low.mVideoWidth > low.mVideoHeight);

        ScreenRecordAssistant.setVideoOrientation(1);
        VideoQuality portrait = new VideoQuality(1);
        // Orientation 1 swaps the sides: width 200 and a height equal to the landscape width.
        // Setting 2 afterwards leaves the already built object unchanged, as the asserts show.
        ScreenRecordAssistant.setVideoOrientation(2);
        assertEquals(200, portrait.mVideoWidth);
        assertEquals(low.mVideoWidth, portrait.mVideoHeight);

        ScreenRecordAssistant.setFrameRate(60);
        // 200 fps is refused, so 60 stays stored; the 30 is only getInt's fallback.
        ScreenRecordAssistant.setFrameRate(200);
        assertEquals(60, com.rallaria.pandora.srp.cache.UserSettings.getInt(com.rallaria.pandora.srp.cache.UserSettings.KEY_CODEC_FRAME_RATE, 30));
    }

    @Test
    public void permissionIsCheckedAndRequestedThroughTheGameActivity() throws Exception {
        // the game's own request at start is answered first; Android takes one request at a time
        ShadowActivity.PermissionsRequest gameRequest = shadowOf(activity).getLastRequestedPermission();
        // Denying the game's own start-up request leaves RECORD_AUDIO ungranted, so the check
        // returns -17.
        answer(gameRequest, PackageManager.PERMISSION_DENIED);
        assertEquals(-17, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));

        ScreenRecordAssistant.requestSDKPermission(40, "RECORD_AUDIO");
        // The request is posted to the main looper, so idle runs it before the shadow records it.
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        answer(request, PackageManager.PERMISSION_GRANTED);
        JSONObject result = last();
        assertEquals(40, result.getInt("eventID"));
        assertEquals(0, result.getInt("errorCode"));
        // extraInfo is itself a JSON string, naming the permission and whether it was granted.
        JSONObject info = new JSONObject(result.getString("extraInfo"));
        assertEquals("RECORD_AUDIO", info.getString("permission"));
        assertTrue(info.getBoolean("isGrant"));
        // a later result of someone else's request is not taken for the finished one
        answer(gameRequest, PackageManager.PERMISSION_DENIED);
        // Answering the game's earlier request again must not add a second message.
        assertEquals(1, results().size());

        // granted already: one answer, no request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        // Clearing the log makes results() count only the answer to request 41, which comes
        // without asking Android.
        ShadowLog.clear();
        ScreenRecordAssistant.requestSDKPermission(41, "RECORD_AUDIO");
        assertEquals(1, results().size());
        assertEquals(0, last().getInt("errorCode"));
    }

    @Test
    public void deviceInfoAndFreeSpace() throws Exception {
        JSONObject info = new JSONObject(ScreenRecordAssistant.getDeviceInfo());
        assertEquals("6.1.12_a32910be", info.getString("SdkVersion"));
        assertEquals(android.os.Build.VERSION.SDK_INT, info.getInt("SystemVersion"));
        assertTrue(ScreenRecordAssistant.getFreeDiskSpace() >= 0);
    }

    @Test
    public void serviceGoesForegroundAndStartsOnlyWithACaptureResult() throws Exception {
        ServiceController<ScreenRecordService> controller = Robolectric.buildService(ScreenRecordService.class).create();
        ShadowService service = shadowOf(controller.get());
        // Creating the service alone puts it in the foreground, with notification id 110 on
        // channel "notification_id".
        assertEquals(110, service.getLastForegroundNotificationId());
        assertEquals("notification_id", service.getLastForegroundNotification().getChannelId());

        // An intent with no result code produces no message.
        controller.withIntent(new Intent()).startCommand(0, 1);
        assertTrue(results().isEmpty());
        Intent capture = new Intent()
                .putExtra(ScreenRecordService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
                .putExtra(ScreenRecordService.EXTRA_VIDEO_FILE_PATH, new java.io.File(activity.getCacheDir(), "a.mp4").getPath())
                .putExtra(ScreenRecordService.EXTRA_VIDEO_BIT_RATE, 4000000)
                .putExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH, 640)
                .putExtra(ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT, 360)
                .putExtra(ScreenRecordService.EXTRA_VIDEO_TYPE, 2);
        // Even with RESULT_OK and full capture extras, the start ends in code 1003 with empty
        // extra info.
        controller.withIntent(capture).startCommand(0, 2);
        // no projection can be had from this host, so the start fails and says so
        assertResult(1, 1003, "", last());
    }

    /** Frames keep to one in 33 ms: after a kept frame, one that follows at once is dropped. */
    @Test
    public void aFrameRightAfterAKeptOneIsDropped() throws InterruptedException {
        // The first call sets the time of the last kept frame. After 40 ms, more than the 1000 /
        // 30 ≈ 33 ms gap at 30 fps, the next frame is kept, and a frame right after it is dropped.
        ScreenRecordAssistant.isNeedToDropFrame(30);
        Thread.sleep(40);
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(30));
        assertTrue(ScreenRecordAssistant.isNeedToDropFrame(30));
    }

    /** After a new init the engine has not registered its listener yet; a request must not throw. */
    @Test
    public void aPermissionRequestBeforeTheListenerIsSetIsNotAnswered() throws Exception {
        // A new init leaves no listener registered, so the granted request must neither throw nor
        // produce a message.
        ScreenRecordAssistant.initScreenRecord(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ScreenRecordAssistant.requestSDKPermission(42, "RECORD_AUDIO");
        assertTrue(results().isEmpty());
    }

    /** While one request is open a second is turned down; the open one still gets its answer. */
    @Test
    public void anOpenPermissionRequestStillGetsItsAnswer() throws Exception {
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        ScreenRecordAssistant.requestSDKPermission(42, "RECORD_AUDIO");
        idle();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // While request 42 is open, 43 is answered at once with -17. Answering the first request
        // then delivers 42 with code 0, making two messages in all.
        ScreenRecordAssistant.requestSDKPermission(43, "RECORD_AUDIO");
        idle();
        assertEquals(43, last().getInt("eventID"));
        assertEquals(-17, last().getInt("errorCode"));
        answer(first, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, results().size());
        assertEquals(42, last().getInt("eventID"));
        assertEquals(0, last().getInt("errorCode"));
    }
}
