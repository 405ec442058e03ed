/*
 * Forwards each activity lifecycle callback and each activity result to an AppCtrl built in
 * onCreate, always calling the superclass method first and then the controller method of the same
 * name.
 */
package com.jalrorel.game.sexxonix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/*
 * Entry point class that forwards activity events to AppCtrl
 */
public class Application extends Activity {
    /**
     * Null until onCreate runs, so every other forwarder checks it and a callback arriving earlier
     * reaches only the superclass.
     */
    private AppCtrl appCtrl = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (appCtrl != null) {
            appCtrl.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller receives this activity and must exist before its own onCreate is called.
        appCtrl = new AppCtrl(this);
        appCtrl.onCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appCtrl != null) {
            appCtrl.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appCtrl != null) {
            appCtrl.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appCtrl != null) {
            appCtrl.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appCtrl != null) {
            appCtrl.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (appCtrl != null) {
            appCtrl.onStop();
        }
    }
}
