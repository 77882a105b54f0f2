/*
 * Singleton that acts on remote-control commands received from a device. Commands in the
 * notSupport set are handed straight back to the caller's ReceiveDataCallback as
 * REMOTE_CONTROL_COMMAND data. Other commands go to the MediaPlayerService that
 * MediaServiceConnection stores in the package-private mediaService and mediaBound fields.
 * notifyPhoneLocation raises stream volumes and posts a notification that plays a sound and
 * vibrates, and it needs context before it can run.
 */
package com.calrovia.ble.remotecontrol;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.RemoteControlCmd;
import com.calrovia.ble.message.MediaPlayerService;
import com.calrovia.ble.report.LogEventType;

/**
 * 远程控制管理
 */
@SuppressLint("NewApi")
public class RemoteControlManager extends BleBaseManager
{
	private Context context;
	/**
	 * The field initializer passes the instance still under construction to the connection, which
	 * only stores the reference.
	 */
	private ServiceConnection connection = new MediaServiceConnection(this);
	MediaPlayerService mediaService;
	boolean mediaBound;
	
	private static RemoteControlManager instance;
	public static synchronized RemoteControlManager getInstance()
	{
		if(instance==null)
		{
			instance = new RemoteControlManager();
		}
		return instance;
	}

	
 
	public void  handleRemoteControl(RemoteControlCmd remoteCmd,ReceiveDataCallback receiveDataCallback)
	{
		try {
			// Null and Unknown commands are ignored without logging.
			if(remoteCmd==null || RemoteControlCmd.Unknown ==remoteCmd)
			{
				return;
			}
			String cmdstring = "remote control command:"+remoteCmd;
			// Every command listed here is forwarded to the caller's callback and the method
			// returns right after.
			boolean notSupport = RemoteControlCmd.EmergencyAlarm == remoteCmd ||
					RemoteControlCmd.TakePictures == remoteCmd ||
					RemoteControlCmd.PlayMusic ==remoteCmd ||
					RemoteControlCmd.PauseMusic ==remoteCmd ||
					RemoteControlCmd.NextMusic ==remoteCmd ||
					RemoteControlCmd.PreviousMusic == remoteCmd||
					RemoteControlCmd.PhoneLocation == remoteCmd	;
			printLogMessage(getGeneralLogInfo(null, cmdstring, LogEventType.Operating_Msg , null, true));
			if(notSupport)
			{
				receiveDataCallback.onReceivePedometerMeasureData(remoteCmd, PacketProfile.REMOTE_CONTROL_COMMAND, null);
				return;
			}
			if(RemoteControlCmd.PhoneLocation ==remoteCmd)
			{
				notifyPhoneLocation();
				return;
			}
			// The media branches need a stored service; without one the command is logged and
			// dropped.
			if(mediaService==null)
			{
				printLogMessage(getGeneralLogInfo(null, "failed to handle remote control cmd,unbound...."+remoteCmd , LogEventType.Warning_Message , null, true));
				return;
			}
			if(RemoteControlCmd.PlayMusic ==remoteCmd)
			{
				mediaService.playMedia();
				mediaService.resumeMedia();
			}
			else if(RemoteControlCmd.PauseMusic ==remoteCmd)
			{
				mediaService.pauseMedia();
			}
			else if(RemoteControlCmd.NextMusic ==remoteCmd)
			{
				mediaService.skipToNext();
			}
			else if(RemoteControlCmd.PreviousMusic ==remoteCmd)
			{
				mediaService.skipToPrevious();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}





	/**
	 * Falls back to 15 when no AudioManager is set or the reported maximum is not positive.
	 */
	private int getMaxVolume(int streamType)
	{
		if(audioManager==null)
		{
			return 15;
		}
		int max = audioManager.getStreamMaxVolume(streamType);
		if(max<=0)
		{
			max = 15;
		}
		return max;
	}
	
	/**
	 * Reassigned at the start of every notifyPhoneLocation call, so getMaxVolume always sees the
	 * manager fetched for that call.
	 */
	private AudioManager audioManager;
	private void  notifyPhoneLocation()
	{
		 try {
	            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				final int MaxMusicVolumeLevel = getMaxVolume(AudioManager.STREAM_MUSIC);
				final int MaxRingVolumeLevel = getMaxVolume(AudioManager.STREAM_RING);
				final int MaxSystemVolumeLevel = getMaxVolume(AudioManager.STREAM_SYSTEM);
				int streamType = AudioManager.STREAM_NOTIFICATION;
	            //将手机切换到普通模式。
	            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	            //设置为最大音量的一半
	            audioManager.setStreamVolume(streamType, MaxRingVolumeLevel / 2, 0);
	            audioManager.setStreamVolume(AudioManager.STREAM_RING, MaxRingVolumeLevel / 2, 0);
	            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, MaxSystemVolumeLevel / 2, 0);
	            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MaxMusicVolumeLevel / 2, 0);
	            
	            // 发出声音和震动
	            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	            Notification notification = new Notification();
	            notification.sound = uri;
	            // Android reads the pattern as alternating off and on times: wait 500 ms, vibrate
	            // 3000 ms, wait 500 ms, vibrate 3000 ms, wait 500 ms, which is 7.5 s in total.
	            notification.vibrate = new long[]{500, 3000, 500, 3000, 500};
	            // A fixed id of 1 means repeated calls replace the same notification instead of
	            // stacking new ones.
	            manager.notify(1, notification);
	            
	            
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	printLogMessage(getGeneralLogInfo(null, "failed to send phone location notification,exception >>"+e.toString() , LogEventType.Warning_Message , null, true));
	        }

	}

	 
}
