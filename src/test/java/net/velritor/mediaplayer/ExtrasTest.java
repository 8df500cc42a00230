/*
 * Checks the shusher and maracas players: each replays on a schedule, takes volume and repeat
 * changes and ends on stop. The service stops itself when the shusher stops with no main track,
 * but keeps running when a main track is loaded. deliverAtOnce hands the queued start intents
 * straight to onStartCommand, so two identical set calls land back to back before any looper work.
 * assertReplays follows a player through play, end and replay, letting real time and the looper
 * clock run together.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Jobs 10 and 11 of JOBS.md: the shusher and the maracas. */
public class ExtrasTest extends HostTest {

    /** Plays at once, ends after its length, then plays again after the repeat. */
    private void assertReplays(MediaPlayer player) throws InterruptedException {
        // Host gives every clip a 1000 ms duration, so the 2000 ms limits leave room for one clip
        // length plus the repeat gap before each change is seen.
        assertTrue(runUntil(player::isPlaying, 1000));
        assertTrue(runUntil(() -> !player.isPlaying(), 2000));
        assertTrue(runUntil(player::isPlaying, 2000));
    }

    /** Hands the started intents to the service back to back, before the main looper runs. */
    private void deliverAtOnce() {
        Intent intent;
        // getNextStartedService removes each intent from the queue, so the loop ends once every
        // queued intent has been handed over.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            host.service.onStartCommand(intent, 0, 0);
        }
        // This pump runs the looper work the two commands queued and delivers any intents the
        // service started meanwhile.
        host.pump();
    }

    @Test
    public void shusherReplaysAfterRepeatPlusLengthAndStopsTheServiceWhenAlone() throws Exception {
        js.setShusher(JavaOnlyMap.of("name", "shusher", "volume", "0.4", "repeat", "0.5"), cb, cb);
        // The second identical call, delivered before the looper runs, must still leave a single
        // player that replays.
        js.setShusher(JavaOnlyMap.of("name", "shusher", "volume", "0.4", "repeat", "0.5"), cb, cb);
        deliverAtOnce();
        MediaPlayer shusher = field(host.service, "shusherPlayer");
        assertReplays(shusher);
        assertEquals(0.4f, shadowOf(shusher).getLeftVolume(), 0f);
        js.setShusherVolume(0.9f, cb, cb);
        // The timer is captured before the repeat change; assertNotSame then shows that
        // setShusherRepeat puts a new timer object in place.
        Object timer = field(host.service, "shusherTimer");
        js.setShusherRepeat(3f, cb, cb);
        // One pump applies both the volume and the repeat changes.
        host.pump();
        assertEquals(0.9f, shadowOf(shusher).getLeftVolume(), 0f);
        assertNotSame(timer, field(host.service, "shusherTimer"));
        js.stopShusher(cb, cb);
        host.pump();
        assertEquals(State.END, shadowOf(shusher).getState());
        // No main track was loaded, so stopping the shusher stops the service.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void maracasRepeatAndStopButKeepTheServiceForAMainSound() throws Exception {
        // A non-numeric volume throws NumberFormatException in the caller, and the check below
        // shows no service intent was started, so parsing comes before the start.
        assertThrows(NumberFormatException.class, () ->
                js.setMaracas(JavaOnlyMap.of("name", "maracas", "volume", "loud", "repeat", "1"), cb, cb));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // A main track is loaded first, so this time stopping the extra player must leave the
        // service running.
        start("lullaby_one");
        js.setMaracas(JavaOnlyMap.of("name", "maracas", "volume", "0.3", "repeat", "0.5"), cb, cb);
        js.setMaracas(JavaOnlyMap.of("name", "maracas", "volume", "0.3", "repeat", "0.5"), cb, cb);
        deliverAtOnce();
        MediaPlayer maracas = field(host.service, "maracasPlayer");
        assertReplays(maracas);
        js.setMaracasVolume(0.6f, cb, cb);
        Object timer = field(host.service, "maracasTimer");
        js.setMaracasRepeat(3f, cb, cb);
        host.pump();
        assertEquals(0.6f, shadowOf(maracas).getLeftVolume(), 0f);
        assertNotSame(timer, field(host.service, "maracasTimer"));
        js.stopMaracas(cb, cb);
        host.pump();
        assertEquals(State.END, shadowOf(maracas).getState());
        assertFalse(shadowOf(host.service).isStoppedBySelf());
    }
}
