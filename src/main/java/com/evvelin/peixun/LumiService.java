/*
 * Background service that starts ConnectThread in onCreate to poll the news endpoint every 300 to
 * 599 seconds. Each JSON reply becomes notifications in MyHandler, which runs on the main looper
 * because it is created in onCreate. News items are notified once each, tracked by id in the
 * "xinainotify" preferences. Every entry in notifys is posted on each reply, replacing any
 * notification with the same timestamp id. On destroy the service stops the thread and broadcasts
 * the destroy action, so BootReceiver starts it again.
 */
package com.evvelin.peixun;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evvelin.peixun.util.NotificationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LumiService extends Service
{
	/**
	 * Message tag shared with ConnectThread; handleMessage ignores any other tag.
	 */
	public final static int GET_HOST_MESSAGE = 1;
    private MyHandler handler;
    private SharedPreferences settings;
    private ConnectThread pollingThread;

    @Override
    public void onCreate() 
    {
        super.onCreate();

    	Log.v("wang", "OnCreate 服务启动时调用");
    	this.settings = this.getSharedPreferences("evvelin", MODE_PRIVATE);
    	this.handler = new MyHandler(this);
    	pollingThread = new ConnectThread(handler,
  			  "https://app.trainhost.example/index.php?r=phoneapp/GetUserNewsDynamic",
  			   GET_HOST_MESSAGE, this.settings);
  		// Only one thread is started per service instance, because onStartCommand does not start
  		// another.
  		pollingThread.start();
    }

    @Override
	public IBinder onBind(Intent intent) 
    {
		return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	Log.v("wang", "onStartCommand 服务重启");
		// The default Service implementation returns START_STICKY, so the system may recreate the
		// service after killing it.
		return super.onStartCommand(intent, START_STICKY, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	Log.v("wang", "onDestroy 服务关闭时");
    	// The interrupt makes the thread's current or next sleep throw InterruptedException, which
    	// ends its loop.
    	pollingThread.interrupt();
    	//通知BootReceiver重新启动服务
        Intent mintent = new Intent("com.evvelin.peixun.LumiService.destroy");
        // The explicit component makes the broadcast go straight to BootReceiver.
        mintent.setComponent(new ComponentName("com.evvelin.peixun","com.evvelin.peixun.BootReceiver"));
        sendBroadcast(mintent);
    }
    
    private static class MyHandler extends Handler
	{  
    	private LumiService lumiService;
    	/**
    	 * Maps each news id to 1 once it has been notified, and stores msgid, the next
    	 * notification id and PendingIntent request code.
    	 */
    	private SharedPreferences xinainotify;
    	private SharedPreferences.Editor xinainotifyeditor;
    	private String ViewANotifyUrl = "/index.php?r=phoneapp/ViewANotify&yyyymmddhhr=";
    	public MyHandler(LumiService lumiService) 
    	{
    		this.lumiService = lumiService;
    		this.xinainotify = lumiService.getSharedPreferences("xinainotify", MODE_PRIVATE);
    		this.xinainotifyeditor = xinainotify.edit();
    		
    		NotificationUtil.initNotificationManager(this.lumiService);
    	}

		@Override  
        public void handleMessage(Message msg) 
		{  
			int tag = msg.what;  
            Bundle data = msg.getData();  
              
            if(tag == GET_HOST_MESSAGE)
            {
                try 
                {  
                    JSONObject jsonObject = new JSONObject(data.getString("result"));
                    // A reply with success false is ignored; a body that is not JSON throws and is
                    // logged below.
                    if(jsonObject.getBoolean("success"))
                    {
                    	JSONObject datajson = jsonObject.getJSONObject("data");
                    	JSONArray news = datajson.getJSONArray("news");
                    	JSONArray notifys = datajson.getJSONArray("notifys");
        
                    	Integer msgid;
                    	for(msgid = 0; msgid < news.length(); msgid++)
                    	{
                    		JSONObject newsItem = news.getJSONObject(msgid);
                    		// sendid starts at 1 and grows by one per news notification, so each
                    		// gets its own notify id and PendingIntent. For example, after three
                    		// notifications msgid is 4.
                    		int sendid = xinainotify.getInt("msgid", 1);
                    		int send = xinainotify.getInt(newsItem.getString("id"), 0);
                    		if(send != 1)    //已提醒的不再提醒
                    		{
                    			Intent notificationIntent = new Intent(lumiService, MainActivity.class);
                    			notificationIntent.putExtra("targetUrl",newsItem.getString("url"));
                    			PendingIntent pendingIntent = PendingIntent.getActivity(lumiService,
                    					sendid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    			Notification notification = new NotificationCompat.Builder(lumiService, "subscribe")
										.setAutoCancel(true)
										.setContentTitle(newsItem.getString("toptitle"))
										.setContentText(newsItem.getString("title"))
										.setWhen(System.currentTimeMillis())
										.setSmallIcon(R.drawable.logo)
										.setLargeIcon(BitmapFactory.decodeResource(lumiService.getResources(), R.drawable.logo))
										.setContentIntent(pendingIntent)
										.setPriority(NotificationCompat.PRIORITY_HIGH)
										.build();

								NotificationUtil.notificationManager.notify(sendid, notification);

                    			// The id mark and the counter are committed only after notify, so
                    			// a failure earlier in this item leaves it to be notified again on
                    			// the next poll.
                    			this.xinainotifyeditor.putInt(newsItem.getString("id"), 1);
                    			this.xinainotifyeditor.putInt("msgid", ++sendid);
                    			this.xinainotifyeditor.commit();
                    		}
                    	}
                    	
                    	// Notify entries are not deduplicated. Their timestamp serves as both
                    	// notify id and request code, so a repeated timestamp replaces the earlier
                    	// notification instead of adding one.
                    	for(msgid = 0; msgid < notifys.length(); msgid++)
                    	{
                    		JSONObject notify = notifys.getJSONObject(msgid);

							Intent notificationIntent = new Intent(lumiService, MainActivity.class);
							// The target is the host plus ViewANotifyUrl plus the entry's
							// yyyymmddhhr value, handed to MainActivity as targetUrl.
							notificationIntent.putExtra("targetUrl","https://app.trainhost.example" + this.ViewANotifyUrl + notify.getString("yyyymmddhhr"));

							PendingIntent pendingIntent = PendingIntent.getActivity(lumiService,
									notify.getInt("timestamp"), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							Notification notification = new NotificationCompat.Builder(lumiService, "subscribe")
									.setAutoCancel(true)
									.setContentTitle(notify.getString("comment"))
									.setContentText(notify.getString("text"))
									.setWhen(System.currentTimeMillis())
									.setSmallIcon(R.drawable.logo)
									.setLargeIcon(BitmapFactory.decodeResource(lumiService.getResources(), R.drawable.logo))
									.setContentIntent(pendingIntent)
									.setPriority(NotificationCompat.PRIORITY_HIGH)
									.build();
							Log.d("wang",""+notify.getInt("timestamp"));
							NotificationUtil.notificationManager.notify(notify.getInt("timestamp"), notification);
                    	}
                    	
                    }
                }
                catch (Exception e) 
                {
                	// Any parse error or missing key aborts the rest of this reply, while items
                	// already notified stay marked.
                	Log.e("wang", e.getMessage());
                }  
            }
        } 
	}
}
