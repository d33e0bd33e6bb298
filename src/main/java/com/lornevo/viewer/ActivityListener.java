/*
 * Base class with an empty hook for each lifecycle step of the game activity, so an extension
 * overrides only the ones it needs.
 */
package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

/**
 * An extension's view of the game activity's lifecycle. ActivityListenerManager forwards each step
 * to every registered listener; each hook does nothing here.
 */
public abstract class ActivityListener {
    public void onActivityCreate(Bundle savedInstanceState) {
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    /**
     * ViewerActivity calls this, and both destroy hooks, before the matching super call.
     */
    public void onActivityWillStop() {
    }

    public void onActivityWillDestroy() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns true when this listener consumed the result, so later listeners are not asked.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
