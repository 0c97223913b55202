/*
 * Shows a license login form where the user enters a username and serial number, sends them to the
 * update server on a background task, and switches the form between a logged-out and a logged-in
 * layout. onCreate binds the views and fills in stored credentials, and onResume applies the
 * logged-in layout whenever UserLicense reports a login. login checks the input and the
 * connection, then LoginAsyncTask posts the request and stores the credentials only when
 * LoginUtility.isCorrectlyLoggedIn returns something other than -1. logout clears the stored
 * license and restores the login layout. The username and serialNumber fields are read by both the
 * UI thread and the background task.
 */
package it.evtenor.virit.liveupdate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.ui.ToastMessage;
import it.evtenor.virit.utilities.NetworkUtility;

/**
 * Represents an activity where user can login into VirIT PRO policy.
 */
public class AccountActivity extends Activity {
  private final static String TAG = "";

  /**
   * These views are bound in onCreate, and every other method assumes that has already happened,
   * since they are null before it.
   */
  private static EditText usernameEditText;
  private static EditText serialnumberEditText;
  private static LinearLayout expirationDateLayout;
  private static EditText expirationDateEditView;
  private static TextView buyTextView;
  private static Button loginButton;
  private static Button logoutButton;

  /**
   * These hold the credentials last read from storage or typed by the user. doInBackground sends
   * these values and onPostExecute stores them, so login must set them before the task is
   * executed.
   */
  private static String username = "";
  private static String serialNumber = "";

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    // Touches outside the window do not close the activity.
    this.setFinishOnTouchOutside(false);

    usernameEditText = (EditText)findViewById(R.id.usernameEditText);
    serialnumberEditText = (EditText)findViewById(R.id.serialnumberEditText);

    expirationDateLayout = (LinearLayout)findViewById(R.id.expirationDateLayout);
    expirationDateEditView = (EditText)findViewById(R.id.expirationDateEditView);

    buyTextView = (TextView)findViewById(R.id.buyTextView);
    buyTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

    username = UserLicense.getUsername(this);
    serialNumber = UserLicense.getSerialNumber(this);

    // The boxes are filled only when both stored values are non-empty, so a half-stored pair
    // leaves both boxes blank.
    if(!username.equals("") && !serialNumber.equals("")){
      usernameEditText.setText(username);
      serialnumberEditText.setText(serialNumber);
    }

    loginButton = (Button)findViewById(R.id.loginButton);
    logoutButton = (Button)findViewById(R.id.logoutButton);

    // If the telephony permission has not yet granted
    if (ActivityCompat.checkSelfPermission(this,
        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      // Request the permission!
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.READ_PHONE_STATE},
          1);
    }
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
  protected void onResume() {
    super.onResume();

    // Resuming only ever applies the logged-in state. The form returns to the login state only
    // through logout.
    if(UserLicense.isLogged(this))
      changeUIToLogout();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Changes the UI to Logout status (the user is now logged in).
   */
  private void changeUIToLogout() {
    // Updates the UI controls
    loginButton.setVisibility(View.GONE);
    logoutButton.setVisibility(View.VISIBLE);

    usernameEditText.setEnabled(false);
    serialnumberEditText.setEnabled(false);

    expirationDateEditView.setText(UserLicense.getFormattedExpirationDate(this));
    expirationDateLayout.setVisibility(View.VISIBLE);

    // A remaining-day count at or below 15, for example 15 or 3, colours the date with the threats
    // colour, while 16 keeps the default colour.
    if(UserLicense.numberOfRemainingDays(this) <= 15)
      expirationDateEditView.setTextColor(getResources().getColor(R.color.threats));

    buyTextView.setText(getString(R.string.upgrade_buy));
    buyTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Null is passed because the handler ignores its view argument. openRenewWebPage first
        // leaves the activity, then opens the renewal page with the current username and serial
        // number appended to the query.
        openRenewWebPage(null);
      }
    });
  }

  /**
   * Changes the UI to Login status (the user is not logged in).
   */
  private void changeUIToLogin() {
    // Updates the UI controls
    logoutButton.setVisibility(View.GONE);
    loginButton.setVisibility(View.VISIBLE);

    usernameEditText.setEnabled(true);
    serialnumberEditText.setEnabled(true);

    expirationDateEditView.setText("");
    expirationDateLayout.setVisibility(View.GONE);

    buyTextView.setText(getString(R.string.upgrade_noaccount));
    buyTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openBuyWebPage(null);
      }
    });
  }

  /**
   * Performs the login operation.
   * @param v The current view.
   */
  public void login(View v) {
    // The button is disabled up front so a second tap cannot start another request. Every early
    // return and the failure branch of onPostExecute enable it again, while success finishes the
    // activity.
    loginButton.setEnabled(false);

    if(NetworkUtility.isConnected(this)){
      // The trimmed values are written back into the boxes below so that what is shown matches
      // what is sent; for example, "  user " becomes "user".
      username = usernameEditText.getText().toString().trim();
      serialNumber = serialnumberEditText.getText().toString().trim();

      if(username.equals("") || serialNumber.equals("")){
        Log.e(TAG, "Invalid username or serial number!");

        // The toast is posted through a Handler on this thread's looper, so it appears after login
        // has returned.
        new Handler().post(
            new ToastMessage(
                this,
                getString(R.string.account_login_toast_nofield),
                true));

        loginButton.setEnabled(true);
        return;
      }

      usernameEditText.setText(username);
      serialnumberEditText.setText(serialNumber);
      new LoginAsyncTask().execute();
    }else{
      new Handler().post(
          new ToastMessage(
              this,
              getString(R.string.account_login_toast_noconnectivity),
              true));

      Log.e(TAG, "No Internet connectivity...");
      loginButton.setEnabled(true);
    }
  }

  /**
   * Performs the logout operation.
   * @param v The current view.
   */
  public void logout(View v) {
    logoutButton.setEnabled(false);

    // Both the in-memory values and the boxes are cleared, and UserLicense.logout then drops the
    // stored license, so a later login or renew link starts from empty strings.
    username = "";
    serialNumber = "";
    usernameEditText.setText("");
    serialnumberEditText.setText("");

    UserLicense.logout(this);

    changeUIToLogin();

    // The drawer is refreshed after the stored state changes so it reflects the logged-out
    // license.
    NavigationDrawerActivity.updateNavigationDrawer(this);
  }

  /**
   * Opens the web page to buy a VirIt PRO license.
   * @param view The current wiew.
   */
  public void openBuyWebPage(View view) {
    // This screen is backed out of before the external page is opened.
    this.onBackPressed();
    NetworkUtility.openURL(
        getApplicationContext(),
        "https://shop.example/italy/ordine_step_1.asp");
  }

  /**
   * Opens the web page to renew a VirIt PRO expired license.
   * @param view The current wiew.
   */
  public void openRenewWebPage(View view) {
    this.onBackPressed();
    NetworkUtility.openURL(
        getApplicationContext(),
        "https://renew.example/ordini/rinnovo_online_01_PRG.asp?p1=" + username + "" + serialNumber);
  }

  /**
   * AsyncTask for connecting to VirIT Liveupdate servers and send login
   * data (username and serial number).
   */
  private class LoginAsyncTask extends AsyncTask<Void, Void, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
      // This runs off the UI thread and reads the outer username and serialNumber fields.
      // sendLoginRequest returns an empty string for empty input or on network errors, and
      // onPostExecute treats that as a failure.
      return LoginUtility.sendLoginRequest(AccountActivity.this, username, serialNumber);
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
      super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
      // isCorrectlyLoggedIn returns -1 for a malformed or refused reply. Otherwise it returns the
      // decoded status after saving the new expiration date, so any value other than -1, including
      // 0, counts as success.
      int status = LoginUtility.isCorrectlyLoggedIn(AccountActivity.this, result);
      if(status != -1){
        // Credentials are stored only after the server accepts them, so a failed attempt leaves
        // the previous license untouched.
        UserLicense.login(AccountActivity.this, username, serialNumber);

        Log.i(TAG, "Logged in successfully!");
        new Handler().post(
            new ToastMessage(
                AccountActivity.this,
                AccountActivity.this.getString(R.string.account_login_toast_success),
                false));

        // Updates the UI controls
        changeUIToLogout();

        NavigationDrawerActivity.updateNavigationDrawer(AccountActivity.this);

        // The screen closes after a success, and the next visit gets the logged-in layout from
        // onResume.
        AccountActivity.this.finish();
      }else{
        // The server's error prefixes are checked in order: the user-data error first, then the
        // device limit. Any other reply, including the empty string from a failed request, falls
        // to the unknown-error toast.
        if(result != null && result.startsWith(LoginUtility.LOGIN_RESPONSE_ERROR_USERDATA)){
          Log.e(TAG, "Invalid username or serial number!");
          new Handler().post(
              new ToastMessage(
                  AccountActivity.this,
                  AccountActivity.this.getString(R.string.account_login_toast_nofield),
                  true));
        } else if(result != null && result.startsWith(LoginUtility.LOGIN_RESPONSE_ERROR_MAXDEVICESREACHED)){
          Log.e(TAG, "The maximum number of registrable devices has been reached!");
          new Handler().post(
              new ToastMessage(
                  AccountActivity.this,
                  AccountActivity.this.getString(R.string.account_login_toast_maxdevicesreached),
                  true));
        }else{
          Log.e(TAG, "Unknown error!");
          new Handler().post(
              new ToastMessage(
                  AccountActivity.this,
                  AccountActivity.this.getString(R.string.account_login_toast_unknownerror),
                  true));
        }

        // Only the failure path enables login again, letting the user correct the fields and
        // retry.
        loginButton.setEnabled(true);
      }
    }
  }
}
