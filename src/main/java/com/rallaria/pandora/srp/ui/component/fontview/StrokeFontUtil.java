/*
 * Reads the shared stroke style once and caches the result, and applies a font path to a view.
 * getInfo turns the style into a StrokeFontInfo or null, and the stroked views use it as their
 * defaults before their own attributes. setFont looks for the font in the view's assets, then the
 * application's assets, then the file system, and uses the first place that has it.
 */
package com.rallaria.pandora.srp.ui.component.fontview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;

import com.rallaria.pandora.srp.util.FileUtil;
import com.rallaria.pandora.srp.util.FontUtils;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Arrays;

public class StrokeFontUtil {
    /**
     * Built-in fallbacks: black outline, width 0 (no outline) and white fill.
     */
    public static final int DEFAULT_STROKE_COLOR = 0xFF000000;
    public static final float DEFAULT_STROKE_WIDTH = 0f;
    public static final int DEFAULT_STROKE_TEXT_COLOR = 0xFFFFFFFF;

    private static final String STYLE_NAME = "whole_stroke_text";
    private static StrokeFontInfo cacheStrokeFontInfo;
    /**
     * Set before the lookup, so the first call fixes the answer for every later call, including a
     * null when the style is missing. Contexts passed later are ignored.
     */
    private static boolean isGetInfo = false;

    private static String TAG = "PSR StrokeFontUtil";

    /**
     * 获取全局性艺术字信息
     */
    public static StrokeFontInfo getInfo(Context context){
        if(isGetInfo) return cacheStrokeFontInfo;
        isGetInfo = true;

        // A styleId of 0 means no style with that name was found, and the method then returns
        // null.
        int styleId = ResUtil.getStyleId(context,STYLE_NAME);
        if(styleId!=0){
            int[] attrs = ResUtil.getStyleableIntArray(context, "PSRStrokedFontTextView");
            TypedArray a = context.obtainStyledAttributes(styleId, attrs);
            int strokeColor = a.getColor(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "strokeColor"), DEFAULT_STROKE_COLOR);
            float strokeWidth = a.getDimension(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "strokeWidth"),DEFAULT_STROKE_WIDTH);
            int strokeTextColor = a.getColor(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "strokeTextColor"), DEFAULT_STROKE_TEXT_COLOR);
            // fontPath is null when the style leaves it out, and setFont ignores a null or empty
            // path.
            String fontPath = a.getString(ResUtil.getStyleableFieldId(context, "PSRStrokedFontTextView", "fontPath"));
            a.recycle();

            cacheStrokeFontInfo = new StrokeFontInfo(strokeColor,strokeWidth,strokeTextColor,fontPath);
            return cacheStrokeFontInfo;
        }else{
            cacheStrokeFontInfo = null;
            return null;
        }
    }

    /**
     * A null view or an empty path does nothing. When no place has the file, the miss is only
     * logged and the view keeps its current font.
     */
    public static void setFont(View strokedFontView,String fontPath) {
        if(TextUtils.isEmpty(fontPath))return;

        // suport font apply
        if (strokedFontView!=null) {
            try {
                // "fonts/a.ttf" gives folder "fonts" and name "a.ttf". With no slash, index -1
                // gives folder "" (the asset root) and the whole path as the name.
                int index = fontPath.lastIndexOf("/");
                String folderPath = "";
                if (index!=-1) folderPath = fontPath.substring(0, index);
                String fileName = fontPath.substring(index + 1, fontPath.length());
                String[] assetList = strokedFontView.getContext().getAssets().list(folderPath);
                boolean isExit = Arrays.asList(assetList).contains(fileName);
                if(isExit){
                    //设置字库 资源目录是主程序的
                    FontUtils.getInstance().replaceFontFromAsset(strokedFontView, fontPath);
                }else{
                    String[] srpAssetList = strokedFontView.getContext().getApplicationContext().getAssets().list(folderPath);
                    boolean isSRPExit = Arrays.asList(srpAssetList).contains(fileName);
                    if (isSRPExit) {
                        //设置字库 资源目录是组件的
                        FontUtils.getInstance().replaceFontFromApplicationAsset(strokedFontView, fontPath);
                    } else {
                        // 存不是默认的字体,再看看是否存在SDcard的指定
                        //设置字库
                        if (FileUtil.isExistFile(fontPath)){
                            FontUtils.getInstance().replaceFontFromFile(strokedFontView, fontPath);
                        }else{
                            LogUtil.i(TAG,"replaceFontFromFile fail because not font be found!");
                        }
                    }
                }
            } catch (IOException e) {
                // A failed asset listing is logged, and no later lookup is tried.
                e.printStackTrace();
                LogUtil.e(TAG,"setFont fail : "+e.getMessage());
            }
        }
    }

}
