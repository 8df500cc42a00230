/*
 * Checks how the main tracks play, pause, resume, stop and move on, together with the notification
 * layouts for playing, paused and idle. Tracks play through DualMediaPlayer, which holds a current
 * and a next MediaPlayer, and the tests reach both by reflection. Host gives every clip a 1000 ms
 * duration, so advancing the looper 1000 ms ends a clip. Where the service chooses between telling
 * JS and acting itself, the tests switch Host between foreground and background.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

/** Jobs 4, 5, 7-9, 16 and 20 of JOBS.md, with the notification's playing, paused and idle layouts. */
public class PlaybackTest extends HostTest {

    @Test
    public void addSoundLoopsTheTrackFadingInAndJoinsAPause() throws Exception {
        start("lullaby_one", "lullaby_two");
        // Waits until the track's fade timer has finished before reading its volume.
        assertTrue(runUntil(() -> track("lullaby_one").getTimer() == null, 2000));
        MediaPlayer player = current("lullaby_one");
        assertTrue(player.isPlaying());
        // The player's source is the raw resource with the track's name.
        assertEquals("lullaby_one", host.getResources().getResourceEntryName(shadowOf(player).getSourceResId()));
        // The volume is checked within 0.03 of the requested 0.5.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.03f);
        // Playing with looping on gives four slots: pause, stop and two blanks.
        assertEquals(List.of("pause", "stop", "blank", "blank"), icons());
        // The last added name and volume are saved, which is what the restart test in ModuleTest
        // reads back.
        assertEquals("lullaby_one", prefs().getString("name", null));
        assertEquals(0.5f, prefs().getFloat("volume", 0f), 0f);
        js.pauseSounds(cb, cb);
        // A track added while paused joins the pause and stays MODE_PAUSED instead of playing.
        js.addSound("lullaby_two", 0.5f, cb, cb);
        host.pump();
        assertEquals(PlayerMode.MODE_PAUSED, track("lullaby_two").getState());
        assertFalse(current("lullaby_two").isPlaying());
    }

    @Test
    public void removeSoundReleasesTheTrackAndIgnoresUnknownNames() {
        start("lullaby_one");
        MediaPlayer player = current("lullaby_one");
        Notification before = host.notification();
        js.removeSound("lullaby_nine", cb, cb);
        host.pump();
        // An unknown name leaves the same Notification object in place, so nothing was posted
        // again.
        assertSame(before, host.notification());
        js.removeSound("lullaby_one", cb, cb);
        host.pump();
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(PlayerMode.MODE_DEFAULT, track("lullaby_one").getState());
        // Once the only track is removed the idle layout shows three blanks and close.
        assertEquals(List.of("blank", "blank", "blank", "close"), icons());
    }

    @Test
    public void pauseShowsPlayAndStop() {
        start("lullaby_one");
        js.pauseSounds(cb, cb);
        host.pump();
        assertFalse(current("lullaby_one").isPlaying());
        assertEquals(List.of("playerStatus {status=pause}"), host.events);
        assertEquals(List.of("play", "stop", "blank", "blank"), icons());
    }

    @Test
    public void resumePlaysThePausedTracks() {
        start("lullaby_one");
        js.pauseSounds(cb, cb);
        js.resumeSounds(cb, cb);
        host.pump();
        assertTrue(current("lullaby_one").isPlaying());
        // Index 1 follows the pause event at index 0.
        assertEquals("playerStatus {status=play}", host.events.get(1));
    }

    @Test
    public void stopEndsEveryPlayerAndTheService() {
        start("lullaby_one");
        MediaPlayer player = current("lullaby_one");
        js.setShusher(JavaOnlyMap.of("name", "shusher", "volume", "0.5", "repeat", "1"), cb, cb);
        js.setMaracas(JavaOnlyMap.of("name", "maracas", "volume", "0.5", "repeat", "1"), cb, cb);
        host.pump();
        MediaPlayer shusher = field(host.service, "shusherPlayer");
        MediaPlayer maracas = field(host.service, "maracasPlayer");
        js.stopSounds(cb, cb);
        host.pump();
        for (MediaPlayer each : List.of(player, shusher, maracas)) {
            assertEquals(State.END, shadowOf(each).getState());
        }
        assertEquals(List.of("playerStatus {status=stop}"), host.events);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        // The service also leaves the foreground, not just stops itself.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void loopingOffShowsPrevAndNextAndOnNextReplaysTheTrack() {
        start("lullaby_one", "lullaby_two");
        js.setLoop(false, cb, cb);
        host.pump();
        // With looping off, prev and next take the last two slots.
        assertEquals(List.of("pause", "stop", "prev", "next"), icons());
        js.setLoop(true, cb, cb);
        host.setForeground(false);
        MediaPlayer before = current("lullaby_one");
        // With looping back on and the app in the background, next replays the same track on a new
        // player and ends the old one.
        send("next");
        assertEquals("lullaby_one", field(PlayerService.class, "currentSound"));
        assertEquals(State.END, shadowOf(before).getState());
        assertTrue(current("lullaby_one").isPlaying());
    }

    @Test
    public void trackEndTellsJsInTheForegroundAndPlaysTheNextInTheBackground() throws Exception {
        start("lullaby_one", "lullaby_two", "lullaby_three");
        assertTrue(runUntil(() -> track("lullaby_one").getTimer() == null, 2000));
        float volume = shadowOf(current("lullaby_one")).getLeftVolume();
        // The DualMediaPlayer's next player is read before the clip ends, so its identity can be
        // compared afterwards.
        MediaPlayer next = field(track("lullaby_one").getPlayer(), "next");
        idleFor(1000);
        // In the foreground a track end is only reported to JS as playEnded, and the same track
        // carries on through the next player at the same volume.
        assertEquals(List.of("playEnded {}"), host.events);
        assertSame(next, current("lullaby_one"));
        assertEquals(volume, shadowOf(next).getLeftVolume(), 0f);
        host.setForeground(false);
        js.setLoop(false, cb, cb);
        js.addSound("lullaby_two", 0.5f, cb, cb);
        host.pump();
        // With looping off and the app in the background, the end of lullaby_two moves the service
        // on to lullaby_three by itself.
        idleFor(1000);
        assertEquals("lullaby_three", field(PlayerService.class, "currentSound"));
        assertTrue(current("lullaby_three").isPlaying());
    }
}
