/*
 * Shows a Google sign-in prompt with a sign-in button and a later option, starts the Google Play
 * services sign-in flow asking for the email, and reports each outcome as an analytics event
 * through SensorsUtils. onCreate builds the client and logs the show event, and onClick records
 * the user's choice in status. signIn swaps the buttons for a progress view and opens the sign-in
 * screen. onActivityResult passes the returned task to handleSignInResult and then updateUI, which
 * finishes the activity. onStop reads status to decide whether leaving counts as backing out or as
 * choosing later.
 */
package com.meldator.googlesign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class GoogleSignInActivity
        extends Activity
        implements View.OnClickListener {

    private static final String TAG = "GoogleSignInActivity";
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;

    private Button signInBtn;
    private TextView signLaterBtn;
    private ProgressBar processBar;
    private TextView loadingText;
    /**
     * onStop reads this value, so onClick sets it before it calls signIn or finish.
     */
    private int status = -1; // -1: no choice yet, 0: signing in, 1: later
    /**
     * Static, so the last result outlives this instance; only updateUI sets it.
     */
    private static boolean isSuccess;
    private boolean logined = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.google_sign_activity);
        signInBtn = findViewById(R.id.sign_im);
        signInBtn.setOnClickListener(this);
        signLaterBtn = findViewById(R.id.sign_later);
        processBar = findViewById(R.id.process_bar);
        loadingText = findViewById(R.id.loading_text);
        signInBtn.setVisibility(View.VISIBLE);
        signLaterBtn.setVisibility(View.VISIBLE);
        processBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        signLaterBtn.setOnClickListener(this);

        // DEFAULT_SIGN_IN plus requestEmail asks for the basic profile and the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        SensorsUtils.googleSignShow();
    }

    private void signIn() {
        // Hiding both buttons while the flow runs keeps a second tap from starting another
        // sign-in.
        signInBtn.setVisibility(View.GONE);
        signLaterBtn.setVisibility(View.GONE);
        processBar.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
        SensorsUtils.googleSignLogin();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With status -1 the user left without tapping either option, so this is logged as a back
        // and the activity closes. With status 0 nothing happens here, which keeps the activity
        // alive under the sign-in screen so onActivityResult can still arrive. With status 1
        // onClick has already called finish, so only the event is logged.
        if (status == -1) {
            SensorsUtils.googleSignLoginBack();
            finish();
        } else if (status == 1) {
            SensorsUtils.googleSignLoginLater();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Only results for RC_SIGN_IN (9001) are handled; results for any other request code
            // are ignored.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the flow gives no account, so a failure or cancel
            // takes the catch branch, and both paths end in updateUI.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully.
            updateUI(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(TAG, "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateUI(@Nullable GoogleSignInAccount account) {
        // A null account counts as a failed attempt, and either branch closes the activity.
        if (account != null) {
            isSuccess = true;
            logined = true;
            SensorsUtils.googleSignLoginSuccess();
        } else {
            isSuccess = false;
            logined = true;
            SensorsUtils.googleSignLoginFailed();
        }
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only the two buttons set status; any other view falls to default and changes nothing.
        switch (v.getId()) {
            case R.id.sign_im:
                status = 0;
                signIn();
                break;
            case R.id.sign_later:
                status = 1;
                finish();
                break;
            default:
                break;
        }
        // This runs after the switch, so every click is reported, including those that reach
        // default.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

}
