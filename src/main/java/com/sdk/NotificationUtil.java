/*
 * Checks whether the app may post notifications and opens the matching system settings screen.
 * isNotifyEnabled chooses its method by API level. From Android O it uses reflection to call the
 * hidden areNotificationsEnabledForPackage on the notification service. Before O it uses
 * reflection to query AppOpsManager.checkOpNoThrow for the post-notification operation. On a
 * reflection error the older path returns false and the newer one returns true. onSkip needs
 * UnityPlayerActivity.mActivity to be set.
 */
package com.sdk;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationUtil {

  public static boolean isNotifyEnabled(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return isEnabledV26(context);
    } else {
      return isEnabledV19(context);
    }
  }

  /**
   * These names are looked up by reflection. If the device lacks them, getMethod or
   * getDeclaredField throws, and the method returns false.
   */
  private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
  private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

  private static boolean isEnabledV19(Context context) {
    AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    ApplicationInfo appInfo = context.getApplicationInfo();
    String pkg = context.getApplicationContext().getPackageName();
    int uid = appInfo.uid;
    Class<?> appOpsClass = null;
    try {
      appOpsClass = Class.forName(AppOpsManager.class.getName());
      Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE,
          Integer.TYPE, String.class);
      Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
      // The field is static, so the argument passed to get is ignored. The value read is the
      // operation code that checkOpNoThrow receives.
      int value = (Integer) opPostNotificationValue.get(Integer.class);
      // The result is unboxed and compared as a number. Any mode other than MODE_ALLOWED, such as
      // ignored or errored, gives false.
      return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg)
          == AppOpsManager.MODE_ALLOWED);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private static boolean isEnabledV26(Context context) {
    ApplicationInfo appInfo = context.getApplicationInfo();
    String pkg = context.getApplicationContext().getPackageName();
    int uid = appInfo.uid;
    try {
      NotificationManager mNotificationManager = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      Class mNotificationClass = mNotificationManager.getClass();
      // getDeclaredMethod also finds non-public methods declared on the runtime class, which is
      // why setAccessible is called before invoke.
      Method getServiceMethod = mNotificationClass.getDeclaredMethod("getService");
      getServiceMethod.setAccessible(true);
      Object iNotificationManager = getServiceMethod.invoke(mNotificationManager);
      // The lookup uses the class of the object that getService returned, not the public
      // NotificationManager API.
      Method areEnabledMethod = iNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", new Class[]{String.class, Integer.TYPE});
      areEnabledMethod.setAccessible(true);
      return (boolean)areEnabledMethod.invoke(iNotificationManager, new Object[]{pkg, uid});
    } catch (Exception e) {
      // Any failure in the reflective chain counts as enabled here, unlike the older path.
      return true;
    }
  }

  public static void onSkip() {
    Intent intent = new Intent();
    // From O the app's details page opens through a URI such as "package:com.example.app". Before
    // O the notification settings screen gets the package name and uid as extras.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      Uri uri = Uri.fromParts("package", UnityPlayerActivity.mActivity.getPackageName(), null);
      intent.setData(uri);
    } else {
      intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
      intent.putExtra("app_package", UnityPlayerActivity.mActivity.getPackageName());
      intent.putExtra("app_uid", UnityPlayerActivity.mActivity.getApplicationInfo().uid);
    }
    UnityPlayerActivity.mActivity.startActivity(intent);
  }
}
