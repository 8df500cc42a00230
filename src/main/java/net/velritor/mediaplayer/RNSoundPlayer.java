/*
 * Bridges React Native JavaScript to a PlayerService for playback, timers and the maracas and
 * shusher sounds. Each @ReactMethod builds a new Intent aimed at PlayerService, sets an action
 * string and extras and hands it to startService, so calls are asynchronous and a success callback
 * only confirms that the intent was dispatched. Results flow back the other way: the constructor
 * registers one receiver per broadcast action, and each receiver turns its broadcast into a device
 * event for JavaScript, except mPlayNext, which sends a next action back to the service. The two
 * system volume methods skip the service and use AudioManager on the music stream directly.
 */
package net.velritor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;

public class RNSoundPlayer extends ReactContextBaseJavaModule {
    private boolean IS_RUNING = false;
    private ReactContext _context = null;
    /**
     * Starts with capacity 80. initPlayer replaces it with an array sized to its playlist, so no
     * name from an earlier call is sent again.
     */
    private String[] sounds = new String[80];
    /**
     * Fetched again on each system volume call rather than once in the constructor.
     */
    AudioManager am;

    private String TAG = "LULLABIES RNSOUND PLAYER";

    private String packageName;
    private Resources res;

    // Receivers forward the player service's broadcasts to JS as device events
    private BroadcastReceiver mUpdatePauseReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // The three status receivers share the playerStatus event and differ only in the
            // status field, so JavaScript tells pause, play and stop apart by that value.
            WritableMap params = Arguments.createMap();
            params.putString("status", "pause");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playerStatus", params);
        }
    };

    private BroadcastReceiver mUpdatePlayReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            params.putString("status", "play");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playerStatus", params);
        }
    };
    private BroadcastReceiver mUpdateStopReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            params.putString("status", "stop");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playerStatus", params);
        }
    };

    private BroadcastReceiver mStopTimerReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // The timer events carry an empty map, so JavaScript learns only which event fired.
            WritableMap params = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("stopTimer", params);
        }
    };

    private BroadcastReceiver mSetTimerReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("setTimer", params);
        }
    };

    private BroadcastReceiver mTimerRemainingReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            // getStringExtra returns null when the broadcast lacks Remaining, and that null is
            // what putString receives.
            params.putString("Remaining", intent.getStringExtra("Remaining"));
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("timerUpdate", params);
        }
    };

    private BroadcastReceiver mGoPrev = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            // goPrev and goNext, like closeApp and playEnded, carry no data; the event name alone
            // is the message.
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("goPrev", params);
        }
    };

    private BroadcastReceiver mGoNext = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("goNext", params);
        }
    };

    private BroadcastReceiver mCloseAppReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("closeApp", params);
        }
    };

    private BroadcastReceiver mPlayEnded = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playEnded", params);
        }
    };

    private BroadcastReceiver mUpdateCurrentSound = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            WritableMap params = Arguments.createMap();
            params.putString("Sound", intent.getStringExtra("Sound"));
            // Status falls back to true when the broadcast omits it; the Sound string has no
            // default.
            params.putBoolean("Status", intent.getBooleanExtra("Status", true));
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("currentSound", params);
        }
    };

    private BroadcastReceiver mUpdateCurrentStatus = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Builds the same payload as mUpdateCurrentSound but emits it under appState.
            WritableMap params = Arguments.createMap();
            params.putString("Sound", intent.getStringExtra("Sound"));
            params.putBoolean("Status", intent.getBooleanExtra("Status", true));
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("appState", params);
        }
    };

    private BroadcastReceiver mPlayNext = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Unlike the other receivers, this one emits nothing to JavaScript: it relays the
            // playNext broadcast back to PlayerService as a next action, using the context the
            // broadcast was delivered with.
            Intent nextIntent = new Intent(context, PlayerService.class);
            nextIntent.setAction("net.velritor.mediaplayer.action.next");
            context.startService(nextIntent);
        }
    };

    static RNSoundPlayer instance;


    //============ PLAYER ======================

    private Intent getPlayer() {
        // A new Intent per call, so the action and extras from one method never carry over into
        // another.
        return new Intent(_context, PlayerService.class);
    }

    private void registerPlayerReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API level TIRAMISU the call takes an export flag; RECEIVER_NOT_EXPORTED lets only
        // broadcasts from this app's own package reach the receiver, so the service must send them
        // from inside the app. Older levels use the call without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _context.registerReceiver(receiver, filter);
        }
    }

    RNSoundPlayer(ReactApplicationContext context) {
        super(context);
        // This is set before any receiver is registered, because every onReceive reaches
        // JavaScript through _context.
        _context = context;

        packageName = _context.getPackageName();
        res = _context.getResources();

        Intent player = new Intent(context, PlayerService.class);

        if (IS_RUNING == false) {
            player.setAction("net.velritor.mediaplayer.action.init");
            IS_RUNING = true;
        }

        // Thirteen actions, one per receiver field. Each string must match exactly what the
        // service broadcasts, and showSetTimer is emitted to JavaScript as setTimer.
        registerPlayerReceiver(this.mUpdatePauseReceiver, "net.velritor.broadcast.updatePlayStatusPause");
        registerPlayerReceiver(this.mUpdatePlayReceiver, "net.velritor.broadcast.updatePlayStatusPlay");
        registerPlayerReceiver(this.mUpdateStopReceiver, "net.velritor.broadcast.updatePlayStatusStop");
        registerPlayerReceiver(this.mSetTimerReceiver, "net.velritor.broadcast.showSetTimer");
        registerPlayerReceiver(this.mStopTimerReceiver, "net.velritor.broadcast.stopTimer");
        registerPlayerReceiver(this.mCloseAppReceiver, "net.velritor.broadcast.closeApp");
        registerPlayerReceiver(this.mPlayEnded, "net.velritor.broadcast.playEnded");
        registerPlayerReceiver(this.mPlayNext, "net.velritor.broadcast.playNext");
        registerPlayerReceiver(this.mUpdateCurrentSound, "net.velritor.broadcast.updateCurrentSound");
        registerPlayerReceiver(this.mUpdateCurrentStatus, "net.velritor.broadcast.updateCurrentStatus");
        registerPlayerReceiver(this.mTimerRemainingReceiver, "net.velritor.broadcast.updateTimerRemaining");
        registerPlayerReceiver(this.mGoPrev, "net.velritor.broadcast.goPrev");
        registerPlayerReceiver(this.mGoNext, "net.velritor.broadcast.goNext");

    }

    @ReactMethod
    public void setTimer(String time, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        // Long.parseLong needs a decimal string: "900000" becomes 900000L, while "15m" or an empty
        // string throws NumberFormatException before the service is started. Neither callback is
        // called in this method.
        player.putExtra("delay", Long.parseLong(time));
        player.setAction("net.velritor.mediaplayer.action.set_timer");
        _context.startService(player);
    }

    @ReactMethod
    public void stopTimer(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.stop_timer");
        _context.startService(player);
    }

    @ReactMethod
    public void pauseSounds(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.pause");
        _context.startService(player);
        successCallback.invoke("");
    }

    @ReactMethod
    public void stopSounds(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.stop");
        _context.startService(player);
        // This is invoked with no arguments, while pauseSounds passes an empty string, so
        // JavaScript receives undefined here rather than "".
        successCallback.invoke();
    }

    @ReactMethod
    public void resumeSounds(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.play");
        // Neither callback is invoked here.
        _context.startService(player);
    }

    @ReactMethod
    public void stopMaracas(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.stop_maracas");
        _context.startService(player);
        // The callback strings in these methods are fixed labels, not values returned by the
        // service.
        successCallback.invoke("StopMaracas");
    }

    @ReactMethod
    public void stopShusher(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.stop_shusher");
        _context.startService(player);
        successCallback.invoke("ShusherStop");
    }

    @ReactMethod
    public void initPlayer(ReadableArray playlist, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.init");
        // The array is sized to the playlist, so an empty playlist sends a zero-length array;
        // names keep their JavaScript order.
        sounds = new String[playlist.size()];
        for (int i = 0; i < playlist.size(); ++i) {
            sounds[i] = playlist.getString(i);
        }
        // Sent as a String[] under sounds, while setPlaylist sends a list under playlist.
        player.putExtra("sounds", sounds);
        _context.startService(player);
        successCallback.invoke("Init ");
    }

    @ReactMethod
    public void setPlaylist(ReadableArray playlist, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_playlist");
        ArrayList<String> sounds = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); ++i) {
            sounds.add(playlist.getString(i));
        }
        // Intent has no putExtra overload for ArrayList, so the list is stored through the
        // Serializable one.
        player.putExtra("playlist", sounds);
        _context.startService(player);
        successCallback.invoke("Playlist ");
    }

    @ReactMethod
    public void addSound(String name, Float volume, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.add.sound");
        player.putExtra("name", name);
        // volume is a boxed Float, so Java picks putExtra's Serializable overload over the float
        // one; a null from JavaScript is stored as null instead of failing to unbox.
        player.putExtra("volume", volume);
        _context.startService(player);
        // Echoes the requested volume, not a value read back from the service.
        successCallback.invoke(volume);
    }

    @ReactMethod
    public void removeSound(String name, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.remove.sound");
        player.putExtra("name", name);
        _context.startService(player);
        successCallback.invoke(name);
    }

    @ReactMethod
    public void setVolume(String name, Float volume, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.putExtra("name", name);
        player.putExtra("volume", volume);
        player.setAction("net.velritor.mediaplayer.action.set_volume");
        // Uses the same name and volume extras as addSound but with the set_volume action; no
        // callback is invoked.
        _context.startService(player);
    }

    @ReactMethod
    public void getCurrentSound(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.get_current_sound");
        _context.startService(player);
        // Only an empty string comes back here; any answer from the service has to arrive as a
        // broadcast, such as currentSound.
        successCallback.invoke("");
    }

    @ReactMethod
    public void getSystemVolume(Callback errorCallback, Callback successCallback) {
        am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        // Multiplying by 100.00 makes the division floating point, so level 7 of max 15 gives
        // about 46.67 instead of a truncated 46.
        double perc = volume_level * 100.00 / max;
        successCallback.invoke(perc);
    }

    @ReactMethod
    public void setSystemVolume(Float volume, Callback errorCallback, Callback successCallback) {
        am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Takes a multiplier of the maximum index, not getSystemVolume's percentage: 0.5 with max
        // 15 gives 7.5, truncated to index 7.
        int volIndex = (int) (maxVolume * volume);
        // Flags 0 changes the level without showing the system volume UI or playing a sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volIndex, 0);
        successCallback.invoke(volume);
    }

    @ReactMethod
    public void getAppState(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.get_current_app_state");
        _context.startService(player);
        // As with getCurrentSound, the callback carries only an empty string.
        successCallback.invoke("");
    }

    @ReactMethod
    public void setLoop(Boolean loop, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_loop");
        // loop is a boxed Boolean, so it also goes through putExtra's Serializable overload.
        player.putExtra("loop", loop);
        _context.startService(player);
        successCallback.invoke("");
    }

    @ReactMethod
    public void setNotificationText(String text, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set.text");
        player.putExtra("text", text);
        _context.startService(player);
    }

    @ReactMethod
    public void getShusher(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.get_shusher_sound");
        _context.startService(player);
        successCallback.invoke("ShusherStop");
    }

    @ReactMethod
    public void getMaracas(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.get_maracas_sound");
        _context.startService(player);
        successCallback.invoke("Get Maracas");
    }

    @ReactMethod
    public void closeUi(Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        if (player != null) {
            player.setAction("net.velritor.mediaplayer.action.closeui");
            _context.startService(player);
        }
        successCallback.invoke("");
    }

    @ReactMethod
    public void setMaracas(ReadableMap data, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_maracas_sound");
        // Uses the same name, volume and repeat keys as setShusher; the action alone tells the
        // service which sound they belong to.
        player.putExtra("name", data.getString("name"));
        // These map values must be strings: volume and repeat are parsed with Float.parseFloat, so
        // "0.8" becomes 0.8f, and a non-numeric string throws NumberFormatException before
        // startService.
        player.putExtra("volume", Float.parseFloat(data.getString("volume")));
        player.putExtra("repeat", Float.parseFloat(data.getString("repeat")));
        _context.startService(player);
        successCallback.invoke("Maracas start");
    }

    @ReactMethod
    public void setMaracasRepeat(float repeat, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_maracas_repeat");
        // A primitive float stored under maracasRepeat, which is a different key from the repeat
        // extra that setMaracas uses.
        player.putExtra("maracasRepeat", repeat);
        _context.startService(player);
        successCallback.invoke("Maracas Repeat");
    }

    @ReactMethod
    public void setMaracasVolume(float volume, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_maracas_volume");
        player.putExtra("maracasVolume", volume);
        _context.startService(player);
        successCallback.invoke("Set Volume");
    }

    @ReactMethod
    public void setShusher(ReadableMap data, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_shusher_sound");
        player.putExtra("name", data.getString("name"));
        player.putExtra("volume", Float.parseFloat(data.getString("volume")));
        player.putExtra("repeat", Float.parseFloat(data.getString("repeat")));
        _context.startService(player);
        successCallback.invoke("Playlist");
    }

    @ReactMethod
    public void setShusherRepeat(float repeat, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_shusher_repeat");
        player.putExtra("shusherRepeat", repeat);
        _context.startService(player);
        successCallback.invoke("ShusherRepeat");
    }

    @ReactMethod
    public void setShusherVolume(float volume, Callback errorCallback, Callback successCallback) {
        Intent player = getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set_shusher_volume");
        // Stored under shusherVolume, not under the volume key that setShusher uses.
        player.putExtra("shusherVolume", volume);
        _context.startService(player);
        successCallback.invoke("ShusherVolume");
    }

    @Override
    public String getName() {
        // JavaScript uses this name to find the module among React Native's NativeModules.
        return "RNSoundPlayer";
    }

}
