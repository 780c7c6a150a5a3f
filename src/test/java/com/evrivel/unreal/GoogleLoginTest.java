/*
 * Drives the Google login wrapper inside a Robolectric activity and checks the calls it makes back
 * to the native side. Sign-in outcomes are scripted through SignInService, and native calls are
 * read from NativeSide. Both are reset before each test. nativeCalls idles the main looper first,
 * so callbacks posted to it are recorded before the list is read.
 */
package com.evrivel.unreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.credentials.GetCredentialException;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    private GameActivity activity;
    private GoogleLogin login;

    @Before
    public void setUp() {
        NativeSide.clear();
        SignInService.reset();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        login = new GoogleLogin(activity);
    }

    @After
    public void tearDown() {
        SignInService.reset();
    }

    private static List<String> nativeCalls() {
        // Runs the main-thread tasks posted so far; results delivered through the looper would be
        // missed otherwise.
        shadowOf(Looper.getMainLooper()).idle();
        return NativeSide.calls().stream().map(Object::toString).toList();
    }

    @Test
    public void loginAnswersTheAccountsIdToken() throws Exception {
        // Init with a null client id is expected to fail, and a later Login makes no native call
        // at all.
        assertFalse(login.Init(null));
        login.Login();
        assertEquals(List.of(), nativeCalls());

        SignInService.setAccount("player@example.com", "token-123");
        assertTrue(login.Init("client.apps.googleusercontent.com"));
        login.Login();
        assertEquals(List.of("nativeLoginSuccess(token-123)"), nativeCalls());
    }

    @Test
    public void errorsMapToTheirCodes() throws Exception {
        login.Init("client");
        // Each pair gives an error type and the failure code the test expects. For example, a user
        // cancel gives 5, and a type string the code does not know gives 2.
        String[][] cases = {
                {GetCredentialException.TYPE_USER_CANCELED, "5"},
                {GetCredentialException.TYPE_INTERRUPTED, "3"},
                {GetCredentialException.TYPE_UNKNOWN, "6"},
                {"com.example.TYPE_OTHER", "2"},
        };
        for (String[] c : cases) {
            NativeSide.clear();
            SignInService.setError(c[0]);
            login.Login();
            List<NativeSide.Call> failed = NativeSide.calls("nativeLoginFailed");
            // Each error must produce exactly one nativeLoginFailed call.
            assertEquals(c[0], 1, failed.size());
            assertEquals(c[0], Integer.parseInt(c[1]), failed.get(0).args[0]);
        }

        NativeSide.clear();
        SignInService.setError(null);
        // A credential of an unexpected type fails with code 9 and a fixed message.
        SignInService.setCredential("com.example.TYPE_OTHER_CREDENTIAL", new android.os.Bundle());
        login.Login();
        assertEquals(List.of("nativeLoginFailed(9, Unexpected type of credential)"), nativeCalls());
    }

    @Test
    public void noCredentialProviderIsAConfigurationError() throws Exception {
        // With no credential service on the device, login is expected to fail with code 1.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        login.Init("client");
        login.Login();
        List<NativeSide.Call> failed = NativeSide.calls("nativeLoginFailed");
        assertEquals(1, failed.size());
        assertEquals(1, failed.get(0).args[0]);
    }

    @Test
    public void noAccountFallsBackToTheLegacySignIn() throws Exception {
        login.Init("client");
        // With no account scripted, Login starts the legacy sign-in activity with request code
        // 9001 and reports nothing yet.
        login.Login();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals(List.of(), nativeCalls());

        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", "legacy-token", "player@example.com",
                null, null, null, null, Long.MAX_VALUE / 1000, "42", new java.util.HashSet<>());
        // Four results in a row: a success, a developer error giving code 1, a user cancel giving
        // code 9, and a foreign request code that must be ignored. That makes exactly three native
        // calls.
        login.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        login.onActivityResult(9001, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.DEVELOPER_ERROR)));
        login.onActivityResult(9001, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        login.onActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals(Arrays.asList("nativeLoginSuccess(legacy-token)", "nativeLoginFailed(1, )", "nativeLoginFailed(9, )"),
                nativeCalls());
    }

    @Test
    public void logoutClearsTheStateAndTheLegacyClient() throws Exception {
        // Logout before Init is expected to call nothing.
        login.Logout();
        assertEquals(List.of(), nativeCalls());

        SignInService.setAccount("player@example.com", "token-123");
        login.Init("client");
        login.Logout();
        // After Init, Logout answers once with code 0 and an empty message.
        assertEquals(List.of("nativeLogoutComplete(0, )"), nativeCalls());

        login.Login();
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        NativeSide.clear();
        // Once the legacy sign-in has started, Logout answers twice: first with code 0, then with
        // code 1.
        login.Logout();
        // The legacy client answers from another thread.
        EngineExample.await(() -> NativeSide.calls().size() == 2, 5000);
        assertEquals(List.of("nativeLogoutComplete(0, )", "nativeLogoutComplete(1, )"), nativeCalls());
    }
}
