/*
 * Drives the floating record button through Robolectric: it shows the button at a fraction of the
 * screen, drags it, opens its expanded panel and feeds recorder status codes through EventCenter
 * to watch the button's label change. Each test relies on RecorderTestBase having started the game
 * activity and registered the Unity listener, and on idle() or idleFor running the posted UI work
 * before any view is looked up. Positions are read back as JSON x and y fractions. findInWindows
 * returns only views that are currently shown, so a null means that part of the UI is hidden or
 * gone.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import android.os.Looper;

import java.time.Duration;

/**
 * The floating record button and its expanded panel, shown over the game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingRecordButtonTest extends RecorderTestBase {

    /**
     * Sends a down, move, up gesture with one down time and events 10 ms apart, so the view sees
     * one continuous drag along x only; with dx 40 the pointer goes from (10,10) to (50,10).
     */
    private static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    /**
     * Idling after the notify lets the button's handler apply the status before the caller
     * asserts.
     */
    private static void recorderSays(int what) {
        EventCenter.notify(new EventSource("RecordStatus"), what, Event.EventRank.NORMAL);
        idle();
    }

    @Test
    public void buttonShowsWhereAskedOpensItsPanelAndFollowsTheRecording() throws Exception {
        // Before any show call the position reads back with x at -1.
        JSONObject none = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        assertEquals(-1, none.getDouble("x"), 0);
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        idle();
        assertTrue(ScreenRecordAssistant.isRecorderDialogShow());
        // last() idles first, so the show message is already in the Unity log when it is read.
        assertResult(1, 1005, "float record dialog showed", last());
        JSONObject position = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        assertEquals(0.5, position.getDouble("x"), 0.05);
        assertEquals(0.5, position.getDouble("y"), 0.05);

        // dragging moves it, unless it is locked
        View button = findInWindows("record_layout");
        // The drag goes to the window root rather than the button, so the floating window's own
        // touch handling is what moves it.
        View window = button.getRootView();
        drag(window, 40);
        JSONObject moved = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        assertTrue(moved.getDouble("x") > position.getDouble("x"));
        ScreenRecordAssistant.lockRecorderPosition();
        drag(window, 40);
        // Comparing the whole JSON strings checks that both x and y stayed put while locked.
        assertEquals(moved.toString(), new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent()).toString());
        ScreenRecordAssistant.unLockRecorderPosition();

        ScreenRecordAssistant.updateRedDot(true);
        idle();
        assertEquals(View.VISIBLE, findInWindows("red_dot").getVisibility());

        // a tap on the idle button opens the expanded panel; its video-manager button goes to the game
        button.performClick();
        idle();
        // With the panel open, record_layout is no longer shown, so the lookup returns null.
        assertNull(findInWindows("record_layout"));
        findInWindows("btn_videomanager").performClick();
        assertResult(4, 0, "", last());

        // the recorder starts: the panel gives way to the button, which counts the time
        findInWindows("btn_record").performClick();
        // The record button first asks for capture; answering that request with RESULT_OK comes
        // before the started status is sent.
        shadowOf(activity).receiveResult(captureRequest().intent, android.app.Activity.RESULT_OK, new android.content.Intent());
        recorderSays(1002);
        assertNull(findInWindows("btn_record"));
        // Two seconds of looper time let the timer tick, so the label holds a mm:ss value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView status = (TextView) findInWindows("txt_status");
        // the label counts wall-clock time, mm:ss
        assertTrue(status.getText().toString(), status.getText().toString().matches("\\d\\d:\\d\\d"));

        // the recording is written: the button blinks a "saved" hint
        recorderSays(1000);
        // The hint resource is looked up by name, so the check holds whatever id the build gives
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "psr_record_warn_finish", "string", activity.getPackageName())),
                ((TextView) findInWindows("txt_status")).getText().toString());

        ScreenRecordAssistant.closeRecorderDialog();
        idle();
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
    }

    @Test
    public void aNegativePositionKeepsTheDefaultPlace() throws Exception {
        // Passing -1 for both coordinates leaves the place to the config file, checked within 0.1.
        ScreenRecordAssistant.showRecorderDialog(-1f, -1f);
        idle();
        JSONObject position = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        // record_config.cfg places it at x 0.9, y 1 - 0.5
        assertEquals(0.9, position.getDouble("x"), 0.1);
        assertEquals(0.5, position.getDouble("y"), 0.1);
    }

    @Test
    public void theSavedHintBlinksAgainAfterTheNextRecording() throws Exception {
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        idle();
        // Running the same status twice checks that the hint can show again after it ended: each
        // time the label must be shown at 1.5 s and gone after a further 5 s.
        for (int recording = 1; recording <= 2; recording++) {
            recorderSays(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue("recording " + recording, findInWindows("txt_status") != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(findInWindows("txt_status"));
        }
    }
}
