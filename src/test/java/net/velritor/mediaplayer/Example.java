/*
 * Runs a fixed sequence of module calls in the order a JS caller would make them, printing to
 * standard output instead of asserting. Each step runs one call and pumps Host so that started
 * service intents are handled. It then prints and clears the recorded events and sums up the
 * notification by title, text and action count. One callback serves as both the success and the
 * error callback, so both kinds print alike.
 */
package net.velritor.mediaplayer;

import android.app.Notification;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: React Native's part done by the Host stand-in, then a short run of the calls a JS
 * caller makes, printing each callback, each event and the notification after each step.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Passed for both callback arguments of every call, so the output does not show which of the
     * two was invoked.
     */
    private final Callback callback = args -> System.out.println("  callback " + Arrays.toString(args));
    private Host host;

    private void step(String call, Runnable js) {
        System.out.println(call);
        js.run();
        host.pump();
        host.events.forEach(event -> System.out.println("  event " + event));
        // Clearing keeps each step's printout to the events that step caused.
        host.events.clear();
        Notification n = host.notification();
        // notification() returns null when no notification with the service's id is posted, and
        // the summary line is skipped then.
        if (n != null) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.actions.length + " actions");
        }
    }

    @Test
    public void run() {
        host = new Host();
        RNSoundPlayer js = host.module;
        System.out.println("module " + js.getName());
        step("initPlayer", () -> js.initPlayer(JavaOnlyArray.of("lullaby_one", "lullaby_two", "lullaby_three"), callback, callback));
        step("setPlaylist", () -> js.setPlaylist(JavaOnlyArray.of("lullaby_one", "lullaby_two", "lullaby_three"), callback, callback));
        step("addSound lullaby_one", () -> js.addSound("lullaby_one", 0.5f, callback, callback));
        step("addSound lullaby_two", () -> js.addSound("lullaby_two", 0.8f, callback, callback));
        step("setNotificationText", () -> js.setNotificationText("Sweet dreams", callback, callback));
        step("pauseSounds", () -> js.pauseSounds(callback, callback));
        step("resumeSounds", () -> js.resumeSounds(callback, callback));
        // The shusher's settings travel as a map of strings, as JS sends them, so volume and
        // repeat are strings here.
        step("setShusher", () -> js.setShusher(JavaOnlyMap.of("name", "shusher", "volume", "0.5", "repeat", "2.5"), callback, callback));
        step("getAppState", () -> js.getAppState(callback, callback));
        // stopSounds comes last, so the run ends with the players released and the service
        // stopping.
        step("stopSounds", () -> js.stopSounds(callback, callback));
    }
}
