/*
 * Draws the button text in two passes while the stroke width is non-zero: an outline in the stroke
 * colour, then a fill in the text colour on top. Each value comes from the built-in defaults, then
 * from the shared style in StrokeFontUtil.getInfo, then from the view's attributes, each step
 * overriding the one before. With width 0 the view draws and takes colours like a plain Button.
 */
package com.rallaria.pandora.srp.ui.component.fontview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

public class StrokedFontButton extends Button {

    private int mStrokeColor;
    private float mStrokeWidth;
    private int mTextColor;
    /**
     * True only after setTextColor stored a colour while stroking. It stops onDraw from swapping
     * an opaque white fill, and each attribute read clears it.
     */
    private boolean mTextColorSet;
    private TextPaint mTextPaint;
    private String mFontPath;

    private int defaultStrokeColor = StrokeFontUtil.DEFAULT_STROKE_COLOR;
    private float defaultStrokeWidth = StrokeFontUtil.DEFAULT_STROKE_WIDTH;
    private int defaultTextColor = StrokeFontUtil.DEFAULT_STROKE_TEXT_COLOR;

    public StrokedFontButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Field initializers run after the super constructor, so a setTextColor call made from it sees
     * mStrokeWidth as 0 and goes to the base class.
     */
    public StrokedFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StrokedFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The shared style must be read first, so that attributes left out fall back to it and only a
     * non-empty fontPath attribute replaces its path.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        initTypeArrayByStrokeFontInfo(context);

        int[] attrsId = ResUtil.getStyleableIntArray(context, "PSRStrokedFontTextView");
        TypedArray a = context.obtainStyledAttributes(attrs, attrsId,defStyle, 0);

        initTypeArrayByAttrs(context, a);
        StrokeFontUtil.setFont(this,mFontPath);
    }

    private void initTypeArrayByStrokeFontInfo(Context context){
        StrokeFontInfo strokeFontInfo = StrokeFontUtil.getInfo(context);
        if(strokeFontInfo!=null) {
            defaultStrokeColor = strokeFontInfo.getStrokeColor();
            defaultStrokeWidth = strokeFontInfo.getStrokeWidth();
            defaultTextColor = strokeFontInfo.getStrokeTextColor();
            mFontPath = strokeFontInfo.getFontPath();
        }
    }

    /**
     * Each attribute missing from a falls back to the current default, so a second call resets
     * anything not in the new source. This method recycles a, so the caller must not use it
     * afterwards.
     */
    private void initTypeArrayByAttrs(Context context, TypedArray a){
        mStrokeColor = a.getColor(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "strokeColor"), defaultStrokeColor);
        mStrokeWidth = a.getDimension(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "strokeWidth"),defaultStrokeWidth);
        mTextColor = a.getColor(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "strokeTextColor"), defaultTextColor);
        mTextColorSet = false;
        String inFontPath = a.getString(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "fontPath"));
        if(!TextUtils.isEmpty(inFontPath)) mFontPath = inFontPath;

        a.recycle();
    }

    @Override
    public void setTextColor(int color) {
        // While stroking, the colour is only kept for the fill pass, and onDraw writes it in at
        // draw time.
        if(mStrokeWidth!=0){
            mTextColor = color;
            mTextColorSet = true;
            invalidate();//重绘
        }else{
            super.setTextColor(color);
        }
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        // Stroke values in the appearance are read only if stroking is already on, so an
        // appearance cannot turn it on when the width is 0. A colour given earlier to setTextColor
        // is reset.
        if(mStrokeWidth!=0){
            int[] attrs = ResUtil.getStyleableIntArray(context, "PSRStrokedFontTextView");
            TypedArray a = context.obtainStyledAttributes(resid, attrs);
            initTypeArrayByAttrs(context, a);
            invalidate();//重绘
            StrokeFontUtil.setFont(this,mFontPath);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 2, black stroke, XML textColor red, no strokeTextColor. The outline is
        // drawn in black, then mTextColor, still white, becomes red and the fill is red.
        if(mStrokeWidth!=0){
            if(mTextPaint==null)
                mTextPaint = getPaint();

            //记录一下textColor原来的颜色
            int textColor = getCurrentTextColor();
            //设置字体的颜色是描边的颜色。
            setTextColorUserReflection(mStrokeColor);

            //设置描边的效果和宽度
            mTextPaint.setStrokeWidth(mStrokeWidth);
            // The paint is shared with the base class, so this style and width are what the
            // outline pass uses.
            mTextPaint.setStyle(Paint.Style.STROKE);
            //通过反射来修改setTextColor中执行的mTextPaint这个成员变量的颜色值达到修改字体描边的目的
            super.onDraw(canvas);

            //设置字体的颜色，就是上面我们记录下原来的textColor值
            if(mTextColor==0xffffffff && !mTextColorSet) mTextColor = textColor;
            // Opaque white, the default, counts as unset and is replaced by the current text
            // color. The replacement is kept in mTextColor. White passed to setTextColor is kept.
            setTextColorUserReflection(mTextColor);
            //在设置回fill的模式
            mTextPaint.setStrokeWidth(0);
            mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        super.onDraw(canvas);
    }

    
    /**
     * Sets the base class's mCurTextColor field, which the base draw and getCurrentTextColor read,
     * and also sets the paint. Call it only after mTextPaint is set. If the field can't be
     * written, only the paint changes.
     */
    private void setTextColorUserReflection(int mCurTextColor) {
        try {
            Field field= TextView.class.getDeclaredField("mCurTextColor"); //获取 TextView 中的私有字段

            field.setAccessible(true); //设置权限 因为私有属性是不允许被 反射访问修改的 要设置 accessable为true
            field.set(this , mCurTextColor);
            field.setAccessible(false); //恢复默认设置
        } catch (NoSuchFieldException e) {
            LogUtil.e("ContentValues", "NoSuchFieldException:" + e.toString() );
        } catch (IllegalArgumentException e) {
            LogUtil.e("ContentValues", "IllegalArgumentException:" + e.toString() );
        } catch (IllegalAccessException e) {
            LogUtil.e("ContentValues", "IllegalAccessException:" + e.toString() );
        }
        
        mTextPaint.setColor(mCurTextColor);
    }


}
