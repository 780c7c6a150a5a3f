/*
 * Stand-in for the device's sign-in service: a Robolectric shadow of the framework
 * android.credentials.CredentialManager, which androidx.credentials calls on SDK 34 and later. It
 * answers a Google ID token credential for the account that the host set (or another credential
 * that it set), NoCredentialException when none is set, and a set error type as that error.
 * Clearing the state forgets the credential.
 */
package com.evrivel.unreal;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class SignInService {
    private static Credential credential;
    private static String errorType;

    /**
     * The signed-in Google account that answers the next requests.
     */
    public static synchronized void setAccount(String id, String idToken) {
        GoogleIdTokenCredential account = new GoogleIdTokenCredential.Builder().setId(id).setIdToken(idToken).build();
        setCredential(account.getType(), account.getData());
    }

    /**
     * A credential of any type that answers the next requests.
     */
    public static synchronized void setCredential(String type, Bundle data) {
        credential = new Credential(type, data);
    }

    /**
     * Answers the next requests with an error of this type (a GetCredentialException TYPE_ value),
     * or with the account again for null.
     */
    public static synchronized void setError(String type) {
        errorType = type;
    }

    public static synchronized void reset() {
        credential = null;
        errorType = null;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        synchronized (SignInService.class) {
            if (errorType != null) {
                GetCredentialException error = new GetCredentialException(errorType, "sign-in service: " + errorType);
                executor.execute(() -> callback.onError(error));
            } else if (credential == null) {
                GetCredentialException error = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                        "sign-in service: no account");
                executor.execute(() -> callback.onError(error));
            } else {
                GetCredentialResponse response = new GetCredentialResponse(credential);
                executor.execute(() -> callback.onResult(response));
            }
        }
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                        Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        synchronized (SignInService.class) {
            credential = null;
        }
        executor.execute(() -> callback.onResult(null));
    }
}
