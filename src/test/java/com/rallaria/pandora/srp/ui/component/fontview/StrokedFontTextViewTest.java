/*
 * Draws each widget onto PaintLog, which records the view's own text paint at every text call, and
 * checks the first and last records. The first must be the outline: STROKE style, black, with a
 * width of 1dp in pixels. The last must be the fill, with a stroke width of 0. The two tests cover
 * how the fill colour is chosen for StrokedFontTextView and StrokedFontButton when the caller sets
 * green, sets white, or sets nothing.
 */
package com.rallaria.pandora.srp.ui.component.fontview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The stroked-text widgets draw their text twice: an outline in the stroke colour, then the fill.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokedFontTextViewTest {
    /** A canvas that notes the state of the view's text paint at each text it draws. */
    static class PaintLog extends Canvas {
        /**
         * One entry per text draw: style, colour as hex, and stroke width, joined by spaces.
         */
        final List<String> draws = new ArrayList<>();
        /**
         * Reading the view's paint rather than the paint passed in records the state the widget
         * set for each pass.
         */
        private final Paint mViewPaint;

        PaintLog(Paint viewPaint) {
            // The 200x100 bitmap matches the bounds draw() measures within.
            super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
            mViewPaint = viewPaint;
        }

        private void note(Paint ignored) {
            Paint p = mViewPaint;
            // Integer.toHexString prints ARGB without padding, so opaque black is ff000000 and
            // opaque green ff00ff00.
            draws.add(p.getStyle() + " " + Integer.toHexString(p.getColor()) + " " + p.getStrokeWidth());
        }

        /**
         * Every text overload is overridden so that whichever path the layout takes is noted; none
         * of them actually draws.
         */
        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            note(paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            note(paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            note(paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            note(paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                                float x, float y, boolean isRtl, Paint paint) {
            note(paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                                float x, float y, boolean isRtl, Paint paint) {
            note(paint);
        }
    }

    private static List<String> draw(TextView view) {
        // AT_MOST 200x100 lets the text take its natural size within the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // The view must be laid out at its measured size before draw renders any text.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        PaintLog canvas = new PaintLog(view.getPaint());
        view.draw(canvas);
        return canvas.draws;
    }

    @Test
    public void textIsOutlinedThenFilledWithTheSharedStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 1dp in pixels equals the display density, which is the expected outline width.
        float stroke = activity.getResources().getDisplayMetrics().density;  // whole_stroke_text: 1dp
        StrokedFontTextView text = new StrokedFontTextView(activity);
        text.setText("REC");
        text.setTextColor(0xFF00FF00);
        List<String> draws = draw(text);
        assertEquals("STROKE ff000000 " + stroke, draws.get(0));
        // The fill pass uses the colour the caller set and a stroke width of zero.
        assertEquals("FILL_AND_STROKE ff00ff00 0.0", draws.get(draws.size() - 1));

        // a button keeps its own text colour for the fill, since the style's white means "unset"
        StrokedFontButton button = new StrokedFontButton(activity);
        button.setText("OK");
        draws = draw(button);
        assertEquals("STROKE ff000000 " + stroke, draws.get(0));
        // The expected fill is whatever text colour the button currently has.
        assertEquals("FILL_AND_STROKE " + Integer.toHexString(button.getCurrentTextColor()) + " 0.0",
                draws.get(draws.size() - 1));
    }

    @Test
    public void aWhiteFillSetByTheCallerIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StrokedFontTextView text = new StrokedFontTextView(activity);
        text.setText("REC");
        // White set explicitly on the text view is kept for the fill.
        text.setTextColor(0xFFFFFFFF);
        List<String> draws = draw(text);
        assertEquals("FILL_AND_STROKE ffffffff 0.0", draws.get(draws.size() - 1));
        StrokedFontButton button = new StrokedFontButton(activity);
        button.setText("OK");
        // On the button too, a white set by the caller is kept, unlike the style's own white.
        button.setTextColor(0xFFFFFFFF);
        draws = draw(button);
        assertEquals("FILL_AND_STROKE ffffffff 0.0", draws.get(draws.size() - 1));
    }
}
