/*
 * Stand-in for the store billing library, which is not served: its helper. It answers as the store
 * does for an account that pays nothing: a payment fails, so nothing is owned and nothing can be
 * consumed; product details come back for each requested id. In OPERATION_MODE_TEST_FAILURE every
 * request fails. Listeners are called on the calling thread.
 */
package u2;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import s2.b_2.c_2;
import z2.d_2;
import z2.e_2;
import z2.f_2;

public class b_2 {
    /**
     * Whether the store takes payments. Nothing here sets it: only a test may.
     */
    static boolean paid = false;

    private c_2 mode = c_2.OPERATION_MODE_PRODUCTION;
    private final ArrayList<d_2> owned = new ArrayList<>();

    public static b_2 f(Context context) {
        return new b_2();
    }

    public void k(c_2 mode) {
        this.mode = mode;
    }

    private z2.c_2 failure(String message) {
        return new z2.c_2(failing() ? -1000 : 1, message);
    }

    private boolean failing() {
        return mode == c_2.OPERATION_MODE_TEST_FAILURE;
    }

    public void l(String itemId, String producerId, String payload, v2.e_2 listener) {
        if (failing() || !paid) {
            listener.onPayment(failure("Payment was not completed."), null);
            return;
        }
        String json = json("mItemId", itemId, "mType", "item", "mPurchaseId", UUID.randomUUID().toString(),
                "mProducerId", producerId, "mPassThroughParam", payload);
        owned.add(new d_2(json));
        listener.onPayment(new z2.c_2(0, ""), new f_2(json));
    }

    public void i(String itemIds, v2.b_2 listener) {
        ArrayList<e_2> products = new ArrayList<>();
        if (failing()) {
            listener.onGetProducts(failure("Product details not available."), products);
            return;
        }
        for (String id : itemIds.split(",")) {
            if (!id.trim().isEmpty()) {
                products.add(new e_2(json("mItemId", id.trim())));
            }
        }
        listener.onGetProducts(new z2.c_2(0, ""), products);
    }

    public void g(String itemType, v2.d_2 listener) {
        ArrayList<d_2> list = new ArrayList<>();
        if (failing()) {
            listener.onGetOwnedProducts(failure("Owned list not available."), list);
            return;
        }
        for (d_2 item : owned) {
            if ("all".equals(itemType) || itemType.equals(field(item.k(), "mType"))) {
                list.add(item);
            }
        }
        listener.onGetOwnedProducts(new z2.c_2(0, ""), list);
    }

    /**
     * Consumes each owned purchase among the comma-separated ids; fails when none is owned.
     */
    public void d(String purchaseIds, v2.c_2 listener) {
        ArrayList<z2.b_2> consumed = new ArrayList<>();
        if (failing()) {
            listener.onConsumePurchasedItems(failure("Consume not available."), consumed);
            return;
        }
        for (String id : purchaseIds.split(",")) {
            for (Iterator<d_2> it = owned.iterator(); it.hasNext(); ) {
                if (id.trim().equals(field(it.next().k(), "mPurchaseId"))) {
                    it.remove();
                    consumed.add(new z2.b_2(json("mPurchaseId", id.trim(), "mStatusString", "Success")));
                }
            }
        }
        listener.onConsumePurchasedItems(consumed.isEmpty() ? failure("Item is not owned.") : new z2.c_2(0, ""), consumed);
    }

    private static String json(String... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int n = 0; n < namesAndValues.length; n += 2) {
                object.put(namesAndValues[n], namesAndValues[n + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
