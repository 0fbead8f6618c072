/*
 * Runs Google and Facebook sign-in for whichever caller has registered: a login fragment, a
 * sign-up fragment or an email-missing activity. onCreate registers the Facebook callback and
 * builds and connects the Google client. Results come back through onActivityResult, which sends
 * request code 1 to the Google handler and everything else to the Facebook callback manager. A
 * success stores the account on the AppController singleton, clears the other provider's user
 * there, and calls one listener, chosen by loginFlow. Google failures and Facebook cancels or
 * errors log a registration-failure event; every failure path re-enables that listener's social
 * buttons.
 */
package app.social.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.booking2.LoginFragment;
import app.booking2.SignUpFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialLoginActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks {
    GoogleApiClient googleApiClient;
    private ProgressDialog progressDialog;
    CallbackManager callbackManager;

    /**
     * When true, successful logins go to loginListener; when false, they go to signupListener. It
     * starts false and is changed only through setLoginFlow.
     */
    private boolean loginFlow = false;

    /**
     * These are filled by setListeners and setEmailMissingActivity, and any of them may be null.
     * Each dispatch checks them in a fixed order and calls at most one.
     */
    LoginFragment loginListener;
    SignUpFragment signupListener;
    FbEmailMissingActivity emailMissingActivity;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private FirebaseAnalytics analytics;


    /**
     * Safe to call before showProgress has ever run, because it acts only on a dialog that exists
     * and is showing. Any exception from dismiss is printed and swallowed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if(progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One dialog is created on first use and reused afterwards. It cannot be cancelled by touch or
     * back, so it stays up until dismissProgress runs; in this class that happens only in
     * onGoogleSignInResult, so the Facebook path never shows it.
     */
    private void showProgress() {
        try {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(SocialLoginActivity.this);

            progressDialog.setMessage("Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Starts Google sign-in with request code 1, which onActivityResult matches to send the result
     * to onGoogleSignInResult. The dialog shown here is closed there, whatever the outcome.
     */
    public void signIn() {
        showProgress();

        // signOut runs only on a connected client, before the sign-in intent is built.
        // onConnected makes the same call.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 1);
    }

    public void onGoogleSignInResult(GoogleSignInResult result) {
        // A null result counts as a failure and takes the else branch.
        dismissProgress();

        if (result != null && result.isSuccess()) {
            ServerResponse reponse = new ServerResponse();
            // Clearing the Facebook user means AppController holds only this Google account once
            // setGoogleUser runs below.
            AppController.getInstance().setFacebookUser(null);


            MediaAttachment mediaAttachment = new MediaAttachment();


            GoogleSignInAccount acct = result.getSignInAccount();
            Uri personPhotoUrl = acct.getPhotoUrl();
            JSONObject jsonObject;


            // Each account field is copied only when it is non-null, so a missing value leaves the
            // attachment's default in place.
            if(acct.getId()!=null)
            {
                mediaAttachment.setId(acct.getId());
            }

            if(acct.getEmail()!=null)
            {
                mediaAttachment.setEmail(acct.getEmail());
            }


            if(acct.getDisplayName()!=null)
            {
                mediaAttachment.setName(acct.getDisplayName());
            }


            if(acct.getGivenName()!=null)
            {
                mediaAttachment.setGivenName(acct.getGivenName());
            }



            if(acct.getFamilyName()!=null)
            {
                mediaAttachment.setFamilyName(acct.getFamilyName());
            }


            if(acct.getIdToken()!=null)
            {
                mediaAttachment.setIdToken(acct.getIdToken());
            }


            if(acct.getPhotoUrl()!=null)
            {
                mediaAttachment.setPhotoUri(acct.getPhotoUrl());
            }


            // personPhotoUrl is the same value as acct.getPhotoUrl(), so the photo is stored both
            // as a Uri and as its string form.
            if(personPhotoUrl!=null)
            {
                mediaAttachment.setPhotoUrl(acct.getPhotoUrl().toString());
            }

            // The payload is a separate JSON copy of the email, name, photo and id, independent of
            // the setters above.
            jsonObject = buildAccountJson(acct);
            mediaAttachment.setPayload(jsonObject);


            mediaAttachment.setSuccess(true);

            AppController.getInstance().setGoogleUser(mediaAttachment);


            // Exactly one listener is called: login when loginFlow is true, sign-up when it is
            // false. The email-missing activity is used only when the matching fragment is null.
            // E.g. loginFlow true, loginListener null and emailMissingActivity set leads to
            // loginGoogleUser.
            if (loginListener != null && loginFlow) // Login
            {
                loginListener.loginWithGoogleToken();
            } else if (signupListener != null && !loginFlow) {
                signupListener.submitGoogleToken();
            } else if (emailMissingActivity != null)
            {
                emailMissingActivity.loginGoogleUser();
            }


        } else {

            // The failure is reported twice, to cleverTap with a map and to Firebase Analytics
            // with a Bundle. Only the Bundle carries error_code, set to the login-failure string
            // resource.
            Map<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put("medium", "google");

            Bundle params2 = new Bundle();
            params2.putString("error_code", getString(R.string.not_able_login_toast));
            params2.putString("medium", "google");

            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_social_registration_fail),valueMap);
            analytics.logEvent(getString(R.string.analytics_social_registration_fail),params2);

            // The sign-up branch here does not check loginFlow. So with loginFlow true and
            // loginListener null, the sign-up toast is shown and the sign-up buttons are
            // re-enabled.
            if (loginListener!=null && loginFlow)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_able_login_toast), Toast.LENGTH_LONG).show();
                loginListener.enableSocialButtons();
            }
            else if(signupListener!=null){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_able_signup_toast), Toast.LENGTH_LONG).show();
                signupListener.enableSocialButtons();
            }
            else if(emailMissingActivity!=null && emailMissingActivity instanceof FbEmailMissingActivity)
            {
                emailMissingActivity.enableSocialButtons();
            }

        }
    }

    /**
     * Builds JSON with the keys email, name, Photo and id, each added only when the account value
     * is non-null; an account with none of them gives an empty object. An exception from put is
     * printed, and the object filled so far is returned.
     */
    private JSONObject buildAccountJson(GoogleSignInAccount acct)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            if(acct.getEmail()!=null)
            {
                jsonObject.put("email",acct.getEmail());
            }


            if(acct.getDisplayName()!=null)
            {
                jsonObject.put("name",acct.getDisplayName());
            }

            if(acct.getPhotoUrl()!=null)
            {
                jsonObject.put("Photo",acct.getPhotoUrl());
            }

            if(acct.getId()!=null)
            {
                jsonObject.put("id",acct.getId());
            }


        }catch(Exception e)
        {
            e.printStackTrace();
        }



        return  jsonObject;
    }

    /**
     * Each dispatch reads this flag when a provider result arrives, so it must be set before then.
     */
    public void setLoginFlow(boolean flag) {
        loginFlow = flag;
    }

    /**
     * Each listener is filled only while it is still null, so the first non-null value sticks and
     * later calls cannot replace it. Passing null for one leaves it open for a later call.
     */
    public void setListeners(LoginFragment listener, SignUpFragment signupListener1)
    {
        if (loginListener == null)
            loginListener = listener;
        if (signupListener == null)
            signupListener = signupListener1;
    }

    /**
     * Unlike setListeners, this always overwrites the field, and passing null clears it.
     */
    public void setEmailMissingActivity(FbEmailMissingActivity emailMissingActivity1) {
        emailMissingActivity = emailMissingActivity1;
    }

    /**
     * Registers one Facebook callback with LoginManager on a fresh CallbackManager.
     * onActivityResult forwards every non-Google result to that manager, so this must run before
     * any such result arrives. Exceptions during setup are printed and swallowed.
     */
    public void initFacebook() {
        try {
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {

                    // The access token string becomes the ServerResponse message; the Graph
                    // request below fills in the profile fields.
                    final String token = loginResult.getAccessToken().getToken();

                    final ServerResponse reponse = new ServerResponse();

                    reponse.setMessage(token);

                    // Asks the Graph "me" endpoint for id, name and email and runs asynchronously.
                    // Listeners are notified only from onCompleted, never from onSuccess itself.
                    GraphRequest request = GraphRequest.newMeRequest(

                            loginResult.getAccessToken(),

                            new GraphRequest.GraphJSONObjectCallback() {

                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        // Clearing the Google user mirrors the Google path, so
                                        // only the Facebook account stays on AppController.
                                        AppController.getInstance().setGoogleUser(null);


                                        // A field the Graph response lacks stays unset. If object
                                        // itself is null, the exception is caught and the social
                                        // buttons are re-enabled.
                                        if (object.has("id")) {
                                            // ServerResponse fields are reused for profile data:
                                            // code holds the id, token the email, and redirectUrl
                                            // the name. The raw Graph object becomes the payload.
                                            reponse.setCode(object.getString("id"));
                                        }
                                        reponse.setSuccess(true);

                                        if (object.has("email"))
                                            reponse.setToken(object.getString("email"));

                                        if (object.has("name"))
                                            reponse.setRedirectUrl(object.getString("name"));


                                        reponse.setPayload(object);


                                        AppController.getInstance().setFacebookUser(reponse);


                                        // The order differs from the Google path, because the
                                        // email-missing activity is tried before the sign-up
                                        // listener. E.g. loginFlow false with both signupListener
                                        // and emailMissingActivity set calls loginFacebookUser,
                                        // not submitFacebookToken.
                                        if (loginListener != null && loginFlow)
                                        {
                                            loginListener.loginWithFacebookToken();
                                        }
                                        else if (emailMissingActivity != null) {
                                            emailMissingActivity.loginFacebookUser();
                                        } else if (!loginFlow && signupListener != null) {
                                            signupListener.submitFacebookToken();
                                        }


                                        // LoginManager.getInstance().logOut() runs only after a listener has been
                                        // notified. The error path calls it as well.
                                        LoginManager.getInstance().logOut();

                                    } catch (Exception e) {
                                        // Unlike onCancel and onError, a failure here logs no
                                        // analytics event, and the sign-up branch does not check
                                        // loginFlow.
                                        e.printStackTrace();
                                        LoginManager.getInstance().logOut();
                                        if (loginListener != null && loginFlow) {
                                            loginListener.enableSocialButtons();
                                        } else if (signupListener != null) {
                                            signupListener.enableSocialButtons();
                                        } else if (emailMissingActivity != null) {
                                            emailMissingActivity.enableSocialButtons();
                                        }
                                    }
                                }
                            });

                    Bundle parameters = new Bundle();

                    parameters.putString("fields", "id,name,email");

                    request.setParameters(parameters);

                    request.executeAsync();

                }

                // A cancel neither logs out nor shows a toast. It only reports "cancelled by user"
                // to both analytics clients and re-enables the buttons.
                @Override
                public void onCancel() {

                    Map<String, Object> valueMap = new HashMap<String, Object>();
                    valueMap.put("medium", "fb");
                    valueMap.put("error_code", "cancelled by user");


                    Bundle params = new Bundle();
                    params.putString("error_code", "cancelled by user");
                    params.putString("medium", "fb");

                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_social_registration_fail),valueMap);
                    analytics.logEvent(getString(R.string.analytics_social_registration_fail),params);

                    if (loginListener != null && loginFlow) {
                        loginListener.enableSocialButtons();
                    } else if (signupListener != null) {
                        signupListener.enableSocialButtons();
                    } else if (emailMissingActivity != null && emailMissingActivity instanceof FbEmailMissingActivity) {
                        emailMissingActivity.enableSocialButtons();
                    }

                }

                @Override
                public void onError(FacebookException error) {

                    LoginManager.getInstance().logOut();

                    // The toast is pinned to the top centre and shifted 680 pixels down from that
                    // edge.
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 680);
                    toast.show();

                    Map<String, Object> valueMap = new HashMap<String, Object>();
                    valueMap.put("medium","fb");
                    // Unlike the Google failure path, both the map and the Bundle carry the
                    // exception message as error_code.
                    valueMap.put("error_code", error.getMessage());



                    Bundle params = new Bundle();
                    params.putString("error_code", error.getMessage());
                    params.putString("medium", "fb");
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_social_registration_fail),valueMap);
                    analytics.logEvent(getString(R.string.analytics_social_registration_fail),params);


                    // On error, the login listener is re-enabled only when loginFlow is true.
                    if (loginListener != null && loginFlow) {
                        loginListener.enableSocialButtons();
                    } else if (signupListener != null) {
                        signupListener.enableSocialButtons();
                    } else if (emailMissingActivity != null && emailMissingActivity instanceof FbEmailMissingActivity) {
                        emailMissingActivity.enableSocialButtons();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty, so a suspended connection is ignored.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }


    public void initGoogleClient() {
        // Requests an ID token for the web client id held in resources, plus the email;
        // onGoogleSignInResult copies both when they are present.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // The client is built and connect() called from onCreate, so signIn must not run before
        // onCreate; signIn uses googleApiClient without a null check when building the intent.
        googleApiClient.connect();

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Signs out any cached Google account on the connected client, the same step signIn takes.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the Google sign-in; everything else goes to the Facebook callback manager.
        if (requestCode == 1) {
            // A result that is null or unsuccessful goes down the failure branch of
            // onGoogleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            onGoogleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = getApplicationContext().getSharedPreferences("FBGplusPreference", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // analytics is assigned before anything that can log to it, because the failure handlers
        // use it without a null check.
        analytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);
        // The Facebook callback is registered first, then the Google client is built and connects
        // at once.
        initFacebook();
        initGoogleClient();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where googleApiClient was never built. Disconnecting
        // happens before super.onDestroy tears the activity down.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }


}
