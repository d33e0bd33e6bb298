package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Marmalade engine's loader activity, which is not rebuilt here: an Activity that
 * keeps itself in m_Activity when it is created, as the engine's does.
 */
public class LoaderActivity extends Activity {
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
