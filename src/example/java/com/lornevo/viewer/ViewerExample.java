/*
 * Drives the billing and app-bundle extensions through ViewerActivity as native code would,
 * printing each call and what native receives. Each step makes one call and then drains the main
 * looper, so callbacks the extension posts print under that step. waitSeconds moves the looper
 * clock forward so delayed work, such as download progress, can run. The store stubs are stocked
 * before the calls that read them.
 */
package com.lornevo.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.android.billingclient.api.ProductDetails;
import com.lornevo.extensions.s3eAppBundle.s3eAppBundle;
import com.lornevo.viewer.stubs.PlayBillingStore;
import com.lornevo.viewer.stubs.PlaySplitInstallStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.function.IntSupplier;

/**
 * The start example: builds the game's activity under Robolectric, then plays the native game's
 * part on made-up ids. Lines starting "native <-" are what native receives. The test suite does
 * not run it; run it with: mvn -q test -Dtest=ViewerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample {
    @Test
    public void play() throws Exception {
        ActivityController<ViewerActivity> game = Robolectric.buildActivity(ViewerActivity.class).setup();
        // Read after setup, since setup runs ViewerActivity.onCreate, which constructs the billing
        // extension.
        s3eAbsGooglePlayBilling billing = s3eAbsGooglePlayBilling.m_Activity;
        // A fresh RSA public key, X.509-encoded, in Base64 without line breaks; its private half
        // is not kept.
        String key = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        System.out.println("== billing");
        // The amount is in millionths of the currency unit: 1_990_000 is 1.99 USD.
        PlayBillingStore.giveInApp("gems_100", "100 gems", "A bag of gems", "$1.99", 1_990_000, "USD");
        // The two phases use ISO 8601 periods: one free week that recurs once, then $4.99 every
        // month without end.
        PlayBillingStore.giveSubscription("vip_monthly", "VIP", "VIP every month", "vip-offer",
                PlayBillingStore.phase("Free", 0, "USD", "P1W", ProductDetails.RecurrenceMode.FINITE_RECURRING, 1),
                PlayBillingStore.phase("$4.99", 4_990_000, "USD", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING, 0));
        // Start is tried with null while no key has been given yet, then with the key.
        call("Start(null)", () -> billing.s3eAbsGooglePlayBillingStart(null));
        call("Start(key)", () -> billing.s3eAbsGooglePlayBillingStart(key));
        call("IsSupported", () -> billing.s3eAbsGooglePlayBillingIsSupported());
        step("RequestProductInformation([gems_100], [vip_monthly])", () -> billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gems_100"}, new String[] {"vip_monthly"}));
        step("RequestPurchase(gems_100)", () -> billing.s3eAbsGooglePlayBillingRequestPurchase("gems_100", false, ""));
        step("RestoreTransactions", () -> billing.s3eAbsGooglePlayBillingRestoreTransactions());
        step("ConsumeItem(unknown-token, consumable)", () -> billing.s3eAbsGooglePlayBillingConsumeItem("unknown-token", true));
        step("ConsumeItem(unknown-token-2, not consumable)", () -> billing.s3eAbsGooglePlayBillingConsumeItem("unknown-token-2", false));
        step("Stop", () -> billing.s3eAbsGooglePlayBillingStop());
        // Asked again after Stop; BillingTest shows this then returns 1.
        call("IsSupported", () -> billing.s3eAbsGooglePlayBillingIsSupported());

        System.out.println("== app bundle");
        // levels installs without asking; extras, declared with true, makes the store ask the user
        // to confirm, as AppBundleTest shows about 2 s into a load.
        PlaySplitInstallStore.declare("levels", 3_000_000, false);
        PlaySplitInstallStore.declare("extras", 5_000_000, true);
        s3eAppBundle bundle = s3eAppBundle.getSInstance();
        step("Init", () -> bundle.s3eAppBundleInit());
        step("LoadModule(levels)", () -> bundle.s3eAppBundleLoadModule("levels"));
        waitSeconds(6);
        // ghost was never declared, so the store has no such module.
        step("LoadModule(ghost)", () -> bundle.s3eAppBundleLoadModule("ghost"));
        step("RemoveModule(levels)", () -> bundle.s3eAppBundleRemoveModule("levels"));
        step("LoadModule(levels)", () -> bundle.s3eAppBundleLoadModule("levels"));
        // Cancelled right after a fresh load of the module that was just removed.
        step("CancelLoadModule(levels)", () -> bundle.s3eAppBundleCancelLoadModule("levels"));
        waitSeconds(6);
        step("LoadModule(extras)", () -> bundle.s3eAppBundleLoadModule("extras"));
        waitSeconds(2);
        // Answers the confirmation dialog that extras opened during the 2 s wait.
        step("the user cancels the confirmation dialog", () ->
                PlaySplitInstallStore.answerConfirmation(game.get(), Activity.RESULT_CANCELED));

        // Drives onPause, onStop and onDestroy, which reach both extensions through
        // ActivityListenerManager.
        game.pause().stop().destroy();
        System.out.println("== activity destroyed");
    }

    /** Prints the call, makes it, then runs what it posted to the main thread. */
    private static void step(String name, Runnable call) {
        System.out.println("> " + name);
        call.run();
        // idle runs every task due at the current looper time; delayed posts wait for waitSeconds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitSeconds(int seconds) {
        System.out.println("> " + seconds + " s later");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void call(String name, IntSupplier call) {
        // The return value is printed inside the step, so it appears before any callback the call
        // posted.
        step(name, () -> System.out.println("  returned " + call.getAsInt()));
    }
}
