/*
 * Signs a user in with Google and reports the outcome to native code through JNI callbacks. Init
 * stores the server client id and creates a CredentialManager. Login then asks that manager for a
 * Sign in with Google credential, and falls back to the legacy GoogleSignIn activity when no
 * credential exists. The legacy result comes back through onActivityResult. Sign-in ends in
 * nativeLoginSuccess with an ID token or nativeLoginFailed with a SIGN_IN_RESULT code. Logout
 * signs out the legacy client if one was built and clears credential state if Init succeeded,
 * reporting through nativeLogoutComplete.
 */
package com.evrivel.unreal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public class GoogleLogin {
	public static final int GOOGLE_RESPONSE_OK = 0;
	public static final int GOOGLE_RESPONSE_CANCELED = 1;
	public static final int GOOGLE_RESPONSE_ERROR = 2;
	public static final int GOOGLE_RESPONSE_DEVELOPER_ERROR = 3;
	private final Logger logger;
	/**
	 * Failure codes passed to nativeLoginFailed. Codes 1 to 6 each match one Credential Manager
	 * exception type in Login's onError, and the legacy flow also uses 1 for DEVELOPER_ERROR. Code
	 * 2 is also sent when no legacy sign-in intent is available. Code 9 covers malformed or
	 * unexpected credentials, unmatched exceptions and other legacy errors.
	 */
	public static final int SIGN_IN_RESULT_SUCCESS = 0;
	public static final int SIGN_IN_RESULT_CONFIGURATION_ERROR = 1;
	public static final int SIGN_IN_RESULT_CUSTOM_ERROR = 2;
	public static final int SIGN_IN_RESULT_INTERRUPTED_ERROR = 3;
	public static final int SIGN_IN_RESULT_UNSUPPORTED_ERROR = 4;
	public static final int SIGN_IN_RESULT_USER_CANCELED_ERROR = 5;
	public static final int SIGN_IN_RESULT_UNKNOWN_ERROR = 6;
	public static final int SIGN_IN_RESULT_EXCEPTION = 9;
	/**
	 * Result codes for nativeLogoutComplete: 0 when a sign-out step succeeded, 1 when it failed.
	 */
	public static final int SIGN_OUT_RESULT_SUCCESS = 0;
	public static final int SIGN_OUT_RESULT_EXCEPTION = 1;
	/**
	 * The request code of the legacy sign-in activity. Results with other request codes pass
	 * through onActivityResult untouched.
	 */
	private static final int REQUEST_SIGN_IN = 9001;
	/**
	 * Set by the first successful Init and used by both the Credential Manager option and the
	 * legacy sign-in options when requesting the ID token.
	 */
	private String serverClientId;
	private CredentialManager credentialManager;
	/**
	 * Built lazily by LoginLegacy; signInClientCreated guards it so Logout only calls signOut on a
	 * client that exists.
	 */
	private GoogleSignInClient signInClient;
	/**
	 * True after a non-null Init; while false, Login returns early and Logout skips the
	 * credential-state clear.
	 */
	boolean initialized = false;
	private boolean signInClientCreated = false;
	Activity activity;

	/**
	 * The activity is the context for CredentialManager and GoogleSignIn, and the host that must
	 * forward activity results to onActivityResult.
	 */
	public GoogleLogin(Activity activity) {
		this.activity = activity;
    	this.logger = new Logger("UE", "NMSDK");
	}

	/**
	 * Returns false only for a null id. Once initialized, later calls keep the first id and
	 * manager and still return true: Init("a") then Init("b") keeps using "a".
	 */
	public boolean Init(String clientId) {
		logger.info("GoogleLogin::Init()");
		if (clientId == null) {
			logger.warning("GoogleLogin::Init() - InServerClientId is null or empty");
			return false;
		} else {
			logger.info("GoogleLogin::Init() -  ClientId: " + clientId);
		}
		if (!this.initialized) {
			this.serverClientId = clientId;
			this.credentialManager = CredentialManager.create(this.activity);
			this.initialized = true;
		}
		return this.initialized;
	}
	
    /**
     * Without a prior Init it logs a warning and returns, so no native callback fires for that
     * attempt.
     */
    public void Login() throws PackageManager.NameNotFoundException {
    	logger.info("GoogleLogin::Login()");
        if (!initialized) {
            logger.warning("GoogleLogin::Login() - Need a Init().");
            return;
        }

        GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(serverClientId).build();

        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();

        logger.info("GoogleLogin::Login() - Create request " + request);

        // Callbacks are run directly on the thread that delivers them
        credentialManager.getCredentialAsync(activity, request, null, Runnable::run, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        	@Override
        	public void onResult(final GetCredentialResponse result) {
        		logger.info("GoogleLogin::Login() - CredentialManagerCallback onResult");
        		// Only a CustomCredential whose type is the Google ID token type yields a token.
        		// GoogleIdTokenCredential.createFrom parses its data bundle, and any exception
        		// from parsing is reported as SIGN_IN_RESULT_EXCEPTION instead of being thrown.
        		Credential credential = result.getCredential();
    			if (credential instanceof CustomCredential) {

                    CustomCredential googleCredentials = (CustomCredential) credential;
                    if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(googleCredentials.getType())) {
                        try {
                            String idToken = GoogleIdTokenCredential.createFrom(googleCredentials.getData()).getIdToken();
                            onSignInSucceeded(idToken);
                            return;
                        } catch (Exception e) {
                            onSignInFailed(SIGN_IN_RESULT_EXCEPTION, "Received an invalid google id token response");
                            return;
                        }
                    } else {
                        logger.warning("GoogleLogin::Login() - Unexpected type of credential");
                        onSignInFailed(SIGN_IN_RESULT_EXCEPTION, "Unexpected type of credential");
                        return;
                    }
                }
                // Reached when the credential is not a CustomCredential at all; it is reported
                // with the same code and message as a wrong custom type.
                onSignInFailed(SIGN_IN_RESULT_EXCEPTION, "Unexpected type of credential");
    		}

            @Override
            public void onError(GetCredentialException exception) {
                // Order matters only if these types overlap, since the first matching check wins.
                // In the NoCredentialException case nativeLoginFailed is not called here; the result comes later
                // through onActivityResult.
                if (exception instanceof GetCredentialProviderConfigurationException) {
                    onSignInFailed(SIGN_IN_RESULT_CONFIGURATION_ERROR, exception.getMessage());
                } else  if (exception instanceof GetCredentialCustomException) {
                    onSignInFailed(SIGN_IN_RESULT_CUSTOM_ERROR, exception.getMessage());
                } else  if (exception instanceof GetCredentialInterruptedException) {
                    onSignInFailed(SIGN_IN_RESULT_INTERRUPTED_ERROR, exception.getMessage());
                } else  if (exception instanceof GetCredentialUnsupportedException) {
                    onSignInFailed(SIGN_IN_RESULT_UNSUPPORTED_ERROR, exception.getMessage());
                } else  if (exception instanceof GetCredentialCancellationException) {
                    onSignInFailed(SIGN_IN_RESULT_USER_CANCELED_ERROR, exception.getMessage());
                } else  if (exception instanceof GetCredentialUnknownException) {
                    onSignInFailed(SIGN_IN_RESULT_UNKNOWN_ERROR, exception.getMessage());
                } else  if (exception instanceof NoCredentialException) {
                    // Fall back to the legacy Google Sign-In flow
                    LoginLegacy();
                } else {
                    // Any other GetCredentialException subtype is reported as the generic code 9
                    // with its message.
                    onSignInFailed(SIGN_IN_RESULT_EXCEPTION, exception.getMessage());
                }

            }
		});
    }

    /**
     * Public on its own as well as Login's fallback, and it reads serverClientId set by Init. The
     * client is built once, requesting ID token, profile and email, then reused on later calls and
     * by Logout.
     */
    public void LoginLegacy() {
		logger.info("GoogleLogin::LoginLegacy()");
    	if (!signInClientCreated){
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(serverClientId)
					.requestProfile()
					.requestEmail()
					.build();
			signInClient = GoogleSignIn.getClient(activity,gso);
			signInClientCreated=true;
		}

		// Starting the activity reports nothing yet; the outcome is sent only when the host passes
		// the result with REQUEST_SIGN_IN to onActivityResult. A null intent is reported at once
		// with an empty message.
		Intent intent = signInClient.getSignInIntent();
    	if(intent != null) {
    		logger.info("GoogleLogin::LoginLegacy() - login start activity:");
			activity.startActivityForResult(intent,REQUEST_SIGN_IN);
		}else {
    		logger.info("GoogleLogin::LoginLegacy() - getSignInIntent failure:");
			nativeLoginFailed(GoogleLogin.SIGN_IN_RESULT_CUSTOM_ERROR, "");
		}
	}
    
	/**
	 * The two steps run independently and each reports its own result. With both a legacy client
	 * and a successful Init, nativeLogoutComplete is called once per step. With neither, it is not
	 * called and only a warning is logged.
	 */
	public void Logout() throws PackageManager.NameNotFoundException {
    	logger.info("Logout started");
		if(signInClientCreated){
			signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							// Task.isSuccessful picks code 0 or 1; the message passed here is the
							// empty string either way.
							boolean success = task.isSuccessful();
							logger.info("Logout success:" + success);
							nativeLogoutComplete(success ? SIGN_OUT_RESULT_SUCCESS : SIGN_OUT_RESULT_EXCEPTION, "");
						}
					});
		}
        if (this.initialized) {
            ClearCredentialStateRequest r = new ClearCredentialStateRequest();
            // A successful clear reports SIGN_OUT_RESULT_SUCCESS with an empty message; a failed
            // one forwards the exception's message with SIGN_OUT_RESULT_EXCEPTION.
            credentialManager.clearCredentialStateAsync(r, null, Runnable::run,  new CredentialManagerCallback<Void, ClearCredentialException>() {

            	@Override
				public void onResult(Void result) {
					onSignOutSuccess(result);
				}

            	@Override
				public void onError(ClearCredentialException error) {
					onSignOutFailed(error);
				}

            	public void onSignOutSuccess(Void result) {
            		logger.info("Sign Out Success" + result);
            		nativeLogoutComplete(GoogleLogin.SIGN_OUT_RESULT_SUCCESS, "");
				}

            	public void onSignOutFailed(ClearCredentialException exception) {
            		logger.info("Sign Out Failed" + exception);
            		nativeLogoutComplete(GoogleLogin.SIGN_OUT_RESULT_EXCEPTION, exception.getMessage());
				}
            });
        } else {
            logger.warning("credentialManager is null. Please Call createConfiguration() method");
        }
	}


	/**
	 * The host activity has to forward its results here, or the legacy flow started by LoginLegacy
	 * never reports back to native code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.info("GoogleLogin::onActivityResult: " + requestCode + " result: " + resultCode);
		if(requestCode == REQUEST_SIGN_IN){
			logger.info("onActivityResult REQUEST_SIGN_IN");
			logger.info("data: " + ((data != null) ? data.toString(): "null"));

			// RESULT_OK is only logged. Success or failure is decided by the task parsed from the
			// intent, so a non-OK result is handled only through the ApiException branch.
			if(resultCode == Activity.RESULT_OK){
				logger.info("signing in");
			}

			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try{
				GoogleSignInAccount account = task.getResult(ApiException.class);
				logger.info("Sign in success");
				nativeLoginSuccess(account.getIdToken());
			}catch (ApiException e){
				logger.info("Sign in failure:" + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
				// Only DEVELOPER_ERROR maps to SIGN_IN_RESULT_CONFIGURATION_ERROR. Every other
				// status, including a cancel, becomes SIGN_IN_RESULT_EXCEPTION with an empty
				// message, so native code cannot tell a cancel from a failure on this path.
				if(e.getStatusCode() == GoogleSignInStatusCodes.DEVELOPER_ERROR){
					nativeLoginFailed(SIGN_IN_RESULT_CONFIGURATION_ERROR,"");
				} else {
					nativeLoginFailed(SIGN_IN_RESULT_EXCEPTION,"");
				}
			}
			logger.info("onActivityResult end");
		}
	}

	/**
	 * Used by the Credential Manager callbacks to log and forward; the legacy path in
	 * onActivityResult calls the native methods directly.
	 */
	private void onSignInSucceeded(String idToken) {
		logger.info("SignInSucceeded()");
		nativeLoginSuccess(idToken);
	}

	private void onSignInFailed(int errorCode, String errorMessage) {
		logger.info("SignInFailed() - ErrorCode=" + errorCode + ", Message=" + errorMessage);
		nativeLoginFailed(errorCode, errorMessage);
	}

    /**
     * Declared native, so calling any of them before the native library that implements them is
     * loaded throws UnsatisfiedLinkError.
     */
    private native void nativeLoginFailed(int errorCode, String errorMessage);
    
    private native void nativeLoginSuccess(String token);

    private native void nativeLogoutComplete(int   resultCode, String resultMsg);
    

    
}
