/*
 * Holds one shared list of extension listeners and forwards each lifecycle step of the game
 * activity to them in registration order. Every step walks a snapshot of the list. An activity
 * result first looks for a listener that claims it, and then goes to all listeners.
 */
package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The one manager that hands the game activity's lifecycle to the registered extensions, in the
 * order they registered.
 */
public class ActivityListenerManager {
    /**
     * Created eagerly and shared by every activity instance; nothing here unregisters, so
     * registrations outlive the activity that made them.
     */
    private static final ActivityListenerManager sInstance = new ActivityListenerManager();
    private final List<ActivityListener> mListeners = new ArrayList<ActivityListener>();

    public static ActivityListenerManager activityListenerManager() {
        return sInstance;
    }

    /**
     * A listener registered twice is held once.
     */
    public void registerListener(ActivityListener listener) {
        // Duplicates are found with equals.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    // A copy, so a listener may register another while the step is forwarded.
    private void forEach(Consumer<ActivityListener> step) {
        for (ActivityListener listener : new ArrayList<ActivityListener>(mListeners)) {
            step.accept(listener);
        }
    }

    public void onActivityCreate(Bundle savedInstanceState) {
        forEach(l -> l.onActivityCreate(savedInstanceState));
    }

    public void onActivityStart() {
        forEach(ActivityListener::onActivityStart);
    }

    public void onActivityResume() {
        forEach(ActivityListener::onActivityResume);
    }

    public void onActivityPause() {
        forEach(ActivityListener::onActivityPause);
    }

    public void onActivityWillStop() {
        forEach(ActivityListener::onActivityWillStop);
    }

    public void onActivityWillDestroy() {
        forEach(ActivityListener::onActivityWillDestroy);
    }

    public void onActivityDestroy() {
        forEach(ActivityListener::onActivityDestroy);
    }

    /**
     * Each listener's handleActivityResult is asked until one returns true; then every listener's
     * onActivityResult gets the result. Returns whether one handled it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityListener listener : new ArrayList<ActivityListener>(mListeners)) {
            // Once a listener returns true, the || short-circuits and later listeners'
            // handleActivityResult is not called; with no listeners the result is false.
            handled = handled || listener.handleActivityResult(requestCode, resultCode, data);
        }
        // Runs for every listener, whether or not the result was handled.
        forEach(l -> l.onActivityResult(requestCode, resultCode, data));
        return handled;
    }
}
