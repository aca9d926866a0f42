/*
 * Polls one URL forever on its own thread, sending the saved login cookie. Each response body goes
 * to the Handler as a Message tagged with msgTag, with the body stored under "result" in its
 * Bundle.
 */
package com.evvelin.peixun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evvelin.peixun.util.HttpUtils;

import java.util.Random;

class ConnectThread extends Thread
{
	private String httpUrl; //连接用的网址
    private Handler handler; //线程通知Handler
    private int msgTag; //线程通知的Message标签
    private SharedPreferences settings;
    
	public ConnectThread(Handler handler, String httpUrl, int msgTag, SharedPreferences settings)
	{
	    this.handler = handler;
		this.httpUrl = httpUrl; //需要连接的Url
	    this.msgTag = msgTag; //消息的类型
	    this.settings = settings;
	}
	
	@Override
	public void run() 
	{
		Random rand = new Random();
		while(true)
		{
			try 
			{
				Log.v("wang", "获取通知");
				String cookie = settings.getString("webCookie", "");
				String result = HttpUtils.GetRequest(this.httpUrl, cookie);
				Message msg = Message.obtain();
				msg.what = this.msgTag;
				Bundle bundle = new Bundle();
				bundle.putString("result", result);
				msg.setData(bundle);
				handler.sendMessage(msg);
				int unit = rand.nextInt(300);
				unit += 300;
				Thread.sleep(1000 * unit); //随机等待300到599秒
			} 
			catch (InterruptedException e)
			{
			    return; //服务关闭，停止轮询
			}
			catch (Exception e) 
			{
			    // Any other failure, such as a network error, is only logged. The loop goes on,
			    // and because the sleep was skipped, the next request is sent at once.
			    e.printStackTrace();
			}
		}
    }
}
