/*
 * Restarts LumiService when the screen turns on, or when LumiService broadcasts its own destroy
 * action from onDestroy, so that polling resumes after the service stops.
 */
package com.evvelin.peixun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		Log.v("BootReceiver", "action：" + intent.getAction());
		//亮屏时启动
		if ("android.intent.action.SCREEN_ON".equals(intent.getAction()))         
		{
			startLumiService(context);
		}
		//service被kill掉
		if(intent.getAction().equals("com.evvelin.peixun.LumiService.destroy")) 
		{
			startLumiService(context);
		}
	}
	
	private void startLumiService(Context context)
	{
		Log.v("BootReceiver", "重启service");
		try
		{
		  context.startService(new Intent(context, LumiService.class));
		}
		catch(Exception e)
		{
			// A failed start is swallowed here, and the next screen-on or destroy broadcast calls
			// startService again.
			return;
		}
	}
}
