/*
 * Checks that toasts are posted through a handler rather than shown at once, and that the debug
 * toast depends on the debuggable flag. It also checks that JSAStatefulMediaPlayer tracks the
 * platform player's states. Each player comes from player, which makes the shadow throw on any
 * call invalid in its state and logs every state change, buffering change and preparation into
 * changes. The tests then compare that log. setUp registers media for SONG with the shadow so that
 * preparation can complete.
 */
package nz.co.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.media.JSAStatefulMediaPlayer;
import nz.co.meldavia.android.media.JSAStatefulMediaPlayer.State;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Toasts and the stateful media player. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndToastTest {

    private static final String SONG = "https://example.com/briefing.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<String> changes = new ArrayList<String>();

    @Before
    public void setUp() {
        // Registers a 5000 ms duration and no preparation delay, so prepareAsync completes on the
        // next idle and getDuration returns 5000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A player whose platform part throws on a call its state forbids, recording its changes. */
    private JSAStatefulMediaPlayer player(JSAStatefulMediaPlayer player) {
        // With ASSERT, any call the shadow's state forbids throws, so a test passes only if the
        // wrapper holds such calls back.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.setOnStateChangeListener((mp, from, to) -> changes.add(from + ">" + to));
        player.setOnBufferingChangeListener((mp, buffering) -> changes.add("buffering " + buffering));
        player.setOnPreparedListener(mp -> changes.add("prepared"));
        return player;
    }

    @Test
    public void toastIsPostedAndShown() {
        JSAShowToastRunnable.show(app, ui, "Bookmark saved");
        // Nothing is shown until the main looper runs what show posted.
        assertEquals(0, ShadowToast.shownToastCount());
        idle();
        assertEquals("Bookmark saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugToastShowsOnlyInDebuggableBuild() {
        // Clearing the flag makes the app non-debuggable, so the first debug toast is dropped.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        JSAShowDebugToastRunnable.show(app, ui, "release");
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        JSAShowDebugToastRunnable.show(app, ui, "debug");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("debug", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerTracksStateAndReportsStateAndBufferingChanges() throws Exception {
        JSAStatefulMediaPlayer player = player(new JSAStatefulMediaPlayer());
        player.setDataSource(SONG);
        player.prepareAsync();
        idle();
        assertEquals(5000, player.getDuration());
        player.start();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // A second buffering start logs nothing, and pausing reports buffering as ended.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        player.pause();
        player.stop();
        player.release();
        assertEquals(State.END, player.getState());
        assertEquals(Arrays.asList("IDLE>INITIALIZED", "INITIALIZED>PREPARING", "PREPARING>PREPARED", "prepared", "PREPARED>STARTED",
                "buffering true", "STARTED>PAUSED", "buffering false", "PAUSED>STOPPED", "STOPPED>END"), changes);
    }

    @Test
    public void playerIgnoresCallsItsStateForbids() throws Exception {
        JSAStatefulMediaPlayer player = player(new JSAStatefulMediaPlayer());
        player.start();
        player.pause();
        player.stop();
        player.prepareAsync();
        player.seekTo(10);
        assertEquals(0, player.getDuration());
        // From IDLE every call is dropped: no state change, no exception from the shadow, and a
        // duration of 0.
        assertEquals(State.IDLE, player.getState());
        assertEquals(0, changes.size());

        player.setDataSource(SONG);
        player.prepareAsync();
        idle();
        player.setOnErrorListener((mp, what, extra) -> true);
        // The error listener returns true; afterwards start, seekTo and setVolume leave the player
        // in ERROR.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(State.ERROR, player.getState());
        player.start();
        player.seekTo(10);
        player.setVolume(1, 1);
        assertEquals(State.ERROR, player.getState());

        player.release();
        // After release the player stays in END: reset, setDataSource and start neither change its
        // state nor add to changes.
        player.reset();
        player.setDataSource(SONG);
        player.start();
        assertEquals(State.END, player.getState());
        assertEquals("PREPARED>ERROR", changes.get(changes.size() - 2));
        assertEquals("ERROR>END", changes.get(changes.size() - 1));
    }

    @Test
    public void nextPlayerStartedWhilePreparingStartsOncePrepared() throws Exception {
        JSAStatefulMediaPlayer player = player(new JSAStatefulMediaPlayer() {
            {
                // Set in an instance initializer, so the player is marked as a next player before
                // any listener or data source is set.
                setIsNextMediaPlayer(true);
            }
        });
        player.setDataSource(SONG);
        player.prepareAsync();
        player.start();
        // The wrapper reports STARTED at once while the platform player is still preparing; the
        // start reaches the platform player only once preparation ends on idle.
        assertEquals(State.STARTED, player.getState());
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // There is no "prepared" entry: for a next player the prepared listener is not called.
        assertEquals(Arrays.asList("IDLE>INITIALIZED", "INITIALIZED>PREPARING", "PREPARING>PREPARED", "PREPARED>STARTED"), changes);
    }
}
