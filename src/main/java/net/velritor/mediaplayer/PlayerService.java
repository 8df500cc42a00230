/*
 * Runs a foreground Android service that plays bundled sound tracks by name, plus two repeating
 * side sounds (the shusher and the maracas), all controlled by action intents. onStartCommand maps
 * each action string to a number and dispatches on it; most handlers change shared fields, then
 * rebuild the media-style notification with buildNotification and post it under id 555. Tracks are
 * resolved to raw resources, loaded into the static sounds map by loadSounds and started through
 * playSound, which fades them in on a timer. A sleep timer ticks each second, fades tracks ten
 * seconds before the end and then stops the service. The playlist, track list and last added name
 * and volume are saved in default shared preferences, so a restart with a null intent can resume.
 */
package net.velritor.mediaplayer;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State is split in two. The track map, playlist, side-sound settings and UI flags are static and
 * outlive a stopped instance while the process lives. Players, timers and preferences belong to
 * each instance.
 */
public class PlayerService extends Service {
    /**
     * Tracks keyed by their raw resource name. loadSounds replaces entries with fresh SoundTrack
     * objects, and add.sound, set_volume and fadeInSound expect the named track to be present
     * here.
     */
    private static HashMap<String, SoundTrack> sounds = new HashMap<String, SoundTrack>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Side players for the shusher and maracas, kept apart from the track map. Null means that
     * side sound is off, which the stop handlers test before stopping the service.
     */
    private MediaPlayer shusherPlayer = null, maracasPlayer = null;
    /**
     * MODE_PLAYING or MODE_PAUSED, and MODE_DEFAULT when idle.
     */
    private Integer playState = PlayerMode.MODE_DEFAULT;
    /**
     * timer and countdownTimer belong to the sleep timer and are created together by set_timer.
     * shusherTimer and maracasTimer restart their side player on a fixed period.
     */
    private Timer timer, countdownTimer, shusherTimer = null, maracasTimer = null;
    /**
     * Empty when no countdown runs; otherwise the HH:MM:SS remaining, which buildNotification
     * shows in place of text.
     */
    private String timerText = "";
    /**
     * True from ten seconds before the sleep timer ends until playSound starts a new track. While
     * it is set, completion callbacks send nothing and remove.sound only cancels the track's fade.
     */
    private boolean fadingOut = false;

    /**
     * Name, volume and gap in seconds for each side sound, kept across instances. They are set by
     * the set sound, set volume and set repeat actions of each side sound.
     */
    private static String shusherName = "", maracasName = "";
    private static Float shusherVolume = 0.5f, maracasVolume=0.5f, shusherRepeat = 2.5f, maracasRepeat = 1.0f;
    /**
     * Track order used by prev and next and sent to the app in the notification's content intent.
     * It is replaced by set_playlist and appended to on a restored start.
     */
    private static ArrayList<String> playlist = new ArrayList<String>();
    /**
     * Name of the last track given to playSound, cleared by stop. When it is empty, stop_shusher
     * and stop_maracas may end the service.
     */
    private static String currentSound = "";
    /**
     * Notification body text from set.text, shown when no countdown text is set.
     */
    private static String text = "";
    /**
     * Whether a sleep timer runs; in the close-requested layout it decides whether the
     * cancel-timer button is offered.
     */
    private static boolean timerActive = false;
    /**
     * Set by closeui and cleared by init. It switches the notification to the close layout and
     * makes init skip reloading tracks.
     */
    private static boolean closeRequested = false;
    private static boolean showTitle = false;
    private NotificationCompat.Builder notification;
    /**
     * The intent of the current start, or null on a system restart; loadSounds reads it to choose
     * between intent extras and preferences.
     */
    private Intent intent;
    /**
     * Set when the system restarts the service with a null intent; the add.sound of that start
     * then reads its parameters from preferences and clears the flag.
     */
    private Boolean restored = false;
    /**
     * When false, the notification offers prev and next, next moves along the playlist, and a
     * track that finishes in the background asks for the next one. When true, next replays the
     * current track.
     */
    private Boolean loop = true;
    private boolean timerExpired;

    /**
     * Returns null, so clients cannot bind; all control arrives through started intents handled in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Hands the fade to the track itself; only fadeOutAll calls it.
     */
    private void fadeOut(SoundTrack sound) {
        sound.fadeOut();

    }

    /**
     * Turns a seconds count into zero-padded H:M:S text. For example, 3725 gives 62 total minutes,
     * so 2 minutes, 1 hour and 5 seconds, shown as 01:02:05. Hours above 99 are printed in full,
     * as in 100:00:00.
     */
    private String formatTime(Long sec){
        // The long is narrowed to int, so only counts within int range format as expected.
        Integer totalSeconds = (int) sec.longValue();
        Integer seconds = totalSeconds % 60;
        Integer minutes = (totalSeconds / 60) % 60;
        Integer hours = (totalSeconds / 60) / 60;
        String secPre="";
        String minPre="";
        String hourPre="";

        // Each field is padded only when below ten, so every field has at least two digits.
        if (seconds < 10){
            secPre = "0";
        }
        if (minutes < 10){
            minPre = "0";
        }
        if (hours < 10){
            hourPre = "0";
        }


        return hourPre + String.valueOf(hours) + ":" + minPre + String.valueOf(minutes) + ":" + secPre + String.valueOf(seconds);
    }
    /**
     * Builds a fresh player for the track from its raw resource and attaches it to the track. It
     * passes the current playState, so a paused service creates the player without starting a
     * fade-in.
     */
    private void playSound(SoundTrack sound) {
        String name = sound.getName();
        // Recorded before the player is made, so prev, next and the content intent follow the new
        // track.
        currentSound = name;

        int resID = getResources().getIdentifier(sound.getName(), "raw", getPackageName());
        // Starting a new track ends any fade-out phase, so its completion callback is acted on
        // again.
        fadingOut = false;

        // The completion callback only reports and never restarts playback. In the foreground it
        // tells the app the track ended. In the background it broadcasts playNext when loop is off
        // and sends nothing when loop is on.
        sound.setPlayer(DualMediaPlayer.create(this, resID, playState, new CompletionCallback() {
            @Override
            public void onFinished() {
                if(fadingOut){
                    // Do nothing, still fading.
                } else {
                    if(isAppForeground()){
                        Intent intent = new Intent("net.velritor.broadcast.playEnded");
                        intent.putExtra("PlayEnded", "1");
                        sendBroadcast(intent);
                    }
                    else {
                        if (loop == false) {
                            Intent playNext = new Intent("net.velritor.broadcast.playNext");
                            sendBroadcast(playNext);
                        }
                    }
                }
            }
        }));
        // Only a playing service fades in. The fade starts from zero and climbs to the volume
        // stored on the track.
        if(playState == PlayerMode.MODE_PLAYING){
            fadeInSound(name);
        }

    }
    /**
     * Broadcasts the bare action only while the app is in the foreground; in the background
     * nothing is sent.
     */
    private void sendIfForeground(String action){
        if(isAppForeground()) {
            Intent intent = new Intent(action);
            sendBroadcast(intent);
        }
    }
    /**
     * Called ten seconds before the sleep timer ends. Each track in MODE_PLAYING gets its fade
     * started; afterwards every track, playing or not, is set to MODE_DEFAULT.
     */
    private void fadeOutAll(){
        Iterator entries = sounds.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            SoundTrack value = (SoundTrack) entry.getValue();

            if(value.getState() == PlayerMode.MODE_PLAYING){
                fadeOut(value);
            }
            // Resetting state here means later stop and pause passes skip these tracks, because
            // those passes only touch tracks that are not in MODE_DEFAULT.
            value.setState(PlayerMode.MODE_DEFAULT);
        }
    }
    /**
     * Rebuilds the track map from a list of names. With no current intent the list comes from the
     * sounds preference. Otherwise it comes from the intent's sounds string array, which is also
     * saved to that preference joined by semicolons, so {a, b} becomes a;b. The intent path
     * expects onStartCommand to have set prefs first.
     */
    private void loadSounds(){
        String[] playlist;
        if(intent==null){
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The limit of -1 keeps trailing empty names, so a stored a;b; yields three entries,
            // the last one empty.
            playlist = prefs.getString("sounds", "").split(";", -1);
        }
        else{
            playlist = intent.getStringArrayExtra("sounds");
            String sounds = "";
            for(int i=0; i<playlist.length;i++){
                // A null entry ends the list; entries after it are neither saved nor loaded.
                if(playlist[i]==null){break;}
                if(sounds!=""){
                    sounds+=";";
                }
                sounds+=playlist[i];

            }
            prefsEditor = prefs.edit();
            prefsEditor.putString("sounds", sounds);
            prefsEditor.commit();
        }
        String packageName = getPackageName();
        Resources resources = getResources();

        // Each name gets a new SoundTrack that replaces any entry of the same name, so duplicate
        // names in the list collapse to one map entry.
        for(int i=0;i<playlist.length; i++){
            if(playlist[i]==null){break;}

            // getIdentifier returns 0 when no raw resource has that name.
            int resID = resources.getIdentifier(playlist[i], "raw", packageName);
            SoundTrack sound = new SoundTrack(playlist[i]);
            sound.checkState(-1);
            sound.onStateChanged(resID);
            sounds.put(playlist[i], sound);

        }
    }

    /**
     * Brings every track to MODE_DEFAULT. Fade and loop timers are cancelled for every track, but
     * a player is stopped and released only when its track was not already in MODE_DEFAULT.
     * playState, currentSound and the side players are left for callers to adjust.
     */
    private void stopAllSounds(){
        Iterator it = sounds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            SoundTrack sound = (SoundTrack) pair.getValue();
            // Timers are cancelled first, so no further fade or loop ticks are scheduled against a
            // player released below.
            if(sound.getTimer()!=null){
                sound.getTimer().cancel();
                sound.getTimer().purge();
            }
            if(sound.getLoopTimer()!=null){
                sound.getLoopTimer().cancel();
                sound.getLoopTimer().purge();
            }
            if(sound.getState()!=PlayerMode.MODE_DEFAULT &&
                    sound.getPlayer()!=null
                    ){
                sound.getPlayer().stop();
                sound.getPlayer().release();
            }
            sound.setState(PlayerMode.MODE_DEFAULT);
        }
    }
    /**
     * Resolves the raw resource by name and stores the new player in maracasPlayer as well as
     * returning it. MediaPlayer.create returns null when the player cannot be made.
     */
    protected MediaPlayer createMaracasPlayer(String name){
        String packageName = getPackageName();
        Resources resources = getResources();
        int resID = resources.getIdentifier(name, "raw", packageName);
        maracasPlayer = MediaPlayer.create(this, resID);
        return maracasPlayer;
    }
    /**
     * Treats the app as foreground only when the first running process listed is this package at
     * IMPORTANCE_FOREGROUND. Most broadcasts to the UI in this class depend on it.
     */
    public Boolean isAppForeground(){
        ActivityManager am= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> as = am.getRunningAppProcesses();

        String packageName = getPackageName();

        if(as.get(0).processName.equalsIgnoreCase(packageName) && as.get(0).importance== ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
        }
        return false;
    }
    /**
     * Same as createMaracasPlayer, but the result is stored in shusherPlayer.
     */
    protected MediaPlayer createShusherPlayer(String name){
        String packageName = getPackageName();
        Resources resources = getResources();
        int resID = resources.getIdentifier(name, "raw", packageName);
        shusherPlayer = MediaPlayer.create(this, resID);

        return shusherPlayer;
    }

    /**
     * Builds the media-style notification for the current state but does not post it; callers pass
     * the result to startForeground or notify under id 555. It reads playState, loop, timerActive,
     * closeRequested, text, timerText and the track map. It also creates the LullabiesChannel
     * channel on Android 8 and over.
     */
    public NotificationCompat.Builder buildNotification(){
        String packageName = getPackageName();
        Resources resources = getResources();
        int resID;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "LullabiesChannel");

        builder.setShowWhen(false);
        builder.setOngoing(true);
        builder.setDefaults(0);
        builder.setSound(null);

        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle());

        builder.setAutoCancel(false);
        // showTitle is used up here: the ticker is set on one build at most, and then the flag is
        // cleared.
        if(showTitle){builder.setTicker("Lullabies");}
        showTitle = false;


        // The launch intent carries the current track, the playlist as List.toString text such as
        // [a, b], and playState as a number string, so the opened activity can restore its view.
        Intent activityIntent = getPackageManager().getLaunchIntentForPackage(packageName); // Sends you back to the app
        activityIntent.putExtra("current", currentSound);
        activityIntent.putExtra("playlist", playlist.toString());
        activityIntent.putExtra("playstatus", String.valueOf(playState));


        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so each
        // rebuild refreshes them.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())));
        builder.setContentText(text);
        builder.setSubText("");

        // A running countdown takes over the text slot from the set.text value.
        if(timerText!=""){
            builder.setContentText(timerText);
        }

        int timerIcon = 0;
        resID = resources.getIdentifier("ic_launcher", "mipmap", packageName);
        int playIcon=0;
        int pauseIcon=0;
        int blankIcon=0;
        int resIDSmall = resources.getIdentifier("ic_notification_small", "mipmap", packageName);
        int stopIcon=0;
        int closeAppIcon = 0;
        int cancelTimerIcon=0;
        int prevIcon=0;
        int nextIcon=0;

        try {
            playIcon = resources.getIdentifier("ic_notification_play", "drawable", packageName);
            pauseIcon = resources.getIdentifier("ic_notification_pause", "drawable", packageName);
            stopIcon = resources.getIdentifier("ic_notification_stop", "drawable", packageName);
            timerIcon = resources.getIdentifier("ic_notification_timer", "drawable", packageName);
            cancelTimerIcon = resources.getIdentifier("ic_notification_canceltimer", "drawable", packageName);
            blankIcon = resources.getIdentifier("ic_notification_blank", "drawable", packageName);
            closeAppIcon = resources.getIdentifier("ic_notification_close", "drawable", packageName);
            prevIcon = resources.getIdentifier("ic_notification_prev", "drawable", packageName);
            nextIcon = resources.getIdentifier("ic_notification_next", "drawable", packageName);
        }
        catch (Resources.NotFoundException e){

        }
        // The large icon is decoded from the launcher mipmap, and the small one comes from a
        // separate notification mipmap.
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, resID));
        builder.setSmallIcon(resIDSmall);                          //Set the small icon
        builder.setColor(Color.parseColor("#060e27"));
        androidx.media.app.NotificationCompat.MediaStyle style;

        // Play/Pause button:
        Intent pauseIntent = new Intent(this, PlayerService.class);
        // All service pending intents use request code 0. They stay distinct because intent
        // matching compares actions, and each action here is one that onStartCommand maps.
        pauseIntent.setAction("net.velritor.mediaplayer.action.pause");
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("net.velritor.mediaplayer.action.play");
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction("net.velritor.mediaplayer.action.stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Intent closeAppIntent = new Intent(this, PlayerService.class);
        closeAppIntent.setAction("net.velritor.mediaplayer.action.closeapp");
        PendingIntent closeAppPendingIntent = PendingIntent.getService(this, 0, closeAppIntent, 0);


        Intent setTimerIntent = new Intent(this, PlayerService.class);
        setTimerIntent.setAction("net.velritor.mediaplayer.action.show_set_timer");
        PendingIntent setTimerPendingIntent = PendingIntent.getService(this, 0, setTimerIntent, 0);

        Intent stopTimerIntent = new Intent(this, PlayerService.class);
        stopTimerIntent.setAction("net.velritor.mediaplayer.action.stop_timer");
        PendingIntent stopTimerPendingIntent = PendingIntent.getService(this, 0, stopTimerIntent, 0);

        Intent prevIntent = new Intent(this, PlayerService.class);
        prevIntent.setAction("net.velritor.mediaplayer.action.prev");
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent nextIntent = new Intent(this, PlayerService.class);
        nextIntent.setAction("net.velritor.mediaplayer.action.next");
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);


        // Counts tracks whose player exists and that are playing or paused; tracks with no player
        // yet are skipped.
        Integer activeSounds = 0;
        Iterator it = sounds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            SoundTrack sound = (SoundTrack) pair.getValue();
            // Only count after sound has been initialized
            if(sound.getPlayer()!=null){
                if(
                        sound.getState()==PlayerMode.MODE_PLAYING ||
                                sound.getState()==PlayerMode.MODE_PAUSED
                        ){
                    activeSounds++;
                }
            }
            else continue;
        }
        // The close layout always has five buttons in this order: play or pause, prev and next (or
        // two blanks), cancel-timer or a blank, and close. Blanks hold the slots so positions stay
        // fixed, and compact view shows slots 0 and 3.
        if(closeRequested) {
            if (playState == PlayerMode.MODE_PLAYING) {
                builder.addAction(pauseIcon, "", pausePendingIntent);
            } else {
                builder.addAction(playIcon, "", playPendingIntent);
            }
            if(loop==false) {
                builder.addAction(prevIcon, "", prevPendingIntent);
                builder.addAction(nextIcon, "", nextPendingIntent);
            }
            else{
                builder.addAction(blankIcon, "", null);
                builder.addAction(blankIcon, "", null);
            }
            if (timerActive) {
                builder.addAction(cancelTimerIcon, "", stopTimerPendingIntent);
            } else {
                builder.addAction(blankIcon, "", null);

            }
            builder.addAction(closeAppIcon, "", closeAppPendingIntent);

            style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setShowActionsInCompactView(new int[]{0, 3});

            builder.setStyle(style);
        }
        else {
            // Outside the close layout, transport buttons appear only with at least one active
            // track and a non-idle playState. Playing shows pause and paused shows play, each
            // followed by stop and the prev/next slots, and compact view shows slot 0.
            if (activeSounds != 0 && playState != PlayerMode.MODE_DEFAULT){
                if (playState == PlayerMode.MODE_PLAYING) {
                    builder.addAction(pauseIcon, "", pausePendingIntent);
                    builder.addAction(stopIcon, "", stopPendingIntent);
                    if(loop==false) {
                        builder.addAction(prevIcon, "", prevPendingIntent);
                        builder.addAction(nextIcon, "", nextPendingIntent);
                    }
                    else{
                        builder.addAction(blankIcon, "", null);
                        builder.addAction(blankIcon, "", null);
                    }
                    style = new androidx.media.app.NotificationCompat.MediaStyle();
                    style.setShowActionsInCompactView(new int[]{0});
                    builder.setStyle(style);
                }
                else if(playState==PlayerMode.MODE_PAUSED){
                    builder.addAction(playIcon, "", playPendingIntent);
                    builder.addAction(stopIcon, "", stopPendingIntent);
                    if(loop==false) {
                        builder.addAction(prevIcon, "", prevPendingIntent);
                        builder.addAction(nextIcon, "", nextPendingIntent);
                    }
                    else{
                        builder.addAction(blankIcon, "", null);
                        builder.addAction(blankIcon, "", null);
                    }
                    style = new androidx.media.app.NotificationCompat.MediaStyle();
                    style.setShowActionsInCompactView(new int[]{0});
                    builder.setStyle(style);
                }
            }
            else{
                // With nothing active, three blanks push close into slot 3, the only button shown
                // in compact view.
                builder.addAction(blankIcon, "", null);
                builder.addAction(blankIcon, "", null);
                builder.addAction(blankIcon, "", null);
                builder.addAction(closeAppIcon, "", closeAppPendingIntent);
                style = new androidx.media.app.NotificationCompat.MediaStyle();
                style.setShowActionsInCompactView(new int[]{3});

                builder.setStyle(style);
            }
        }

        // The channel id matches the one given to the builder above. Creating it again with the
        // same id on each rebuild keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and over
            CharSequence name = "Lullabies";
            String description = "Lullabies";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("LullabiesChannel", name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        return builder;
    }
    /**
     * Ramps the named track from silence to its stored volume in 17 equal steps, one every 17 ms,
     * on a daemon timer stored on the track so stop and remove can cancel it. With volume 0.5,
     * each step adds about 0.0294 and the target is reached around tick 17, roughly 290 ms in. A
     * stored volume of 0 stops at the first tick. The name must be in the track map.
     */
    public void fadeInSound(String name) {
        SoundTrack sound = sounds.get(name);
        final Timer fadeTimer = new Timer(true);
        // One-element arrays hold the volume and step count because the anonymous task can only
        // capture final locals yet must update them between ticks.
        final float[] volume = {0.0f};
        final float increment = sound.getVolume() / 17f;
        final int[] i = {0};
        final DualMediaPlayer player = sound.getPlayer();
        final float target = sound.getVolume();
        fadeTimer.schedule(new TimerTask() {
            public void run() {
                volume[0] = increment * i[0];
                try {
                    if (player!=null) {
                        player.setVolume(volume[0]);
                    }
                    // The ramp ends when the volume reaches the target or passes 1.0; the last
                    // volume set stays on the player, and the track's timer reference is cleared.
                    if (volume[0] >= target) {
                        fadeTimer.cancel();
                        fadeTimer.purge();
                        sound.setTimer(null);
                    }
                    if (volume[0] > 1f) {
                        fadeTimer.cancel();
                        fadeTimer.purge();
                        sound.setTimer(null);
                    }

                    // The step count advances only after the volume was applied, so the first tick
                    // always sets zero.
                    i[0]++;
                } catch (IllegalStateException e){

                }
            }
        }, 0, 17);

        sound.setTimer(fadeTimer);
    }

    /**
     * Every control action arrives here: the action string is mapped to a number and then
     * dispatched. Handlers that return skip the shared tail. Those that break (loop, closeui,
     * remove with a found track, add, pause, play, stop timer and set text) fall through to
     * rebuild the notification and call startForeground with id 555.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Kept so loadSounds can tell a system restart, where the intent is null, from a normal
        // start.
        intent = startIntent;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();


        String action;
        // A null intent means the system restarted the service. It is handled as an add.sound from
        // saved preferences, and the saved playlist, split on semicolons, is appended to the
        // static list.
        if(startIntent==null){
            restored = true;
            action = "net.velritor.mediaplayer.action.add.sound";
            String pl = prefs.getString("playlist", "");
            String[] items = pl.split(";");
            for(int i=0; i<items.length;i++){
                playlist.add(items[i]);
            }
        }
        else {
            action = startIntent.getAction();
            // Save the last action:
            prefsEditor.putString("lastAction", action);
            prefsEditor.commit();
        }
        String sound;

        // An intent with no action asks the system to redeliver it on a restart; every other path
        // returns START_STICKY.
        if(action == null){
            return START_REDELIVER_INTENT;
        }

        // Stays -1 for an unknown action, which the second switch sends to default without
        // rebuilding the notification.
        int actionId = -1;
        switch (action)
        {
            case "net.velritor.mediaplayer.action.closeui":
                actionId=1;
                break;
            case "net.velritor.mediaplayer.action.set_shusher_sound":
                actionId=2;
                break;
            case "net.velritor.mediaplayer.action.stop_shusher":
                actionId=3;
                break;
            case "net.velritor.mediaplayer.action.set_shusher_volume":
                actionId=4;
                break;
            case "net.velritor.mediaplayer.action.set_shusher_repeat":
                actionId=5;
                break;
            case "net.velritor.mediaplayer.action.set_maracas_sound":
                actionId=6;
                break;
            case "net.velritor.mediaplayer.action.stop_maracas":
                actionId=7;
                break;
            case "net.velritor.mediaplayer.action.set_maracas_volume":
                actionId = 8;
                break;
            case "net.velritor.mediaplayer.action.set_maracas_repeat":
                actionId = 9;
                break;
            case "net.velritor.mediaplayer.action.remove.sound":
                actionId = 10;
                break;
            case "net.velritor.mediaplayer.action.add.sound":
                actionId = 11;
                break;
            case "net.velritor.mediaplayer.action.get_current_app_state":
                actionId = 12;
                break;
            case "net.velritor.mediaplayer.action.get_current_sound":
                actionId = 13;
                break;
            case "net.velritor.mediaplayer.action.pause":
                actionId = 14;
                break;
            case "net.velritor.mediaplayer.action.play":
                actionId = 15;
                break;
            case "net.velritor.mediaplayer.action.stop":
                actionId = 16;
                break;
            case "net.velritor.mediaplayer.action.closeapp":
                actionId = 17;
                break;
            case "net.velritor.mediaplayer.action.set_volume":
                actionId = 18;
                break;
            case "net.velritor.mediaplayer.action.prev":
                actionId = 19;
                break;
            case "net.velritor.mediaplayer.action.next":
                actionId = 20;
                break;
            case "net.velritor.mediaplayer.action.show_set_timer":
                actionId = 21;
                break;
            case "net.velritor.mediaplayer.action.set_timer":
                actionId = 22;
                break;
            case "net.velritor.mediaplayer.action.stop_timer":
                actionId = 23;
                break;
            case "net.velritor.mediaplayer.action.set.text":
                actionId=24;
                break;
            case "net.velritor.mediaplayer.action.init":
                actionId=25;
                break;
            case "net.velritor.mediaplayer.action.set_loop":
                actionId=0;
                break;
            case "net.velritor.mediaplayer.action.set_playlist":
                actionId=26;
                break;
        }
        switch (actionId) {
            case 0: // Set loop:
                // A missing extra reads as false, so set_loop without it turns looping off.
                loop = startIntent.getBooleanExtra("loop", false);
                break;
            case 1: // Reset app when requesting it to be closed:

                // Only a flag is set here: sounds keep playing, and the close layout appears in
                // the rebuild after the switch.
                closeRequested = true;
                break;
            case 2: // Set shusher sound:
                // This action reads the extras name, volume and repeat. The separate volume and
                // repeat actions use shusherVolume and shusherRepeat instead.
                shusherName = startIntent.getStringExtra("name");
                shusherVolume = startIntent.getFloatExtra("volume", 0.5f);
                shusherRepeat = startIntent.getFloatExtra("repeat", 2.0f);
                // stop any existing player:
                if (shusherPlayer != null) {
                    shusherPlayer.stop();
                    shusherPlayer.release();
                    shusherPlayer = null;
                }
                // The timer is made only once the earlier player has reported prepared.
                if (shusherTimer != null) {
                    shusherTimer.cancel();
                    shusherTimer.purge();
                }

                // createShusherPlayer also assigns shusherPlayer. The name must resolve to a raw
                // resource, since the result is used directly.
                shusherPlayer = createShusherPlayer(shusherName);
                shusherPlayer.setVolume(shusherVolume, shusherVolume);
                shusherPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starts the player at once and then once per period of the repeat gap
                        // plus one clip length. For example, repeat 2.5 and a 4000 ms clip give a
                        // 6500 ms period, leaving 2.5 s of silence between plays.
                        shusherTimer = new Timer(true);
                        TimerTask shusherTask = new TimerTask() {
                            @Override
                            public void run() {
                                shusherPlayer.start();
                            }
                        };
                        shusherTimer.scheduleAtFixedRate(
                                shusherTask,
                                0,
                                ((int) (shusherRepeat * 1000)) + shusherPlayer.getDuration()
                        );
                    }
                });
                shusherPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                    }
                });
                // Returns without touching the notification, so a side sound alone does not post
                // one.
                return START_STICKY;

            case 3:
                if (shusherPlayer != null) {
                    try {
                        shusherPlayer.stop();
                        shusherPlayer.release();
                        shusherPlayer = null;
                    } catch (NullPointerException e) {

                    }
                }
                if (shusherTimer != null) {
                    shusherTimer.cancel();
                    shusherTimer.purge();
                }
                // The service stops only when no main track is recorded and the maracas player is
                // gone too; otherwise it keeps running for them.
                if (
                        currentSound == ""
                                && maracasPlayer == null
                        ) {
                    stopForeground(true);
                    stopSelf();
                }
                return START_STICKY;
            case 4:
                // Applied to both channels of the live player. With no player, the value waits,
                // but the next set_shusher_sound reads its own volume extra and overwrites it.
                shusherVolume = startIntent.getFloatExtra("shusherVolume", 0.5f);
                if (shusherPlayer != null) {
                    shusherPlayer.setVolume(shusherVolume, shusherVolume);
                }
                return START_STICKY;
            case 5:
                // The new gap applies only if a repeat timer exists. The timer is rebuilt with the
                // new period and plays at once. A missing extra reads as 2.0 s.
                shusherRepeat = startIntent.getFloatExtra("shusherRepeat", 2.0f);
                if (shusherTimer != null) {
                    shusherTimer.cancel();
                    shusherTimer.purge();
                    if (shusherPlayer != null) {
                        shusherTimer = new Timer(true);
                        TimerTask shusherTask = new TimerTask() {
                            @Override
                            public void run() {
                                shusherPlayer.start();
                            }
                        };
                        shusherTimer.scheduleAtFixedRate(
                                shusherTask,
                                0,
                                ((int) (shusherRepeat * 1000)) + shusherPlayer.getDuration()
                        );
                    }
                }
                return START_STICKY;
            case 6: // Set maracas sound:
                // Mirrors set_shusher_sound for the maracas player, with a default gap of 1.0 s.
                // For example, repeat 1.0 and a 500 ms clip give a 1500 ms period.
                maracasName = startIntent.getStringExtra("name");
                maracasVolume = startIntent.getFloatExtra("volume", 0.5f);
                maracasRepeat = startIntent.getFloatExtra("repeat", 1.0f);
                // stop any existing player:
                if (maracasPlayer != null) {
                    maracasPlayer.stop();
                    maracasPlayer.release();
                    maracasPlayer = null;
                }
                // The timer is made only once the earlier player has reported prepared.
                if (maracasTimer != null) {
                    maracasTimer.cancel();
                    maracasTimer.purge();
                }

                maracasPlayer = createMaracasPlayer(maracasName);
                maracasPlayer.setVolume(maracasVolume, maracasVolume);
                maracasPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        maracasTimer = new Timer(true);
                        TimerTask maracasTask = new TimerTask() {
                            @Override
                            public void run() {
                                maracasPlayer.start();
                            }
                        };
                        maracasTimer.scheduleAtFixedRate(
                                maracasTask,
                                0,
                                ((int) (maracasRepeat * 1000)) + maracasPlayer.getDuration()
                        );
                    }
                });
                maracasPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                    }
                });
                return START_STICKY;

            case 7:
                if (maracasPlayer != null) {
                    try {
                        maracasPlayer.stop();
                        maracasPlayer.release();
                        maracasPlayer = null;
                    } catch (NullPointerException e) {

                    }
                }
                if (maracasTimer != null) {
                    maracasTimer.cancel();
                    maracasTimer.purge();
                }
                // Mirrors stop_shusher: the service ends only when no main track is recorded and
                // no shusher player remains.
                if (
                        currentSound == ""
                                && shusherPlayer == null
                        ) {
                    stopForeground(true);
                    stopSelf();
                }
                return START_STICKY;
            case 8:
                // Read from the maracasVolume extra and applied at once when a player exists.
                maracasVolume = startIntent.getFloatExtra("maracasVolume", 0.5f);
                if (maracasPlayer != null) {
                    maracasPlayer.setVolume(maracasVolume, maracasVolume);
                }
                return START_STICKY;
            case 9:
                // Here a missing extra falls back to 2.0 s, while set_maracas_sound falls back to
                // 1.0 s.
                maracasRepeat = startIntent.getFloatExtra("maracasRepeat", 2.0f);
                if (maracasTimer != null) {
                    maracasTimer.cancel();
                    maracasTimer.purge();
                    if (maracasPlayer != null) {
                        maracasTimer = new Timer(true);
                        TimerTask maracasTask = new TimerTask() {
                            @Override
                            public void run() {
                                maracasPlayer.start();
                            }
                        };
                        maracasTimer.scheduleAtFixedRate(
                                maracasTask,
                                0,
                                ((int) (maracasRepeat * 1000)) + maracasPlayer.getDuration()
                        );
                    }
                }
                return START_STICKY;
            case 10:    // Remove sound:
                // Removes a track by name. During a fade-out, only the track's own fade is
                // cancelled. Otherwise its fade timer is cancelled, the player is stopped and
                // released, and the track goes to MODE_DEFAULT. An unknown name returns without a
                // rebuild.
                sound = startIntent.getStringExtra("name");
                SoundTrack soundTrack = sounds.get(sound);
                if(soundTrack != null){
                    if(fadingOut){
                        soundTrack.cancelFade();
                    }
                    else{
                        if(soundTrack.getPlayer() != null) {
                            if (soundTrack.getTimer() != null) {
                                soundTrack.getTimer().cancel();
                                soundTrack.getTimer().purge();
                            }
                            // An IllegalStateException from stop or release is ignored, so the
                            // state reset and notification below still run.
                            try {
                                soundTrack.getPlayer().stop();
                                soundTrack.getPlayer().release();
                            } catch (IllegalStateException ise) {
                                // Do nothing...
                            }
                            soundTrack.setState(PlayerMode.MODE_DEFAULT);
                            notification = buildNotification();
                            startForeground(555, notification.build());
                        }
                    }
                    break;
                }
                return START_STICKY;

            case 11:    // Add sound
                String name = "";
                Float volume = 0.5f;
                // On a restored start, tracks are reloaded from preferences, and the name and
                // volume saved by the last add are reused. Later adds read their intent again.
                if(restored){
                    restored = false;
                    loadSounds();
                    name = prefs.getString("name", "");
                    volume = prefs.getFloat("volume", 0.5f);
                }
                else {
                    name = startIntent.getStringExtra("name");
                    volume = startIntent.getFloatExtra("volume", 0.5f);

                    // Save sound name and volume for later retrieval after a complete app closure
                    prefsEditor.putString("name", name);
                    prefsEditor.putFloat("volume", volume);
                    prefsEditor.commit();
                }
                // The track must already be in the map, loaded by init or by the restored path
                // above.
                SoundTrack addedTrack = sounds.get(name);

                // A track already playing keeps its volume; the new value applies to a track being
                // started or restarted.
                if (addedTrack.getState() != PlayerMode.MODE_PLAYING) {
                    addedTrack.setVolume(volume);
                }
                // An idle or playing service plays the added track and becomes playing. A paused
                // service adds the track paused, so playSound creates it without a fade-in.
                if (playState == PlayerMode.MODE_PLAYING || playState == PlayerMode.MODE_DEFAULT) {
                    addedTrack.setState(PlayerMode.MODE_PLAYING);
                    playState = PlayerMode.MODE_PLAYING;
                } else if (playState == PlayerMode.MODE_PAUSED) {
                    addedTrack.setState(PlayerMode.MODE_PAUSED);
                }
                playSound(addedTrack);
                break;
            case 12: // Get current app status for updating app status:
                // Looks at the first track that is not in MODE_DEFAULT and has a player. The loop
                // stops at that track even when it is not playing, and then nothing is reported
                // for it. With no playing track found, a null status is sent whether or not the
                // app is in the foreground.
                Iterator stateEntries = sounds.entrySet().iterator();
                SoundTrack activeSound = null;
                while (stateEntries.hasNext()) {
                    Map.Entry entry = (Map.Entry) stateEntries.next();
                    SoundTrack value = (SoundTrack) entry.getValue();

                    if(value.getState()!=PlayerMode.MODE_DEFAULT &&
                        value.getPlayer() != null) {
                        if (value.getPlayer().isPlaying()) {
                            activeSound = value;
                        }
                        break;
                    }
                }
                if(activeSound!=null){
                    if(isAppForeground()){
                        Intent currentSoundIntent = new Intent("net.velritor.broadcast.updateCurrentStatus");
                        currentSoundIntent.putExtra("Sound", activeSound.getName());
                        currentSoundIntent.putExtra("Status", activeSound.getPlayer().isPlaying());
                        sendBroadcast(currentSoundIntent);
                    }
                }
                else{
                    Intent currentSoundIntent = new Intent("net.velritor.broadcast.updateCurrentStatus");
                    currentSoundIntent.putExtra("Sound", "null");
                    currentSoundIntent.putExtra("Status", false);
                    sendBroadcast(currentSoundIntent);
                }

                return START_STICKY;
            case 13: // Get currently-playing sound for updating app status:
                // Uses the same search as get_current_app_state, but sends updateCurrentSound with
                // Status true, and sends nothing when no track is playing.
                Iterator soundEntries = sounds.entrySet().iterator();
                SoundTrack playingTrack = null;
                while (soundEntries.hasNext()) {
                    Map.Entry entry = (Map.Entry) soundEntries.next();
                    SoundTrack value = (SoundTrack) entry.getValue();

                    if(value.getState()!=PlayerMode.MODE_DEFAULT &&
                            value.getPlayer() != null) {
                        if (value.getPlayer().isPlaying()) {
                            playingTrack = value;
                        }
                        break;
                    }
                }
                if(playingTrack!=null){
                    if(isAppForeground()){
                        Intent currentSoundIntent = new Intent("net.velritor.broadcast.updateCurrentSound");
                        currentSoundIntent.putExtra("Sound", playingTrack.getName());
                        currentSoundIntent.putExtra("Status", true);
                        sendBroadcast(currentSoundIntent);
                    }
                }

                return START_STICKY;
            case 14: //Pause
                // Marks every active track paused, pauses only the players that are playing, and
                // makes the service paused. The shusher and maracas are left running.
                Iterator pauseEntries = sounds.entrySet().iterator();
                while (pauseEntries.hasNext()) {
                    Map.Entry entry = (Map.Entry) pauseEntries.next();
                    SoundTrack value = (SoundTrack) entry.getValue();

                    if(value.getState()!=PlayerMode.MODE_DEFAULT &&
                            value.getPlayer() != null) {
                        value.setState(PlayerMode.MODE_PAUSED);
                        if (value.getPlayer().isPlaying()) {
                            value.getPlayer().pause();
                        }
                    }
                }
                playState = PlayerMode.MODE_PAUSED;
                sendIfForeground("net.velritor.broadcast.updatePlayStatusPause");

                break;
            case 15: //Play
                // Resumes paused tracks and marks them playing. Any other track, including one
                // marked playing, is set to MODE_DEFAULT without touching its player. Each paused
                // track is expected to have a player.
                Iterator playEntries = sounds.entrySet().iterator();
                while (playEntries.hasNext()) {
                    Map.Entry entry = (Map.Entry) playEntries.next();
                    SoundTrack value = (SoundTrack) entry.getValue();

                    if (value.getState() == PlayerMode.MODE_PAUSED) {
                        value.getPlayer().play();
                        value.setState(PlayerMode.MODE_PLAYING);
                    }
                    else{
                        value.setState(PlayerMode.MODE_DEFAULT);
                    }
                }
                playState = PlayerMode.MODE_PLAYING;
                sendIfForeground("net.velritor.broadcast.updatePlayStatusPlay");

                break;
            case 16: //Stop

                // Tracks are reset, but a paused service stays MODE_PAUSED, so a later add.sound
                // starts its track paused.
                stopAllSounds();
                if(playState!=PlayerMode.MODE_PAUSED){
                    playState = PlayerMode.MODE_DEFAULT;
                }
                try {
                    if (shusherPlayer != null) {
                        shusherPlayer.stop();
                        shusherPlayer.release();
                        shusherPlayer = null;
                    }
                }
                catch(NullPointerException e){
                }
                if (shusherTimer != null) {
                    shusherTimer.cancel();
                    shusherTimer.purge();
                }
                try {
                    if (maracasPlayer != null) {
                        maracasPlayer.stop();
                        maracasPlayer.release();
                        maracasPlayer = null;
                    }
                }
                catch(NullPointerException e){
                }
                if (maracasTimer != null) {
                    maracasTimer.cancel();
                    maracasTimer.purge();
                }

                if(isAppForeground()) {
                    sendIfForeground("net.velritor.broadcast.updatePlayStatusStop");
                }
                // Rebuild the notification
                notification = buildNotification();
                startForeground(555, notification.build());
                // Both side players were cleared above, so right after posting the notification
                // the service leaves the foreground and stops.
                if(shusherPlayer==null && maracasPlayer==null){
                    stopForeground(true);
                    stopSelf();
                }
                // Cleared last, so the broadcast and notification above were built while it still
                // named the old track.
                currentSound="";
                return START_STICKY;
            case 17: //Close app
                // Tears down tracks, side players, their repeat timers and the sleep timers, then
                // leaves the foreground and stops. The sleep timers are nulled, so a later
                // set_timer starts clean.
                stopAllSounds();
                // The shusher and maracas end with the main sounds, as on stop.
                if (shusherPlayer != null) {
                    shusherPlayer.stop();
                    shusherPlayer.release();
                    shusherPlayer = null;
                }
                if (shusherTimer != null) {
                    shusherTimer.cancel();
                    shusherTimer.purge();
                }
                if (maracasPlayer != null) {
                    maracasPlayer.stop();
                    maracasPlayer.release();
                    maracasPlayer = null;
                }
                if (maracasTimer != null) {
                    maracasTimer.cancel();
                    maracasTimer.purge();
                }
                playState = PlayerMode.MODE_DEFAULT;
                if(isAppForeground()) {
                    sendIfForeground("net.velritor.broadcast.closeApp");
                }
                timerActive = false;
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }
                stopForeground(true);
                stopSelf();
                return START_STICKY;

            case 18://Set volume
                // The named track must be in the map. The volume changes only once its player
                // exists, and it is stored on the track so the next fade-in climbs to it.
                name=startIntent.getStringExtra("name");
                volume=startIntent.getFloatExtra("volume", 0.5f);
                SoundTrack volumeTrack = sounds.get(name);
                try {
                    if (volumeTrack.getPlayer() != null) {
                        volumeTrack.setVolume(volume)
                        ;
                        volumeTrack.getPlayer().setVolume(volume);

                    }
                } catch (IllegalStateException ise) {
                    // Do nothing...
                }
                return START_STICKY;
            case 19: //Previous (on 'previous' button press in notification)
                // In the foreground the choice is left to the app through the goPrev broadcast;
                // otherwise the service picks the track from the playlist.
                if(isAppForeground()) {
                    sendIfForeground("net.velritor.broadcast.goPrev");
                }
                else {
                    // Previous wraps around: in [a, b, c], a goes to c and b goes to a.
                    // currentSound must be in the playlist, since an index of -1 has no previous
                    // entry.
                    int index = playlist.indexOf(currentSound);
                    String prevSound;
                    if (index == 0) {
                        prevSound = playlist.get(playlist.size() - 1);
                    } else {
                        prevSound = playlist.get(index - 1);
                    }
                    Iterator trackEntries = sounds.entrySet().iterator();
                    while (trackEntries.hasNext()) {
                        Map.Entry entry = (Map.Entry) trackEntries.next();
                        SoundTrack value = (SoundTrack) entry.getValue();
                        String trackName = value.getName();
                        // On a match, every track is stopped first. The chosen track is then
                        // marked playing unless the service is paused, and started with a new
                        // player.
                        if (trackName.equals(prevSound)) {
                            currentSound = prevSound;
                            stopAllSounds();
                            // After stopping the sounds; update the state to what it needs to be again:
                            if (playState == PlayerMode.MODE_PLAYING || playState == PlayerMode.MODE_DEFAULT) {
                                value.setState(PlayerMode.MODE_PLAYING);
                            }
                            playSound(value);
                            notification = buildNotification();
                            startForeground(555, notification.build());
                        }
                    }
                }
                return START_STICKY;
            case 20: //Next (on 'next' button press in notification)
                if(isAppForeground()) {
                    sendIfForeground("net.velritor.broadcast.goNext");
                }
                else {
                    int index = playlist.indexOf(currentSound);
                    String nextSound;
                    // With loop on, next replays the current track. Otherwise it wraps around, so
                    // in [a, b, c], c goes to a.
                    if (loop) {
                        nextSound = playlist.get(index);
                    } else {
                        if (index == playlist.size() - 1) {
                            nextSound = playlist.get(0);
                        } else {
                            nextSound = playlist.get(index + 1);
                        }
                    }
                    Iterator trackEntries = sounds.entrySet().iterator();
                    while (trackEntries.hasNext()) {
                        Map.Entry entry = (Map.Entry) trackEntries.next();
                        SoundTrack value = (SoundTrack) entry.getValue();
                        String trackName = value.getName();
                        if (trackName.equals(nextSound)) {
                            currentSound = nextSound;
                            stopAllSounds();
                            // Same restart as for previous: stop all tracks, mark this one playing
                            // unless paused, then start a new player and post the notification.
                            if (playState == PlayerMode.MODE_PLAYING || playState == PlayerMode.MODE_DEFAULT) {
                                value.setState(PlayerMode.MODE_PLAYING);
                            }
                            playSound(value);
                            notification = buildNotification();
                            startForeground(555, notification.build());
                        }
                    }
                }
                return START_STICKY;
            case 21:    // Show the set timer screen
                if(isAppForeground()) {
                    sendIfForeground("net.velritor.broadcast.showSetTimer");
                }
                return START_STICKY;
            case 22:    // Set timer duration
                // The delay is in seconds and defaults to 1200, which is twenty minutes.
                Long delaySeconds=startIntent.getLongExtra("delay", 1200);
                Long delay = delaySeconds * 1000; // Seconds * 1000 = milliseconds
                // Both sleep timers are created together below, so a live timer means there is a
                // countdownTimer to cancel as well.
                if (timer!=null) {
                    timer.cancel();
                    timer.purge();
                    countdownTimer.cancel();
                    countdownTimer.purge();
                }
                timer = null;
                countdownTimer = null;

                timer = new Timer(true);
                countdownTimer = new Timer(true);
                timerActive = true;

                TimerTask task = new TimerTask() {
                    public void run() {
                        timerActive = false;
                        stopAllSounds();
                        notification = buildNotification();
                        startForeground(555, notification.build());
                        timer.cancel();
                        timer.purge();
                    }
                };

                // Ticks once a second starting now. Each tick with time above zero decrements it
                // and shows the result, so 1200 shows 00:19:59 first. The tick that finds 10
                // starts the fade, and the tick that finds 0, about delay seconds in, tears
                // everything down. A delay of 0 tears down on the first tick, and a delay below 10
                // never fades.
                TimerTask countDown = new TimerTask() {
                    Long time = delaySeconds;
                    public void run() {
                        if(time==10){
                            // Set before fading, so completion callbacks from the fading tracks
                            // are ignored.
                            fadingOut = true;
                            fadeOutAll();
                        }
                        // Teardown matches closeapp for the side players and sleep timers.
                        // countdownTimer may be cancelled from inside its own task; the running
                        // tick still finishes.
                        if(time==0){
                            timerText = "";
                            timerExpired=true;
                            sendIfForeground("net.velritor.broadcast.closeApp");
                            countdownTimer.cancel();
                            countdownTimer.purge();
                            timerActive = false;
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                                countdownTimer.purge();
                                countdownTimer = null;
                            }
                            try {
                                if (shusherPlayer != null) {
                                    shusherPlayer.stop();
                                    shusherPlayer.release();
                                    shusherPlayer = null;
                                }
                            } catch (NullPointerException e) {

                            }
                            if (shusherTimer != null) {
                                shusherTimer.cancel();
                                shusherTimer.purge();
                            }
                            try {
                                if (maracasPlayer != null) {
                                    maracasPlayer.stop();
                                    maracasPlayer.release();
                                    maracasPlayer = null;
                                }
                            } catch (NullPointerException e) {

                            }
                            if (maracasTimer != null) {
                                maracasTimer.cancel();
                                maracasTimer.purge();
                            }
                            timerActive = false;
                            stopForeground(true);
                            stopSelf();
                        }
                        else{
                            time--;
                            timerText = formatTime(time);
                            if(isAppForeground()) {
                                Intent remainingIntent = new Intent("net.velritor.broadcast.updateTimerRemaining");
                                remainingIntent.putExtra("Remaining", String.valueOf(time));
                                sendBroadcast(remainingIntent);
                            }
                            // Updated in place through the notification manager under the same id,
                            // without calling startForeground again.
                            notification = buildNotification();
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                            notificationManager.notify(555, notification.build());
                        }
                    }
                };


                countdownTimer.schedule(countDown, 0, 1000);
                return START_STICKY;
            case 23: // Stop timer
                // Cancels both sleep timers and clears the countdown text. The stopTimer broadcast
                // goes out even in the background, and the rebuild after the switch drops the
                // cancel-timer button.
                timerActive=false;
                timerText = "";
                if(timer!=null){
                    timer.cancel();
                    timer.purge();
                }
                if(countdownTimer!=null){
                    countdownTimer.cancel();
                    countdownTimer.purge();
                }
                Intent stopTimerIntent = new Intent("net.velritor.broadcast.stopTimer");
                sendBroadcast(stopTimerIntent);
                break;
            case 24: //Set notification text
                // Stored statically and shown from the rebuild that follows this break, whenever
                // no countdown text is set.
                text = startIntent.getStringExtra("text");
                break;
            case 25: // Init
                // After a closeui, the tracks already in the map are kept; otherwise they are
                // reloaded from the intent's sounds extra. In both cases the close layout ends
                // here.
                if(closeRequested){

                }
                else{
                    loadSounds();
                }
                closeRequested = false;
                return START_STICKY;

            case 26: //Set playlist
                // Replaces the list and saves it joined by semicolons, so [a, b] becomes a;b,
                // which a restart with a null intent splits back. The notification is not rebuilt.
                playlist = startIntent.getStringArrayListExtra("playlist"); //Store and use this to navigate between sounds.
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefsEditor = prefs.edit();
                String pl = "";
                for(int i=0; i<playlist.size();i++){
                    if(pl!=""){
                        pl+=";";
                    }
                    pl+=playlist.get(i);
                }
                prefsEditor.putString("playlist", pl); // Store in prefs to restore after a complete app closure
                prefsEditor.commit();
                return START_STICKY;

            default:
                return START_STICKY;
        }
        // Shared tail for handlers that break: rebuild the notification from the state they
        // changed and keep the service in the foreground under id 555.
        notification = buildNotification();
        startForeground(555, notification.build());
        return START_STICKY;
    }
}
