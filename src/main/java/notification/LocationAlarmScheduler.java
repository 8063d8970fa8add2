/*
 * Posts an ongoing indigo notification about GPS data collection and battery use; tapping it opens
 * the settings screen with its parent activities on the back stack.
 */
package notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.settings.SettingsActivity;

public class LocationAlarmScheduler {

    public void showCollectionNotification(Context context) {
        // setOngoing keeps the user from swiping the notification away.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setColor(context.getResources().getColor(R.color.indigo))
                        .setSmallIcon(R.drawable.ic_track_changes_white_24dp)
                        .setContentTitle(context.getString(R.string.gps_data_collection))
                        .setContentText(context.getString(R.string.battery_consumption))
                        .setOngoing(true);

        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setAction("com.dalrotra.locationhistory.settings.General");

        // Building the parent stack makes Back from settings go to its declared parent rather than
        // exit.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SettingsActivity.class);
        stackBuilder.addNextIntent(intent);

        // FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 0 and replaces its
        // extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means repeated calls replace one notification instead of adding more.
        notificationManager.notify(7777, builder.build());
    }
}
