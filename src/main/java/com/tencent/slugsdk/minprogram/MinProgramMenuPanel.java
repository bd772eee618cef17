/*
 * Builds, entirely in code, a modal menu overlay for the mini-program activity. It has a
 * translucent full-screen dim layer and a content panel holding a title row, a horizontal row of
 * menu items and a cancel button. The title row shows a logo read from the app's local folder, or
 * a bundled fallback drawable, and a title taken from the activity's config JSON. The constructor
 * builds the view tree and immediately calls show, which re-applies the orientation layout and
 * plays slide and fade-in animations. Tapping the dim area, the cancel button or the reload item
 * ends in hide, which plays the out-animations and sets the whole overlay GONE only when the fade
 * finishes. Every method catches and logs its own exceptions instead of throwing.
 */
package com.tencent.slugsdk.minprogram;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.File;

/**
 * The panel is its own root view; initView gives it exactly two children, bgBox (the dim layer)
 * and panelWrap (the content), added in that order so the panel draws on top.
 */
public class MinProgramMenuPanel extends RelativeLayout {
    private static final String TAG = "MinProgramMenuPanel";
    /**
     * Used for resources, display metrics, the mini-program appid, the config JSON and the reload
     * call, so the panel only works with SlugMiniProgramActivity.
     */
    private SlugMiniProgramActivity context;
    /**
     * Always the same object as this; the anonymous listeners below use it to reach the outer
     * view.
     */
    private MinProgramMenuPanel menuPanelWrap;
    private RelativeLayout bgBox;
    private RelativeLayout panelWrap;
    private RelativeLayout menuWrap;

    /**
     * Kept as a field so setOrientationStyle can mutate the same params object on every call and
     * re-apply it to panelWrap.
     */
    RelativeLayout.LayoutParams panelWrapLP;
    private Button cancelBtn;

    /**
     * API 17 is required because the code uses View.generateViewId and Display.getRealMetrics.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public MinProgramMenuPanel(SlugMiniProgramActivity context) {
        super(context);
        try
        {
            SlugLog.i(TAG, "start MinProgramMenuPanel");
            this.context = context;
            menuPanelWrap = this;

            // bgBox has no click listener and panelWrap swallows its own clicks, so only taps on
            // the dim area outside the panel end up here and close the menu.
            menuPanelWrap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        SlugLog.i(TAG, "start menuPanelWrap click,"+menuPanelWrap.getVisibility());

                        hide();
                    }
                    catch(Exception e)
                    {
                        SlugLog.e(TAG, e);
                    }
                }
            });

            // initView must run before show, because show calls setOrientationStyle, which reads
            // cancelBtn, menuWrap and panelWrapLP; if initView fails partway, show logs a
            // NullPointerException instead of showing.
            initView();

            show();
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initView() {
        try
        {
            SlugLog.i(TAG, "start initView");

            bgBox = new RelativeLayout(context);
            // An alpha of 64 out of 255 gives roughly 25% black over the content behind.
            bgBox.setBackgroundColor(Color.argb(64, 0, 0, 0));
            RelativeLayout.LayoutParams bgBoxLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.addView(bgBox, bgBoxLP);

            panelWrap = new RelativeLayout(context);
            panelWrap.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_corners_panel"));
            // This starting size is overwritten by setOrientationStyle before the panel is first
            // shown.
            panelWrapLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            this.addView(panelWrap, panelWrapLP);
            // Swallow clicks so they don't reach the background and close the panel
            panelWrap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            RelativeLayout titleWrap = new RelativeLayout(context);
            // Generated ids let the RelativeLayout rules below (RIGHT_OF, BELOW) refer to this row
            // and to the icon.
            titleWrap.setId(generateViewId());
            RelativeLayout.LayoutParams titleWrapLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleWrapLP.height = SlugUtil.densityPx(context, 112);
            titleWrapLP.leftMargin = SlugUtil.densityPx(context, 32);
            titleWrapLP.rightMargin = SlugUtil.densityPx(context, 32);
            panelWrap.addView(titleWrap, titleWrapLP);

            ImageView titleIcon = new ImageView(context);
            titleIcon.setId(generateViewId());
            RelativeLayout.LayoutParams titleIconLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleIconLP.width = SlugUtil.densityPx(context, 48);
            titleIconLP.height = SlugUtil.densityPx(context, 48);
            titleIconLP.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);

            // Resolves to localminiprogramDir/<appid>/logo.png; when that file is missing, a
            // bundled drawable is shown instead.
            String logoPath = MinProgramConfig.localminiprogramDir + File.separator + context.miniProgramAppid + File.separator + "logo.png";
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                Uri uri = Uri.fromFile(logoFile);
                titleIcon.setImageURI(uri);
            } else {
                titleIcon.setImageDrawable(SlugUtil.getDrawableResource(context, "slugsdk_video_btn_progress"));
            }

            titleWrap.addView(titleIcon, titleIconLP);

            TextView title = new TextView(context);
            // An alpha of 217 out of 255 is about 85% opaque black.
            title.setTextColor(Color.argb(217, 0, 0, 0));
            title.setTextSize((float) 15.0);

            // Default title, kept when configJson is null or has no "title" key.
            String titleText = "标题";

            if (context.configJson != null && context.configJson.has("title")) {
                titleText = context.configJson.getString("title");
            }

            title.setText(titleText);
            RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleLP.addRule(RelativeLayout.RIGHT_OF, titleIcon.getId());
            titleLP.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
            titleLP.leftMargin = SlugUtil.densityPx(context, 16);
            titleWrap.addView(title, titleLP);

            // The menu strip is a fixed 232dp tall with 16dp padding and sits below the title row;
            // addMenuItem fills it left to right.
            menuWrap = new RelativeLayout(context);
            menuWrap.setId(generateViewId());
            menuWrap.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_border_top_panel"));
            menuWrap.setPadding(
                    SlugUtil.densityPx(context,16),
                    SlugUtil.densityPx(context,16),
                    SlugUtil.densityPx(context,16),
                    SlugUtil.densityPx(context,16)
            );
            RelativeLayout.LayoutParams menuWrapLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            menuWrapLP.height = SlugUtil.densityPx(context, 232);
            menuWrapLP.addRule(RelativeLayout.BELOW, titleWrap.getId());
            panelWrap.addView(menuWrap, menuWrapLP);

            // The addMenuItem instance is only built for its side effect of adding views to
            // menuWrap. This item reloads the mini program with a null argument and then closes
            // the menu.
            new addMenuItem(menuWrap, "重新进入应用", "slugsdk_btn_refresh", new menuClickCallback() {
                @Override
                public void menuClick() {
                    try
                    {
                        SlugLog.i(TAG, "start menuClick");

                        context.reloadMinProgram(null);

                        hide();
                    }
                    catch(Exception e)
                    {
                        SlugLog.e(TAG, e);
                    }
                }
            });

            // The cancel button is 108dp tall; whether it sits below menuWrap or at the panel
            // bottom is decided later by setOrientationStyle.
            cancelBtn = new Button(context);
            cancelBtn.setText("取消");
            cancelBtn.setTextColor(Color.parseColor("#B49C72"));
            cancelBtn.setTextSize((float) 16.0);
            cancelBtn.setGravity(Gravity.CENTER);
            cancelBtn.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_border_top_panel_cancel"));
            RelativeLayout.LayoutParams cancelBtnLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cancelBtnLP.height = SlugUtil.densityPx(context, 108);
            panelWrap.addView(cancelBtn, cancelBtnLP);
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        SlugLog.i(TAG, "start cancelBtn onClick");

                        hide();
                    }
                    catch(Exception e)
                    {
                        SlugLog.e(TAG, e);
                    }
                }
            });

            // Because the constructor calls show right after initView, this layout pass runs twice
            // when the panel is created.
            setOrientationStyle(context);
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }
    /**
     * Re-reads the orientation each time, so a panel hidden in portrait and shown again in
     * landscape gets the landscape layout.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void show() {
        try
        {
            SlugLog.i(TAG, "start show");

            setOrientationStyle(context);

            startShowAnim();
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Visibility is left unchanged here: the overlay stays VISIBLE until the fade-out animation
     * ends.
     */
    public void hide() {
        try
        {
            SlugLog.i(TAG, "start hide");

            startHideAnim();
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Animation resources are looked up by name at runtime. In landscape, slugsdk_translate_in
     * replaces slugsdk_translate_up. If a resource does not load as the expected animation type,
     * the exception is logged before setVisibility, so nothing is shown.
     */
    private void startShowAnim() {
        try
        {
            SlugLog.i(TAG, "start startShowAnim");

            clearAnim();

            Resources res = context.getResources();
            String packName = context.getPackageName();
            int translateup = res.getIdentifier("slugsdk_translate_up", "anim", packName);

            int alphain = res.getIdentifier("slugsdk_alpha_in", "anim", packName);

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                translateup = res.getIdentifier("slugsdk_translate_in", "anim", packName);
            }

            TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.
                    loadAnimation(context, translateup);

            // With fill-after off, the views go back to their laid-out state once the animation
            // ends.
            translateAnimation.setFillAfter(false);
            AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.
                    loadAnimation(context, alphain);
            alphaAnimation.setFillAfter(false);

            // The root is made visible before the animations start so that both run on a displayed
            // view.
            menuPanelWrap.setVisibility(VISIBLE);
            panelWrap.startAnimation(translateAnimation);
            bgBox.startAnimation(alphaAnimation);
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }
    /**
     * Mirrors startShowAnim with the down, alpha-out and landscape translate_out resources.
     */
    private void startHideAnim() {
        try
        {
            SlugLog.i(TAG, "start startHideAnim");

            clearAnim();

            Resources res = context.getResources();
            String packName = context.getPackageName();
            int translatedown = res.getIdentifier("slugsdk_translate_down", "anim", packName);

            int alphaout = res.getIdentifier("slugsdk_alpha_out", "anim", packName);

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                translatedown = res.getIdentifier("slugsdk_translate_out", "anim", packName);
            }

            TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.
                    loadAnimation(context, translatedown);

            translateAnimation.setFillAfter(false);
            AlphaAnimation alphaAnimation = (AlphaAnimation) AnimationUtils.
                    loadAnimation(context, alphaout);
            alphaAnimation.setFillAfter(false);

            panelWrap.startAnimation(translateAnimation);
            bgBox.startAnimation(alphaAnimation);

            // The listener is set on the same thread right after startAnimation, before the next
            // frame advances the animation, so onAnimationEnd still fires. Only the fade drives
            // the final hide.
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try
                    {
                        SlugLog.i(TAG, "start onAnimationEnd");

                        // GONE hides the dim layer and the panel together and takes the overlay
                        // out of layout, so it no longer takes touches.
                        menuPanelWrap.setVisibility(GONE);

                        SlugLog.i(TAG, "start onAnimationEnd111"+menuPanelWrap.getVisibility());

                    }
                    catch(Exception e)
                    {
                        SlugLog.e(TAG, e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }

    private void clearAnim() {
        try
        {
            SlugLog.i(TAG, "start clearAnim");

        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Takes any Activity, but is always called with context. getRealMetrics reports the full
     * display size including system bars. For example, a 1920x1080 landscape screen gives a
     * 1080-pixel-wide, full-height panel on the right; in portrait the panel is full width, wraps
     * its height and sits at the bottom.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setOrientationStyle(Activity activity) {

        try
        {
            SlugLog.i(TAG, "start setOrientationStyle");

            DisplayMetrics dm = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            SlugLog.i(TAG, "screenWidth:"+screenWidth+";screenHeight:"+screenHeight);
            // This mutates the cancel button's existing params object; the rules set below stay on
            // it across calls.
            RelativeLayout.LayoutParams cancelLP = (RelativeLayout.LayoutParams)cancelBtn.getLayoutParams();

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                panelWrapLP.width = Math.min(screenWidth, screenHeight);
                panelWrapLP.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                panelWrapLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
                // A rule value of 0 removes that rule, so the BELOW rule left from an earlier
                // portrait pass does not fight ALIGN_PARENT_BOTTOM; with a full-height panel, the
                // button pins to the panel's bottom edge.
                cancelLP.addRule(RelativeLayout.BELOW,0);
                cancelLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);

            }
            else {
                panelWrapLP.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                panelWrapLP.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                panelWrapLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);

                // This clears the landscape bottom pin so the button follows directly under the
                // menu strip in the wrap-content panel.
                cancelLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                cancelLP.addRule(RelativeLayout.BELOW,menuWrap.getId());
            }


            // Re-setting the params makes RelativeLayout lay out again with the updated rules and
            // sizes.
            panelWrap.setLayoutParams(panelWrapLP);
            cancelBtn.setLayoutParams(cancelLP);

        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }
    /**
     * An inner, non-static class, because it needs the outer context and generateViewId. All the
     * work happens in the constructor, so creating an instance appends one item to the given
     * container.
     */
    class addMenuItem {
        private RelativeLayout menuWrap;
        private String title;
        private String icon;
        private menuClickCallback callback;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public addMenuItem(RelativeLayout menuWrap, String title, String icon, menuClickCallback callback) {
            try
            {
                SlugLog.i(TAG, "start addMenuItem");
                this.menuWrap = menuWrap;
                this.title = title;
                this.icon = icon;
                this.callback = callback;
                initMenuItem();
            }
            catch(Exception e)
            {
                SlugLog.e(TAG, e);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void initMenuItem() {
            try
            {
                SlugLog.i(TAG, "start initMenuItem");

                // Each item is a 96dp-wide column with 16dp margins on every side: an icon box on
                // top and a label below.
                RelativeLayout menuItemWrap = new RelativeLayout(context);
                menuItemWrap.setId(generateViewId());
                RelativeLayout.LayoutParams menuItemWrapLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                menuItemWrapLP.setMargins(
                        SlugUtil.densityPx(context,16),
                        SlugUtil.densityPx(context,16),
                        SlugUtil.densityPx(context,16),
                        SlugUtil.densityPx(context,16)
                );
                menuItemWrapLP.width = SlugUtil.densityPx(context,96);

                // Place the new item to the right of the last one already added
                int menuItemCount = menuWrap.getChildCount();
                // Each item gets an id before it is added to the container, so when the container
                // holds only items, the last child's id is a valid anchor; the first item has no
                // rule and sits at the top-left.
                if (menuItemCount > 0) {
                    menuItemWrapLP.addRule(RelativeLayout.RIGHT_OF, menuWrap.getChildAt(menuItemCount - 1).getId());
                }

                menuWrap.addView(menuItemWrap,menuItemWrapLP);
                menuItemWrap.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            SlugLog.i(TAG, "start menuItemWrap click");
                            // A null callback leaves the item clickable but without effect.
                            if (callback != null) {
                                callback.menuClick();
                            }
                        }
                        catch(Exception e)
                        {
                            SlugLog.e(TAG, e);
                        }
                    }
                });

                // A 96dp square box with a border background, and a 48dp icon centred inside it;
                // the icon name is a drawable resource name resolved by SlugUtil.
                RelativeLayout menuItemIconWrap = new RelativeLayout(context);
                menuItemIconWrap.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_border_panel_icon"));
                RelativeLayout.LayoutParams menuItemIconWrapLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                menuItemIconWrapLP.width = SlugUtil.densityPx(context,96);
                menuItemIconWrapLP.height = SlugUtil.densityPx(context,96);
                menuItemIconWrap.setId(generateViewId());
                menuItemWrap.addView(menuItemIconWrap, menuItemIconWrapLP);

                ImageView menuItemIcon = new ImageView(context);
                menuItemIcon.setImageDrawable(SlugUtil.getDrawableResource(context, icon));
                RelativeLayout.LayoutParams menuItemIconLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                menuItemIconLP.width = SlugUtil.densityPx(context,48);
                menuItemIconLP.height = SlugUtil.densityPx(context,48);
                menuItemIconLP.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
                menuItemIconWrap.addView(menuItemIcon, menuItemIconLP);

                // The label sits 16dp under the icon box; an alpha of 179 out of 255 is about 70%
                // black.
                TextView menuItemText = new TextView(context);
                menuItemText.setText(title);
                menuItemText.setTextSize((float) 10.0);
                menuItemText.setTextColor(Color.argb(179, 0, 0, 0));
                menuItemText.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams menuItemTextLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                menuItemTextLP.topMargin = SlugUtil.densityPx(context,16);
                menuItemTextLP.addRule(RelativeLayout.BELOW, menuItemIconWrap.getId());
                menuItemWrap.addView(menuItemText, menuItemTextLP);
            }
            catch(Exception e)
            {
                SlugLog.e(TAG, e);
            }
        }
    }
    /**
     * Implemented once per menu item; menuClick is called from the item's click listener, on the
     * UI thread.
     */
    public interface menuClickCallback {
        void menuClick();
    }
}
