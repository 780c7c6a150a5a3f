/*
 * Connects an in-app purchase helper to native code. The static methods forward requests to the
 * helper stored by init, and each request carries whatever listener sListener holds at that
 * moment. The default listener turns each result into a status code, an error message and a JSON
 * or plain data string, and passes them to the matching native method. init must run first: until
 * then every request method and setOperationMode logs an error and returns without doing anything.
 */
package com.zalvovan.samsung;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import u2.b_2;

import z2.c_2;
import z2.d_2;
import z2.e_2;
import z2.f_2;

public class SamsungIAPWrapper {
    private static final String TAG = "SamsungIAPWrapper";

    /**
     * Status codes sent as the first argument of every native callback.
     */
    public static final int REQUEST_FAIL = -1;
    public static final int REQUEST_SUCCESS = 1;

    /**
     * Integer modes accepted by setOperationMode.
     */
    private static final int IAP_MODE_TEST_FAILURE = -1;
    private static final int IAP_MODE_PRODUCTION = 0;
    private static final int IAP_MODE_TEST = 1;

    private static b_2 sIapHelper;
    /**
     * Receives every helper result until setListener replaces it. The listener is read when each
     * request is made, so a replacement applies only to later requests.
     */
    private static IAPListener sListener = new InternalIAPListener();

    private static String F_ITEM_ID = "mItemId";
    private static String F_ITEM_NAME = "mItemName";
    private static String F_ITEM_PRICE = "mItemPrice";
    private static String F_ITEM_PRICE_STR = "mItemPriceString";

    /**
     * Each native callback gets REQUEST_SUCCESS or REQUEST_FAIL, an error message that is empty on
     * success, and data that is empty on failure.
     */
    public static native void nativeOnPayment(
            int iapResultCode,
            String errorMessage,
            String purchaseData
    );

    public static native void nativeOnConsumePurchasedItems(
            int iapResultCode,
            String errorMessage,
            String consumedItems
    );

    public static native void nativeOnGetProducts(
            int iapResultCode,
            String errorMessage,
            String productList
    );

    public static native void nativeOnGetOwnedProducts(
            int iapResultCode,
            String errorMessage,
            String ownedProductList
    );

    /**
     * Guard shared by all request methods and setOperationMode. It is false until init has stored
     * a helper.
     */
    private static boolean isInitialized() {
        if (sIapHelper == null) {
            Log.e(TAG, "Galaxy IAP is not initialized");
            return false;
        }
        return true;
    }

    /**
     * Stores a helper built from the application context, not the given context. Calling init
     * again replaces the stored helper.
     */
    public static void init(Context context) {
        sIapHelper = b_2.f(context.getApplicationContext());
    }

    public static void setListener(IAPListener listener) {
        sListener = listener;
    }

    public static void startPayment(String itemId, String producerId, String payload) {
        if (!isInitialized()) return;
        sIapHelper.l(itemId, producerId, payload, sListener);
    }

    public static void getProductsDetails(String itemIds) {
        if (!isInitialized()) return;
        sIapHelper.i(itemIds, sListener);
    }

    public static void getOwnedList(String itemType) {
        if (!isInitialized()) return;

        // Only "all", "item" and "subscription" pass through unchanged, and any other type, such
        // as "consumable", is sent as "all". A null itemType throws NullPointerException from the
        // string switch.
        switch (itemType) {
            case "all":
            case "item":
            case "subscription":
                break;
            default:
                itemType = "all";
        }

        sIapHelper.g(itemType, sListener);
    }

    public static void consumePurchasedItems(String purchaseId) {
        if (!isInitialized()) return;
        sIapHelper.d(purchaseId, sListener);
    }

    public static void setOperationMode(int mode) {
        if (!isInitialized()) return;

        s2.b_2.c_2 operationMode;
        // Maps -1 to test failure and 1 to test. 0 and any other value, such as 5, fall to
        // production.
        switch (mode) {
            case IAP_MODE_TEST_FAILURE:
                operationMode = s2.b_2.c_2.OPERATION_MODE_TEST_FAILURE;
                break;
            case IAP_MODE_TEST:
                operationMode = s2.b_2.c_2.OPERATION_MODE_TEST;
                break;
            case IAP_MODE_PRODUCTION:
            default:
                operationMode = s2.b_2.c_2.OPERATION_MODE_PRODUCTION;
                break;
        }

        sIapHelper.k(operationMode);
    }

    /**
     * Default listener that forwards each result to native code and returns nothing to Java
     * callers.
     */
    static class InternalIAPListener extends IAPListener {

        /**
         * A missing error object counts as failure, as does any nonzero code from b().
         */
        private boolean hasError(c_2 errorVO) {
            return errorVO == null || errorVO.b() != 0;
        }

        /**
         * Logs the message and returns it, so the same text reaches both the log and native code.
         */
        private String printError(c_2 errorVO) {
            String errorMsg = "Unknown error.";

            if (errorVO != null) {
                errorMsg = errorVO.a();
            }

            Log.e(TAG, errorMsg);
            return errorMsg;
        }

        @Override
        public void onPayment(c_2 errorVO, f_2 purchaseVO) {
            if (hasError(errorVO)) {
                nativeOnPayment(REQUEST_FAIL, printError(errorVO), "");
            } else {
                // A response with no error but no purchase data is still reported to native code
                // as a failure.
                if (purchaseVO != null) {
                    nativeOnPayment(REQUEST_SUCCESS, "", purchaseVO.k());
                } else {
                    nativeOnPayment(REQUEST_FAIL, "Purchase data is empty", "");
                }
            }
        }

        @Override
        public void onConsumePurchasedItems(c_2 errorVO, ArrayList<z2.b_2> consumeList) {
            if (hasError(errorVO)) {
                nativeOnConsumePurchasedItems(REQUEST_FAIL, printError(errorVO), "");
            } else {
                if (consumeList != null) {
                    JSONArray jsonArray = new JSONArray();

                    // Each item's a() string is parsed into a JSONObject. An item that fails to
                    // parse is skipped with a stack trace, so the array can be shorter than the
                    // list while the call still reports success.
                    for (z2.b_2 item : consumeList) {
                        try {
                            jsonArray.put(new JSONObject(item.a()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    nativeOnConsumePurchasedItems(REQUEST_SUCCESS, "", jsonArray.toString());
                } else {
                    nativeOnConsumePurchasedItems(REQUEST_FAIL, "Consume data is empty", "");
                }
            }
        }

        @Override
        public void onGetProducts(c_2 errorVO, ArrayList<e_2> productList) {
            if (hasError(errorVO)) {
                nativeOnGetProducts(REQUEST_FAIL, printError(errorVO), "");
            } else {
                JSONArray jsonArray = new JSONArray();

                // Same parse-and-skip conversion as consumption, using k(). An empty list yields
                // "[]" with REQUEST_SUCCESS.
                for (e_2 item : productList) {
                    try {
                        jsonArray.put(new JSONObject(item.k()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                nativeOnGetProducts(REQUEST_SUCCESS, "", jsonArray.toString());
            }
        }

        @Override
        public void onGetOwnedProducts(c_2 errorVO, ArrayList<d_2> ownedList) {
            if (hasError(errorVO)) {
                nativeOnGetOwnedProducts(REQUEST_FAIL, printError(errorVO), "");
            } else {
                JSONArray jsonArray = new JSONArray();

                // For example, three owned entries with one unparsable string give a two-element
                // array that is still reported as success.
                for (d_2 item : ownedList) {
                    try {
                        jsonArray.put(new JSONObject(item.k()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                nativeOnGetOwnedProducts(REQUEST_SUCCESS, "", jsonArray.toString());
            }
        }
    }

}
