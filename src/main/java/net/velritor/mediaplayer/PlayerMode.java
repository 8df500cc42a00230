/*
 * Integer mode constants; DualMediaPlayer tests only MODE_PAUSED, at start.
 */
package net.velritor.mediaplayer;

public interface PlayerMode {
    Integer MODE_DEFAULT = 0;
    Integer MODE_PAUSED = 1;
    Integer MODE_PLAYING = 2;
}
