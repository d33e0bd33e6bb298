/*
 * Unlike the real manager, any number of sessions may run at once, never failing with
 * ACTIVE_SESSIONS_LIMIT_EXCEEDED, and sessions of every manager share the static module and
 * install sets.
 */
package com.lornevo.viewer.stubs;

import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.CANCELED;
import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.DOWNLOADING;
import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.FAILED;
import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.INSTALLED;
import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.INSTALLING;
import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.PENDING;
import static com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.common.IntentSenderForResultStarter;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's split-install service, which can't be had here. A shadow of
 * SplitInstallManagerFactory.create hands out this manager to the real feature-delivery library's
 * callers. Modules that the example or a test declares install in a session that moves one step a
 * second, on the main looper: PENDING, DOWNLOADING (0, half and all of its bytes), INSTALLING and
 * INSTALLED; a module that needs the user's confirmation waits at REQUIRES_USER_CONFIRMATION until
 * answerConfirmation. Members that the project doesn't call throw.
 */
public class PlaySplitInstallStore implements SplitInstallManager {
    public static final long STEP_MILLIS = 1000;
    public static final List<PlaySplitInstallStore> managers = new ArrayList<PlaySplitInstallStore>();
    /** With no network, a session stays at DOWNLOADING with no bytes. */
    public static boolean offline;
    /** When not NO_ERROR, the next session fails with this code after PENDING. */
    public static int failNextWith = SplitInstallErrorCode.NO_ERROR;
    private static final Map<String, Long> modules = new HashMap<String, Long>();
    private static final Set<String> needConfirmation = new HashSet<String>();
    private static final Set<String> installed = new HashSet<String>();
    private static int lastSessionId;

    public final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<SplitInstallStateUpdatedListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private Session waitingForConfirmation;

    /** The store offers this module, of this size in bytes. */
    public static void declare(String name, long size, boolean needsConfirmation) {
        modules.put(name, size);
        if (needsConfirmation) {
            needConfirmation.add(name);
        }
    }

    /** Empties the store: Robolectric keeps static state from test to test. */
    public static void reset() {
        managers.clear();
        modules.clear();
        needConfirmation.clear();
        installed.clear();
        offline = false;
        failNextWith = SplitInstallErrorCode.NO_ERROR;
    }

    /**
     * The user answers the confirmation dialog that the activity started: the result goes back to
     * the activity, and on RESULT_OK the waiting session goes on.
     */
    public static void answerConfirmation(Activity activity, int resultCode) {
        Intent dialog = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(dialog, resultCode, null);
        for (PlaySplitInstallStore manager : managers) {
            Session session = manager.waitingForConfirmation;
            manager.waitingForConfirmation = null;
            if (session != null && resultCode == Activity.RESULT_OK) {
                session.steps = 0;
                session.download();
            }
        }
    }

    @Override
    public Task<Integer> startInstall(SplitInstallRequest request) {
        long size = 0;
        for (String name : request.getModuleNames()) {
            if (!modules.containsKey(name)) {
                return Tasks.forException(new SplitInstallException(SplitInstallErrorCode.MODULE_UNAVAILABLE));
            }
            size += modules.get(name);
        }
        Session session = new Session(++lastSessionId, request.getModuleNames(), size);
        sessions.put(session.id, session);
        int failure = failNextWith;
        failNextWith = SplitInstallErrorCode.NO_ERROR;
        session.post(PENDING, 0, 0);
        if (failure != SplitInstallErrorCode.NO_ERROR) {
            session.post(FAILED, failure, 0);
        } else if (!Collections.disjoint(session.names, needConfirmation)) {
            session.post(REQUIRES_USER_CONFIRMATION, 0, 0);
            waitingForConfirmation = session;
        } else {
            session.download();
        }
        return Tasks.forResult(session.id);
    }

    /** A session posts each state a step after its last one; once canceled or ended, it posts nothing more. */
    private class Session {
        final int id;
        final List<String> names;
        final long size;
        int steps;
        boolean canceled;
        boolean ended;

        Session(int id, List<String> names, long size) {
            this.id = id;
            this.names = names;
            this.size = size;
        }

        void download() {
            post(DOWNLOADING, 0, 0);
            if (!offline) {
                post(DOWNLOADING, 0, size / 2);
                post(DOWNLOADING, 0, size);
                post(INSTALLING, 0, size);
                post(INSTALLED, 0, size);
            }
        }

        void post(int status, int errorCode, long bytes) {
            // The service's answer as it comes over the wire, read by the library.
            Bundle answer = new Bundle();
            answer.putInt("session_id", id);
            answer.putInt("status", status);
            answer.putInt("error_code", errorCode);
            answer.putLong("bytes_downloaded", bytes);
            answer.putLong("total_bytes_to_download", size);
            answer.putStringArrayList("module_names", new ArrayList<String>(names));
            answer.putStringArrayList("languages", new ArrayList<String>());
            // The state built from this bundle has no resolution intent, even at
            // REQUIRES_USER_CONFIRMATION, unlike the states the real service sends.
            SplitInstallSessionState state = SplitInstallSessionState.zzd(answer);
            main.postDelayed(() -> {
                if (ended || (canceled && status != CANCELED)) {
                    return;
                }
                ended = status == INSTALLED || status == FAILED || status == CANCELED;
                if (status == INSTALLED) {
                    installed.addAll(names);
                }
                for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                    listener.onStateUpdate(state);
                }
            }, STEP_MILLIS * ++steps);
        }
    }

    @Override
    public Task<Void> cancelInstall(int sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null || session.ended || session.canceled) {
            return Tasks.forException(new SplitInstallException(SplitInstallErrorCode.SESSION_NOT_FOUND));
        }
        session.canceled = true;
        session.steps = 0;
        // The session goes straight to CANCELED one step later, without the CANCELING state the
        // real service reports first; resetting steps lets CANCELED arrive before any step still
        // pending, and those are then dropped.
        session.post(CANCELED, 0, 0);
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> deferredUninstall(List<String> moduleNames) {
        // Modules leave the installed set at once, where the real service carries out a deferred
        // uninstall later.
        installed.removeAll(moduleNames);
        return Tasks.forResult(null);
    }

    @Override
    public Set<String> getInstalledModules() {
        // Lists only modules installed through this store's sessions; modules that came with the
        // app are not included, as they are by the real manager.
        return new HashSet<String>(installed);
    }

    @Override
    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode) {
        // Starts a plain Intent carrying the session id instead of the session's resolution
        // intent, and answers true for any state, where the real manager answers false when the
        // state has no confirmation to show.
        activity.startActivityForResult(new Intent("com.lornevo.viewer.stubs.CONFIRM_SPLIT_INSTALL")
                .putExtra("session", state.sessionId()), requestCode);
        return true;
    }

    @Override
    public Task<Void> deferredInstall(List<String> moduleNames) {
        // This and the members below throw instead of doing their real work.
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> deferredLanguageInstall(List<Locale> languages) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> deferredLanguageUninstall(List<Locale> languages) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<SplitInstallSessionState> getSessionState(int sessionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<List<SplitInstallSessionState>> getSessionStates() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getInstalledLanguages() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean startConfirmationDialogForResult(SplitInstallSessionState state,
            androidx.activity.result.ActivityResultLauncher<androidx.activity.result.IntentSenderRequest> launcher) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean startConfirmationDialogForResult(SplitInstallSessionState state, IntentSenderForResultStarter starter,
            int requestCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zza(SplitInstallStateUpdatedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzb(SplitInstallStateUpdatedListener listener) {
        throw new UnsupportedOperationException();
    }

    /** Makes the real library's factory hand out the store's manager. */
    @Implements(SplitInstallManagerFactory.class)
    public static class Factory {
        @Implementation
        protected static SplitInstallManager create(Context context) {
            PlaySplitInstallStore manager = new PlaySplitInstallStore();
            managers.add(manager);
            return manager;
        }
    }
}
