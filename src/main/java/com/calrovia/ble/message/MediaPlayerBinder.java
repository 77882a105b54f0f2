package com.calrovia.ble.message;

import android.os.Binder;

/**
 * The local binder of MediaPlayerService: a client bound in the same process gets the service
 * itself from it.
 */
public class MediaPlayerBinder extends Binder {

	private final MediaPlayerService service;

	public MediaPlayerBinder(MediaPlayerService service) {
		this.service = service;
	}

	public MediaPlayerService getService() {
		return service;
	}
}
