/*
 * Robolectric tests of how ActivityListenerManager passes activity events to its listeners: the
 * first runs the shared manager from create to destroy with one listener registered twice, the
 * second fixes the order in which result handling and result notification reach three listeners.
 */
package com.lornevo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.cytelor.marmalade.s3egoogleplaygames.BaseGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityListenerManagerTest {
    /**
     * Each override calls super first, so BaseGameActivity's own work runs before the hook name
     * lands in hooks; the list belongs to the instance, so two Extensions never mix their records.
     */
    static class Extension extends BaseGameActivity {
        final List<String> hooks = new ArrayList<>();

        /**
         * sWaitingIntentResult is static, so the flag is shared by every instance and by every
         * test run in the same process.
         */
        static void setWaiting(boolean waiting) {
            sWaitingIntentResult = waiting;
        }

        static boolean waiting() {
            return sWaitingIntentResult;
        }

        @Override
        public void onActivityCreate(Bundle state) {
            super.onActivityCreate(state);
            hooks.add("create");
        }

        @Override
        public void onActivityStart() {
            super.onActivityStart();
            hooks.add("start");
        }

        @Override
        public void onActivityWillStop() {
            super.onActivityWillStop();
            hooks.add("stop");
        }

        @Override
        public void onActivityResult(int requestCode, int responseCode, Intent intent) {
            super.onActivityResult(requestCode, responseCode, intent);
            hooks.add("result");
        }

        @Override
        public void onActivityDestroy() {
            super.onActivityDestroy();
            hooks.add("destroy");
        }
    }

    @Test
    public void extensionRegisteredTwiceGetsEachStepOnceAndAResultEndsTheWait() {
        Extension extension = new Extension();
        ActivityListenerManager manager = ActivityListenerManager.activityListenerManager();
        manager.registerListener(extension);
        // The same object is registered twice; the assertion below that each hook appears once
        // shows the manager keeps one entry per listener.
        manager.registerListener(extension);
        // Raised first so the result near the end of the run can be seen to clear it.
        Extension.setWaiting(true);

        manager.onActivityCreate(null);
        manager.onActivityStart();
        manager.onActivityWillStop();
        manager.onActivityResult(7, 0, null);
        manager.onActivityDestroy();

        assertEquals(List.of("create", "start", "stop", "result", "destroy"), extension.hooks);
        assertFalse(Extension.waiting());
    }

    @Test
    public void aResultIsHandledByTheFirstListenerThatTakesItAndReachesEveryListener() {
        List<String> seen = new ArrayList<>();
        // A fresh manager rather than the shared one, so listeners left by other tests take no
        // part.
        ActivityListenerManager manager = new ActivityListenerManager();
        for (String name : List.of("a", "b", "c")) {
            manager.registerListener(new ActivityListener() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    seen.add("handle " + name);
                    // Only b takes the result: handling is asked of a, then b, and stops there, so
                    // c is never asked, yet onActivityResult still reaches all three and the
                    // manager answers true.
                    return name.equals("b");
                }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    seen.add("result " + name);
                }
            });
        }
        assertTrue(manager.onActivityResult(1, 0, null));
        assertEquals(List.of("handle a", "handle b", "result a", "result b", "result c"), seen);
    }
}
