/*
 * Builds no Unity player view; it only sets UnityPlayer.currentActivity and passes lifecycle calls
 * to FacebookPlugin, which Unity's own activity does not call.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsafen.FacebookPlugin;

/**
 * Stand-in for Unity's player activity: it makes itself UnityPlayer's current activity and hands
 * its lifecycle to the Facebook plugin, as the game's activity does.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        FacebookPlugin.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FacebookPlugin.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookPlugin.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookPlugin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FacebookPlugin.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        FacebookPlugin.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        FacebookPlugin.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FacebookPlugin.onDestroy();
        super.onDestroy();
    }
}
