/*
 * Static entry points that connect the app to Unity and to Android helpers. The Set and Exit
 * methods, and test1, each send a string to the Unity GameObject "JavaBridge" through
 * UnitySendMessage, naming the Unity method to call. The notification methods pass
 * UnityPlayerActivity.mActivity on to NotificationUtil. JumpWXMiniProgram launches a WeChat mini
 * program. The two static fields are read back by the getters.
 */
package com.sdk;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class JavaBridge {
    //Unity token
    public static String unityToken;

    //Unity session id
    public static String unitySessionId;

    public static void test() {
        System.out.println("111111111111111111");
        test1();
      }

      public static void test1() {
        UnityPlayer.UnitySendMessage("JavaBridge","Success","111");
      }

      public static boolean isNotifyEnabled(){
        // UnityPlayerActivity.mActivity must already be set, because NotificationUtil reads the
        // application info and services from it.
        return NotificationUtil.isNotifyEnabled(UnityPlayerActivity.mActivity);
       }
       public static void openSetting(){
        NotificationUtil.onSkip();
      }

    public static void JumpWXMiniProgram(String userName) {
        // A new IWXAPI is created on every call. The request opens the release build of the mini
        // program whose id is userName.
        IWXAPI mWXApi= WXAPIFactory.createWXAPI(UnityPlayerActivity.mActivity, "YOUR_WX_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        mWXApi.sendReq(req);
    }

    /**
     * The token goes straight to Unity. It is not stored in unityToken, so GetUnityToken reads
     * only what that field holds.
     */
    public static void SetUnityToken(String str) {
        UnityPlayer.UnitySendMessage("JavaBridge", "SetUnityToken",str);
    }

    public static void SetUnitySessionId(String str) {
        UnityPlayer.UnitySendMessage("JavaBridge", "SetUnitySessionId",str);
    }

    public static void ExitUnity() {
        UnityPlayer.UnitySendMessage("JavaBridge", "ExitUnity","111");
    }

    public static void MPPushBind(String str) {
    }

    //获取Unity Token
    public static String GetUnityToken() {
      System.out.println("111111111111111111");
      return unityToken;
    }

    //获取Unity Session id
    public static String GetUnitySessionId() {
      System.out.println("22222222222222222");
      return unitySessionId;
    }
}
