/*
 * Builds an in-page modal dialog view that attaches itself to a given parent, starts hidden, and
 * is reused for two modes. alert shows a single full-width button, while confirm shows a cancel
 * and an OK button side by side; both replace the title and text only when SlugUtil.strNotEmpty
 * accepts them, and show the dialog only when a callback is given. A tap on a visible button runs
 * the matching callback, then hides the whole view again. A translucent full-size mask behind the
 * centered box takes taps, so views under the dialog can't be touched while it shows.
 */
package com.tencent.slugsdk.minprogram;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class MinProgramDialog extends RelativeLayout {
    private final static String TAG = "MinProgramDialog";

    private Context context;
    private ViewGroup parentView;
    /**
     * Points at this view; the button handlers and the public methods use it to hide or update the
     * dialog.
     */
    private MinProgramDialog instance;

    private RelativeLayout maskLayer;
    private RelativeLayout dialogWrap;
    private TextView dialogTitle;
    private TextView dialogContent;
    private TextView btnConfirmCancel;
    private TextView btnConfirmOK;
    private TextView btnAlert;
    /**
     * Set by the latest confirm or alert call; each call replaces the previous callback, and it
     * stays set after the dialog closes.
     */
    private dialogConfirmCallback confirmCallback;
    private dialogAlertCallback alertCallback;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public MinProgramDialog(Context context, ViewGroup parent) {
        super(context);
        try {
            SlugLog.i(TAG, "start MinProgramDialog");
            this.context = context;
            parentView = parent;
            instance = this;
            initView();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initView() {
        try {
            SlugLog.i(TAG, "start initView");
            maskLayer = new RelativeLayout(context);
            LayoutParams maskLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Black at alpha 64 of 255, roughly a quarter-opaque dimming layer.
            maskLayer.setBackgroundColor(Color.argb(64, 0, 0, 0));
            addView(maskLayer, maskLP);
            // An empty listener makes the mask clickable, so it consumes taps instead of letting
            // them reach views beneath.
            maskLayer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // The box width starts at 686 and is capped by the screen width in pixels, e.g. on a
            // 600 px wide screen it becomes 600; the result, and half of it for each confirm
            // button, are then passed through SlugUtil.densityPx.
            int dialogWrapWidth = 686;
            int mpWidth = getResources().getDisplayMetrics().widthPixels;
            if (dialogWrapWidth > mpWidth ) {
                dialogWrapWidth = mpWidth;
            }

            dialogWrap = new RelativeLayout(context);
            LayoutParams dialogLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dialogLP.leftMargin = SlugUtil.densityPx(context, 32);
            dialogLP.rightMargin = SlugUtil.densityPx(context, 32);
            dialogLP.width = SlugUtil.densityPx(context, dialogWrapWidth);
            dialogLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            dialogWrap.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_corners_dialog"));
            addView(dialogWrap, dialogLP);
            // Same as the mask: taps on the box itself are consumed rather than passed to the mask
            // or below.
            dialogWrap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // 标题
            dialogTitle = new TextView(context);
            LayoutParams dialogTitleLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dialogTitleLP.leftMargin = SlugUtil.densityPx(context, 64);
            dialogTitleLP.rightMargin = SlugUtil.densityPx(context, 64);
            dialogTitleLP.topMargin = SlugUtil.densityPx(context, 64);
            dialogTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dialogTitle.setTextColor(Color.argb(217, 0, 0, 0));
            dialogTitle.setTextSize(18);
            // Default text kept until alert or confirm passes a title that SlugUtil.strNotEmpty
            // accepts; a rejected title leaves whatever was last set.
            dialogTitle.setText("提示");
            // Id needed for the content's BELOW rule.
            dialogTitle.setId(generateViewId());
            dialogWrap.addView(dialogTitle, dialogTitleLP);

            // 内容
            dialogContent = new TextView(context);
            LayoutParams dialogContentLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dialogContentLP.leftMargin = SlugUtil.densityPx(context, 64);
            dialogContentLP.rightMargin = SlugUtil.densityPx(context, 64);
            dialogContentLP.topMargin = SlugUtil.densityPx(context, 32);
            dialogContentLP.bottomMargin = SlugUtil.densityPx(context, 64);
            // Content sits under the title and the button row under the content, so the box height
            // grows with the text.
            dialogContentLP.addRule(RelativeLayout.BELOW, dialogTitle.getId());
            dialogContentLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dialogContent.setTextColor(Color.argb(166, 0, 0, 0));
            dialogContent.setTextSize(16);
            dialogContent.setText("提示");
            dialogContent.setId(generateViewId());
            dialogWrap.addView(dialogContent, dialogContentLP);

            // 按钮 container
            RelativeLayout dialogBtnWrap = new RelativeLayout(context);
            // One row, 112 high through densityPx, holds all three buttons at once; their
            // visibility decides which mode is shown.
            LayoutParams dialogBtnLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dialogBtnLP.height = SlugUtil.densityPx(context, 112);
            dialogBtnLP.addRule(RelativeLayout.BELOW, dialogContent.getId());
            dialogBtnWrap.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_border_top_dialog"));
            dialogWrap.addView(dialogBtnWrap, dialogBtnLP);

            // 按钮
            btnAlert = new TextView(context);
            LayoutParams btnAlertLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            btnAlert.setGravity(Gravity.CENTER);
            btnAlert.setText("确定");
            btnAlert.setTextSize(16);
            btnAlert.setTextColor(Color.parseColor("#B49C72"));
            dialogBtnWrap.addView(btnAlert, btnAlertLP);
            // Hidden until alert shows it; confirm hides it again.
            btnAlert.setVisibility(INVISIBLE);
            btnAlert.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertCallback != null) {
                        alertCallback.callback();
                    }
                    // The callback runs before the dialog hides, so a callback that itself calls
                    // alert or confirm has that dialog hidden again by this line.
                    instance.setVisibility(INVISIBLE);
                }
            });

            // 左按钮
            btnConfirmCancel = new TextView(context);
            LayoutParams btnConfirmCancelLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Each confirm button is dialogWrapWidth / 2 with integer division, e.g. 686 gives
            // 343, aligned to opposite edges of the row.
            btnConfirmCancelLP.width = SlugUtil.densityPx(context, dialogWrapWidth / 2);
            btnConfirmCancelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            btnConfirmCancel.setGravity(Gravity.CENTER);
            btnConfirmCancel.setText("取消");
            btnConfirmCancel.setTextSize(16);
            btnConfirmCancel.setTextColor(Color.parseColor("#B49C72"));
            btnConfirmCancel.setBackground(SlugUtil.getDrawableResource(context, "slugsdk_bg_border_right_dialog"));
            dialogBtnWrap.addView(btnConfirmCancel, btnConfirmCancelLP);
            btnConfirmCancel.setVisibility(INVISIBLE);
            btnConfirmCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmCallback != null) {
                        confirmCallback.cancelCallback();
                    }
                    instance.setVisibility(INVISIBLE);
                }
            });

            // 右按钮
            btnConfirmOK = new TextView(context);
            LayoutParams btnConfirmOKLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            btnConfirmOKLP.width = SlugUtil.densityPx(context, dialogWrapWidth / 2);
            btnConfirmOKLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnConfirmOK.setGravity(Gravity.CENTER);
            btnConfirmOK.setText("确定");
            btnConfirmOK.setTextSize(16);
            btnConfirmOK.setTextColor(Color.parseColor("#B49C72"));
            dialogBtnWrap.addView(btnConfirmOK, btnConfirmOKLP);
            btnConfirmOK.setVisibility(INVISIBLE);
            btnConfirmOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmCallback != null) {
                        confirmCallback.okCallback();
                    }
                    instance.setVisibility(INVISIBLE);
                }
            });

            // The dialog attaches itself to the parent during construction and hides at once, so
            // creating one never shows it.
            parentView.addView(this);
            setVisibility(INVISIBLE);

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Without a callback the text is still updated, but the dialog stays hidden and the buttons
     * keep their current visibility.
     */
    public void alert(String title, String content, dialogAlertCallback callback) {
        try {
            SlugLog.i(TAG, "start alert");
            if (SlugUtil.strNotEmpty(title)) {
                instance.dialogTitle.setText(title);
            }
            if (SlugUtil.strNotEmpty(content)) {
                instance.dialogContent.setText(content);
            }
            if (callback != null) {
                instance.alertCallback = callback;

                // Switches to single-button mode by hiding the confirm pair before showing the
                // alert button.
                btnConfirmCancel.setVisibility(INVISIBLE);
                btnConfirmOK.setVisibility(INVISIBLE);
                btnAlert.setVisibility(VISIBLE);

                instance.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Two-button counterpart of alert; a null callback likewise only updates the text.
     */
    public void confirm(String title, String content, dialogConfirmCallback callback) {
        try {
            SlugLog.i(TAG, "start confirm");
            if (SlugUtil.strNotEmpty(title)) {
                instance.dialogTitle.setText(title);
            }
            if (SlugUtil.strNotEmpty(content)) {
                instance.dialogContent.setText(content);
            }
            if (callback != null) {
                instance.confirmCallback = callback;

                // Shows the cancel and OK pair and hides the single alert button, the reverse of
                // alert.
                btnConfirmCancel.setVisibility(VISIBLE);
                btnConfirmOK.setVisibility(VISIBLE);
                btnAlert.setVisibility(INVISIBLE);


                instance.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Implemented by confirm callers; exactly one method runs per tap, matching the button
     * pressed, before the dialog hides.
     */
    public interface dialogConfirmCallback {

        public void cancelCallback();

        public void okCallback();
    }

    /**
     * Single-method callback for alert, run when its one button is tapped, just before the dialog
     * hides.
     */
    public interface dialogAlertCallback {

        public void callback();
    }

}
