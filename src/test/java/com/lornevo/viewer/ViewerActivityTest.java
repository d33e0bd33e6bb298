/*
 * Starts a real ViewerActivity under Robolectric and checks the statics it sets as it comes up,
 * and that it forwards activity results to the shared listener manager.
 */
package com.lornevo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.lornevo.extensions.s3eAppBundle.s3eAppBundle;

import org.junit.Test;
import org.libsdl.app.SDL;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest extends GameTest {
    @Test
    public void startSetsBothExtensionsAndPassesResultsToTheListeners() throws Exception {
        // setup() drives the activity through create, start and resume, so everything those steps
        // set is in place before the checks.
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // Copied before the test adds its own listener, so indices 0 and 1 stay the billing and
        // app-bundle extensions, in the order the activity registered them.
        List<ActivityListener> listeners = new ArrayList<>(registered());
        assertSame(activity, LoaderActivity.m_Activity);
        assertSame(listeners.get(0), s3eAbsGooglePlayBilling.m_Activity);
        assertSame(listeners.get(1), s3eAppBundle.getSInstance());
        // SDL must get the application context, not the activity itself.
        assertSame(activity.getApplicationContext(), SDL.getContext());

        List<Integer> results = new ArrayList<>();
        ActivityListenerManager.activityListenerManager().registerListener(new ActivityListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                results.add(requestCode);
            }
        });
        // Calls the activity's onActivityResult as the platform would; request code 12 reaching
        // the listener added above shows the activity hands results on to the manager.
        shadowOf(activity).callOnActivityResult(12, Activity.RESULT_OK, null);
        assertEquals(List.of(12), results);
    }
}
