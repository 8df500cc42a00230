/*
 * Notified by DualMediaPlayer each time one pass of its looping sound completes.
 */
package net.velritor.mediaplayer;

public interface CompletionCallback {
    void onFinished();
}
