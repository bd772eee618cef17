/*
 * Draws a TextView's text with an outline, or its hint when the text is empty. Whenever the stroke
 * width is nonzero, TextView's own drawing runs twice: first in the stroke color with a STROKE
 * paint, then filled. Defaults come from StrokeFontUtil's shared StrokeFontInfo when present and
 * are overridden by PSRStrokedFontTextView attributes from XML or a text appearance. Pass colors
 * are written into TextView's private current text and hint color fields by reflection, as well as
 * onto the shared paint, because the superclass draws with those fields.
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
import android.widget.TextView;

import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

public class StrokedFontTextView extends TextView {

    private int mStrokeColor;
    /**
     * Outline width in pixels from getDimension. Zero disables the outline in setTextColor,
     * setTextAppearance and onDraw, leaving plain TextView behaviour.
     */
    private float mStrokeWidth;
    /**
     * Fill color for the text's second pass. It stays -1 until setTextColor gives one or the first
     * outlined draw of non-empty text captures the current color.
     */
    private int mTextColor;
    /**
     * True only after setTextColor while an outline is active. Each attribute read resets it.
     */
    private boolean mTextColorSet;
    private String mFontPath;
    /**
     * TextView's own paint, taken lazily in onDraw. Changing its style and width changes what
     * super.onDraw produces.
     */
    private TextPaint mTextPaint;

    private int defaultStrokeColor = Color.BLACK;
    private float defaultStrokeWidth = 0.0f;
    private int defaultTextColor = -1;//文字填充颜色使用系统的默认颜色


    public StrokedFontTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StrokedFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StrokedFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shared StrokeFontInfo values are loaded before the attributes are read, because
     * initTypeArrayByAttrs uses them as fallbacks. The styleable array and its indexes are found
     * by name through ResUtil.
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
        // When no info is returned, the field initialisers stand: black stroke, zero width and -1
        // fill, and mFontPath stays null.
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
        // Any attribute absent from the array keeps its default. Example: XML setting only
        // strokeColor, with shared info giving width 3.0, leaves mStrokeWidth at 3.0 and takes the
        // XML stroke color.
        mStrokeColor =
                a.getColor(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "strokeColor"),
                        defaultStrokeColor);
        mStrokeWidth =
                a.getDimension(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "strokeWidth"),
                        defaultStrokeWidth);
        mTextColor =
                a.getColor(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "strokeTextColor"),
                        defaultTextColor);
        // Re-reading attributes overwrites mTextColor, so a color from an earlier setTextColor
        // call does not survive setTextAppearance.
        mTextColorSet = false;
        String fontPath = a.getString(ResUtil.getStyleableFieldId(context,"PSRStrokedFontTextView", "fontPath"));
        // An empty or missing fontPath leaves the shared path in place.
        if (!TextUtils.isEmpty(fontPath)) {
            mFontPath = fontPath;
        }

        // Recycled for both callers, init and setTextAppearance, so the array is not usable after
        // this returns.
        a.recycle();
    }

    /**
     * @see #setTextColor(android.content.res.ColorStateList)
     */
    @Override
    public void setTextColor(int color) {
        // While outlined, the color only feeds the fill pass, and TextView's own text color is not
        // changed. invalidate schedules a redraw.
        if (mStrokeWidth != 0) {
            mTextColor = color;
            mTextColorSet = true;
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

        // Only an already outlined view re-reads stroke attributes and re-applies the font. With
        // zero width the appearance style cannot turn the outline on here.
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

        // With a nonzero width, up to two super.onDraw calls run: an outline pass here and the
        // shared fill pass at the end. Both use the same paint object.
        if (mStrokeWidth != 0) {

            if (mTextPaint == null) {
                mTextPaint = this.getPaint();
            }

            // Non-empty text gets the text outline; otherwise the hint is outlined. When both are
            // empty, only the final plain pass runs.
            CharSequence text = super.getText();
            if(!TextUtils.isEmpty(text)){
                //描边画笔
                int currentTextColor = getCurrentTextColor();
                //画笔颜色
                setTextColorUserReflection(mStrokeColor);
                //画笔宽度
                mTextPaint.setStrokeWidth(mStrokeWidth);
                //画笔风格，只描边
                mTextPaint.setStyle(Paint.Style.STROKE);

                // Outline pass. The current color was saved before the stroke color was written,
                // because reading it afterwards would give the stroke color.
                super.onDraw(canvas);
                // -1 means use the widget's own color, captured on the first draw and kept
                // afterwards. Opaque white passed to setTextColor is kept as the fill color.
                if (mTextColor == -1 && !mTextColorSet) {
                    mTextColor = currentTextColor;
                }
                // Example: fill -1, text color blue, nothing set by code: mTextColor becomes blue
                // here and stays blue on later draws.
                setTextColorUserReflection(mTextColor);
                //画笔宽度
                mTextPaint.setStrokeWidth(0.0f);
                //画笔只填充
                mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }else{
                // The hint branch saves the current hint color and writes it back after the
                // outline pass, so the final pass fills the hint in its usual color. Nothing is
                // cached, unlike the text fill.
                CharSequence hint = super.getHint();
                if(!TextUtils.isEmpty(hint)){
                    int currentHintTextColor = getCurrentHintTextColor();
                    setHintTextColorUserReflection(mStrokeColor);
                    //画笔宽度
                    mTextPaint.setStrokeWidth(mStrokeWidth);
                    //画笔风格，只描边
                    mTextPaint.setStyle(Paint.Style.STROKE);
                    super.onDraw(canvas);

                    setHintTextColorUserReflection(currentHintTextColor);
                    //画笔宽度
                    mTextPaint.setStrokeWidth(0.0f);
                    //画笔只填充
                    mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                }
            }
        }
        // Always runs. It is the only pass without an outline, or the fill pass on top of the
        // outline, with the paint left at width zero.
        super.onDraw(canvas);
    }

    /**
     * Sets the private mCurTextColor field so TextView draws in this color, then the paint too.
     * Reflection errors are logged and ignored. Requires mTextPaint, assigned in onDraw before any
     * call.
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

    /**
     * Same as the text setter, but for the private mCurHintTextColor field, which TextView uses
     * when it draws the hint.
     */
    private void setHintTextColorUserReflection(int color) {
        Field field;
        try {
            field = TextView.class.getDeclaredField("mCurHintTextColor");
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
