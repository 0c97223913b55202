package it.evtenor.virit.liveupdate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.monitor.FileMonitorService;
import it.evtenor.virit.monitor.OnUpdateScanner;
import it.evtenor.virit.monitor.WebFilterService;
import it.evtenor.virit.utilities.CryptoUtility;
import it.evtenor.virit.utilities.MemoryUtility;
import it.evtenor.virit.utilities.RemoveUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Provides some utility methods for the login operation.
 */
public class LoginUtility {
  private static final String TAG = "VirITLiveUpdate";

  protected static final String LOGIN_RESPONSE_OK = "";
  private static final String LOGIN_RESPONSE_SPLITTER = ":";
  protected static final int LOGIN_RESPONSE_LENGTH = 32;
  protected static final String LOGIN_RESPONSE_ERROR_USERDATA = "ERRORE 101";
  protected static final String LOGIN_RESPONSE_ERROR_MAXDEVICESREACHED = "ERRORE 201";

  /**
   * Returns the IMEI phone code.
   * @param cs The context.
   * @return The phone IMEI code.
   */
  protected static String getDeviceIMEI(Context cs) {
    String imei;

    // Gets the telephon device manager
    TelephonyManager telephonyManager = (TelephonyManager) cs.getSystemService(Context.TELEPHONY_SERVICE);

    // Reads the IMEI code only when READ_PHONE_STATE permission is granted
    if(telephonyManager != null
        && ActivityCompat.checkSelfPermission(cs, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
      try {
        // Gets the IMEI code
        imei = telephonyManager.getDeviceId();
      } catch (Exception e) {
        imei = "000000000000000";
        Log.d(TAG, "error IMEI: " + imei);
      }
    }else
      imei = "000000000000000";

    if(imei == null || imei.isEmpty() || imei.length() == 0)
      imei = "000000000000000";

    return imei;
  }

  /**
   * Returns the serial number phone code.
   * @param cs The context.
   * @return The phone serial number code.
   */
  protected static String getDeviceSerialNumber(Context cs) {
    String serialnumber = Build.SERIAL;
    if(serialnumber.equals(""))
      serialnumber = "0000000000";
    return serialnumber;
  }

  /**
   * Sends a login request to the VirIt Liveupdate server for login
   * @param cs The context.
   * @param username The user name.
   * @param serialNumber The policy serial number.
   * @return The trimmed server response, or an empty string.
   */
  protected static String sendLoginRequest(Context cs, String username, String serialNumber) {
    if(username.equals("") || serialNumber.equals(""))
      return "";

    String deviceSerialNumber = getDeviceSerialNumber(cs);
    String deviceIMEI = getDeviceIMEI(cs);

    HttpClient httpClient = new DefaultHttpClient();
    HttpPost httpPost = new HttpPost(UpdateService.UPDATE_URL_PRO + "get_version.asp");

    try {
      // Generates the service status string
      String serviceStatus = "";
      serviceStatus += AppMonitorService.isEnabled() ? "1" : "0"; // App Monitor
      serviceStatus += FileMonitorService.isEnabled(cs) ? "1" : "0"; // File Monitor
      serviceStatus += "0"; // SMS Filter
      serviceStatus += WebFilterService.isEnabled(cs) ? "1" : "0"; // Web Filter
      serviceStatus += OnUpdateScanner.isEnabled(cs) ? "1" : "0"; // OnUpdate Scanner

      // Obtains the last scan date
      Calendar lastScanDate = new GregorianCalendar();
      lastScanDate.setTimeInMillis(
          ScanService.getLastFullScanDate(cs));

      SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
      String scanDate = formatter.format(lastScanDate.getTime());

      // Add your data
      List<NameValuePair> nameValuePairs = new ArrayList<>(2);
      nameValuePairs.add(new BasicNameValuePair("nome_utente", CryptoUtility.generateMD5(
          username.toLowerCase())));
      nameValuePairs.add(new BasicNameValuePair("numero_serie", CryptoUtility.generateMD5(
          serialNumber)));
      nameValuePairs.add(new BasicNameValuePair("", CryptoUtility.encryptV3(
          deviceSerialNumber)));
      nameValuePairs.add(new BasicNameValuePair("", CryptoUtility.encryptV3(
          deviceIMEI)));
      nameValuePairs.add(new BasicNameValuePair("", CryptoUtility.encryptV3(
          android.os.Build.VERSION.RELEASE)));
      nameValuePairs.add(new BasicNameValuePair("virit", CryptoUtility.encryptV3(
          ReleaseInfo.getEngineVersion(cs) + "" + ReleaseInfo.getSignaturesVersion(cs))));
      nameValuePairs.add(new BasicNameValuePair("scan", CryptoUtility.encryptV3(
          scanDate)));
      nameValuePairs.add(new BasicNameValuePair("", CryptoUtility.encryptV3(
          serviceStatus)));

      // Performs the request
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      // Execute HTTP Post Request
      HttpResponse response = httpClient.execute(httpPost);

      // Checks if the response is ok
      if (response != null) {
        // Reads the response content
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
          String entityStr = EntityUtils.toString(entity);
          if(!entityStr.equals(""))
            return entityStr.trim();
        }
      }
    } catch (ClientProtocolException e) {
      Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
    } catch (IOException e) {
      Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
    }

    return "";
  }

  /**
   * Checks if the login was successfull or not.
   * @param cs The context.
   * @param retValue The value returned from the server.
   * @return A normalized return status value.
   */
  protected static int isCorrectlyLoggedIn(Context cs, String retValue) {
    // Checks if the content response is a valid MD5 string
    if(retValue != null && retValue.length() == LOGIN_RESPONSE_LENGTH && retValue.startsWith(LOGIN_RESPONSE_OK)) {
      // Obtains the instruction position
      int instructionIdx = retValue.indexOf(CryptoUtility.encryptV3(""));
      if(instructionIdx != -1){
        String instruction = retValue.substring(LoginUtility.LOGIN_RESPONSE_OK.length(), instructionIdx);

        int loginStatus;
        try{
          loginStatus = Integer.parseInt(CryptoUtility.decryptV3(instruction));
        }catch(NumberFormatException e) {
          Log.e(TAG, "NumberFormatException: " + e.getMessage() + "\n");
          return -1;
        }

        // Obtains the new expiration date
        return UserLicense.setExpirationDate(
            cs,
            retValue.substring(instructionIdx+LoginUtility.LOGIN_RESPONSE_SPLITTER.length(), instructionIdx+LoginUtility.LOGIN_RESPONSE_SPLITTER.length()+8))
          ? loginStatus
          : -1;
      }
    }

    return -1;
  }

  /**
   * Sends a request to download the signature database.
   * @param cs The context.
   * @return The downloaded file, or null when the server refuses the request.
   */
  protected static File sendDownloadRequest(Context cs) {
    String username = UserLicense.getUsername(cs);
    String serialNumber = UserLicense.getSerialNumber(cs);
    String deviceSerialNumber = getDeviceSerialNumber(cs);
    String deviceIMEI = getDeviceIMEI(cs);

    HttpClient httpClient = new DefaultHttpClient();
    HttpPost httpPost = new HttpPost(UpdateService.UPDATE_URL_PRO + "download.asp");

    File returnValue = null;
    try {
      // Add your data
      List<NameValuePair> nameValuePairs = new ArrayList<>(2);
      nameValuePairs.add(new BasicNameValuePair("nome_utente", CryptoUtility.generateMD5(
          username)));
      nameValuePairs.add(new BasicNameValuePair("numero_serie", CryptoUtility.generateMD5(
          serialNumber)));
      nameValuePairs.add(new BasicNameValuePair("", CryptoUtility.encryptV3(
          deviceSerialNumber)));
      nameValuePairs.add(new BasicNameValuePair("", CryptoUtility.encryptV3(
          deviceIMEI)));

      // Performs the request
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      //Execute HTTP Post Request
      HttpResponse response = httpClient.execute(httpPost);

      // Checks if the response is ok
      if (response != null) {
        // Reads the response content
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
          InputStream in = new BufferedInputStream(entity.getContent());
          OutputStream out;
          if(MemoryUtility.isExternalStorageWritable()) {
            returnValue = new File(cs.getExternalCacheDir(), "LISTUPG.CAT");
            out = new FileOutputStream(returnValue);
          }else{
            returnValue = new File(cs.getCacheDir(), "LISTUPG.CAT");
            out = new FileOutputStream(returnValue);
          }

          int data;
          int available = in.available();
          byte[] buffer = new byte[available == 0 ? 1024 : available];
          boolean checkErrors = true;
          while ((data = in.read(buffer)) > 0) {
            if(checkErrors){
              String response101 = new String(buffer);

              if(response101.startsWith(LoginUtility.LOGIN_RESPONSE_ERROR_USERDATA)
                || response101.startsWith(LoginUtility.LOGIN_RESPONSE_ERROR_MAXDEVICESREACHED)) {
                out.flush();
                out.close();
                in.close();
                RemoveUtility.deleteFile(returnValue);
                return null;
              }
              checkErrors = false;
            }

            out.write(buffer, 0, data);
          }

          out.flush();
          out.close();
          in.close();
        }
      }
    } catch (ClientProtocolException e) {
      Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
    } catch (IOException e) {
      Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
      returnValue = null;
    }

    return returnValue;
  }
}
