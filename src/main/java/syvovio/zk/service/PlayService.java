/*
 * Service with no behaviour beyond onBind returning null, so it can't be bound.
 */
package syvovio.zk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 播放服务.
 * 
 */
public class PlayService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
