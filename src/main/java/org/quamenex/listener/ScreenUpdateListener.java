package org.quamenex.listener;

/**
 * Receives screen changes from the data stream processor.
 */
public interface ScreenUpdateListener {
    void onScreenUpdated();

    void onSoundAlarm();

    default void onScreenSizeChanged(int rows, int cols) { }
}
