package com.lannotra.flashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.Intent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    static String video(int seconds) {
        return new File("src/test/resources/video" + seconds + ".mp4").getAbsolutePath();
    }

    static playerscreen open(int index, String position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), playerscreen.class);
        intent.putExtra("all_paths", new ArrayList<>(Arrays.asList(video(2), video(3))));
        intent.putExtra("index", index);
        intent.putExtra("position", position);
        return Robolectric.buildActivity(playerscreen.class, intent).setup().get();
    }

    /** The screen's player, once it has read its video. */
    static Player player(playerscreen screen) {
        Player player = ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
        for (int i = 0; i < 200 && player.getPlaybackState() != Player.STATE_READY; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return player;
    }

    @Test
    public void opensAndPlaysThePathAtIndexFromPosition() {
        playerscreen screen = open(1, "1000");
        Player player = player(screen);
        assertEquals(3000, player.getDuration());
        assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() < 1500);
        assertTrue(player.getPlayWhenReady());
        assertTrue((screen.findViewById(R.id.player_view).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }
}
