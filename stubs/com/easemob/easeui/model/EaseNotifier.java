/* Stand-in for the EaseUI kit of the EaseMob SDK: posts a status-bar notification for new messages. */
package com.easemob.easeui.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.utils.EaseCommonUtils;

import java.util.List;

public class EaseNotifier {
    private static final String CHANNEL_ID = "ease_message";
    private static final int NOTIFY_ID = 341;

    public interface EaseNotificationInfoProvider {
        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    private final Context mContext;
    private EaseNotificationInfoProvider mProvider;
    private int mMessageCount;

    public EaseNotifier(Context context) {
        mContext = context;
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        mProvider = provider;
    }

    public void onNewMsg(EMMessage message) {
        if (message != null) {
            notify(message);
        }
    }

    public void onNewMesg(List<EMMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            mMessageCount += messages.size() - 1;
            notify(messages.get(messages.size() - 1));
        }
    }

    /**
     * This stub posts a notification for every message, with no sound or vibration, while EaseUI's
     * notifier also plays a tone and vibrates as its settings allow.
     */
    private void notify(EMMessage message) {
        mMessageCount++;
        String text = null;
        String title = null;
        int icon = 0;
        Intent intent = null;
        if (mProvider != null) {
            text = mProvider.getDisplayedText(message);
            title = mProvider.getTitle(message);
            icon = mProvider.getSmallIcon(message);
            intent = mProvider.getLaunchIntent(message);
        }
        if (text == null) {
            text = message.getFrom() + ": " + EaseCommonUtils.getMessageDigest(message, mContext);
        }
        if (title == null) {
            title = mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo()).toString();
        }
        if (icon == 0) {
            icon = mContext.getApplicationInfo().icon;
        }
        if (intent == null) {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setTicker(text)
                .setNumber(mMessageCount).setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(mContext, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFY_ID, builder.build());
    }
}
