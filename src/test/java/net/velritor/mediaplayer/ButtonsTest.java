/*
 * Drives the notification's action buttons through Host and checks the icon layouts, the JS events
 * and the player state that result. press finds a button by the icon name that icons() reports,
 * fires its PendingIntent and pumps Host so the service handles the started intent before the next
 * assertion. current() reads the service's static currentSound by reflection. Each test calls
 * start first, so a notification exists before any button is looked up.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

/** Jobs 18 and 19 of JOBS.md: the close-request layout and the notification's buttons. */
public class ButtonsTest extends HostTest {

    /**
     * indexOf gives -1 for an icon missing from the layout, so the array access throws instead of
     * pressing some other button.
     */
    private void press(String icon) throws PendingIntent.CanceledException {
        host.notification().actions[icons().indexOf(icon)].actionIntent.send();
        // The intent the button sends reaches the service only when Host delivers started
        // services, so without this pump the assertions would see the state from before the press.
        host.pump();
    }

    private String current() {
        // Passing the Class makes field read a static field, with a null owner.
        return field(PlayerService.class, "currentSound");
    }

    @Test
    public void closeRequestShowsFiveSlotsWithTwoInCompactView() throws Exception {
        start("lullaby_one");
        // closeUi alone switches to the five-slot layout that ends in close, while the track keeps
        // playing.
        js.closeUi(cb, cb);
        host.pump();
        assertEquals(List.of("pause", "blank", "blank", "blank", "close"), icons());
        assertArrayEquals(new int[]{0, 3}, host.notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        js.setTimer("60", cb, cb);
        js.pauseSounds(cb, cb);
        js.setLoop(false, cb, cb);
        host.pump();
        // With a timer running, the track paused and looping off, play replaces pause, prev and
        // next appear, and canceltimer fills the fourth slot.
        assertEquals(List.of("play", "prev", "next", "canceltimer", "close"), icons());
        // canceltimer emits stopTimer and blanks only its own slot; the other four keep their
        // icons.
        press("canceltimer");
        assertEquals("stopTimer {}", lastEvent());
        assertEquals(List.of("play", "prev", "next", "blank", "close"), icons());
    }

    @Test
    public void prevAndNextGoToJsInTheForegroundAndWalkThePlaylistInTheBackground() throws Exception {
        start("lullaby_one", "lullaby_two", "lullaby_three");
        js.setLoop(false, cb, cb);
        host.pump();
        press("prev");
        press("next");
        // show_set_timer goes through the same service path that a button uses.
        send("show_set_timer");
        // In the foreground these actions are only passed on to JS as events.
        assertEquals(List.of("goPrev {}", "goNext {}", "setTimer {}"), host.events);
        // In the background prev and next move the service along the playlist itself and wrap at
        // both ends: prev from lullaby_one lands on lullaby_three, and next from there returns to
        // lullaby_one.
        host.setForeground(false);
        press("prev");
        assertEquals("lullaby_three", current());
        press("next");
        assertEquals("lullaby_one", current());
        press("next");
        assertEquals("lullaby_two", current());
        // Moving to a track plays it and stops the one that was playing.
        assertTrue(current("lullaby_two").isPlaying());
        assertFalse(current("lullaby_one").isPlaying());
    }

    @Test
    public void pausePlayStopAndCloseButtonsAndTheTapIntent() throws Exception {
        start("lullaby_one", "lullaby_two");
        // The tap intent carries the current track, the playlist in List.toString form and
        // playstatus "2" while a track plays.
        Intent tap = shadowOf(host.notification().contentIntent).getSavedIntent();
        assertEquals("lullaby_one", tap.getStringExtra("current"));
        assertEquals("[lullaby_one, lullaby_two]", tap.getStringExtra("playlist"));
        assertEquals("2", tap.getStringExtra("playstatus"));
        press("pause");
        assertFalse(current("lullaby_one").isPlaying());
        press("play");
        assertTrue(current("lullaby_one").isPlaying());
        press("stop");
        assertEquals(PlayerMode.MODE_DEFAULT, track("lullaby_one").getState());
        js.addSound("lullaby_one", 0.5f, cb, cb);
        js.setTimer("60", cb, cb);
        js.setShusher(JavaOnlyMap.of("name", "shusher", "volume", "0.5", "repeat", "1"), cb, cb);
        js.setMaracas(JavaOnlyMap.of("name", "maracas", "volume", "0.5", "repeat", "1"), cb, cb);
        js.closeUi(cb, cb);
        host.pump();
        MediaPlayer shusher = field(host.service, "shusherPlayer");
        MediaPlayer maracas = field(host.service, "maracasPlayer");
        // Clearing here leaves only the events caused by the close press.
        host.events.clear();
        press("close");
        // Close sends closeApp to JS, ends both extra players, clears timerActive, resets the
        // track and stops the service.
        assertEquals(List.of("closeApp {}"), host.events);
        assertEquals(State.END, shadowOf(shusher).getState());
        assertEquals(State.END, shadowOf(maracas).getState());
        assertFalse(field(PlayerService.class, "timerActive"));
        assertEquals(PlayerMode.MODE_DEFAULT, track("lullaby_one").getState());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
