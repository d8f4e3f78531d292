/*
 * Shows a video from a list of paths in a small overlay window, starting at the index and position
 * passed in the start intent. Each start command first tears down any window and player left from
 * an earlier start. It then inflates the layout, adds it as an application overlay, builds a
 * player, binds it to the view and starts playback. The window view and the player are shared
 * state that closeWindow clears together, whether from the close button, a new start or onDestroy.
 */
package com.lannotra.flashplayer;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;

/**
 * Plays the video that playerscreen pinned in a small floating window.
 */
public class HDVPFloatWidgetService extends Service {
    private WindowManager windowManager;
    /**
     * closeWindow treats a non-null view as meaning both the window and the player exist, and it
     * clears both.
     */
    private View floatView;
    private SimpleExoPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: binding returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<String> address = (ArrayList<String>) intent.getSerializableExtra("address");
        int index = intent.getIntExtra("index", 0);
        long position = intent.getLongExtra("position", 0);
        // Runs before the new window is built, so a second pin replaces the first window instead
        // of leaving it and its player running.
        closeWindow();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatView = LayoutInflater.from(this).inflate(R.layout.float_widget, null);
        // A wrap-content overlay that never takes focus, so key input keeps going to the windows
        // beneath it. TYPE_APPLICATION_OVERLAY needs API 26 and the overlay permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager.addView(floatView, params);

        player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(new DefaultTrackSelector(this)).setLoadControl(new DefaultLoadControl()).build();
        ((PlayerView) floatView.findViewById(R.id.float_player_view)).setPlayer(player);
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, "ua")).createMediaSource(Uri.parse(address.get(index)));
        // Prepares with reset position and kept state, then seeks, so the requested position
        // applies to the new source.
        player.prepare(mediaSource, true, false);
        player.seekTo(position);
        player.setPlayWhenReady(true);

        floatView.findViewById(R.id.float_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
                stopSelf();
            }
        });
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void closeWindow() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeWindow();
    }
}
