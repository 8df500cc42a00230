/*
 * Checks the sleep timer: its countdown events and notification text, its end, which fades and
 * ends every player and closes the app, its rejection of non-numeric input and its cancellation.
 * The helper setTimer clears earlier events, sets the timer and waits in real time for the first
 * countdown event, so each check starts one second into the countdown.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

/** Jobs 12 and 13 of JOBS.md: the sleep timer, its countdown text and its fade. */
public class TimerTest extends HostTest {

    private void setTimer(String seconds) throws InterruptedException {
        host.events.clear();
        js.setTimer(seconds, cb, cb);
        host.pump();
        // The first update reports one second less than was set: "10" waits for Remaining=9.
        // parseLong also fails here on non-numeric input.
        assertTrue(runUntil(() -> host.events.contains("timerUpdate {Remaining=" + (Long.parseLong(seconds) - 1) + "}"), 2000));
    }

    @Test
    public void sleepTimerCountsDownFadesTheTracksAndClosesTheApp() throws Exception {
        start("lullaby_one");
        js.setShusher(JavaOnlyMap.of("name", "shusher", "volume", "0.5", "repeat", "1"), cb, cb);
        js.setMaracas(JavaOnlyMap.of("name", "maracas", "volume", "0.5", "repeat", "1"), cb, cb);
        host.pump();
        MediaPlayer shusher = field(host.service, "shusherPlayer");
        MediaPlayer maracas = field(host.service, "maracasPlayer");
        setTimer("10");
        // The text is hours, minutes and seconds padded to two digits: 9 seconds reads 00:00:09.
        assertEquals("00:00:09", text());
        // The 11000 ms limit covers the 10 second countdown and the end work after it.
        assertTrue(runUntil(() -> shadowOf(host.service).isStoppedBySelf(), 11000));
        assertEquals(State.END, shadowOf(current("lullaby_one")).getState());
        assertEquals(State.END, shadowOf(shusher).getState());
        assertEquals(State.END, shadowOf(maracas).getState());
        assertTrue(host.events.contains("timerUpdate {Remaining=0}"));
        // closeApp is the last event, after the final Remaining=0 update.
        assertEquals("closeApp {}", lastEvent());
    }

    @Test
    public void nonNumericTimerThrowsBeforeAnythingIsSent() {
        assertThrows(NumberFormatException.class, () -> js.setTimer("ten", cb, cb));
        // Nothing was started, so the string is parsed before any intent goes out.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void countdownTextIsPaddedAndHoursDoNotWrap() throws Exception {
        start("lullaby_one");
        setTimer("3726");
        // 3726 seconds gives a first update of 3725, which is 1 hour, 2 minutes and 5 seconds.
        assertEquals("01:02:05", text());
        setTimer("360001");
        // 360001 gives a first update of 360000, which is exactly 100 hours; the hours field grows
        // to three digits and does not wrap.
        assertEquals("100:00:00", text());
    }

    @Test
    public void stopTimerStopsTheCountdownAndClearsItsText() throws Exception {
        start("lullaby_one");
        setTimer("60");
        js.stopTimer(cb, cb);
        host.pump();
        assertEquals("stopTimer {}", lastEvent());
        // Stopping also empties the countdown text.
        assertEquals("", text());
        host.events.clear();
        // Sleeping for more than one tick with no events shows the countdown thread is really
        // stopped.
        Thread.sleep(1100);
        host.pump();
        assertEquals(List.of(), host.events);
    }

    @Test
    public void removingATrackDuringTheFadeEndsItsFade() throws Exception {
        start("lullaby_one");
        setTimer("10");
        js.removeSound("lullaby_one", cb, cb);
        host.pump();
        // After the track is removed, advancing the looper 750 ms leaves its player in END.
        idleFor(750);
        assertEquals(State.END, shadowOf(current("lullaby_one")).getState());
    }
}
