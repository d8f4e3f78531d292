/*
 * Robolectric tests that drive playerscreen and the floating-window service through their
 * handlers, touch events and lifecycle. They check the player, the music stream, the window
 * attributes and the view visibilities that result. Each test opens the screen with the same two
 * local clips, 2 s and 3 s long, so a clip is told apart by its duration. Player state is read
 * only after the player helper has idled the main looper until playback is ready. Swipes go
 * straight to the video box as a down event followed by one move.
 */
package com.lannotra.flashplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Resolves the clip against the directory the tests run in. The number in the file name is the
     * clip's length in seconds, which the tests check through getDuration.
     */
    static String video(int seconds) {
        return new File("src/test/resources/video" + seconds + ".mp4").getAbsolutePath();
    }

    /**
     * Builds the intent playerscreen reads: the path list, the index to start on, and the start
     * position as a String of milliseconds rather than a number. setup drives create, start and
     * resume.
     */
    static ActivityController<playerscreen> open(int index, String position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), playerscreen.class);
        intent.putExtra("all_paths", new ArrayList<>(Arrays.asList(video(2), video(3))));
        intent.putExtra("index", index);
        intent.putExtra("position", position);
        return Robolectric.buildActivity(playerscreen.class, intent).setup();
    }

    /**
     * Advances the paused main looper by virtual time, which runs queued messages, including the
     * player's callbacks.
     */
    static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The player in the view, once it has read its video. */
    static Player player(View root, int viewId) {
        Player player = ((PlayerView) root.findViewById(viewId)).getPlayer();
        // Polls up to 200 times in 10 ms steps, about 2 s of looper time. If the player never
        // becomes READY, the loop ends without error and the caller's assertions fail instead.
        for (int i = 0; i < 200 && player.getPlaybackState() != Player.STATE_READY; i++) {
            idle(10);
        }
        return player;
    }

    static Player player(playerscreen screen) {
        // Looks up the player through the decor view, so the same helper works on the floating
        // window's root.
        return player(screen.getWindow().getDecorView(), R.id.player_view);
    }

    static void touch(playerscreen screen, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and there is no meta state. The event is dispatched directly
        // to the box, not through the window's input pipeline.
        screen.findViewById(R.id.app_video_box).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Sends no ACTION_UP, so the gesture stays open and its indicator boxes can still be checked;
     * tests send UP themselves when they need the boxes hidden.
     */
    static void swipe(playerscreen screen, float x0, float y0, float x1, float y1) {
        touch(screen, MotionEvent.ACTION_DOWN, x0, y0);
        touch(screen, MotionEvent.ACTION_MOVE, x1, y1);
    }

    static String text(playerscreen screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    static int visibility(playerscreen screen, int viewId) {
        return screen.findViewById(viewId).getVisibility();
    }

    static int iconOf(playerscreen screen, int viewId) {
        // Reads the resource id the drawable was loaded from through Robolectric's shadow, so
        // icons can be compared as ids.
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensAndPlaysThePathAtIndexFromPosition() {
        // Index 1 picks the 3 s clip and "1000" asks for a start at 1 s. The upper bound of 1500
        // allows for the looper time spent waiting for READY.
        playerscreen screen = open(1, "1000").get();
        Player player = player(screen);
        assertEquals(3000, player.getDuration());
        assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() < 1500);
        assertTrue(player.getPlayWhenReady());
        assertTrue((screen.findViewById(R.id.player_view).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void previousAndNextPlayTheNeighbourAndStopAtTheEnds() {
        playerscreen screen = open(0, "0").get();
        // At index 0 there is no earlier clip, so the 2 s clip must stay; likewise, next at the
        // last index must keep the 3 s clip.
        screen.prevVideo(null);
        assertEquals(2000, player(screen).getDuration());
        screen.nextVideo(null);
        assertEquals(3000, player(screen).getDuration());
        screen.nextVideo(null);
        assertEquals(3000, player(screen).getDuration());
        screen.prevVideo(null);
        assertEquals(2000, player(screen).getDuration());
    }

    @Test
    public void lockHidesTheControllerAndIgnoresSwipesUntilUnlocked() {
        playerscreen screen = open(0, "0").get();
        PlayerView playerView = screen.findViewById(R.id.player_view);
        AudioManager audio = screen.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Locking must show the unlock overlay and hide the controller at once.
        screen.findViewById(R.id.lockBtn).performClick();
        assertEquals(View.VISIBLE, visibility(screen, R.id.llLock));
        assertFalse(playerView.isControllerVisible());

        // An upward swipe on this column raises the volume when unlocked, as the volume test
        // shows. While locked, both the level and its box must stay unchanged.
        swipe(screen, 300, 400, 300, 0);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.GONE, visibility(screen, R.id.app_video_volume_box));

        screen.findViewById(R.id.llLock).performClick();
        assertEquals(View.GONE, visibility(screen, R.id.llLock));
        assertEquals(2131099783, iconOf(screen, R.id.lockBtn));
        assertTrue(playerView.isControllerVisible());
    }

    @Test
    public void muteSilencesTheMusicAndUnmuteBringsItBack() {
        playerscreen screen = open(0, "0").get();
        AudioManager audio = screen.getSystemService(AudioManager.class);
        // Sets a known nonzero level, 6, so that unmute has a specific value to restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        screen.findViewById(R.id.volumnBtn).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2131099788, iconOf(screen, R.id.volumnBtn));
        screen.findViewById(R.id.volumnBtn).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2131099789, iconOf(screen, R.id.volumnBtn));
    }

    @Test
    public void rotateTurnsPortraitToLandscapeAndBack() {
        playerscreen screen = open(0, "0").get();
        screen.toggleOrientation(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // Robolectric does not switch configuration when an orientation is requested, so the
        // qualifier is changed by hand before the second toggle reads it.
        RuntimeEnvironment.setQualifiers("+land");
        screen.toggleOrientation(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void videoListIsBuiltOnceAndATapPlaysThatVideo() {
        playerscreen screen = open(1, "0").get();
        LinearLayout list = screen.findViewById(R.id.llsideList);
        // The first call builds and shows the list and closing hides it. The second call must
        // reuse the built rows, so two paths give two children, not four.
        screen.initVideosList(null);
        screen.findViewById(R.id.closeList).performClick();
        assertEquals(View.GONE, visibility(screen, R.id.llsideListouter));
        screen.initVideosList(null);
        assertEquals(View.VISIBLE, visibility(screen, R.id.llsideListouter));
        assertEquals(2, list.getChildCount());

        // Tapping row 0 must play the 2 s clip and close the list together with its close button.
        list.getChildAt(0).performClick();
        assertEquals(View.GONE, visibility(screen, R.id.llsideListouter));
        assertEquals(View.GONE, visibility(screen, R.id.closeList));
        assertEquals(2000, player(screen).getDuration());
    }

    @Test
    public void pinPlaysTheVideoInAFloatingWindowUntilClosed() {
        playerscreen screen = open(1, "1000").get();
        player(screen);
        // Pinning must finish the activity and hand playback to the service through a
        // started-service intent.
        screen.pinVideo(null);
        assertTrue(screen.isFinishing());

        Intent pinned = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records the started service but does not run it, so the service is built
        // from that intent and given one start command here.
        HDVPFloatWidgetService service = Robolectric.buildService(HDVPFloatWidgetService.class, pinned).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(service.getSystemService(WindowManager.class));
        // The floating view is the last view added through the window manager.
        View window = windows.getViews().get(windows.getViews().size() - 1);
        Player player = player(window, R.id.float_player_view);
        assertEquals(3000, player.getDuration());
        assertTrue(player.getCurrentPosition() >= 1000 && player.getPlayWhenReady());

        window.findViewById(R.id.float_close).performClick();
        assertFalse(windows.getViews().contains(window));
        // Closing releases the player, which returns it to IDLE, and the service stops itself.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void horizontalSwipeSeeksAndShowsTheJump() {
        playerscreen screen = open(1, "0").get();
        Player player = player(screen);
        // A 300 px move to the right gives a jump of +2s on the 3 s clip. The target text carries
        // the trailing slash and reads 00:02, and the total reads 00:03.
        swipe(screen, 10, 200, 310, 200);
        assertEquals(View.VISIBLE, visibility(screen, R.id.app_video_fastForward_box));
        assertEquals("+2s", text(screen, R.id.app_video_fastForward));
        assertEquals("00:02/", text(screen, R.id.app_video_fastForward_target));
        assertEquals("00:03", text(screen, R.id.app_video_fastForward_all));
        // Checked before any UP, so the seek must be applied during the move, not on release.
        assertTrue(player.getCurrentPosition() >= 700);
        touch(screen, MotionEvent.ACTION_UP, 310, 200);
        assertEquals(View.GONE, visibility(screen, R.id.app_video_fastForward_box));
    }

    @Test
    public void verticalSwipeOnTheRightSetsTheVolumeWithinItsRange() {
        playerscreen screen = open(0, "0").get();
        AudioManager audio = screen.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A 1000 px climb overshoots the whole range, so the volume must clamp at the stream
        // maximum and read 100%.
        swipe(screen, 300, 400, 300, -600);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", text(screen, R.id.app_video_volume));
        touch(screen, MotionEvent.ACTION_UP, 300, 0);
        assertEquals(View.GONE, visibility(screen, R.id.app_video_volume_box));

        // A new DOWN starts a fresh gesture, and a 1000 px drop must clamp at 0 and read off.
        swipe(screen, 300, 0, 300, 1000);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("off", text(screen, R.id.app_video_volume));
    }

    @Test
    public void verticalSwipeOnTheLeftSetsTheBrightness() {
        playerscreen screen = open(0, "0").get();
        // On the left column, a 400 px rise reaches full brightness. Window brightness is a
        // fraction from 0 to 1, so 1.0 reads 100%.
        swipe(screen, 50, 400, 50, 0);
        assertEquals(1.0f, screen.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("100%", text(screen, R.id.app_video_brightness));
        assertEquals(View.VISIBLE, visibility(screen, R.id.app_video_brightness_box));
    }

    @Test
    public void tapHidesAndShowsTheControllerWithTheSideControls() {
        playerscreen screen = open(0, "0").get();
        View box = screen.findViewById(R.id.app_video_box);
        int screenHeight = screen.getResources().getDisplayMetrics().heightPixels;
        // A down and an up at one point with no move count as a tap. The first tap hides both bars
        // and stretches the box to the full display height.
        touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
        touch(screen, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.ll_top_bar));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.linearLayout3));
        assertEquals(screenHeight, box.getLayoutParams().height);

        // After a second of looper time, the second tap brings the controls back and sets the box
        // to the display height divided by 1.08, truncated. For example, 1920 gives 1777.
        idle(1000);
        touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
        touch(screen, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, visibility(screen, R.id.linearLayout4));
        assertEquals((int) (screenHeight / 1.08), box.getLayoutParams().height);
    }

    @Test
    public void backLeavesTheScreen() {
        playerscreen screen = open(0, "0").get();
        // The on-screen back handler, not the system back key, must finish the activity.
        screen.onBackButtonPressed(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void positionSurvivesRecreation() {
        ActivityController<playerscreen> controller = open(1, "500");
        // Seeks after start so that the saved position, 2000, differs from the intent's 500.
        // Recreation must restore the saved position.
        player(controller.get()).seekTo(2000);
        controller.recreate();
        assertTrue(player(controller.get()).getCurrentPosition() >= 2000);
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.exoplayer2.util")
    public void playerIsReleasedOnStopAndComesBackOnStart() {
        ActivityController<playerscreen> controller = open(1, "0");
        Player before = player(controller.get());
        before.seekTo(1500);
        // Stopping must release the player, so the old instance reads IDLE.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, before.getPlaybackState());
        controller.start().resume();
        Player after = player(controller.get());
        // Start builds a new player that resumes at the remembered 1500 ms, and navigation must
        // act on that new instance.
        assertNotSame(before, after);
        assertTrue(after.getCurrentPosition() >= 1500);
        controller.get().prevVideo(null);
        assertEquals(2000, player(controller.get()).getDuration());
        // Android 6 and older release it on pause already, and it comes back on resume.
        ReflectionHelpers.setStaticField(Util.class, "SDK_INT", 23);
        // With SDK_INT at 23, a pause and resume alone must rebuild the player, and next must
        // still reach the 3 s clip through it.
        controller.pause().resume();
        controller.get().nextVideo(null);
        assertEquals(3000, player(controller.get()).getDuration());
    }
}
