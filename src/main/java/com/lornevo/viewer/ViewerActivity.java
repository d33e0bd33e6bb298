/*
 * Game activity that registers the billing and app-bundle extensions on create, then forwards
 * every lifecycle step and activity result to them through the shared ActivityListenerManager.
 */
package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.lornevo.extensions.s3eAppBundle.s3eAppBundle;

/**
 * The game's activity: creates the billing and app-bundle extensions and forwards its lifecycle to
 * them through ActivityListenerManager.
 */
public class ViewerActivity extends LoaderActivity {
    private final ActivityListenerManager mListeners = ActivityListenerManager.activityListenerManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before onActivityCreate so both extensions receive it; billing registers
        // first and so hears every step first.
        mListeners.registerListener(new s3eAbsGooglePlayBilling());
        mListeners.registerListener(new s3eAppBundle());
        mListeners.onActivityCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mListeners.onActivityStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mListeners.onActivityResume();
    }

    @Override
    protected void onPause() {
        // On the way down, extensions hear the step before super runs, the reverse of create,
        // start and resume.
        mListeners.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mListeners.onActivityWillStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mListeners.onActivityWillDestroy();
        // Both destroy hooks run before super.onDestroy, WillDestroy first.
        mListeners.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whether an extension handled the result is not used here.
        mListeners.onActivityResult(requestCode, resultCode, data);
    }
}
