/*
 * Abstract base for an object that receives activity lifecycle callbacks through ActivityListener.
 * Each callback here only logs under one tag, except onActivityResult, which also clears the flag
 * marking that an intent result is awaited. The five static flags are shared by every instance and
 * subclass, unlike the per-instance mDebugLog, and subclasses override the hooks to add behaviour.
 */
package com.cytelor.marmalade.s3egoogleplaygames;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;

public abstract class BaseGameActivity extends ActivityListener {
    private static final String TAG = "Abs_BaseGameActivity";
    protected static boolean s3eGPGNeedSetup = true;
    protected static boolean s3eGPGNeedStart = true;
    protected static boolean s3eGPGWasInit = false;
    protected static boolean sConnectRequared = false;
    protected static boolean sWaitingIntentResult = false;
    protected boolean mDebugLog = false;

    /**
     * Has an empty body. Because the int constructor calls it, a subclass override runs before
     * that subclass's own field initializers.
     */
    protected void setRequestedClients(int clientsToUse) {
    }

    protected BaseGameActivity(int clientsToUse) {
        setRequestedClients(clientsToUse);
    }

    protected BaseGameActivity() {
    }

    @Override
    public void onActivityCreate(Bundle state) {
        Log.d(TAG, "onActivityCreate");
    }

    @Override
    public void onActivityStart() {
        Log.d(TAG, "onActivityStart");
    }

    @Override
    public void onActivityWillStop() {
        Log.d(TAG, "onActivityWillStop");
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Runs before logging, so any result ends the wait whatever its request or response code.
        // None of the three arguments is read here.
        sWaitingIntentResult = false;
        Log.d(TAG, "onActivityResult");
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
    }
}
