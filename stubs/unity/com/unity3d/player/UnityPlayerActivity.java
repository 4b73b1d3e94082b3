// Stand-in for the Unity engine's UnityPlayerActivity (the engine is a host program and is not
// rebuilt): a plain Activity that, like the engine's, becomes the current activity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    public static Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        UnityPlayer.currentActivity = this;
    }
}
