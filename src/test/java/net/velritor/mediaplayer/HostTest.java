package net.velritor.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Makes the module through the Host stand-in before each test, and calls it as JS does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;
    protected RNSoundPlayer js;
    protected final List<Object[]> answers = new ArrayList<>();
    protected final Callback cb = args -> answers.add(args);

    @Before
    public void makeHost() {
        host = new Host();
        js = host.module;
    }

    /** The service's timers run on threads that outlive a test. */
    @After
    public void stopEverything() {
        js.stopTimer(cb, cb);
        js.stopSounds(cb, cb);
        host.pump();
    }

    /** Loads the named tracks, makes them the playlist and adds the first at volume 0.5. */
    protected void start(String... names) {
        js.initPlayer(JavaOnlyArray.of((Object[]) names), cb, cb);
        js.setPlaylist(JavaOnlyArray.of((Object[]) names), cb, cb);
        js.addSound(names[0], 0.5f, cb, cb);
        host.pump();
    }

    /** Starts the service with one of its own actions, as its notification buttons do. */
    protected void send(String action) {
        host.startService(new Intent(host, PlayerService.class).setAction("net.velritor.mediaplayer.action." + action));
        host.pump();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected SoundTrack track(String name) {
        Map<String, SoundTrack> sounds = field(PlayerService.class, "sounds");
        return sounds.get(name);
    }

    /** The player that DualMediaPlayer is playing now. */
    protected MediaPlayer current(String name) {
        return field(track(name).getPlayer(), "current");
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host);
    }

    /** Resource names of the notification's action icons, in order. */
    protected List<String> icons() {
        List<String> names = new ArrayList<>();
        for (Notification.Action action : host.notification().actions) {
            names.add(host.getResources().getResourceEntryName(action.getIcon().getResId()).substring(16));
        }
        return names;
    }

    protected String lastEvent() {
        return host.events.get(host.events.size() - 1);
    }

    protected String text() {
        return String.valueOf(host.notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    /** Lets real time (the service's Timers) and the main looper's clock run on together. */
    protected boolean runUntil(BooleanSupplier done, long limitMillis) throws InterruptedException {
        long start = System.currentTimeMillis(), now = start;
        while (now - start < limitMillis && !done.getAsBoolean()) {
            Thread.sleep(50);
            long then = now;
            now = System.currentTimeMillis();
            idleFor(now - then);
        }
        return done.getAsBoolean();
    }
}
