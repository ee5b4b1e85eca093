/*
 * Receives Firebase Cloud Messaging messages and turns each notification payload into a local
 * system notification that opens the app's launch activity when tapped. Data payloads are only
 * logged. sendNotification fills in empty text, a default small icon and an accent color taken
 * from the app's manifest meta-data or a bundled color resource. It then posts the notification
 * under a fixed ID.
 */
package com.norlavex.socialization.backend;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.norlavex.socialization.components.AGSTester;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.utils.ResUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AGSPushMessageService extends FirebaseMessagingService{
	private void sendNotification(String messageTitle, String messageBody) {
    	// An icon of 0 makes the three-argument overload substitute the egls_push_icon drawable.
    	sendNotification(messageTitle, messageBody, 0);
    }

    /**
     * Create and push the notification
     */
	@SuppressLint("NewApi")
    private void sendNotification(String messageTitle, String messageBody, int icon) {
    	// 0 means the application meta-data bundle exists; only then is the tap intent attached
    	// below, otherwise tapping the notification opens nothing.
    	int resultCode = 0;
    	try{
        	Bundle metaData = getApplicationInfo().metaData;
        	if(metaData != null){
        		resultCode = 0;
        	}else {
        		resultCode = 1;
        	}
    	} catch (NullPointerException e){
    		resultCode = 1;
    	}
    	
        // Intent
        Intent intent = AppUtil.getLaunchIntent(this, this.getPackageName());
        
        // PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
        		0,
                intent, // a tap opens the app
                PendingIntent.FLAG_ONE_SHOT);
        
        // Notification
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String title = messageTitle;
        String text = messageBody;
        // Null or empty title and body become empty strings before reaching the builder.
        if(FormatUtil.isEmpty(title)){
        	title = "";
        }
        if(FormatUtil.isEmpty(text)){
        	text = "";
        }
        if(icon <= 0){
        	icon = ResUtil.getDrawableId(this, "egls_push_icon");
        }
        int colorIdRes = 0;
        try {
        	ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
            // The meta-data value is read as a color resource ID, not a color; 0 means it is
            // absent.
            colorIdRes = applicationInfo.metaData == null ? 0 : applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_color", 0);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        if(colorIdRes == 0){
	        // Fall back to the SDK's default color
	        colorIdRes = ResUtil.getColorId(this, "support_egls");
        }
        // Resolves the resource ID to a packed ARGB int.
        int color = getResources().getColor(colorIdRes);
        
        // setColor splits the ARGB int and rebuilds it unchanged: for 0xFF3366CC it passes 255,
        // 51, 102, 204. The alpha uses >>> so the top byte comes out as 255 instead of
        // sign-extending to -1.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(Color.argb(((0xFF000000&color) >>> 24), ((0x00FF0000&color) >> 16), ((0x0000FF00&color) >> 8), (0x000000FF&color)))
                .setAutoCancel(true)
                .setSound(soundUri);
        // Without meta-data the notification still posts, just with no content intent.
        if(resultCode == 0){
        	notificationBuilder.setContentIntent(pendingIntent);
        }
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 makes each new push replace the previous notification rather than stack.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages are logged but produce no notification.
        AGSTester.printDebug("AGSPushMessageService -> onMessageReceived():from = " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
        	AGSTester.printDebug("AGSPushMessageService -> onMessageReceived():data = " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
        	// Only the title and body are taken from the notification payload; the icon and color
        	// come from sendNotification's defaults.
        	String title = remoteMessage.getNotification().getTitle();
        	String text = remoteMessage.getNotification().getBody();
        	
        	AGSTester.printDebug("AGSPushMessageService -> onMessageReceived():title = " + title);
        	AGSTester.printDebug("AGSPushMessageService -> onMessageReceived():text = " + text);
        	
        	sendNotification(title, text);
        }
    }

}
