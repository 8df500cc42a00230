/*
 * Holds the state of one named track: its mode, volume, DualMediaPlayer and two timers, plus a
 * fade-out that steps the volume down on a Handler. fadeOut and cancelFade share the fading and
 * fadeCancelled flags, which the fade's Runnable reads on every tick.
 */
package net.velritor.mediaplayer;

import android.os.Handler;

import java.util.Timer;

public class SoundTrack {
    public Timer getTimer() {
        return timer;
    }

    public void onStateChanged(Integer state) {

    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void setPlayer(DualMediaPlayer player) {
        this.player = player;
    }

    public Timer getLoopTimer() {
        return loopTimer;
    }

    public void checkState(Integer state) {
        if (state.intValue() == -1) {
            Integer.valueOf(-1);
        }
    }

    public String getName() {
        return name;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public DualMediaPlayer getPlayer() {
        return player;
    }

    public Integer getState() {
        return state;
    }

    private String name;

    private Integer state = PlayerMode.MODE_DEFAULT;

    public Float getVolume() {
        return volume;
    }

    private Float volume = 0.5f;
    private DualMediaPlayer player = null;

    public void setVolume(Float volume) {
        this.volume = volume;
    }

    public Boolean isFading() {
        return fading;
    }

    private Boolean fading = false;
    private Boolean fadeCancelled = false;

    /**
     * Takes effect on the next tick of a running fade, which then stops and releases the player at
     * once rather than restoring its volume.
     */
    public void cancelFade() {
        this.fading = false;
        this.fadeCancelled = true;
    }

    // Lowers the volume in ten steps, then stops and releases the player
    public void fadeOut() {
        this.fading = true;
        // A cancel made while no fade ran does not end this one.
        this.fadeCancelled = false;
        // The step is a tenth of the starting volume. From 0.5 the step is 0.05: ticks set 0.45
        // down to 0.05 every 750 ms after a 1 ms start, and the tenth tick, near 0, stops the
        // player about 6.75 s in. A starting volume of 0 stops it on the first tick.
        final float step = this.getVolume() / 10f;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (fadeCancelled) {
                    // cancelled
                    fadeCancelled = false;
                    fading = false;
                    player.stop();
                    player.release();
                    handler.removeCallbacks(this);
                    return;
                }
                float newVolume = getVolume() - step;
                if (newVolume <= 0.01) {
                    player.setVolume(0);
                    player.stop();
                    player.release();
                    fading = false;
                    handler.removeCallbacks(this);
                    return;
                }

                // This also rewrites the track's stored volume, so after a fade getVolume returns
                // the last step, not the level before fading.
                setVolume(newVolume);
                player.setVolume(newVolume);
                handler.postDelayed(this, 750);

            }
        }, 1);
    }

    private Timer timer = null;
    private Timer loopTimer = null;

    SoundTrack(String name) {
        this.name = name;
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so a SoundTrack must be built on a
     * thread that has one, and fade ticks run on that thread.
     */
    final Handler handler = new Handler();
    final Handler timerHandler = new Handler();

}
