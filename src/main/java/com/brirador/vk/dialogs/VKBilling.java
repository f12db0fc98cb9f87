/*
 * Reports a completed purchase to VK's payment server through the VK SDK's VKPaymentsServerSender,
 * skipping users that the sender marks as non-VK. The purchase details are packed into a Receipt,
 * turned into a JSON string and handed to saveTransaction. The boolean result is false only when
 * building that JSON threw.
 */
package com.brirador.vk.dialogs;

import android.text.TextUtils;
import android.util.Log;

import com.brirador.vk.AirLinker;
import com.vk.sdk.payments.VKPaymentsServerSender;

import org.json.JSONException;
import org.json.JSONObject;

public class VKBilling {
    /**
     * priceMicroValue is in millionths of a unit, so 4990000 becomes 4.99. The method returns true
     * both for non-VK users, where nothing is sent, and once the JSON has been handed off; the
     * outcome of saveTransaction is not inspected.
     */
    public static boolean consumePurchaseToVk(String receiptData, int quantity, double priceMicroValue, String currencyCode) {
        if (VKPaymentsServerSender.isNotVkUser()) return true;

        boolean vkServerFailed = false;
        Receipt r = new Receipt();
        r.receiptData = receiptData;
        r.quantity = quantity;
        r.priceValue = priceMicroValue / 1E6d;
        r.currency = currencyCode;

        String purchaseInfo = null;
        try {
            purchaseInfo = r.toJson();
            Log.e("Linker :: consume purchaseInfo = ", purchaseInfo);
        } catch (JSONException e) {
            Log.e("Linker :: consume error", e.getMessage());
            e.printStackTrace();
            vkServerFailed = true;
        }
        // When toJson threw, purchaseInfo is still null, so nothing is saved and false is
        // returned.
        if(!TextUtils.isEmpty(purchaseInfo))
            VKPaymentsServerSender.getInstance(AirLinker.CONTEXT).saveTransaction(purchaseInfo);

        return !vkServerFailed;
    }


    private static final String SKU_DETAIL_PRICE_CURRENCY_CODE = "price_currency_code";
    private static final String SKU_DETAIL_AMOUNT_MICROS = "price_amount_micros";
    private static final String PURCHASE_DETAIL_TOKEN = "token";
    private static final String PURCHASE_DETAIL_PURCHASE_TOKEN = "purchaseToken";

    private static final String RECEIPT_DATA = "receipt_data";
    private static final String RECEIPT_VALUE = "price_value";
    private static final String RECEIPT_CURRENCY = "currency";
    private static final String RECEIPT_QUANTITY = "quantity";

    /**
     * Holds one purchase for serialization; toJson leaves out receipt_data and currency when they
     * are null or empty, but always writes price_value and quantity, so a zero quantity still
     * appears as 0.
     */
    private static class Receipt {
        String receiptData;
        double priceValue;
        String currency;
        int quantity;

        String toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(receiptData))
                json.put(RECEIPT_DATA, receiptData);
            json.put(RECEIPT_VALUE, priceValue);
            if (!TextUtils.isEmpty(currency)) {
                json.put(RECEIPT_CURRENCY, currency);
            }

            json.put(RECEIPT_QUANTITY, quantity);

            return json.toString();
        }
    }

}
