/*
 * Receives the intents that CommonReceiver forwards, reads the notification type, title, message
 * and extra parameter from their extras using keys from string resources, and passes them to
 * CommonNotification.notify. It then releases the receiver's wake lock.
 */
package com.quadator.activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quadator.R;
import com.quadator.alerts.CommonNotification;

public class CommonIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    static final String TAG = "IRCNX";
	
    public CommonIntentService() {
        super("CommonIntentService");
    }

    /**
     * Turns the delivered message into a notification, then releases the wake lock that
     * CommonReceiver took.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        processNotification(intent.getExtras());
        CommonReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * A null bundle posts nothing. An empty extra parameter becomes null, and a missing or
     * non-numeric type becomes 0 because the parse exception is caught.
     */
    void processNotification(Bundle msg_extras){
    	if(msg_extras != null){
	    	String notification_type = (String) msg_extras.get(getString(R.string.notification_type));    	
	    	String notification_title = (String) msg_extras.get(getString(R.string.notification_title));    	
	    	String notification_msg = (String) msg_extras.get(getString(R.string.notification_message));    	
	    	String extra_param = (String) msg_extras.get(getString(R.string.notification_extra_param));
	    	
	    	if (extra_param != null && extra_param.length() > 0){
	    		
	    	} else {
	    		extra_param = null;
	    	}
	    	
	    	int notification_type_i = 0;
	    	try {
	    		notification_type_i = Integer.parseInt(notification_type);
	    	} catch (Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	CommonNotification.notify(this, notification_type_i, notification_title, notification_msg, extra_param);
    	}
    }
}
