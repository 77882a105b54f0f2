package com.calrovia.ble.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.KeyEvent;

/**
 * Controls the phone's music player for a device's media buttons: it sends the player the media
 * keys (a press and a release each) through the AudioManager. Bound locally, see
 * MediaPlayerBinder.
 */
public class MediaPlayerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new MediaPlayerBinder(this);
	}

	/** Starts playing: the play key. */
	public void playMedia() {
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
	}

	/** Lets the music be heard again: the music stream is unmuted. */
	public void resumeMedia() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
	}

	public void pauseMedia() {
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
	}

	public void skipToNext() {
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
	}

	public void skipToPrevious() {
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
	}

	private void sendMediaKey(int keyCode) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
