/*
 * Contract for a single object that both plays audio from a file path and records to a named
 * output file. It exposes the underlying Android MediaPlayer and MediaRecorder along with seek,
 * position and duration queries.
 */
package com.obberix.android.com.obberix.android.mediaManager;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

public interface MediaManager {
    void playGreeting(String filepath, boolean pPause);

    void stopPlayback();

    void pausePlayback();

    MediaPlayer getMediaPlayer();

    MediaRecorder getMediaRecorder();

    void setPlayPosition(int playposition);

    int getCurrentPlaybackPosition();

    int getPlaybackDuration();

    void record(String outputFileNameToRecord);

    void stopRecording();

    void resume();
}
