package com.lornevo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
    static class Extension extends BaseGameActivity {
        final List<String> hooks = new ArrayList<>();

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
        manager.registerListener(extension);
        Extension.setWaiting(true);

        manager.onActivityCreate(null);
        manager.onActivityStart();
        manager.onActivityWillStop();
        manager.onActivityResult(7, 0, null);
        manager.onActivityDestroy();

        assertEquals(List.of("create", "start", "stop", "result", "destroy"), extension.hooks);
        assertFalse(Extension.waiting());
    }
}
