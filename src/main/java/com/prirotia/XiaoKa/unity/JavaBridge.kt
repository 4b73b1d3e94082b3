/*
 * Holds the auth token, session id and refresh token shared between the Android side and Unity, as
 * JVM static fields and methods that Unity can call. The setters store a value and then push it to
 * Unity. The getters return whatever was stored last, which UnityActivity first seeds from its
 * launch intent.
 */
package com.prirotia.XiaoKa.unity

import android.util.Log
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic

object JavaBridge {
    @JvmField
    var unityToken:String? = null
    @JvmField
    var unitySessionId:String? = null
    @JvmField
    var unityRefreshToken:String? = null

    @JvmStatic
    fun send(msg: String): Unit {
        // Calls the "Success" method on the Unity GameObject named "JavaBridge", passing msg as
        // its single string argument.
        UnityPlayer.UnitySendMessage("JavaBridge", "Success", msg)
    }
    @JvmStatic
    fun SetUnityToken(_token:String):Unit{
        unityToken = _token
        UnityPlayer.UnitySendMessage("JavaBridge", "SetUnityToken", _token)
    }

    @JvmStatic
    fun SetUnitySessionId(_sessionId:String):Unit{
        unitySessionId = _sessionId
        UnityPlayer.UnitySendMessage("JavaBridge", "SetUnitySessionId", _sessionId)
    }

    @JvmStatic
    fun GetUnityToken():String? {
        Log.i("UnityB","unityToken=${if (unityToken != null) "<set>" else "null"}")
        return unityToken
    }

    //刷新token
    @JvmStatic
    fun GetUnityRefreshToken():String? {
        Log.i("UnityB","unityRefreshToken=${if (unityRefreshToken != null) "<set>" else "null"}")
        return unityRefreshToken
    }

    @JvmStatic
    fun GetUnitySessionId():String? {
        Log.i("UnityB","调用了GetUnitySessionId=$unitySessionId")
        return unitySessionId
    }

    //关闭当前界面
    @JvmStatic
    fun onDestroy() {
        UnityPlayer.currentActivity?.let {activity->
            activity.runOnUiThread {
                // When the current activity is a UnityActivity, its finish override returns the
                // session id to the caller.
                activity.finish()
            }
        }
    }

    @JvmStatic
    fun GetAppEnv():String{
        Log.i("UnityB","当前环境 = release")
        return "release"
    }
}
