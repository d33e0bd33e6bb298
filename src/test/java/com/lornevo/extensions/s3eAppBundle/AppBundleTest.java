/*
 * Tests the app-bundle extension under Robolectric against the PlaySplitInstallStore stub. Each
 * test builds ViewerActivity and declares two modules of size 1000: levels, which installs without
 * asking, and extras, which needs confirmation. It then runs Init. Loads are driven by advancing
 * the main-looper clock. Every callback native receives is read from NativeGame as text such as
 * [onDownloadComplete, levels].
 */
package com.lornevo.extensions.s3eAppBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.lornevo.viewer.GameTest;
import com.lornevo.viewer.ViewerActivity;
import com.lornevo.viewer.stubs.NativeGame;
import com.lornevo.viewer.stubs.PlaySplitInstallStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBundleTest extends GameTest {
    private ActivityController<ViewerActivity> game;
    private s3eAppBundle bundle;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(ViewerActivity.class).setup();
        bundle = s3eAppBundle.getSInstance();
        PlaySplitInstallStore.declare("levels", 1000, false);
        PlaySplitInstallStore.declare("extras", 1000, true);
        bundle.s3eAppBundleInit();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> received() {
        List<String> calls = new ArrayList<>();
        for (Object[] call : NativeGame.calls) {
            calls.add(Arrays.toString(call));
        }
        return calls;
    }

    private PlaySplitInstallStore manager() {
        // The store keeps each manager it creates; the first is the one Init made.
        return PlaySplitInstallStore.managers.get(0);
    }

    @Test
    public void initTwiceKeepsOneManagerAndOneListener() {
        // Init already ran in startGame, so this is the second call.
        bundle.s3eAppBundleInit();
        assertEquals(1, PlaySplitInstallStore.managers.size());
        assertEquals(1, manager().listeners.size());
    }

    @Test
    public void loadReportsProgressThenCompletesAndAnInstalledModuleCompletesAtOnce() {
        bundle.s3eAppBundleLoadModule("levels");
        wait(6000);
        // Progress comes as total and bytes so far, 0, 500 and 1000, then status 5 with
        // installing, then completion.
        assertEquals(List.of("[onDownloadUpdate, levels, 1000, 0]", "[onDownloadUpdate, levels, 1000, 500]",
                "[onDownloadUpdate, levels, 1000, 1000]", "[onResponse, levels, 5, installing]",
                "[onDownloadComplete, levels]"), received());

        NativeGame.calls.clear();
        bundle.s3eAppBundleLoadModule("levels");
        // An installed module completes at once, without idling.
        assertEquals(List.of("[onDownloadComplete, levels]"), received());
    }

    @Test
    public void failuresReachNativeWithTheMappedStatus() {
        bundle.s3eAppBundleLoadModule("ghost");
        for (int code : new int[] {SplitInstallErrorCode.NETWORK_ERROR, SplitInstallErrorCode.INSUFFICIENT_STORAGE,
                -100, SplitInstallErrorCode.ACCESS_DENIED, -50}) {
            PlaySplitInstallStore.failNextWith = code;
            bundle.s3eAppBundleLoadModule("levels");
            // The wait lets each failure arrive before the next load starts.
            wait(3000);
        }
        // -100 maps to status 3 with its own label, and -50 falls back to status 1, unknown.
        assertEquals(List.of("[onResponse, ghost, 1, MODULE_UNAVAILABLE]", "[onResponse, levels, 2, NETWORK_ERROR]",
                "[onResponse, levels, 3, INSUFFICIENT_STORAGE]",
                "[onResponse, levels, 3, INTERNAL_ERROR_TO_INSUFFICIENT_STORAGE]",
                "[onResponse, levels, 1, ACCESS_DENIED]", "[onResponse, levels, 1, unknown]"), received());
    }

    @Test
    public void noProgressInTimeCancelsAndReportsANetworkError() {
        PlaySplitInstallStore.offline = true;
        bundle.s3eAppBundleLoadModule("levels");
        // With the store offline only the first update arrives; the cut-off lands exactly 22,000
        // ms after the load, and nothing follows in the next minute.
        wait(2000 + 19_999);
        assertEquals(List.of("[onDownloadUpdate, levels, 1000, 0]"), received());
        wait(1);
        assertEquals("[onResponse, levels, 2, NETWORK_ERROR]", received().get(1));
        wait(60_000);
        assertEquals(2, received().size());
    }

    @Test
    public void cancelEndsTheSessionQuietly() {
        bundle.s3eAppBundleLoadModule("levels");
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelled once the session has started but before any delayed progress runs.
        bundle.s3eAppBundleCancelLoadModule("levels");
        wait(60_000);
        assertEquals(List.of(), received());
        assertFalse(manager().getInstalledModules().contains("levels"));
    }

    @Test
    public void removedModuleIsLoadedAgainThroughASession() {
        bundle.s3eAppBundleLoadModule("levels");
        wait(6000);
        bundle.s3eAppBundleRemoveModule("levels");
        assertFalse(manager().getInstalledModules().contains("levels"));
        NativeGame.calls.clear();
        bundle.s3eAppBundleLoadModule("levels");
        // Once removed, the module no longer completes at once; it goes through a session again,
        // whose fifth callback is completion, as on the first load.
        assertEquals(List.of(), received());
        wait(6000);
        assertEquals("[onDownloadComplete, levels]", received().get(4));
    }

    @Test
    public void confirmationDialogCancelReportsUserCanceledAndAcceptRestartsTheTimer() {
        bundle.s3eAppBundleLoadModule("extras");
        wait(2000);
        // The confirmation is started for a result with request code 45000.
        assertEquals(45000, shadowOf(game.get()).peekNextStartedActivityForResult().requestCode);
        PlaySplitInstallStore.answerConfirmation(game.get(), Activity.RESULT_CANCELED);
        assertEquals(List.of("[onResponse, extras, 4, user confirm canceled]"), received());

        NativeGame.calls.clear();
        bundle.s3eAppBundleLoadModule("extras");
        wait(2000);
        Intent dialog = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        // While the dialog is open no timeout fires, even after a minute.
        wait(60_000);
        assertEquals(List.of(), received());
        shadowOf(game.get()).receiveResult(dialog, Activity.RESULT_OK, null);
        // Accepting restarts the timer; with no progress after it, the error arrives 20 s later.
        wait(20_000);
        assertEquals(List.of("[onResponse, extras, 2, NETWORK_ERROR]"), received());
    }

    @Test
    public void destroyUnregistersTheStateListener() {
        game.pause().stop().destroy();
        // Destroy runs through ViewerActivity.onDestroy, after which the manager holds no state
        // listener.
        assertTrue(manager().listeners.isEmpty());
    }
}
