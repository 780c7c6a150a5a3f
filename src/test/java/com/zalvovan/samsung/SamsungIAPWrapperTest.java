/*
 * Tests that SamsungIAPWrapper turns each store answer into exactly one NativeSide call, whose
 * arguments are a status code, a message and JSON text. setUp clears recorded calls, drops the
 * cached store helper and restores the internal listener, so every test starts uninitialised.
 * Tests call init first, then issue requests and read the single recorded call with lastCall.
 * PaidStore is static, so tearDown switches it back off.
 */
package com.zalvovan.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivel.unreal.NativeSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import u2.PaidStore;

@RunWith(RobolectricTestRunner.class)
public class SamsungIAPWrapperTest {

    @Before
    public void setUp() {
        NativeSide.clear();
        // Without this reset a helper from an earlier test, holding owned purchases or failure
        // mode, would serve this test.
        ReflectionHelpers.setStaticField(SamsungIAPWrapper.class, "sIapHelper", null);
        // Restores the listener that forwards to the engine, since setListenerTakesLaterAnswers
        // installs its own.
        SamsungIAPWrapper.setListener(new SamsungIAPWrapper.InternalIAPListener());
    }

    @After
    public void tearDown() {
        // Left on, a paid store would make the unpaid test's payment succeed.
        PaidStore.set(false);
    }

    /**
     * Fails unless exactly one call of that name was recorded, so a test that makes a second
     * request of the same kind must clear NativeSide first, as paidPurchaseIsOwnedUntilConsumed
     * does.
     */
    private static Object[] lastCall(String name) {
        List<NativeSide.Call> calls = NativeSide.calls(name);
        assertEquals(name, 1, calls.size());
        return calls.get(0).args;
    }

    @Test
    public void unpaidStoreAnswersReachTheEngine() throws Exception {
        // Before init these requests are expected to reach no native method.
        SamsungIAPWrapper.getOwnedList("all");
        SamsungIAPWrapper.startPayment("gem_pack", "producer", "payload");
        assertTrue(NativeSide.calls().isEmpty());

        SamsungIAPWrapper.init(RuntimeEnvironment.getApplication());
        // An unpaid store owns nothing: success, an empty message and "[]".
        SamsungIAPWrapper.getOwnedList("xyz");
        Object[] owned = lastCall("nativeOnGetOwnedProducts");
        assertEquals(SamsungIAPWrapper.REQUEST_SUCCESS, owned[0]);
        assertEquals("", owned[1]);
        assertEquals("[]", owned[2]);

        // The store takes no payment here, so the call fails with a message and empty JSON.
        SamsungIAPWrapper.startPayment("gem_pack", "producer", "payload");
        Object[] payment = lastCall("nativeOnPayment");
        assertEquals(SamsungIAPWrapper.REQUEST_FAIL, payment[0]);
        assertEquals("Payment was not completed.", payment[1]);
        assertEquals("", payment[2]);

        // Each comma-separated id gives one product in request order, so index 1 is "coin_pack".
        SamsungIAPWrapper.getProductsDetails("gem_pack,coin_pack");
        Object[] products = lastCall("nativeOnGetProducts");
        assertEquals(SamsungIAPWrapper.REQUEST_SUCCESS, products[0]);
        JSONArray list = new JSONArray((String) products[2]);
        assertEquals(2, list.length());
        assertEquals("coin_pack", list.getJSONObject(1).getString("mItemId"));

        SamsungIAPWrapper.consumePurchasedItems("unknown-purchase");
        assertEquals(SamsungIAPWrapper.REQUEST_FAIL, lastCall("nativeOnConsumePurchasedItems")[0]);
    }

    @Test
    public void failureModeFailsEveryRequest() {
        SamsungIAPWrapper.init(RuntimeEnvironment.getApplication());
        // -1 is expected to select the failing mode, after which both requests report
        // REQUEST_FAIL.
        SamsungIAPWrapper.setOperationMode(-1);
        SamsungIAPWrapper.getOwnedList("all");
        SamsungIAPWrapper.getProductsDetails("gem_pack");
        assertEquals(SamsungIAPWrapper.REQUEST_FAIL, lastCall("nativeOnGetOwnedProducts")[0]);
        assertEquals(SamsungIAPWrapper.REQUEST_FAIL, lastCall("nativeOnGetProducts")[0]);
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        // Set before init, so the store takes payments.
        PaidStore.set(true);
        SamsungIAPWrapper.init(RuntimeEnvironment.getApplication());
        SamsungIAPWrapper.startPayment("gem_pack", "producer", "payload");
        Object[] payment = lastCall("nativeOnPayment");
        assertEquals(SamsungIAPWrapper.REQUEST_SUCCESS, payment[0]);
        JSONObject purchase = new JSONObject((String) payment[2]);
        assertEquals("gem_pack", purchase.getString("mItemId"));

        SamsungIAPWrapper.getOwnedList("xyz");
        JSONArray owned = new JSONArray((String) lastCall("nativeOnGetOwnedProducts")[2]);
        assertEquals(purchase.getString("mPurchaseId"), owned.getJSONObject(0).getString("mPurchaseId"));

        // Consumption returns the consumed purchase, and the owned list checked afterwards is
        // "[]".
        SamsungIAPWrapper.consumePurchasedItems(purchase.getString("mPurchaseId"));
        Object[] consumed = lastCall("nativeOnConsumePurchasedItems");
        assertEquals(SamsungIAPWrapper.REQUEST_SUCCESS, consumed[0]);
        assertEquals(purchase.getString("mPurchaseId"),
                new JSONArray((String) consumed[2]).getJSONObject(0).getString("mPurchaseId"));

        // Clears the earlier owned-list call so lastCall sees exactly one.
        NativeSide.clear();
        SamsungIAPWrapper.getOwnedList("all");
        assertEquals("[]", lastCall("nativeOnGetOwnedProducts")[2]);
    }

    @Test
    public void setListenerTakesLaterAnswers() {
        SamsungIAPWrapper.init(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        // Replaces the forwarding listener after init; the later answers go only here, which is
        // why no native call is recorded.
        SamsungIAPWrapper.setListener(new IAPListener() {
            public void onPayment(z2.c_2 errorVO, z2.f_2 purchaseVO) {
                heard.add("payment " + errorVO.b());
            }

            public void onConsumePurchasedItems(z2.c_2 errorVO, ArrayList<z2.b_2> consumeList) {
            }

            public void onGetOwnedProducts(z2.c_2 errorVO, ArrayList<z2.d_2> ownedList) {
                heard.add("owned " + ownedList.size());
            }

            public void onGetProducts(z2.c_2 errorVO, ArrayList<z2.e_2> productList) {
            }
        });
        SamsungIAPWrapper.startPayment("gem_pack", "producer", "payload");
        SamsungIAPWrapper.getOwnedList("all");
        // The failed payment reports code 1 and the owned list is empty, heard in request order.
        assertEquals(List.of("payment 1", "owned 0"), heard);
        assertTrue(NativeSide.calls().isEmpty());
    }
}
