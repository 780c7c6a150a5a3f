/*
 * Stand-in for the game engine's native side, which receives the plug-ins' native calls in the
 * real game. Robolectric shadows of those native methods print and record each call, in order, for
 * the example and the tests to read. The service's shadow extends ShadowService, as Robolectric
 * wants for a service.
 */
package com.evrivel.unreal;

import com.seldarel.backgrounddownload.BackgroundDownloadRequest;
import com.seldarel.backgrounddownload.BackgroundDownloadService;
import com.zalvovan.samsung.SamsungIAPWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/**
 * Records native calls instead of running engine code: each shadowed native method of GoogleLogin,
 * SamsungIAPWrapper, BackgroundDownloadRequest and BackgroundDownloadService hands its name and
 * arguments to record. record appends them, under the class lock, to one static list shared by all
 * shadows and prints them. calls(name) and calls() return new lists built from that list, and
 * clear empties it.
 */
public final class NativeSide {
    /**
     * One native call: the method's name and its arguments.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i == 0 ? "" : ", ")
                        .append(arg instanceof byte[] ? ((byte[]) arg).length + " bytes" : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /**
     * The calls of that name received so far.
     */
    public static synchronized List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    private static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("[native] " + call);
    }

    @Implements(value = GoogleLogin.class, isInAndroidSdk = false)
    public static class ShadowGoogleLogin {
        @Implementation
        protected void nativeLoginFailed(int errorCode, String errorMessage) {
            record("nativeLoginFailed", errorCode, errorMessage);
        }

        @Implementation
        protected void nativeLoginSuccess(String token) {
            record("nativeLoginSuccess", token);
        }

        @Implementation
        protected void nativeLogoutComplete(int resultCode, String resultMsg) {
            record("nativeLogoutComplete", resultCode, resultMsg);
        }
    }

    @Implements(value = SamsungIAPWrapper.class, isInAndroidSdk = false)
    public static class ShadowSamsungIAPWrapper {
        @Implementation
        protected static void nativeOnPayment(int iapResultCode, String errorMessage, String purchaseData) {
            record("nativeOnPayment", iapResultCode, errorMessage, purchaseData);
        }

        @Implementation
        protected static void nativeOnConsumePurchasedItems(int iapResultCode, String errorMessage, String consumedItems) {
            record("nativeOnConsumePurchasedItems", iapResultCode, errorMessage, consumedItems);
        }

        @Implementation
        protected static void nativeOnGetProducts(int iapResultCode, String errorMessage, String productList) {
            record("nativeOnGetProducts", iapResultCode, errorMessage, productList);
        }

        @Implementation
        protected static void nativeOnGetOwnedProducts(int iapResultCode, String errorMessage, String ownedProductList) {
            record("nativeOnGetOwnedProducts", iapResultCode, errorMessage, ownedProductList);
        }
    }

    @Implements(value = BackgroundDownloadRequest.class, isInAndroidSdk = false)
    public static class ShadowBackgroundDownloadRequest {
        @Implementation
        protected int nativeDownloadFinishedWithBuffer(byte[] buf, String url, int result, int httpStatusCode) {
            record("nativeDownloadFinishedWithBuffer", buf, url, result, httpStatusCode);
            return 0;
        }
    }

    @Implements(value = BackgroundDownloadService.class, isInAndroidSdk = false)
    public static class ShadowBackgroundDownloadService extends ShadowService {
        @Implementation
        protected static void nativeProcessTick() {
            record("nativeProcessTick");
        }

        @Implementation
        protected static void nativeWillTerminated() {
            record("nativeWillTerminated");
        }
    }
}
