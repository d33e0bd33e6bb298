/*
 * Base class for Robolectric tests that puts every static the viewer and its extensions keep back
 * to its empty state before each test; the reflection helpers reach private fields that have no
 * setter.
 */
package com.lornevo.viewer;

import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.lornevo.extensions.s3eAppBundle.s3eAppBundle;
import com.lornevo.viewer.stubs.NativeGame;
import com.lornevo.viewer.stubs.PlayBillingStore;
import com.lornevo.viewer.stubs.PlaySplitInstallStore;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric keeps the project's static state from test to test: each test starts with no
 * listener, no extension instance, empty stores and nothing received by native.
 */
public abstract class GameTest {
    @Before
    public void freshGame() throws Exception {
        // registered() hands back the manager's own list object, so this clears the manager's
        // listeners in place.
        registered().clear();
        // A static field, so null is given as the owner object.
        field(s3eAppBundle.class, "sInstance").set(null, null);
        s3eAbsGooglePlayBilling.m_Activity = null;
        s3eAbsGooglePlayBilling.m_IsConsumeAsync = false;
        s3eAbsGooglePlayBilling.m_IsAcknowledgeAsync = false;
        NativeGame.calls.clear();
        PlayBillingStore.reset();
        PlaySplitInstallStore.reset();
    }

    /** The manager's own list of registered listeners. */
    @SuppressWarnings("unchecked")
    protected static List<ActivityListener> registered() throws Exception {
        return (List<ActivityListener>) field(ActivityListenerManager.class, "mListeners")
                .get(ActivityListenerManager.activityListenerManager());
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, not inherited ones, and throws
     * NoSuchFieldException for a wrong name.
     */
    protected static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
