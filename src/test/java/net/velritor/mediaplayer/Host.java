package net.velritor.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the React Native app that loads the module, whose runtime cannot run here. It is
 * the module's ReactApplicationContext on the Robolectric application: it records the device
 * events JS would receive, hands every intent started for the service to one PlayerService in
 * order, gives the app a launcher activity and the placeholder clips a duration, and puts the app
 * in the foreground or the background.
 */
public class Host extends ReactApplicationContext {
    public final List<String> events = new ArrayList<>();
    public final ServiceController<PlayerService> controller;
    public final PlayerService service;
    public final RNSoundPlayer module;
    private int startId = 0;

    public Host() {
        super(RuntimeEnvironment.getApplication());
        resetStatics();
        ComponentName launcher = new ComponentName(getPackageName(), getPackageName() + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(PlayerService.class).create();
        service = controller.get();
        module = (RNSoundPlayer) new SoundPlayerPackage().createNativeModules(this).get(0);
    }

    /** PlayerService keeps its tracks, playlist and flags in static fields that outlive a test. */
    static void resetStatics() {
        try {
            for (Field field : PlayerService.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map) ((Map<?, ?>) value).clear();
                else if (value instanceof List) field.set(null, new ArrayList<String>());
                else if (value instanceof String) field.set(null, "");
                else if (value instanceof Boolean) field.set(null, false);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast((RCTDeviceEventEmitter) (name, data) -> events.add(name + " " + data));
    }

    /** Delivers the intents started since the last call to the service and runs the main looper. */
    public void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) return;
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(getPackageName(), Process.myPid(), null);
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    public Notification notification() {
        return shadowOf((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getNotification(555);
    }
}
