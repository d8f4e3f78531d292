/*
 * Plays a list of video paths handed over in the launching intent with ExoPlayer, starting at a
 * given index and position, and turns touch drags on the video box into seeking, volume and
 * brightness changes. getIntentData fills the path list, index and start position, init binds the
 * views and wires the gesture detector and controller listener, and initializePlayer then builds
 * the player and prepares the current path. Lifecycle callbacks release and rebuild the player,
 * carrying position, window index and play-when-ready across through fields. Button handlers step
 * through the list, show a thumbnail side list, toggle lock, mute and orientation, or hand
 * playback to a floating-window service. Per-gesture baselines are shared between the slide
 * methods and reset by endGesture when the finger lifts.
 */
package com.lannotra.flashplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

public  class playerscreen extends AppCompatActivity {
    /**
     * Stream volume to restore: onVolumeSlide stores the last level it applied, toggleVolume
     * stores the level saved before muting, and unmuting sets the stream back to it.
     */
    int index = 0;
    private PlayerView playerView;


    private SimpleExoPlayer player;
    /**
     * These three are written by releasePlayer and read back by initializePlayer so a rebuilt
     * player resumes where the old one stopped.
     */
    private boolean playWhenReady = true;
    private int currentWindow;
    private long playbackPosition;

    private LinearLayout brightnessIcon;
    private LinearLayout volumeIcon;
    private TextView volumeText;
    private TextView brightnessText;
    private AudioManager audioManager;

    private LinearLayout llLeftControl;
    private LinearLayout llRightControl;
    private ImageView volumnImage;
    private LinearLayout llLock;
    private ImageView lockButton;
    private ImageView volumeButton;
    LinearLayout llSideList;
    LinearLayout llListOuter;
    LinearLayout closeList;
    /**
     * True until the side list has been inflated, so repeated opens reuse the same item views.
     */
    boolean firstListLoad;

    private int mMaxVolume;
    /**
     * The -1 values mean no baseline has been read for the current gesture; the slide methods
     * capture the starting level on the first move and endGesture puts -1 back.
     */
    private float brightness = -1;
    private int volume = -1;
    /**
     * Seek target shown in the overlay during a horizontal drag, in milliseconds.
     */
    private long newPosition = -1;
    private LinearLayout llTopBar;

    private View liveBox;
    LinearLayout fastForwardBox;
    /**
     * Read once in init; the width splits the screen into brightness (left) and volume (right)
     * halves, the height sizes the video box.
     */
    private int screenWidthPixels;
    private int screenHeightPixels;
    TextView videoFastAll;
    TextView videoFastTarget;
    TextView videoFastForward;
    private boolean isControllarVisible;
    private boolean isMute;
    private boolean isLocked;
    private ArrayList<String> address;
    Toast mToast;
    /**
     * Index into address of the item the player was last prepared with by initializePlayer,
     * prevVideo or nextVideo.
     */
    int arrayPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playerscreen);
        isControllarVisible = true;
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Must run before initializePlayer, which reads address and arrayPosition; a saved
        // position read afterwards overrides the one from the intent.
        getIntentData();
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getLong("position");
        }
        init();

        initializePlayer();
    }

    private void getIntentData() {
        Bundle intent = getIntent().getExtras();
        // Extras carry the path list under "all_paths", the start index as an Integer under
        // "index" and the start position as a String under "position".
        address = (ArrayList<String>) intent.getSerializable("all_paths");
        arrayPosition = (Integer) intent.getSerializable("index");
        String temp =(String) intent.getSerializable("position");
        if(temp!="0"){
            // Long.valueOf parses the string as milliseconds and throws NumberFormatException if
            // it is not a number.
            this.playbackPosition =Long.valueOf(temp);
        }
    }

    public void init() {
        isLocked = false;
        isMute = false;

        this.playerView = findViewById(R.id.player_view);
        llTopBar = findViewById(R.id.ll_top_bar);
        brightnessIcon = findViewById(R.id.app_video_brightness_box);
        volumeText = findViewById(R.id.app_video_volume);
        brightnessText = findViewById(R.id.app_video_brightness);
        volumeIcon = findViewById(R.id.app_video_volume_box);
        volumnImage = findViewById(R.id.app_video_volume_icon);
        lockButton = findViewById(R.id.lockBtn);
        volumeButton = findViewById(R.id.volumnBtn);
        llLeftControl = findViewById(R.id.linearLayout3);
        llRightControl = findViewById(R.id.linearLayout4);
        llLock = findViewById(R.id.llLock);
        llSideList = findViewById(R.id.llsideList);
        llListOuter = findViewById(R.id.llsideListouter);
        closeList = findViewById(R.id.closeList);
        firstListLoad = true;
        videoFastAll = findViewById(R.id.app_video_fastForward_all);
        videoFastTarget = findViewById(R.id.app_video_fastForward_target);
        videoFastForward = findViewById(R.id.app_video_fastForward);

        fastForwardBox = findViewById(R.id.app_video_fastForward_box);
        screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        screenHeightPixels = getResources().getDisplayMetrics().heightPixels;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The detector only sees events forwarded by the video box's touch listener below.
        final GestureDetector gestureDetector = new GestureDetector(this, new PlayerGestureListener());
        liveBox = findViewById(R.id.app_video_box);
        liveBox.setClickable(true);
        liveBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A consumed event (for example a single tap) stops here; otherwise a finger lift
                // ends the gesture, which hides the overlays and clears the baselines after a
                // drag. ACTION_MASK strips the pointer index bits from the action.
                if (gestureDetector.onTouchEvent(event))
                    return true;
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    endGesture();
                }
                return false;
            }
        });

        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {

                ViewGroup.LayoutParams layoutParams =liveBox.getLayoutParams();

                // While the controller shows, the box shrinks so it does not cover the controls,
                // e.g. a 1920 px screen gives 1777 px in portrait and a 1080 px screen gives 885
                // px in landscape; hidden, it takes the full screen height.
                if(visibility==View.VISIBLE){
                    if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
                        layoutParams.height=(int)(screenHeightPixels/1.08);
                    else
                        layoutParams.height=(int)(screenHeightPixels/1.22);
                    isControllarVisible = true;
                    llTopBar.setVisibility(View.VISIBLE);
                    llLeftControl.setVisibility(View.VISIBLE);
                    llRightControl.setVisibility(View.VISIBLE);
                }
                else{
                    layoutParams.height=screenHeightPixels;
                    isControllarVisible = false;
                    llTopBar.setVisibility(View.INVISIBLE);
                    llLeftControl.setVisibility(View.INVISIBLE);
                    llRightControl.setVisibility(View.INVISIBLE);
                }

            }
        });


    }

    /**
     * Stops at the first item; prepare with resetPosition true starts the previous path from zero.
     */
    public void prevVideo(View view) {
        if (arrayPosition > 0) {
            arrayPosition -= 1;
            player.prepare(buildMediaSource(Uri.parse(address.get(arrayPosition))), true, false);
        }
    }

    /**
     * Stops at the last item, so arrayPosition stays within address.
     */
    public void nextVideo(View view) {
        if (arrayPosition + 1 < address.size()) {
            arrayPosition += 1;
            player.prepare(buildMediaSource(Uri.parse(address.get(arrayPosition))), true, false);
        }
    }

    /**
     * While locked, onScroll ignores drags and a single tap can hide the controller but not show
     * it; the llLock overlay stays visible until unlocked.
     */
    public void toggleLock(View view) {
        Log.v("toggle_lock", "lock_toggle");
        if (isLocked) {
            isLocked = false;
            llLock.setVisibility(View.GONE);
            lockButton.setImageURI(Uri.parse("android.resource://com.example.videoplayer/2131099783"));
            playerView.showController();
        } else {
            isLocked = true;
            llLock.setVisibility(View.VISIBLE);
            playerView.hideController();
        }

    }

    /**
     * Muting first saves the current level into index, then sets the stream to 0; the flags
     * argument 0 shows no system volume panel.
     */
    public void toggleVolume(View view) {
        if (isMute) {
            isMute = false;
            volumeButton.setImageURI(Uri.parse("android.resource://com.example.videoplayer/2131099789"));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        } else {
            isMute = true;
            index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeButton.setImageURI(Uri.parse("android.resource://com.example.videoplayer/2131099788"));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Requests the opposite of the current configuration's orientation.
     */
    public void toggleOrientation(View view) {
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         }
        else  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The list container and close button are shown on every call, but the thumbnails are built
     * only on the first one, one item per path.
     */
    public void initVideosList(View view) {
        llListOuter.setVisibility(View.VISIBLE);
        closeList.setVisibility(View.VISIBLE);

        if(firstListLoad){
            firstListLoad = false;
            LayoutInflater inflater =(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < address.size(); ++i) {
                final int pos = i;
                View v=inflater.inflate(R.layout.basic_videoitem_view, null);

                ImageView imageView = v.findViewById(R.id.iv_image);
                // Glide loads a preview image straight from the path string into the item's image
                // view.
                Glide
                        .with(this)
                        .load(address.get(i))
                        .skipMemoryCache(false)
                        .into(imageView);
                // pos is a final copy of the loop index so each listener prepares its own path
                // from the start.
                imageView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        llListOuter.setVisibility(View.GONE);
                        closeList.setVisibility(View.GONE);
                        player.prepare(buildMediaSource(Uri.parse(address.get(pos))), true, false);
                    } } );

                llSideList.addView(v);
            }
        }
    }

    public void closeList(View view) {
        llListOuter.setVisibility(View.GONE);
        closeList.setVisibility(View.GONE);

    }

    /**
     * Passes the path list, current index and current position in milliseconds to the
     * floating-window service, then leaves this screen; onStop then releases the player here.
     */
    public void pinVideo(View view) {
        Intent i=new Intent(this, HDVPFloatWidgetService.class);
        i.putExtra( "address", address);
        i.putExtra( "index", arrayPosition);
        i.putExtra( "position", player.getCurrentPosition());
        startService(i);
        onBackPressed();
    }

    /**
     * onDown marks the start of a gesture so the first onScroll of each drag fixes its mode (seek,
     * volume or brightness) for the rest of that drag.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * 是否是按下的标识，默认为其他动作，true为按下标识，false为其他动作
         */
        private boolean firstTouch;
        /**
         * 是否是快进
         */
        private boolean toSeek;
        /**
         * 是否是音量控制
         */
        private boolean volumeControl;

        /**
         * 按下
         */
        @Override
        public boolean onDown(MotionEvent e) {
            firstTouch = true;
            return super.onDown(e);
        }

        /**
         * 滑动
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float mOldX = e1.getX();
            // Deltas run from the gesture's start point e1, not the previous event, so each call
            // passes the total drag so far; the slide methods add it to the baseline taken at the
            // start.
            float deltaY = e1.getY() - e2.getY();
            float deltaX = e1.getX() - e2.getX();
            boolean rightFastForward = false;
            if (deltaX < 0.0F) {
                rightFastForward = true;
            }
            if(!isLocked){
                if(firstTouch) {
                    // The first scroll step's own distances pick horizontal seeking over vertical
                    // control, and a drag that began right of the screen's middle controls volume.
                    toSeek = Math.abs(distanceX) >= Math.abs(distanceY);
                    volumeControl = mOldX > screenWidthPixels * 0.5f;
                    firstTouch = false;
                }

                if(toSeek) {
                    // Negated so a rightward drag is positive, e.g. 250 px right on a 1000 px wide
                    // view gives 0.25.
                    onProgressSlide(-deltaX / playerView.getWidth(), rightFastForward);
                } else {
                    // Start Y minus current Y, so an upward drag gives a positive fraction and
                    // raises the level.
                    float percent = deltaY / playerView.getHeight();
                    if (volumeControl) {
                        onVolumeSlide(percent);
                    } else {
                        onBrightnessSlide(percent);
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * 单击
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap toggles the controller; when locked, the controller can only be hidden.
            if (isControllarVisible) {
                playerView.hideController();
            } else {
                if(!isLocked)playerView.showController();
            }
            return true;
        }
    }

    /**
     * Putting -1 back forces the next drag to read fresh starting values instead of adding to the
     * old ones.
     */
    private void endGesture() {
        volume = -1;
        brightness = -1f;
        volumeIcon.setVisibility(View.GONE);
        brightnessIcon.setVisibility(View.GONE);
        fastForwardBox.setVisibility(View.GONE);
    }

    /**
     * 滑动改变声音大小
     *
     */
    private void onVolumeSlide(float percent) {
        // Baseline read once per drag. Example with a maximum of 15 and a baseline of 6: percent
        // 0.4 gives 6 + 6 = 12; percent -0.5 gives -7 + 6 = -1, clamped to 0.
        if (volume == -1) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0){volume = 0;}
        }

        index = (int) (percent * mMaxVolume) + volume;
        if (index > mMaxVolume) {
            index = mMaxVolume;
        }else if (index < 0) {
            index = 0;
        }

        // 变更声音
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 计算百分比
        int i = (int) (index * 1.0 / mMaxVolume * 100);
        // With level 12 of 15 the text is "80%"; level 0 shows "off".
        String s = i + "%";
        if (i == 0) {s = "off";}

        // The icon image is swapped only for 0% and for 1–9%; other levels leave it unchanged.
        if (i == 0) {
            ((ImageView) volumeIcon.getChildAt( 0 )).setImageURI(Uri.parse("android.resource://com.example.videoplayer/2131099788"));
        }
        if (i < 10 && i > 0) {
            ((ImageView) volumeIcon.getChildAt( 0 )).setImageURI(Uri.parse("android.resource://com.example.videoplayer/2131099789"));
        }
        // 显示
        volumeText.setText(s);
        volumeIcon.setVisibility(View.VISIBLE);
    }

    /**
     * 滑动改变播放进度
     * @param percent
     * @param forward 快进与快退
     */
    private void onProgressSlide(float percent, boolean forward) {
        // The step is capped at 100 seconds or the time left. Example: position 30000, duration
        // 600000, percent 0.25 gives delta 25000 and target 55000, shown as "+25s", "00:55/" and
        // "10:00".
        long position = player.getCurrentPosition();
        long duration = player.getDuration();

        long deltaMax = Math.min(100000, duration - position);
        long delta = (long) (deltaMax * percent);
        newPosition = delta + position;
        // Past the end the target and the seek base become the duration; below zero the shown
        // delta becomes the whole way back to 0.
        if (newPosition > duration) {
            newPosition = duration;
            position = duration;
        } else if (newPosition <= 0) {
            newPosition = 0;
            delta = -position;
            position = 0;
        }
        // Whole seconds truncated toward zero, e.g. -2500 ms shows "-2s".
        int showDelta = (int) delta / 1000;
        String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;
        fastForwardBox.setVisibility(View.VISIBLE);
        videoFastForward.setText(text + "s");
        videoFastTarget.setText(generateTime(newPosition) + "/");
        videoFastAll.setText(generateTime(duration));
        // The actual seek moves 700 ms from the current position in the drag direction on each
        // scroll event; newPosition and delta only feed the overlay text.
        player.seekTo(forward?position+700:position-700);
    }

    /**
     * 将毫秒数格式化为"##:##"的时间
     *
     */
    private String generateTime(long time) {
        // Example: 3725000 ms is 3725 s, giving "01:02:05"; under an hour the hours are dropped,
        // so 55000 ms gives "00:55".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 滑动改变亮度
     *
     * @param percent 百分比
     */
    private void onBrightnessSlide(float percent) {
        if (brightness < 0) {
            // The window reports a negative brightness when it has no override, so that case
            // starts from half brightness; small positive values are raised to 0.01.
            brightness = getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            if (brightness < 0.01f)
                brightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);

        brightnessIcon.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        // Example: baseline 0.5 with percent 0.3 gives 0.8, shown as "80%"; percent 0.7 would give
        // 1.2 and is clamped to 1.0.
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;

        brightnessText.setText((int) (lpa.screenBrightness * 100) + "%");
        // Once set, the override is what the next drag reads as its baseline.
        getWindow().setAttributes(lpa);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Uses the live position while a player exists, otherwise the value kept by
            // releasePlayer; onCreate reads it back under "position".
            if (player != null) {
                playbackPosition = player.getCurrentPosition();
            }
            outState.putLong("position", playbackPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop; at 23 and below it is built in
        // onResume and released in onPause. onStop releases on every level, which is a no-op when
        // onPause already did it.
        if (Util.SDK_INT > 23) {
            if (player == null) initializePlayer();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume because the system bars can come back while the activity is in
        // the background.
        hideSystemUi();
        if (Util.SDK_INT <= 23 && player == null) initializePlayer();
        if ((Util.SDK_INT > 23)) {
            if (player != null) {

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
            releasePlayer();
    }


    private void initializePlayer() {
        if (player == null) {
            // The player is built only when none exists; the seek here restores window and
            // position from before a release.
            player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(new DefaultTrackSelector(this)).setLoadControl(new DefaultLoadControl()).build();
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);

        }
        MediaSource mediaSource = buildMediaSource(Uri.parse(address.get(arrayPosition)));
        // resetPosition true drops any earlier seek, so the saved position is applied again after
        // prepare.
        player.prepare(mediaSource, true, false);
        if (player != null)
            player.seekTo(playbackPosition);
    }

    private void releasePlayer() {
        if (player != null) {
            // State is captured before release so the next initializePlayer resumes from the same
            // point.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // A progressive source plays a single media file; DefaultDataSourceFactory resolves file,
        // content and http URIs, sending "ua" as the user agent.
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, "ua")).createMediaSource(uri);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars, which return briefly on a
        // swipe from the edge.
        playerView.setSystemUiVisibility(PlayerView.SYSTEM_UI_FLAG_LOW_PROFILE
                | PlayerView.SYSTEM_UI_FLAG_FULLSCREEN
                | PlayerView.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | PlayerView.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | PlayerView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | PlayerView.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Click handler from the layout that performs the default back action.
     */
    public void onBackButtonPressed(View view) {
        super.onBackPressed();
    }
}
