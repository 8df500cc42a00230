/*
 * Checks the module's single calls: the package's module list, saving the track list and the
 * playlist to preferences, per-track volume, state and current-sound reports, notification text,
 * system volume, and restoring from preferences when the service restarts without an intent. Each
 * test drives the module the way JS does and reads the result from Host's events, from callback
 * answers, from preferences or from the service's static fields by reflection.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;

import java.util.List;

/** Jobs 1-3, 6, 14, 15, 17, 21 and 22 of JOBS.md. */
public class ModuleTest extends HostTest {

    @Test
    public void packageGivesOneModuleWhoseReceiversReachJs() {
        // The broadcast has no other sender here, so the goNext event shows the module's receiver
        // passing the broadcast on to JS.
        host.sendBroadcast(new Intent("net.velritor.broadcast.goNext"));
        host.pump();
        assertEquals(List.of("goNext {}"), host.events);
        SoundPlayerPackage soundPlayerPackage = new SoundPlayerPackage();
        assertTrue(soundPlayerPackage.createViewManagers(host).isEmpty());
        List<NativeModule> modules = soundPlayerPackage.createNativeModules(host);
        assertEquals(1, modules.size());
        assertEquals("RNSoundPlayer", modules.get(0).getName());
    }

    @Test
    public void initMakesAndSavesTracksAndKeepsThemAfterACloseRequest() {
        js.initPlayer(JavaOnlyArray.of("lullaby_one", "lullaby_two"), cb, cb);
        host.pump();
        // Track names are joined with ";" under the key "sounds".
        assertEquals("lullaby_one;lullaby_two", prefs().getString("sounds", null));
        SoundTrack one = track("lullaby_one");
        assertNotNull(track("lullaby_two"));
        // After closeUi the next initPlayer keeps the existing tracks (the same lullaby_one
        // object) and makes no new one; the call after that does make lullaby_three.
        js.closeUi(cb, cb);
        js.initPlayer(JavaOnlyArray.of("lullaby_three"), cb, cb);
        host.pump();
        assertSame(one, track("lullaby_one"));
        assertNull(track("lullaby_three"));
        js.initPlayer(JavaOnlyArray.of("lullaby_three"), cb, cb);
        host.pump();
        assertNotNull(track("lullaby_three"));
        // The saved list then holds only the latest names.
        assertEquals("lullaby_three", prefs().getString("sounds", null));
    }

    @Test
    public void setPlaylistIsSaved() {
        js.setPlaylist(JavaOnlyArray.of("lullaby_one", "lullaby_two", "lullaby_three"), cb, cb);
        host.pump();
        assertEquals("lullaby_one;lullaby_two;lullaby_three", prefs().getString("playlist", null));
    }

    @Test
    public void setVolumeSetsTheTrackAndItsPlayerButNeedsAPlayer() throws Exception {
        start("lullaby_one", "lullaby_two");
        // Waits for the track's timer to clear, so the volume read below reflects setVolume alone.
        assertTrue(runUntil(() -> track("lullaby_one").getTimer() == null, 2000));
        js.setVolume("lullaby_one", 0.2f, cb, cb);
        // lullaby_two was loaded but never added, so it has no player and setVolume leaves its
        // volume at 0.5.
        js.setVolume("lullaby_two", 0.2f, cb, cb);
        host.pump();
        assertEquals(0.2f, track("lullaby_one").getVolume(), 0f);
        assertEquals(0.2f, shadowOf(current("lullaby_one")).getLeftVolume(), 0f);
        assertEquals(0.5f, track("lullaby_two").getVolume(), 0f);
    }

    @Test
    public void appStateReportsThePlayingTrackOrNull() {
        js.getAppState(cb, cb);
        host.pump();
        start("lullaby_one");
        js.getAppState(cb, cb);
        host.pump();
        // Before start there is no playing track, so the report is Status=false with a null Sound.
        assertEquals(List.of("appState {Status=false, Sound=null}", "appState {Status=true, Sound=lullaby_one}"),
                host.events);
    }

    @Test
    public void currentSoundReportsThePlayingTrack() {
        start("lullaby_one");
        js.getCurrentSound(cb, cb);
        host.pump();
        assertEquals(List.of("currentSound {Status=true, Sound=lullaby_one}"), host.events);
    }

    @Test
    public void notificationTextIsShown() {
        start("lullaby_one");
        js.setNotificationText("Sweet dreams", cb, cb);
        host.pump();
        assertEquals("Sweet dreams", text());
    }

    @Test
    public void systemVolumeIsAPercentageAndIsSetFromAFraction() {
        AudioManager audio = (AudioManager) host.getSystemService(AudioManager.class);
        js.setSystemVolume(0.5f, cb, cb);
        // The fraction sets the stream to a share of its maximum with integer division: a maximum
        // of 15 with 0.5 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        js.getSystemVolume(cb, cb);
        // answers.get(0) holds setSystemVolume's callback; the reported value is a percentage, so
        // 3 steps out of 15 gives 20.0.
        assertEquals(300.0 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), (double) answers.get(1)[0], 1e-9);
    }

    @Test
    public void restartWithNoIntentRestoresAndPlaysTheLastSound() {
        start("lullaby_one", "lullaby_two");
        js.addSound("lullaby_one", 0.4f, cb, cb);
        host.pump();
        // Clearing the statics means anything restored below can only come from the saved
        // preferences.
        Host.resetStatics();
        // A null intent, as Android passes when it recreates a started service, makes the service
        // restore its playlist and last sound from preferences.
        host.service.onStartCommand(null, 0, 100);
        assertEquals(List.of("lullaby_one", "lullaby_two"), field(PlayerService.class, "playlist"));
        assertEquals(0.4f, track("lullaby_one").getVolume(), 0f);
        // idleFor(0) runs the queued looper work, which starts the restored track playing.
        idleFor(0);
        assertTrue(current("lullaby_one").isPlaying());
        // Only the last added sound gets a player back; the other playlist entries stay unplayed.
        assertNull(track("lullaby_two").getPlayer());
        assertEquals("lullaby_one", field(PlayerService.class, "currentSound"));
        js.addSound("lullaby_two", 0.8f, cb, cb);
        host.pump();
        assertEquals(0.8f, track("lullaby_two").getVolume(), 0f);
        // Adding a sound after the restore plays it and makes it the current sound.
        assertTrue(current("lullaby_two").isPlaying());
        assertEquals("lullaby_two", field(PlayerService.class, "currentSound"));
    }
}
