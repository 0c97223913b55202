/*
 * Keeps a shared list of malicious URL signatures and flags a URL when its lowercased form
 * contains any of them. The semaphore works as a read-write lock: update takes all ten permits to
 * refill the list from MaliciousURLs, while hasNoURL and scan take one each. Scans can run
 * together but never overlap a refill, and scan first asks DatUtility to load the signature file
 * if the list is empty.
 */
package it.evtenor.virit.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.evtenor.virit.monitor.WebFilterAlert;
import it.evtenor.virit.signatures.DatUtility;
import it.evtenor.virit.signatures.MaliciousURLs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class WebEngine {

    private static final String TAG = "VirIT";

    private static final int numberOfLockPermits = 10;

    /**
     * Fair ordering lets a waiting update get its permits instead of being overtaken by newly
     * arriving scans.
     */
    private static final Semaphore lock = new Semaphore(numberOfLockPermits, true);

    private static final List<String> urls = new ArrayList<String>();

    public static synchronized void update() {

        int acquiredPermits = 0;

        //takes every permit so that no scan reads the list while it is replaced
        try {
            // drainPermits takes whatever is free at once, e.g. 7 while three scans run; the loop
            // then waits for the other 3 as those scans finish.
            for (acquiredPermits = lock.drainPermits(); acquiredPermits < numberOfLockPermits; acquiredPermits++) {
                lock.acquire();
            }
        } catch (InterruptedException e) {
            //proceeds with the permits acquired so far
        }

        urls.clear();
        urls.addAll(MaliciousURLs.getURLs());

        lock.release(acquiredPermits);
    }

    public static boolean hasNoURL() {

        boolean ret;

        try {
            lock.acquire();
            ret = urls.isEmpty();
            lock.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
            ret = urls.isEmpty();
        }

        return ret;
    }

    public static boolean scan(Context context, String url) {

        boolean ret;

        if (context == null) return false;

        if (urls.isEmpty()) {
            Log.e(TAG, "DAT signatures not loaded!");
            DatUtility.loadMaliciousURLsDatFile(context);
        }

        try {
            lock.acquire();
            ret = scanURL(url);
            lock.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
            ret = scanURL(url);
        }

        return ret;
    }

    private static boolean scanURL(String url) {

        boolean ret = false;

        if(!url.equals("")) {

            for (String u : urls) {

                if (url.toLowerCase().contains(u)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public static void launchMaliciousURLFoundDialog(Context context, String url, String browser) {

        if (context == null)
            return;

        Intent webFilterAlertIntent = new Intent(context.getApplicationContext(), WebFilterAlert.class);

        // NEW_TASK lets the activity start from a non-activity context; NO_HISTORY drops the alert
        // from the back stack once the user leaves it.
        webFilterAlertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        webFilterAlertIntent.putExtra(WebFilterAlert.EXTRA_WEBFILTER_URL, url);
        webFilterAlertIntent.putExtra(WebFilterAlert.EXTRA_WEBFILTER_BROWSER, browser);

        context.startActivity(webFilterAlertIntent);
    }
}
