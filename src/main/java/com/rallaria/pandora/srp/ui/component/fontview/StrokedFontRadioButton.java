/*
 * Draws a radio button's label with an outline. When the stroke width is nonzero, onDraw runs
 * TextView's own drawing twice: first as an outline in the stroke color, then filled in the text
 * color. Stroke color, width, fill color and font path start from the shared StrokeFontInfo when
 * StrokeFontUtil returns one. Any PSRStrokedFontTextView attributes from XML or a text appearance
 * then override them. Each pass writes TextView's private current text color by reflection and
 * also sets the shared paint, so the superclass draws in that pass's color.
 */
package com.rallaria.pandora.srp.ui.component.fontview;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

public class StrokedFontRadioButton  extends RadioButton {

    /**
     * Outline width in pixels, as returned by getDimension. Zero turns off every outline path, so
     * setTextColor, setTextAppearance and onDraw then behave as in a plain RadioButton.
     */
    private int mStrokeColor;
    private float mStrokeWidth;
    /**
     * Fill color for the second pass. It stays -1 until setTextColor supplies a color or the first
     * outlined draw captures the widget's own color.
     */
    private int mTextColor;
    /**
     * Set by setTextColor and cleared whenever attributes are read, so a code-set color survives
     * the -1 check in onDraw.
     */
    private boolean mTextColorExplicit;
    private String mFontPath;
    /**
     * The TextView's own paint, fetched lazily in onDraw. Style and width set on it here change
     * how super.onDraw draws.
     */
    private TextPaint mTextPaint;

    private int defaultStrokeColor = Color.BLACK;
    private float defaultStrokeWidth = 0.0f;
    private int defaultTextColor = -1;//文字填充颜色使用系统的默认颜色


    public StrokedFontRadioButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StrokedFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StrokedFontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Runs after the superclass constructor. The StrokeFontInfo defaults are loaded first because
     * initTypeArrayByAttrs falls back to them for attributes the XML leaves out. The styleable
     * array is looked up by name.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        initTypeArrayByStrokeFontInfo(context);

        int[] ints = ResUtil.getStyleableIntArray(context,"PSRStrokedFontTextView");
        TypedArray a = context.obtainStyledAttributes(attrs,ints, defStyle, 0);
        initTypeArrayByAttrs(context, a);
        //设置默认字体
        StrokeFontUtil.setFont(this, mFontPath);

    }

    /**
     * 获取描边和填充颜色信息
     */
    private void initTypeArrayByStrokeFontInfo(Context context) {
        // With no shared info the initial values stay: black stroke, zero width (so no outline),
        // -1 fill and a null font path.
        StrokeFontInfo fontInfo = StrokeFontUtil.getInfo(context);
        if (fontInfo != null) {
            defaultStrokeColor = fontInfo.getStrokeColor();
            defaultStrokeWidth = fontInfo.getStrokeWidth();
            defaultTextColor = fontInfo.getStrokeTextColor();
            mFontPath=fontInfo.getFontPath();

        }
    }

    /**
     * 获取属性信息
     */
    private void initTypeArrayByAttrs(Context context, TypedArray a) {
        // Each attribute index is resolved by name, and a missing attribute keeps the default.
        // Example: XML giving only strokeWidth 2dp on a density-3 screen yields 6.0 here, with the
        // shared stroke and fill colors.
        mStrokeColor =
                a.getColor(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "strokeColor"),
                        defaultStrokeColor);
        mStrokeWidth =
                a.getDimension(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "strokeWidth"),
                        defaultStrokeWidth);
        mTextColor =
                a.getColor(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "strokeTextColor"),
                        defaultTextColor);
        // Re-reading attributes replaces mTextColor, so any color set earlier through setTextColor
        // is dropped.
        mTextColorExplicit = false;
        String fontPath = a.getString(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "fontPath"));
        // An empty or absent fontPath keeps the shared path instead of clearing it.
        if (!TextUtils.isEmpty(fontPath)) {
            mFontPath = fontPath;
        }

        // Recycled here for both callers, so neither may use the array afterwards.
        a.recycle();
    }

    /**
     * @see #setTextColor(android.content.res.ColorStateList)
     */
    @Override
    public void setTextColor(int color) {
        // With an outline active, the color is kept only for the fill pass and TextView's own
        // color is left as it was. invalidate redraws with the new fill.
        if (mStrokeWidth != 0) {
            mTextColor = color;
            mTextColorExplicit = true;
            invalidate();
        } else {
            super.setTextColor(color);
        }
    }

    /**
     * @see #setTextColor(int)
     */
    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        // Only a widget that already draws an outline re-reads the stroke attributes and font from
        // the style. With zero width, a style cannot switch the outline on through this path.
        if (mStrokeWidth != 0) {
            TypedArray typedArray = context.obtainStyledAttributes(resid, ResUtil.getStyleableIntArray(context,"PSRStrokedFontTextView"));
            initTypeArrayByAttrs(context, typedArray);

            invalidate();
            //设置默认字体
            StrokeFontUtil.setFont(this, mFontPath);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The current color is read before the stroke color is written, since afterwards it would
        // return the stroke color. Example: width 4, black stroke, fill -1, text dark grey: pass
        // one draws a 4px black outline, the fill becomes dark grey, and the final super.onDraw
        // fills the glyphs over it.
        if (mStrokeWidth != 0) {

            if (null == mTextPaint) {
                mTextPaint = this.getPaint();
            }

            //描边画笔
            int currentTextColor = getCurrentTextColor();
            //画笔颜色
            setTextColorUserReflection(mStrokeColor);
           //画笔宽度
            mTextPaint.setStrokeWidth(mStrokeWidth);
            //画笔风格，只描边
            mTextPaint.setStyle(Paint.Style.STROKE);

            super.onDraw(canvas);
            // -1 means use the widget's own color. The first draw replaces it with the color in
            // effect then, and that value is kept. Opaque white is also -1; it is kept as white
            // when set through setTextColor.
            if (mTextColor == -1 && !mTextColorExplicit) {
                mTextColor = currentTextColor;
            }
            setTextColorUserReflection(mTextColor);
            //画笔宽度
            mTextPaint.setStrokeWidth(0.0f);
            //画笔只填充
            mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        // Runs in every case. With no outline it is the only pass; otherwise it is the fill pass,
        // and the paint is left at width zero.
        super.onDraw(canvas);
    }

    /**
     * Writes the private mCurTextColor field so TextView's drawing uses this color, then sets the
     * paint as well. A reflection failure is only logged and drawing continues with the paint
     * color set. Needs mTextPaint, which onDraw sets before its first call.
     */
    private void setTextColorUserReflection(int color) {
        Field field;
        try {
            field = TextView.class.getDeclaredField("mCurTextColor");
            field.setAccessible(true);
            field.set(this,color);
            field.setAccessible(false);
        } catch(NoSuchFieldException e){
            LogUtil.e(ContentValues.TAG,"NoSuchFieldException:" + e.toString());
        }catch(IllegalArgumentException e) {
            LogUtil.e(ContentValues.TAG,"IllegalArgumentException:" + e.toString());
        }catch(IllegalAccessException e) {
            LogUtil.e(ContentValues.TAG,"IllegalAccessException:" + e.toString());
        }
        mTextPaint.setColor(color);
    }
}
