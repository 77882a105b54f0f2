/*
 * Links Android service binding to RemoteControlManager. On connect it casts the binder to
 * MediaPlayerBinder and stores the service on the manager; on disconnect it only clears mediaBound
 * and leaves mediaService set.
 */
package com.calrovia.ble.remotecontrol;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calrovia.ble.message.MediaPlayerBinder;

class MediaServiceConnection implements ServiceConnection {
    
	RemoteControlManager objec;
	MediaServiceConnection(RemoteControlManager obj){
		objec = obj;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		MediaPlayerBinder binderInfo = (MediaPlayerBinder) binder;
		objec.mediaService = binderInfo.getService();
		objec.mediaBound = true;
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		objec.mediaBound = false;
	}
}
