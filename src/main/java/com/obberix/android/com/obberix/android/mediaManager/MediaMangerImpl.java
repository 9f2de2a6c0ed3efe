/*
 * Keeps at most one player and one recorder. Starting a new playback or recording first releases
 * the previous one, and the getters hand out whichever instance is current, which is null when
 * none exists.
 */
package com.obberix.android.com.obberix.android.mediaManager;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * MediaManager on the platform's player and recorder; recordings are MPEG-4 files with AAC audio.
 */
public class MediaMangerImpl implements MediaManager {
	private MediaPlayer mPlayer;
	private MediaRecorder mRecorder;

	public static MediaMangerImpl newInstance() {
		return new MediaMangerImpl();
	}

	// pPause prepares the file without starting it
	@Override
	public void playGreeting(String filepath, boolean pPause) {
		// Releasing the old player before replacing it frees its native resources instead of
		// dropping the only reference to them.
		stopPlayback();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(filepath);
			mPlayer.prepare();
			if (!pPause)
				mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void pausePlayback() {
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.pause();
	}

	@Override
	public void resume() {
		// Does nothing when no player exists, so resume before any playGreeting is harmless.
		if (mPlayer != null)
			mPlayer.start();
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}

	@Override
	public MediaRecorder getMediaRecorder() {
		return mRecorder;
	}

	@Override
	public void setPlayPosition(int playposition) {
		if (mPlayer != null)
			mPlayer.seekTo(playposition);
	}

	@Override
	public int getCurrentPlaybackPosition() {
		// Reports 0 when no player exists, so callers need no null check; getPlaybackDuration does
		// the same.
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	@Override
	public int getPlaybackDuration() {
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	@Override
	public void record(String outputFileNameToRecord) {
		stopRecording();
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order of calls: audio source, then output format, then output
		// file and encoder, all before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(outputFileNameToRecord);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording() {
		// There is nothing to stop when no recording was started or it has already been stopped.
		if (mRecorder == null)
			return;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop throws when nothing was recorded
		}
		// Release runs even when stop threw, and clearing the field makes a second call a no-op.
		mRecorder.release();
		mRecorder = null;
	}
}
