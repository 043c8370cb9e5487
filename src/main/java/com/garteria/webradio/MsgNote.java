/*
 * Message notes: one notification per sender, tagged by the cleaned sender name, on a channel of
 * its own. Its "Read" action goes to RadioService as MSG_READ with the sender in msg_from, which
 * clears the note through clear() and tells the page.
 */
package com.garteria.webradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Shows and clears the notes for messages that the page reports. */
final class MsgNote {

    private static final String CHANNEL = "messages";
    private static final int NOTE_ID = 2;

    private MsgNote() {}

    /** The name cut to what can sit inside a single-quoted script, the set GpsShare keeps for channels. */
    static String clean(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9 _\\-./:#()]", "").trim();
    }

    static void show(Context c, String from, String text) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH));
        }
        String tag = clean(from);
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent read = new Intent(c, RadioService.class)
                .setAction("com.garteria.webradio.MSG_READ").putExtra("msg_from", from);
        // One request code per sender, so each note's Read action keeps its own sender
        PendingIntent readPi = PendingIntent.getService(c, tag.hashCode(), read,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL) : legacyBuilder(c);
        b.setSmallIcon(R.drawable.ic_stat_radio)
         .setContentTitle(from)
         .setContentText(text)
         .setAutoCancel(true)
         .setContentIntent(PendingIntent.getActivity(c, 0, open,
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
         .addAction(new Notification.Action.Builder(null, "Read", readPi).build());
        nm.notify(tag, NOTE_ID, b.build());
    }

    static void clear(Context c, String name) {
        c.getSystemService(NotificationManager.class).cancel(name, NOTE_ID);
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder legacyBuilder(Context c) {
        return new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH);
    }
}
