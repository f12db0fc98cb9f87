/* Stand-in for the VK SDK (VK sign-in, social API and billing), a service that can't be had here. */
package com.vk.sdk.payments;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands purchases to VK's payment server. Billing answers unpaid: the user is not a VK user unless
 * a test's own call says otherwise, and saved transactions are only kept.
 */
public class VKPaymentsServerSender {

    private static VKPaymentsServerSender instance;
    private static boolean notVkUser = true;

    private final List<String> transactions = new ArrayList<String>();

    public static boolean isNotVkUser() {
        return notVkUser;
    }

    /** For tests only. */
    public static void setNotVkUser(boolean value) {
        notVkUser = value;
    }

    public static synchronized VKPaymentsServerSender getInstance(Context context) {
        if (instance == null) {
            instance = new VKPaymentsServerSender();
        }
        return instance;
    }

    public synchronized void saveTransaction(String purchaseInfo) {
        transactions.add(purchaseInfo);
    }

    public synchronized List<String> getTransactions() {
        return new ArrayList<String>(transactions);
    }
}
