/*
 * Posts one download notification for the current Unity activity and replaces it as progress
 * updates arrive. Each call first makes sure the low-importance channel exists. It then shows
 * either a progress bar or, once progress reaches 100, a completion notice. Tapping that notice
 * opens the APK in the system installer through a FileProvider URI. Both notices use one ID, so
 * the completion notice takes the place of the progress one.
 */
package com.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class NotificationPlugin {
    /**
     * Both branches share this ID, so each notify call replaces the earlier notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "DownloadChannel";

    public static void ShowDownloadProgress(float progress, String apkPath) {
        Activity activity = UnityPlayer.currentActivity;
        NotificationManagerCompat manager = NotificationManagerCompat.from(activity);

        // 创建通知渠道（Android 8.0+需要）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not make a second channel, so
            // running this on every call adds none.
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "下载进度", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }

        // 下载完成时的通知
        if (progress >= 100f) {
            try {
                File apkFile = new File(apkPath);
                // The authority is the package name plus ".fileprovider", for example
                // com.example.app.fileprovider. If no provider with that authority is declared,
                // getUriForFile throws, and the catch below handles it.
                Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile
                );

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the installer open the content URI it receives.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // FLAG_ONE_SHOT allows the intent to be sent only once. FLAG_UPDATE_CURRENT
                // replaces the extras of an existing matching PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity, 0, intent, 
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification notification = new Notification.Builder(activity, CHANNEL_ID)
                        .setContentTitle("下载完成")
                        .setContentText("点击安装应用")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pendingIntent)
                        .build();

                    manager.notify(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                // Any failure, such as a bad path or provider, is only logged, and no completion
                // notice is shown.
                e.printStackTrace();
            }
        } 
        // 下载进行中的通知
        else {
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(activity, CHANNEL_ID)
                    .setContentTitle("下载中")
                    .setContentText("下载进度: " + progress + "%")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, (int) progress, false);
            }
            // The builder is set only on Android O and later. On older versions no progress notice
            // is posted.
            if (builder != null) {
                manager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }
}
