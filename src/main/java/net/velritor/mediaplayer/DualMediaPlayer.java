/*
 * Loops one raw sound resource without a gap by keeping two MediaPlayer objects: the playing one
 * is chained through setNextMediaPlayer to a freshly created copy of the same resource. When the
 * playing one completes, the listener reports through the static callback, releases it, promotes
 * the copy to current and chains a new copy behind it. The start mode and the callback are static,
 * so each create call replaces them for every instance. The stored volume goes to both players on
 * setVolume, and again to each copy as it is promoted.
 */
package net.velritor.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;

public class DualMediaPlayer {
    private static Integer mode = PlayerMode.MODE_DEFAULT;
    protected static CompletionCallback completionCallback;

    private Context context = null;
    private int resourceId = 0;
    private MediaPlayer current = null;
    private MediaPlayer next = null;
    private Float volume = 0.5f;

    private DualMediaPlayer(Context context, int resource) {
        this.context = context;
        this.resourceId = resource;
        current = MediaPlayer.create(this.context, this.resourceId);
        current.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                current.start();
                // This compares Integer objects by reference; it matches because autoboxed values
                // from -128 to 127, such as these modes, share cached objects.
                if (mode == PlayerMode.MODE_PAUSED) {
                    current.pause();
                }
            }
        });
        this.prepareNext();
    }


    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor calls prepareNext.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            completionCallback.onFinished();
            mp.release();
            // This must come before prepareNext, which overwrites next; a copy made by prepareNext
            // gets the stored volume only here, when it is promoted.
            next.setVolume(volume, volume);

            current = next;
            prepareNext();
        }
    };

    public static DualMediaPlayer create(Context context, int resource, int mode, CompletionCallback cb) {
        DualMediaPlayer.completionCallback = cb;
        DualMediaPlayer.mode = mode;
        return new DualMediaPlayer(context, resource);
    }

    // Chains a fresh player after the current one for gapless looping
    private void prepareNext() {
        next = MediaPlayer.create(context, resourceId);
        current.setNextMediaPlayer(next);
        current.setOnCompletionListener(completionListener);
    }


    public void setVolume(float volume) {
        this.volume = volume;
        current.setVolume(this.volume, this.volume);
        next.setVolume(this.volume, this.volume);
    }

    public boolean isPlaying() {
        return current.isPlaying();
    }

    public void pause() {
        current.pause();
    }

    public void release() {
        current.release();
        next.release();
    }

    public void play() {
        current.start();
    }

    public void stop() {
        if (this.current != null)
            current.stop();
    }

}
