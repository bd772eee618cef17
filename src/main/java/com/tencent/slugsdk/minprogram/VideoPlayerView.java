/*
 * Embeds a video player in the host activity's window as a FrameLayout that stacks the player's
 * video surface, a bottom control bar, an optional top title bar, a right-hand definition list, a
 * loading spinner, a central replay button and a tip text. The constructor copies shared drawables
 * from VideoInfo and initializes the player SDK. It then either opens the video at once or, when
 * off Wi-Fi without earlier consent, waits behind the replay button. Player listeners installed in
 * addMediaPlayer post their UI work to playTimeHandler, which also runs the once-a-second progress
 * tick and the five-second auto-hide of the overlays. reload reuses the built player for a new
 * vid, pause and start bracket backgrounding, and release tears everything down.
 * VideoInfo.setResourceFn is expected to run before a view is built; otherwise the copied
 * drawables stay null and the layout and view ids stay 0.
 */
package com.tencent.slugsdk.minprogram;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNetWork;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.superplayer.api.ISuperPlayer;
import com.tencent.superplayer.api.SuperPlayerFactory;
import com.tencent.superplayer.api.SuperPlayerSDKMgr;
import com.tencent.superplayer.api.SuperPlayerVideoInfo;
import com.tencent.superplayer.api.TVideoNetInfo;
import com.tencent.superplayer.api.TVideoPlatformInfo;
import com.tencent.superplayer.view.ISPlayerVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoPlayerView extends FrameLayout {
    private static final String TAG = "VideoPlayerView";

    /**
     * Formats a millisecond count as minutes and seconds, each zero-padded to two digits. For
     * example, 125000 ms gives 125 s, then 125/60 = 2 and 125%60 = 5, which prints "02:05".
     * Minutes from 100 upward print with three digits.
     */
    private static final String TIME_FORMAT_WITHOUT_HOUR = "%02d:%02d";

    /**
     * Used both as the milliseconds-to-seconds divisor in the time labels and as the period of the
     * progress tick.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * These drawables are shared by every instance. Each constructor overwrites all seven from
     * VideoInfo under the class lock.
     */
    private static Drawable playDrawable = null;
    private static Drawable pauseDrawable = null;
    private static Drawable enterFullscreenDrawable = null;
    private static Drawable exitFullscreenDrawable = null;
    private static Drawable progressDrawable = null;
    private static Drawable loadingDrawable = null;
    private static Drawable replayDrawable = null;

    /**
     * Process-wide consent to play on a non-Wi-Fi network. It is set when the user taps the replay
     * button over the non-Wi-Fi notice, so any view built later opens its video at once, even off
     * Wi-Fi. The shown code only ever sets it to true.
     */
    private static boolean allowAutoPlayInNoWifi = false;
    /**
     * Checked before SDK initialization; when it is true, initSupperPlayer only logs and leaves
     * the three config fields below unset.
     */
    private static boolean initedSupperPlayer = false;

    /**
     * Filled from SlugConfig only on initSupperPlayer's first-time branch. PLAT_FORM is also
     * passed when building the video info in addMediaPlayer and reload.
     */
    private String APP_KEY ;
    private int PLAT_FORM ;
    private String STDFROM;

    private ISuperPlayer mediaPlayer = null;
    private ImageView startPauseBtn = null;
    private SeekBar progressBar = null;
    private TextView currentPlayTime = null;
    private TextView totalTime = null;
    private TextView definition = null;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that runs the
     * constructor. Every posted UI change, the progress tick and the auto-hide run on that thread.
     */
    private Handler playTimeHandler = new Handler();
    private Runnable playTimeRunnable = null;
    private Runnable hideUiRunnable = null;
    /**
     * Tracks whether playback is running. The start/pause button flips it, and a tap on the video
     * surface only re-shows the overlays while it is true.
     */
    private boolean isPlaying = false;
    private Activity context = null;
    private LinearLayout playerController = null;
    private LinearLayout playerTitle = null;
    private FrameLayout playerDefinition = null;
    private ISPlayerVideoView videoView = null;
    private boolean fullscreen = false;
    /**
     * Decides two things: whether onVideoPrepared starts playback by itself, and whether start()
     * resumes after a pause() caused by backgrounding. It starts as true.
     */
    private boolean isPlayingBeforePause = true;
    private ImageView fullScreenBtn = null;
    /**
     * Holds the fullscreen mode the view was built with. While it is true, the back and fullscreen
     * buttons close the view through release() instead of toggling modes; reload also restores
     * fullscreen from it.
     */
    private boolean isFullscreenBeforeSwitch = false;
    private ViewGroup decorView = null;
    private ProgressBar loading = null;
    /**
     * The last position in milliseconds the user dragged the seek bar to; it is applied when the
     * finger lifts.
     */
    private int currentPostion = 0;
    /**
     * An index into defnInfos for the current definition, or -1 when none is known. It drives the
     * highlighted row in the definition list.
     */
    private int selectedPostion = -1;
    private ArrayList<TVideoNetInfo.DefinitionInfo> defnInfos = null;
    private ListView definitionList = null;
    private DefinitionItemAdapter definitionItemAdapter = null;
    /**
     * Set by pause() and cleared by start(), so repeated calls to either are no-ops until the
     * other runs. It also makes onVideoPrepared hold playback.
     */
    private boolean enterBackground = false;
    private ImageView replayBtn = null;
    /**
     * Set once initCustomMediaPlayer has built the player. It decides whether the replay button
     * toggles playback or builds the player, and which path reload takes.
     */
    private boolean initedMediaPlayer = false;
    /**
     * Ensures the definition panel is built only once for each opened video; reload clears it.
     */
    private boolean addedPlayerDefinition = false;
    private TextView playerTipsText = null;
    private String currentVid = null;
    private String currentTitle = null;
    /**
     * Set by the error handler. While it is true, the replay button calls reload with the stored
     * vid and title instead of toggling playback.
     */
    private boolean isPlayedFailed = false;
    private boolean isPortraitFullscreen = false;

    /**
     * The definition requested from the player each time a video is opened, in both addMediaPlayer
     * and reload.
     */
    private final String VIDEO_DEFINE = "shd";

    /**
     * Host callbacks. onViewFinish runs at the end of release() after the view has left the decor
     * view; onSwitchMode receives the new fullscreen state after an inline/fullscreen toggle.
     */
    public interface VideoPlayerCallback {
        void onViewFinish();

        void onSwitchMode(boolean isFullScreen);
    }

    private VideoPlayerCallback callback = null;
    private VideoPlayerView videoPlayerView = this;

    /**
     * Holds resources looked up by name in the host package: the button drawables, the three
     * overlay layouts and the view ids inside them. Each field is looked up only while it is still
     * null or 0, so repeated calls cost little and never replace a value already found.
     */
    public static class VideoInfo {
        public static Drawable playDrawable = null;
        public static Drawable pauseDrawable = null;
        public static Drawable enterFullscreenDrawable = null;
        public static Drawable exitFullscreenDrawable = null;
        public static Drawable progressDrawable = null;
        public static Drawable loadingDrawable = null;
        public static Drawable replayDrawable = null;

        public static int layoutPlayerTitle = 0;
        public static int layoutPlayerDefinition = 0;
        public static int layoutPlayerController = 0;

        public static int videoTitle = 0;
        public static int backBtn = 0;
        public static int definitionList = 0;
        public static int startPauseBtn = 0;
        public static int currentPlayTime = 0;
        public static int totalTime = 0;
        public static int progressBar = 0;
        public static int definition = 0;
        public static int fullScreenBtn = 0;

        /**
         * getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
         * Resources.NotFoundException. Because every lookup shares one try block, the first
         * missing drawable is logged and every lookup after it is skipped.
         */
        public static void setResourceFn(Context context) {
            try {
                Resources re = context.getResources();
                String packName = context.getPackageName();
                if (playDrawable == null)
                    playDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_btn__play", "drawable", packName));
                if (pauseDrawable == null)
                    pauseDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_btn_pause", "drawable", packName));
                if (enterFullscreenDrawable == null)
                    enterFullscreenDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_btn_enter_fullscreen", "drawable", packName));
                if (exitFullscreenDrawable == null)
                    exitFullscreenDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_btn_exit_fullscreen", "drawable", packName));

                if (progressDrawable == null)
                    progressDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_player_seekbar_thumb", "drawable", packName));
                if (loadingDrawable == null)
                    loadingDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_loading_animation", "drawable", packName));
                if (replayDrawable == null)
                    replayDrawable = re.getDrawable(re.getIdentifier("slugsdk_video_btn_replay", "drawable", packName));

                // Layout ids used to inflate the title bar, the definition panel and the control
                // bar.
                if (layoutPlayerTitle == 0)
                    layoutPlayerTitle = re.getIdentifier("slugsdk_video_player_title", "layout", packName);

                if (layoutPlayerDefinition == 0)
                    layoutPlayerDefinition = re.getIdentifier("slugsdk_video_player_definition", "layout", packName);

                if (layoutPlayerController == 0)
                    layoutPlayerController = re.getIdentifier("slugsdk_video_player_controller", "layout", packName);

                // View ids looked up inside those inflated layouts; an id left at 0 makes the
                // matching findViewById return null.
                if (videoTitle == 0)
                    videoTitle = re.getIdentifier("slugsdkVideoTitle", "id", packName);
                if (backBtn == 0)
                    backBtn = re.getIdentifier("slugsdkVideoBackBtn", "id", packName);
                if (definitionList == 0)
                    definitionList = re.getIdentifier("slugsdkVideoDefinitionList", "id", packName);
                if (startPauseBtn == 0)
                    startPauseBtn = re.getIdentifier("slugsdkVideoStartPauseBtn", "id", packName);
                if (currentPlayTime == 0)
                    currentPlayTime = re.getIdentifier("slugsdkVideoCurrentPlayTime", "id", packName);
                if (totalTime == 0)
                    totalTime = re.getIdentifier("slugsdkVideoTotalTime", "id", packName);
                if (progressBar == 0)
                    progressBar = re.getIdentifier("slugsdkVideoProgressBar", "id", packName);
                if (definition == 0)
                    definition = re.getIdentifier("slugsdkVideoDefinition", "id", packName);
                if (fullScreenBtn == 0)
                    fullScreenBtn = re.getIdentifier("slugsdkVideoFullScreenBtn", "id", packName);
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
        }
    }

    /**
     * Returns true only when SlugNetWork reports exactly "WIFI" (the comparison is
     * case-sensitive). A null type or any exception gives false, so a failed check is treated as
     * non-Wi-Fi and leads to the notice path.
     */
    private boolean isWifi(Context context) {
        boolean wifi = false;
        try {
            String networkType = SlugNetWork.getNetworkType(context);
            if (networkType != null && networkType.equals("WIFI"))
                wifi = true;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return wifi;
    }

    /**
     * The weak reference is resolved at once, and the activity is then held in the context field
     * until release() clears it. Construction either opens the video right away or stops at the
     * non-Wi-Fi notice.
     */
    public VideoPlayerView(WeakReference<Activity> wrContext,
                           String vid, String title, boolean fullscreen,
                           VideoPlayerCallback callback) {
        super(wrContext.get());
        try {
            SlugLog.i(TAG, "new VideoPlayerView, vid:" + vid + "; title:"
                    + title);
            context = wrContext.get();
            currentVid = vid;
            currentTitle = title;
            this.callback = callback;
            setBackgroundColor(Color.BLACK);

            // The lock on the class keeps two constructors from interleaving while they copy the
            // seven shared drawables.
            synchronized (VideoPlayerView.class) {
                playDrawable = VideoInfo.playDrawable;
                pauseDrawable = VideoInfo.pauseDrawable;
                enterFullscreenDrawable = VideoInfo.enterFullscreenDrawable;
                exitFullscreenDrawable = VideoInfo.exitFullscreenDrawable;

                progressDrawable = VideoInfo.progressDrawable;
                loadingDrawable = VideoInfo.loadingDrawable;
                replayDrawable = VideoInfo.replayDrawable;
            }
            // The activity's decor view is kept so that release() can detach this view from it.
            decorView = (ViewGroup) this.context.getWindow().getDecorView();

            // fullscreen changes on each toggle, while isFullscreenBeforeSwitch keeps the mode the
            // view was built with.
            this.fullscreen = fullscreen;
            this.isFullscreenBeforeSwitch = fullscreen;

            // The SDK is initialized before any player is created, because initCustomMediaPlayer
            // may run later in this constructor.
            initSupperPlayer(context);

            replayBtn = new ImageView(context);
            replayBtn.setImageDrawable(replayDrawable);
            // The replay button covers three cases. After a playback error it reloads the stored
            // vid and title. With a built player it clicks the start/pause button, which resumes
            // playback, because the button is shown only while playback is paused or held. With no
            // player yet it is the consent tap on the notice: it records the consent for the whole
            // process, removes the tip and builds the player.
            replayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        replayBtn.setVisibility(View.INVISIBLE);
                        if (isPlayedFailed) {
                            reload(currentVid, currentTitle);
                        } else {
                            if (initedMediaPlayer)
                                startPauseBtn.performClick();
                            else {
                                allowAutoPlayInNoWifi = true;
                                playerTipsText.setVisibility(View.GONE);
                                removeView(playerTipsText);
                                initCustomMediaPlayer(currentVid, currentTitle);
                            }
                        }
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
            // An 80 dp square centered in the view. The video surface is later inserted at index
            // 0, so this button stays drawn above it.
            LayoutParams rbp = new LayoutParams(SlugUtil.dp2px(context, 80), SlugUtil.dp2px(context, 80));
            rbp.gravity = Gravity.CENTER;
            addView(replayBtn, rbp);
            replayBtn.setVisibility(View.INVISIBLE);
            // The view has not been laid out yet, so getWidth and getHeight log 0 here.
            SlugLog.i(TAG, "replayBtn position, leftMargin:" + rbp.leftMargin + ";topMargin:" + rbp.topMargin + "width:" + rbp.width + ";height:" + rbp.height + ";getwidth:" + replayBtn.getWidth() + ";getHeight:" + replayBtn.getHeight());

            // One TextView serves as both the non-Wi-Fi notice and, later, the playback-failure
            // message.
            playerTipsText = new TextView(context);
            playerTipsText.setTextColor(Color.rgb(0xE6, 0xE7, 0xE8));
            // Off Wi-Fi with no earlier consent, the replay button and the notice are shown and
            // the player is not created yet; otherwise playback setup starts at once.
            if (!isWifi(context) && !allowAutoPlayInNoWifi) {
                replayBtn.setVisibility(View.VISIBLE);
                playerTipsText.setVisibility(View.VISIBLE);
                playerTipsText.setText("当前非WIFI网络环境，继续观看需要消耗流量");
                playerTipsText.setTextSize(12f);
                playerTipsText.setGravity(Gravity.CENTER);
                playerTipsText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                LayoutParams playerTipsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                playerTipsParams.gravity = Gravity.CENTER;
                // With center gravity, a 70 dp top margin shifts the text down so it sits below
                // the centered replay button.
                playerTipsParams.topMargin = SlugUtil.dp2px(context, 70);
                addView(playerTipsText, playerTipsParams);
            } else {
                initCustomMediaPlayer(vid, title);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Reads the key, platform and source from SlugConfig. If the key or the source is empty, it
     * logs and skips both SDK initialization and platform registration, but the caller still goes
     * on to create a player.
     */
    private void initSupperPlayer(Context context) {
        try {
            SlugLog.i(TAG, "start initSupperPlayer");
            if (!initedSupperPlayer) {
                APP_KEY = SlugConfig.getInstance().getVideoKey();
                PLAT_FORM = SlugConfig.getInstance().getVideoPlatForm();
                STDFROM = SlugConfig.getInstance().getVideoStdForm();
                SlugLog.i(TAG, "start initSupperPlayer，PLAT_FORM：" + PLAT_FORM);

                if (SlugUtil.strIsEmpty(APP_KEY) ||
                        SlugUtil.strIsEmpty(STDFROM)) {
                    SlugLog.e(TAG, "video APP_KEY or STDFROM is empty");
                } else {
                    // The SDK is initialized first, then the platform info built from the package
                    // name and config values is registered with it.
                    SuperPlayerSDKMgr.initSDK(context, PLAT_FORM, null);

                    TVideoPlatformInfo older = new TVideoPlatformInfo.Builder().
                            pkgName(context.getPackageName()).
                            platform(PLAT_FORM).
                            sdtfrom(STDFROM).
                            appKey(APP_KEY).build();
                    SuperPlayerSDKMgr.registerTVideoPlatformInfo(older);
                }
            } else
                SlugLog.i(TAG, "SupperPlayer is inited");
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The spinner must exist before addMediaPlayer runs, because addMediaPlayer calls
     * startLoading, which posts the spinner's addition. The title bar is added only in fullscreen.
     * The flags are set afterwards, and isPlayingBeforePause is forced to true so the coming
     * prepare can start playback.
     */
    private void initCustomMediaPlayer(String vid, String videoName) {
        try {
            SlugLog.i(TAG, "start initCustomMediaPlayer");
            loading = new ProgressBar(context);
            loading.setIndeterminateDrawable(loadingDrawable);
            addMediaPlayer(vid, videoName);
            if (fullscreen)
                addPlayerTitle(videoName);
            initedMediaPlayer = true;

            isPlayingBeforePause = true;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Stops the progress tick first, so no tick reads the player after it is released. It then
     * mutes, stops and releases the player and removes every overlay. Next it resets the
     * definition state, detaches from the decor view and notifies the host. Last, it drops the
     * activity and clears every pending message on the handler, including the auto-hide and any
     * posted listener work.
     */
    public void release() {
        try {
            releasePlayTimeHandler();

            if (mediaPlayer != null) {
                mediaPlayer.setOutputMute(true);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (videoView != null) {
                removeView((View) videoView);
                videoView = null;
            }
            if (playerController != null) {
                removeView(playerController);
                playerController = null;
            }

            removeView(loading);
            loading = null;

            if (playerTitle != null) {
                removeView(playerTitle);
                playerTitle = null;
            }
            definitionList = null;
            if (playerDefinition != null) {
                removeView(playerDefinition);
                playerDefinition = null;
            }
            defnInfos = null;
            definitionItemAdapter = null;
            selectedPostion = -1;
            // Has no effect if this view is not a direct child of the decor view.
            decorView.removeView(this);
            if (callback != null)
                callback.onViewFinish();
            if (context != null)
                context = null;
            if (playTimeHandler != null)
                playTimeHandler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The control bar is pinned to the bottom with a 20 px margin (raw pixels, not dp), and the
     * five-second auto-hide is scheduled right after it is shown.
     */
    private void addPlayerUI(String videoName, boolean isWifi) {
        try {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.bottomMargin = 20;

            playerController = getPlayerUi(isWifi, videoName);
            addView(playerController, layoutParams);

            delayHideUi();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Inflates a fresh title bar on each call; both callers remove any earlier one first. The back
     * button closes the view if it was built fullscreen; otherwise it behaves like the fullscreen
     * button and returns to inline mode. The bar sits 32 px from the top.
     */
    private void addPlayerTitle(final String videoName) {
        try {
            playerTitle = (LinearLayout) LayoutInflater.from(context).inflate(VideoInfo.layoutPlayerTitle, null);
            TextView videoTitle = (TextView) playerTitle.findViewById(VideoInfo.videoTitle);
            videoTitle.setText(videoName);

            playerTitle.findViewById(VideoInfo.backBtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isFullscreenBeforeSwitch)
                            release();
                        else
                            fullScreenBtn.performClick();
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = 32;
            addView(playerTitle, layoutParams);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Shows or hides only the title text, not the back button. INVISIBLE keeps the text's space in
     * the layout. Without a title bar this does nothing.
     */
    public void setTitleVisible(boolean bVisible) {
        try {
            if (playerTitle != null) {
                TextView videoTitle = (TextView) playerTitle.findViewById(VideoInfo.videoTitle);
                int visible = bVisible ? View.VISIBLE : View.INVISIBLE;
                if (videoTitle != null)
                    videoTitle.setVisibility(visible);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Acts only when the view was built inline, is currently toggled to fullscreen and the given
     * value is nonzero. For example, built inline and toggled to fullscreen, orienChanged(90)
     * clicks the fullscreen button, so fullscreen becomes false and onSwitchMode(false) runs. A
     * value of 0 leaves everything as it is.
     */
    public void orienChanged(int orientation) {
        try {
            SlugLog.i(TAG, "orienChanged:" + orientation);
            if (!isFullscreenBeforeSwitch && fullscreen && orientation != 0)
                fullScreenBtn.performClick();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Does nothing until defnInfos has arrived. The first call builds the adapter and the panel
     * but leaves the panel INVISIBLE; it is right-aligned, full height, and 240 dp wide in
     * fullscreen or 160 dp wide inline, fixed at build time. Later calls refresh the list and make
     * the panel visible. So the first call, from the net-info update, only prepares the panel, and
     * a tap on the definition label then shows it.
     */
    private void addPlayerDefinition() {
        try {
            SlugLog.i(TAG, "start addPlayerDefinition");
            if (defnInfos != null) {
                if (playerDefinition != null && definitionList != null) {
                    SlugLog.i(TAG, "addPlayerDefinition notifyDataSetChanged" + defnInfos.toString() + ";selectedPostion:" + selectedPostion);
                    if (definitionItemAdapter != null) {
                        // notifyDataSetChanged only asks for a redraw, and the rows are built on a
                        // later layout pass, so the selection set on the next line is still picked
                        // up.
                        definitionItemAdapter.notifyDataSetChanged();
                        definitionItemAdapter.setSelectedItem(selectedPostion);
                    }
                    playerDefinition.setVisibility(View.VISIBLE);
                } else {
                    SlugLog.i(TAG, "addPlayerDefinition defnInfos" + defnInfos.toString());
                    definitionItemAdapter = new DefinitionItemAdapter(selectedPostion);
                    playerDefinition = (FrameLayout) LayoutInflater.from(context).inflate(VideoInfo.layoutPlayerDefinition, null);
                    playerDefinition.setVisibility(INVISIBLE);
                    definitionList = (ListView) playerDefinition.findViewById(VideoInfo.definitionList);
                    definitionList.setAdapter(definitionItemAdapter);
                    LayoutParams layoutParams = new LayoutParams(fullscreen ? SlugUtil.dp2px(context, 240) : SlugUtil.dp2px(context, 160), LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.RIGHT;
                    addView(playerDefinition, layoutParams);

                    definitionItemAdapter.setSelectedItem(selectedPostion);
                    // Switches the player to the tapped definition and sets the bar's label to the
                    // first two characters of its name. It then moves the highlight, hides the
                    // panel and sets isPlayingBeforePause. A name shorter than two characters
                    // makes substring throw; the error is logged and the remaining steps are
                    // skipped.
                    definitionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                TVideoNetInfo.DefinitionInfo def = defnInfos.get(position);
                                SlugLog.i(TAG, "getDefn:" + def.getDefn() + ";position:" + position);
                                mediaPlayer.switchDefinition(def.getDefn());
                                definition.setText(def.getDefnName().substring(0, 2));
                                selectedPostion = position;
                                definitionItemAdapter.setSelectedItem(position);
                                playerDefinition.setVisibility(View.INVISIBLE);
                                isPlayingBeforePause = true;
                            } catch (Exception ex) {
                                SlugLog.e(TAG, ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Only one hide can be pending at a time. A call while one is pending schedules nothing, so
     * taps do not extend the timer: a tap at t=0 hides the overlays at 5 s, and a second tap at
     * t=3 s changes nothing. The runnable clears its own field when it runs, so the next call
     * schedules a new hide.
     */
    private void delayHideUi() {
        try {
            if (hideUiRunnable == null) {
                hideUiRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playerController != null)
                                playerController.setVisibility(GONE);
                            if (playerTitle != null)
                                playerTitle.setVisibility(GONE);
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                        // Cleared even if hiding failed, so a later delayHideUi can schedule
                        // again.
                        hideUiRunnable = null;
                    }
                };
                playTimeHandler.postDelayed(hideUiRunnable, 5 * 1000);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The new vid and title are stored first, so a replay after a failure reloads this video. Any
     * failure tip is cleared. With no player built yet, the video opens only on Wi-Fi; off Wi-Fi
     * the notice stays and nothing changes. With a built player, all overlays and definition state
     * are torn down and the same player instance is reused.
     */
    public void reload(String vid, String videoName) {
        try {
            SlugLog.i(TAG, "reload, vid:" + vid + "; title:" + videoName);
            currentVid = vid;
            currentTitle = videoName;
            boolean isWifi = isWifi(context);
            if (isPlayedFailed) {
                playerTipsText.setVisibility(View.GONE);
                removeView(playerTipsText);
                isPlayedFailed = false;
            }
            if (!initedMediaPlayer) {
                if (isWifi) {
                    replayBtn.setVisibility(View.INVISIBLE);
                    playerTipsText.setVisibility(View.GONE);
                    removeView(playerTipsText);
                    initCustomMediaPlayer(vid, videoName);
                }
            } else {
                isPlayingBeforePause = true;
                // Restores the mode the view was built with, so the rebuilt control bar and title
                // bar match it.
                fullscreen = isFullscreenBeforeSwitch;
                isPlaying = false;
                releasePlayTimeHandler();

                if (playerController != null) {
                    removeView(playerController);
                    playerController = null;
                }

                // The spinner is removed but kept, because startLoading below adds it back.
                removeView(loading);

                if (playerTitle != null) {
                    removeView(playerTitle);
                    playerTitle = null;
                }

                definitionList = null;
                if (playerDefinition != null) {
                    removeView(playerDefinition);
                    playerDefinition = null;
                }

                defnInfos = null;
                definitionItemAdapter = null;
                selectedPostion = -1;
                // Lets the next net-info update build the definition panel again for the new
                // video.
                addedPlayerDefinition = false;
                replayBtn.setVisibility(View.INVISIBLE);
                // The player is muted while it is stopped and reset, reopened with new video info
                // for the new vid, and unmuted just before opening. Its listeners from
                // addMediaPlayer stay attached.
                if (mediaPlayer != null) {
                    mediaPlayer.setOutputMute(true);
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    SuperPlayerVideoInfo playerVideoInfo = SuperPlayerFactory.createVideoInfoForTVideo(PLAT_FORM, vid);
                    playerVideoInfo.setRequestDefinition(VIDEO_DEFINE);
                    startLoading();
                    mediaPlayer.setLoopback(true);
                    mediaPlayer.setOutputMute(false);
                    mediaPlayer.openMediaPlayer(context, playerVideoInfo, 0);
                }
                // Builds a fresh control bar, which rebinds startPauseBtn, the time labels, the
                // seek bar, the definition label and the fullscreen button to new views.
                addPlayerUI(videoName, isWifi);
                if (fullscreen)
                    addPlayerTitle(videoName);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Remembers whether playback was running and pauses through the start/pause button, so the
     * icon, the tick and the overlays change exactly as for a user tap.
     */
    public void pause() {
        try {
            if (!enterBackground) {
                isPlayingBeforePause = isPlaying;
                if (isPlayingBeforePause)
                    startPauseBtn.performClick();
                enterBackground = true;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Resumes only if playback was running at pause() time; isPlayingBeforePause may also have
     * been set by a definition switch or by a start from the button. The click then flips
     * isPlaying back on.
     */
    public void start() {
        try {
            if (enterBackground) {
                if (isPlayingBeforePause)
                    startPauseBtn.performClick();
                enterBackground = false;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The listeners are registered before openMediaPlayer, so no early callback is missed. The
     * video surface is added at index 0, beneath every overlay, and the control bar is added last.
     */
    public void addMediaPlayer(final String vid, final String videoName) {
        try {
            SlugLog.i(TAG, "start addMediaPlayer");
            final boolean isWifi = isWifi(context);
            videoView = SuperPlayerFactory.createPlayerVideoView(context);
            mediaPlayer = SuperPlayerFactory.createMediaPlayer(context, 1, videoView);
            mediaPlayer.setLoopback(true);
            // Runs on the handler's thread, as the posted runnables below do.
            mediaPlayer.setOnVideoPreparedListener(new ISuperPlayer.OnVideoPreparedListener() {
                @Override
                public void onVideoPrepared(ISuperPlayer iSuperPlayer) {
                    try {
                        SlugLog.i(TAG, "start onVideoPrepared");
                        // A prepare that arrives while the view is backgrounded takes the paused
                        // branch, so nothing starts and the replay button is shown. initedMediaPlayer is
                        // set only after addMediaPlayer returns, so a prepare reported before then
                        // takes the paused branch and shows the replay button.
                        {
                            // Both branches post to the handler, so the views are touched on that
                            // thread. The duration in milliseconds becomes the seek bar's maximum,
                            // so progress values and seeks are also in milliseconds. For example,
                            // 754000 ms is 754 s, which shows as "12:34".
                            if (!enterBackground && isPlayingBeforePause && initedMediaPlayer) {
                                mediaPlayer.start();
                                isPlaying = true;
                                playTimeHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            long totalPlayTime = mediaPlayer.getDurationMs();
                                            progressBar.setMax((int) totalPlayTime);
                                            totalTime.setText(String.format(TIME_FORMAT_WITHOUT_HOUR, (totalPlayTime / ONE_SECOND / 60), (totalPlayTime / ONE_SECOND) % 60));
                                            removeView(loading);
                                        } catch (Exception ex) {
                                            SlugLog.e(TAG, ex);
                                        }
                                    }
                                });
                                // The first progress update comes one second after playback
                                // starts.
                                startPlayTimeHandler();
                            } else {
                                // The held branch still fills in the duration and seek range, so
                                // the bar is ready when the replay tap starts playback. It also
                                // hides the overlays and shows the replay button.
                                playTimeHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            long totalPlayTime = mediaPlayer.getDurationMs();
                                            progressBar.setMax((int) totalPlayTime);
                                            totalTime.setText(String.format(TIME_FORMAT_WITHOUT_HOUR, totalPlayTime / ONE_SECOND / 60, (totalPlayTime / ONE_SECOND) % 60));
                                            removeView(loading);
                                            if (playerController != null)
                                                playerController.setVisibility(View.GONE);
                                            if (playerTitle != null)
                                                playerTitle.setVisibility(View.GONE);
                                            replayBtn.setVisibility(View.VISIBLE);
                                        } catch (Exception ex) {
                                            SlugLog.e(TAG, ex);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
            mediaPlayer.setOnInfoListener(new ISuperPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(ISuperPlayer mp, int what, long extra, long extra2, Object extraData) {
                    try {
                        // Player info codes: 112 shows the loading indicator, 105/111/113 hide it
                        switch (what) {
                            case 112:
                                startLoading();
                                break;
                            case 105:
                            case 111:
                            case 113:
                                finishLoading();
                                break;
                        }
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                    // Returns false for every code.
                    return false;
                }
            });
            mediaPlayer.setOnTVideoNetInfoUpdateListener(new ISuperPlayer.OnTVideoNetInfoListener() {
                @Override
                public void onTVideoNetInfoUpdate(ISuperPlayer iSuperPlayer, final TVideoNetInfo tVideoNetInfo) {
                    try {
                        SlugLog.i(TAG, "start onTVideoNetInfoUpdate");
                        // The list and the UI work below are posted to the handler, so they
                        // change on the thread that built this view.
                        playTimeHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // The list is replaced before the notify call, so the
                                        // adapter, which reads defnInfos directly, counts the new
                                        // entries.
                                        defnInfos = tVideoNetInfo.getDefinitionList();
                                        if (definitionItemAdapter != null)
                                            definitionItemAdapter.notifyDataSetChanged();
                                        TVideoNetInfo.DefinitionInfo definitionInfo = tVideoNetInfo.getCurrentDefinition();
                                        String defn = definitionInfo.getDefnName();
                                        // The label shows the first two characters of the current
                                        // definition's name; a shorter name throws, and the rest
                                        // of the update is logged and skipped.
                                        definition.setText(defn.substring(0, 2));
                                        definition.setVisibility(View.VISIBLE);
                                        if (defnInfos != null) {
                                            // The loop picks the last index whose name matches the
                                            // current one, ignoring case. If no entry matches,
                                            // selectedPostion keeps its earlier value.
                                            for (int i = 0; i < defnInfos.size(); i++) {
                                                TVideoNetInfo.DefinitionInfo def = defnInfos.get(i);
                                                if (def.getDefnName().equalsIgnoreCase(defn))
                                                    selectedPostion = i;
                                            }
                                        } else
                                            SlugLog.e(TAG, "defnInfos is null");
                                        SlugLog.i(TAG, "onTVideoNetInfoUpdate selectedPostion:" + selectedPostion);
                                        // The panel is built only on the first update after the
                                        // video is opened. Later updates refresh the list, the
                                        // label text and selectedPostion.
                                        if (!addedPlayerDefinition) {
                                            addedPlayerDefinition = true;
                                            addPlayerDefinition();
                                        }
                                    } catch (Exception ex) {
                                        SlugLog.e(TAG, "setOnTVideoNetInfoUpdateListener error:" + ex);
                                    }
                                }
                            }
                        );
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new ISuperPlayer.OnErrorListener() {
                @Override
                public boolean onError(ISuperPlayer iSuperPlayer, final int module, final int errorType, final int errorCode, final String extraInfo) {
                    // Tears down the playing UI on the handler's thread: the control bar, the
                    // spinner, the title bar and the definition panel. It then shows the replay
                    // button with the failure tip and sets isPlayedFailed, so the next replay tap
                    // reloads. The player itself is kept for reload to reuse.
                    playTimeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try { SlugLog.i(TAG, "module:" + module + ";errorType:" + errorType + ";errorCode:" + errorCode + ";extraInfo:" + extraInfo );
                                if (playerController != null) {
                                    removeView(playerController);
                                    playerController = null;
                                }
                                if (loading != null)
                                    removeView(loading);
                                if (playerTitle != null) {
                                    removeView(playerTitle);
                                    playerTitle = null;
                                }
                                definitionList = null;
                                if (playerDefinition != null) {
                                    removeView(playerDefinition);
                                    playerDefinition = null;
                                }
                                replayBtn.setVisibility(View.VISIBLE);
                                playerTipsText.setVisibility(View.VISIBLE);
                                playerTipsText.setText("播放失败，请重试");
                                playerTipsText.setTextSize(12f);
                                playerTipsText.setGravity(Gravity.CENTER);
                                playerTipsText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                LayoutParams playerTipsParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                playerTipsParams.gravity = Gravity.CENTER;
                                playerTipsParams.topMargin = SlugUtil.dp2px(context, 70);
                                addView(playerTipsText, playerTipsParams);
                                isPlayedFailed = true;
                            } catch (Exception ex) {
                                SlugLog.e(TAG, "setOnErrorListener:" + ex);
                            }
                        }
                    });
                    // Returns false for every error.
                    return false;
                }
            });
            SuperPlayerVideoInfo playerVideoInfo = SuperPlayerFactory.createVideoInfoForTVideo(PLAT_FORM, vid);
            playerVideoInfo.setRequestDefinition(VIDEO_DEFINE);
            startLoading();
            mediaPlayer.openMediaPlayer(context, playerVideoInfo, 0);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            // Index 0 puts the video surface behind the replay button, the tip text, the spinner
            // and the overlays added later.
            addView((View) videoView, 0, layoutParams);
            SlugLog.i(TAG, "videoView index:" + indexOfChild((View) videoView));
            ((View) videoView).setOnClickListener(new OnClickListener() {
                // A tap on the video while playback runs brings back the control bar and title
                // bar, schedules the hide and closes the definition panel. While playback is
                // paused or held the tap does nothing, and the replay button handles resuming.
                @Override
                public void onClick(View v) {
                    try {
                        if (isPlaying) {
                            if (playerController != null)
                                playerController.setVisibility(View.VISIBLE);
                            if (playerTitle != null)
                                playerTitle.setVisibility(View.VISIBLE);
                            delayHideUi();

                            if (playerDefinition != null)
                                playerDefinition.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
            addPlayerUI(videoName, isWifi);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The spinner is removed before it is added, so a spinner that is already shown is not added a
     * second time. Because the work is posted, it runs in order with the other posted view
     * changes.
     */
    private void startLoading() {
        try {
            SlugLog.i(TAG, "start startLoading");
            playTimeHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeView(loading);
                        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        addView(loading, layoutParams);
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Posted like startLoading, so a show followed by a hide runs in the order they were
     * requested.
     */
    private void finishLoading() {
        try {
            SlugLog.i(TAG, "start finishLoading");
            playTimeHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeView(loading);
                }
            });
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Cancels only the progress tick. The pending auto-hide and any posted listener work stay
     * queued.
     */
    private void releasePlayTimeHandler() {
        try {
            SlugLog.i(TAG, "start releasePlayTimeHandler");
            if (playTimeHandler != null && playTimeRunnable != null) {
                try {
                    playTimeHandler.removeCallbacks(playTimeRunnable);
                    playTimeRunnable = null;
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Any running tick is cancelled first, so repeated calls never run two tickers. The runnable
     * posts itself again every second until releasePlayTimeHandler removes it. For example, a
     * position of 65400 ms shows as "01:05" and sets the seek bar to 65400. If an exception is
     * thrown before the re-post, the ticking stops.
     */
    private void startPlayTimeHandler() {
        try {
            releasePlayTimeHandler();
            playTimeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentSeconds = mediaPlayer.getCurrentPositionMs();
                        currentPlayTime.setText(String.format(TIME_FORMAT_WITHOUT_HOUR, currentSeconds / ONE_SECOND / 60, (currentSeconds / ONE_SECOND) % 60));
                        progressBar.setProgress((int) currentSeconds);
                        playTimeHandler.postDelayed(this, ONE_SECOND);
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            };
            playTimeHandler.postDelayed(playTimeRunnable, ONE_SECOND);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The parent is read once, when this method is called. The hit rectangle is recomputed after
     * each layout of the button, so the enlarged area follows the button's bounds.
     */
    private void setTouchDelegate(final View view, final int expandTouchWidth) {
        try {
            SlugLog.i(TAG, "start setTouchDelegate");
            final View parentView = (View) view.getParent();
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        Rect rect = new Rect();
                        view.getHitRect(rect);
                        rect.top -= expandTouchWidth;
                        rect.bottom += expandTouchWidth;
                        rect.left -= expandTouchWidth;
                        rect.right += expandTouchWidth;
                        parentView.setTouchDelegate(new TouchDelegate(rect, view));
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Inflates a new control bar and rebinds the shared fields (start/pause, time labels, seek
     * bar, definition label, fullscreen button) to its views, so later code always targets the
     * newest bar. If wiring fails partway, the inner try still returns the inflated layout; null
     * is returned only if inflation itself fails. The button starts with the pause icon because
     * playback is expected to begin.
     */
    private LinearLayout getPlayerUi(boolean isWifi, final String videoName) {
        try {
            SlugLog.i(TAG, "start getPlayerUi");
            LinearLayout playerController;
            playerController = (LinearLayout) LayoutInflater.from(context).inflate(VideoInfo.layoutPlayerController, null);
            try {
                startPauseBtn = (ImageView) playerController.findViewById(VideoInfo.startPauseBtn);
                startPauseBtn.setImageDrawable(pauseDrawable);
                final LinearLayout finalPlayerController = playerController;
                // The branch follows isPlaying, which is flipped at the end. Pausing shows the
                // replay button, stops the tick and hides every overlay. Playing hides the replay
                // button, restarts the tick and sets isPlayingBeforePause, so a later background
                // and foreground cycle resumes.
                startPauseBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            SlugLog.i(TAG, "start startPauseBtn click");
                            if (isPlaying) {
                                replayBtn.setVisibility(View.VISIBLE);
                                mediaPlayer.pause();
                                startPauseBtn.setImageDrawable(playDrawable);
                                releasePlayTimeHandler();
                                if (finalPlayerController != null)
                                    finalPlayerController.setVisibility(View.GONE);
                                if (playerTitle != null)
                                    playerTitle.setVisibility(View.GONE);
                                if (playerDefinition != null)
                                    playerDefinition.setVisibility(View.GONE);
                            } else {
                                replayBtn.setVisibility(View.INVISIBLE);
                                mediaPlayer.start();
                                startPauseBtn.setImageDrawable(pauseDrawable);
                                startPlayTimeHandler();
                                isPlayingBeforePause = true;
                            }
                            isPlaying = !isPlaying;
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }
                });
                currentPlayTime = (TextView) playerController.findViewById(VideoInfo.currentPlayTime);
                totalTime = (TextView) playerController.findViewById(VideoInfo.totalTime);
                progressBar = (SeekBar) playerController.findViewById(VideoInfo.progressBar);
                progressBar.setThumb(progressDrawable);
                progressBar.setThumbOffset(0);
                // While the user drags, only the time label and the stored position change; the
                // seek is applied once, with the last position, when the finger lifts. For
                // example, a drag to 90500 ms shows "01:30" and then seeks to 90500.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            if (fromUser) {
                                currentPostion = progress;
                                currentPlayTime.setText(String.format(TIME_FORMAT_WITHOUT_HOUR, progress / ONE_SECOND / 60, (progress / ONE_SECOND) % 60));
                            }
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        try {
                            mediaPlayer.seekTo(currentPostion);
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }
                });
                progressBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false leaves the touch to the seek bar's own handling.
                        return false;
                    }
                });
                // A tap on the definition label hides the control bar and title bar, then builds
                // or shows the definition panel.
                definition = (TextView) playerController.findViewById(VideoInfo.definition);
                definition.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (VideoPlayerView.this.playerController != null)
                                VideoPlayerView.this.playerController.setVisibility(GONE);
                            if (playerTitle != null)
                                playerTitle.setVisibility(GONE);
                            addPlayerDefinition();
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }
                });
                fullScreenBtn = (ImageView) playerController.findViewById(VideoInfo.fullScreenBtn);
                // The icon matches the mode at the time the bar is built.
                if (fullscreen)
                    fullScreenBtn.setImageDrawable(exitFullscreenDrawable);
                else
                    fullScreenBtn.setImageDrawable(enterFullscreenDrawable);
                fullScreenBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            SlugLog.i(TAG, "start fullScreenBtn click");
                            // A view built fullscreen closes here. Otherwise the mode toggles:
                            // leaving fullscreen removes the title bar, entering it adds one, and
                            // the host then gets the new state.
                            if (isFullscreenBeforeSwitch)
                                release();
                            else {
                                if (fullscreen) {
                                    fullScreenBtn.setImageDrawable(enterFullscreenDrawable);
                                    if (playerTitle != null) {
                                        removeView(playerTitle);
                                        playerTitle = null;
                                    }
                                } else {
                                    fullScreenBtn.setImageDrawable(exitFullscreenDrawable);
                                    addPlayerTitle(videoName);
                                }
                                fullscreen = !fullscreen;
                                if (callback != null)
                                    callback.onSwitchMode(fullscreen);
                            }
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }
                });
                // Extends the hit area by 3 px on each side, so it is 6 px wider and taller, using
                // the button's bounds after each layout. A parent holds a single TouchDelegate, so
                // this replaces any delegate set on it before.
                setTouchDelegate(fullScreenBtn, 3);
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
            return playerController;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return null;
    }

    private class PositionParameter {
        public int leftMargin = 0;
        public int topMargin = 0;
        public int width = 0;
        public int height = 0;
    }

    /**
     * Reads the outer defnInfos on every call, so replacing that list and notifying is enough to
     * refresh the rows. selectedItem is the index drawn highlighted.
     */
    private class DefinitionItemAdapter extends BaseAdapter {
        private int padding = 0;
        private int textSize = 0;
        private int fullScreenTextSize = 0;
        private int selectedItem = 0;

        public DefinitionItemAdapter(int selectedItem) {
            try {
                // Vertical padding of 28 dp above and below each row's text.
                padding = SlugUtil.dp2px(context, 28);
                fullScreenTextSize = SlugUtil.dp2sp(context, 10);
                textSize = SlugUtil.dp2sp(context, 9);
                this.selectedItem = selectedItem;
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
        }

        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
        }

        @Override
        public int getCount() {
            // Returns 0 while defnInfos is null, so an adapter attached before any net-info update
            // shows an empty list.
            int ret = 0;
            try {
                SlugLog.i(TAG, "start getCount");
                if (defnInfos != null)
                    ret = defnInfos.size();
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
            return ret;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed, not the definition entry; the click handler
            // reads defnInfos by index instead.
            Object item = 0;
            try {
                item = position;
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row, and convertView is not reused.
            TextView tvDefinition = new TextView(context);
            try {
                tvDefinition.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                tvDefinition.setGravity(Gravity.CENTER);
                tvDefinition.setPadding(0, padding, 0, padding);
                TVideoNetInfo.DefinitionInfo def = defnInfos.get(position);
                String str = def.getDefnName();
                tvDefinition.setText(str);
                tvDefinition.setTextSize(14f);
                // The selected row is drawn blue and also writes the first two characters of its
                // name to the bar's definition label, so the label follows the selection whenever
                // the list redraws. Other rows are white.
                if (selectedItem == position) {
                    definition.setText(str.substring(0, 2));
                    tvDefinition.setTextColor(Color.rgb(0x55, 0x95, 0xff));
                } else {
                    tvDefinition.setTextColor(Color.rgb(0xff, 0xff, 0xff));
                }
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
            return tvDefinition;
        }
    }
}
