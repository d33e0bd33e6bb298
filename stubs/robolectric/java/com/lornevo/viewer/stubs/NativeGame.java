/*
 * Unlike the real extension classes, whose callbacks of these names go into the game's native
 * code, these shadows pass nothing on: each call is only recorded and printed, and a test reads
 * what native would have got through calls(name), which drops the name and keeps the arguments in
 * arrival order.
 */
package com.lornevo.viewer.stubs;

import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingItemInfo;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingPurchase;
import com.lornevo.extensions.s3eAppBundle.s3eAppBundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game, which is not rebuilt here: Robolectric shadows of the extensions'
 * native callbacks. Each call is printed with its arguments and kept in calls (its name, then its
 * arguments) for tests to read.
 */
public final class NativeGame {
    public static final List<Object[]> calls = new ArrayList<Object[]>();

    /** The arguments of each call of that name, in order. */
    public static List<Object[]> calls(String name) {
        List<Object[]> named = new ArrayList<Object[]>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                named.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return named;
    }

    private static void received(Object... call) {
        calls.add(call);
        StringBuilder line = new StringBuilder("native <- ").append(call[0]).append('(');
        for (int i = 1; i < call.length; i++) {
            line.append(i > 1 ? ", " : "").append(describe(call[i]));
        }
        System.out.println(line.append(')'));
    }

    private static String describe(Object value) {
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<String>();
            for (Object item : (Object[]) value) {
                items.add(describe(item));
            }
            return items.toString();
        }
        if (value instanceof S3eBillingPurchase) {
            S3eBillingPurchase p = (S3eBillingPurchase) value;
            return "{order " + p.m_OrderID + ", product " + p.m_ProductId + ", token " + p.m_PurchaseToken
                    + ", state " + p.m_PurchaseState + ", autoRenewing " + p.m_AutoRenewing + "}";
        }
        if (value instanceof S3eBillingItemInfo) {
            S3eBillingItemInfo i = (S3eBillingItemInfo) value;
            return "{" + i.m_ProductID + " " + i.m_Type + ", title " + i.m_Title + ", description "
                    + i.m_Description + ", price " + i.m_Price + " (" + i.m_PriceAmountMicros + " "
                    + i.m_PriceCurrencyCode + "), offers " + i.subscriptionOfferPricingPhasesList.size() + "}";
        }
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    @Implements(s3eAbsGooglePlayBilling.class)
    public static class Billing {
        @Implementation
        protected static void native_PURCHASE_CALLBACK(int response, String ss, S3eBillingPurchase p) {
            received("PURCHASE", response, ss, p);
        }

        @Implementation
        protected static void native_LIST_PRODUCTS_CALLBACK(int response, String ss, S3eBillingItemInfo[] p) {
            received("LIST_PRODUCTS", response, ss, p);
        }

        @Implementation
        protected static void native_RESTORE_CALLBACK(int response, String ss, S3eBillingPurchase[] p) {
            received("RESTORE", response, ss, p);
        }

        @Implementation
        protected static void native_CONSUME_CALLBACK(String s, int response, String ss) {
            received("CONSUME", s, response, ss);
        }

        @Implementation
        protected static void native_SETUP_FINISHED_CALLBACK(int response, String ss) {
            received("SETUP_FINISHED", response, ss);
        }

        @Implementation
        protected static void native_SERVICE_DISCONNECTED_CALLBACK() {
            received("SERVICE_DISCONNECTED");
        }
    }

    @Implements(s3eAppBundle.class)
    public static class AppBundle {
        @Implementation
        protected void native_onDownloadUpdate(String moduleName, int totalBytes, int currentBytes) {
            received("onDownloadUpdate", moduleName, totalBytes, currentBytes);
        }

        @Implementation
        protected void native_onDownloadCompleteCallback(String moduleName) {
            received("onDownloadComplete", moduleName);
        }

        @Implementation
        protected void native_onResponseCallback(String moduleName, int respCode, String respCodeStr) {
            received("onResponse", moduleName, respCode, respCodeStr);
        }
    }
}
