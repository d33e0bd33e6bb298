package com.cytelor.marmalade;

/**
 * Stand-in for the Marmalade engine's LoaderAPI: hands out the running loader activity.
 */
public class LoaderAPI {
    public static LoaderActivity getActivity() {
        return LoaderActivity.m_Activity;
    }
}
