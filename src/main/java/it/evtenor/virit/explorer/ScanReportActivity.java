/*
 * Shows the threats from a finished scan, which arrive through an intent extra as a list of Threat
 * parcelables, and lets the user act on them one at a time or all at once. A tap on a row opens a
 * dialog, and the chosen index selects removal, a false-positive report by webmail, or details.
 * Removals go through removeThreat: a deleted file leaves the shared list at once, while an
 * installed app is dropped only when onActivityResult finds its package gone. Whenever the list
 * empties, allThreatRemoved resets the scan notification, the stored results and the progress
 * display, and switches the screen to its all-clear state.
 */
package it.evtenor.virit.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.Threat;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.ui.WebMailActivity;
import it.evtenor.virit.utilities.RemoveUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe Activity che visualizza la lista delle minacce trovate durante l'ultima scansione.
 */
public class ScanReportActivity extends NavigationDrawerActivity {

    // Tag utilizzato per identificare l'activity di VirIT Explorer
    private static final String TAG = "VirITeXplorer";

    /** Costante utilizzata per passare alla activity i risultati di una scansione. */
    public static final String EXTRA_THREATS_LIST = "VIRIT_THREATS_LIST";

    /**
     * Opened on the private viritPrefsFile preferences in onCreate; being static, it outlives the
     * activity instance.
     */
    private static SharedPreferences.Editor viritPreferencesEditor = null;

    /**
     * Static list shared by every handler below; rows are removed from it in place, and the
     * adapter is notified after each change so the ListView stays in step.
     */
    private static List<Threat> threatsList = null;
    /**
     * Built in onCreate; calling notifyDataSetChanged on it redraws the rows after each removal.
     */
    private ThreatAdapter appThreatsListAdapter = null;


    /**
     * Creazione della activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        setContentView(R.layout.explorer_log);

        // The action bar logo is set only on API levels above 13, picking the pro or lite logo by
        // whether UserLicense reports a logged-in user.
        if(Build.VERSION.SDK_INT > 13) {
            if (!UserLicense.isLogged(this)) {
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            } else {
                getActionBar().setLogo(R.drawable.ic_logo_pro);
            }
        }

        viritPreferencesEditor = getSharedPreferences("viritPrefsFile", MODE_PRIVATE).edit();

        // A caller must put the list under EXTRA_THREATS_LIST before starting this activity.
        threatsList = getIntent().getParcelableArrayListExtra(EXTRA_THREATS_LIST);

        int numberOfThreats = threatsList.size();

        // finish() only schedules the close, so the setup below still runs on an empty list. With
        // exactly one threat the header keeps its layout text; only counts above one, such as 3,
        // produce "3 " followed by the threats label.
        if(numberOfThreats <= 0) {
            finish();
        }
        else if(numberOfThreats > 1) {
            ((TextView) findViewById(R.id.threatsFoundTextView)).setText(numberOfThreats + " " + getText(R.string.viritexp_log_threats));
        }

        // Setta icona del log per ogni elemento della lista
        for(Threat thrt : threatsList) {
            // Null entries are skipped here and in each dialog action, but they stay in the list.
            if(thrt != null)
                thrt.setIcon(this);

        }

        ListView appThreatsListView = (ListView) findViewById(R.id.threatsListView);

        appThreatsListAdapter = new ThreatAdapter(getApplicationContext(), R.layout.explorer_log_item, threatsList);

        // The clicked position is captured as final and used when the dialog choice arrives, so it
        // indexes threatsList as the list stands at that moment.
        AdapterView.OnItemClickListener actionOnClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Dialog con le azioni disponibili per la minaccia selezionata
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ScanReportActivity.this);
                dialogBuilder.setTitle(R.string.viritexp_log_dialog_title)
                        .setItems(R.array.viritexp_log_dialog_actions, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which is the index of the chosen entry in the
                                // viritexp_log_dialog_actions array: 0 removes, 1 reports a false
                                // positive, 2 shows details.
                                switch(which) {

                                    case 0:

                                        Threat thrt = threatsList.get(position);

                                        if(thrt != null) {
                                                // For an installed app the row is not removed here,
                                                // so the size check below fires only after the
                                                // deleted file was the last entry.
                                                removeThreat(thrt, position);
                                                if(threatsList.size() == 0)
                                                    allThreatRemoved();
                                        }
                                        dialog.dismiss();
                                        break;

                                    case 1:

                                       Threat suspThrt =  threatsList.get(position);

                                       if(suspThrt != null) {
                                           // Installed threats are reported as an App built from
                                           // the package manager and the threat's dir; any other
                                           // threat is reported as a File on that path.
                                           if(suspThrt.isInstalled())
                                               reportAsFalsePositive(new App(getPackageManager(), threatsList.get(position).getDir(), false));
                                           else
                                               reportAsFalsePositive(new File(suspThrt.getDir()));

                                           // The row is dropped as soon as the report is started,
                                           // whatever then happens in the webmail screen.
                                           threatsList.remove(position);
                                           appThreatsListAdapter.notifyDataSetChanged();

                                           if(threatsList.size() == 0)
                                               allThreatRemoved();
                                       }

                                        dialog.dismiss();
                                        break;

                                    case 2:
                                        Threat infoThrt =  threatsList.get(position);

                                        if(infoThrt != null) {

                                            if(infoThrt.isInstalled()) {

                                                // Here the App is built with true, unlike in the
                                                // report path, and then passed to AppInfoActivity.
                                                App app = new App(getPackageManager(), infoThrt.getDir(),  true);
                                                Intent appInfoIntent = new Intent(getApplicationContext(), AppInfoActivity.class);
                                                appInfoIntent.putExtra(AppInfoActivity.EXTRA_APP_PACKAGE, app);
                                                startActivity(appInfoIntent);
                                            }
                                            else
                                            {
                                                // For a file threat, a plain dialog shows the path
                                                // and its length; File.length() gives 0 when the
                                                // file no longer exists.
                                                AlertDialog.Builder b = new AlertDialog.Builder(ScanReportActivity.this);
                                                b.setTitle(R.string.viritexp).setMessage("File: " + infoThrt.getDir() +
                                                        "\nSize: "+ new File(infoThrt.getDir()).length() + " Bytes")
                                                        .setPositiveButton("OK",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                      dialog.dismiss();
                                                                    }
                                                                });
                                                b.create().show();
                                            }
                                        }

                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                dialogBuilder.create().show();
            }
        };

        appThreatsListView.setOnItemClickListener(actionOnClickListener);
        appThreatsListView.setAdapter(appThreatsListAdapter);

    }

    /**
     * The lifecycle overrides below only delegate to the superclass.
     */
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
     * Segnala l'app come falso positivo tramite webmail.
     * @param selectedApp L'app selezionata nella listView
     */
    private void reportAsFalsePositive(App selectedApp) {

        Intent webMailIntent = new Intent(this, WebMailActivity.class);
        // NEW_TASK together with MULTIPLE_TASK starts the webmail screen in a new task, separate
        // from this one.
        webMailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        webMailIntent.putExtra(WebMailActivity.EXTRA_SUSPICIOUS_APP, selectedApp);
        webMailIntent.putExtra(WebMailActivity.EXTRA_EMAIL_SUBJECT, WebMailActivity.WEBMAIL_SUBJECT_FALSE_POSITIVE);
        startActivity(webMailIntent);

    }

    /**
     * Segnala il file come falso positivo tramite webmail.
     * @param selectedFile Il file su memoria esterna selezionato nella listView
     */
    private void reportAsFalsePositive(File selectedFile) {

        Intent webMailIntent = new Intent(this, WebMailActivity.class);
        webMailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Only the absolute path string is passed, not the File itself.
        webMailIntent.putExtra(WebMailActivity.EXTRA_SUSPICIOUS_FILE, selectedFile.getAbsolutePath());
        webMailIntent.putExtra(WebMailActivity.EXTRA_EMAIL_SUBJECT, WebMailActivity.WEBMAIL_SUBJECT_FALSE_POSITIVE);
        startActivity(webMailIntent);

    }

    /**
     * Rimuove tutte le minacce dalla lista.
     * @param view Oggetto View che ha scatenato l'evento onClick
     */
    public void removeAllThreats(View view) {

        // Iterates over a copy because removeThreat changes threatsList, and looks each index up
        // again because every deletion shifts the later rows. Example: with [A, B, C], once A's
        // file is deleted B moves to index 0; if that delete fails, A stays and B is still at 1.
        // indexOf matches by equals and returns the first match.
        final ArrayList<Threat> tempThreatsList = new ArrayList<Threat>(threatsList);

        for(Threat t : tempThreatsList) {

            int index = threatsList.indexOf(t);
            removeThreat(t, index);
        }

        // Installed apps are still in the list once their uninstall starts, so this fires only
        // when every threat was a file that got deleted.
        if(threatsList.size() == 0)
            allThreatRemoved();
    }

    /**
     * Rimuove dalla lista la minaccia passata come parametro.
     * @param threat la minaccia da rimuovere dalla lista
     * @param index la posizione della minaccia all'interno della lista
     */
    public void removeThreat(Threat threat,  int index) {

        if(threat.isInstalled()) {
            // Installed apps leave the list in onActivityResult, once they are uninstalled.
            RemoveUtility.uninstallApp(this, threat.getDir(), index);
        }
        else {

            // Whether the delete worked is read back from the file system, not from deleteFile.
            RemoveUtility.deleteFile(threat.getDir());
            // Only a deleted file is dropped from the list at once; a file still on disk stays.
            if(new File(threat.getDir()).exists())
                return;
            // index must be the row's current position; a stale index would remove a different
            // row.
            threatsList.remove(index);
            appThreatsListAdapter.notifyDataSetChanged();

            // Tells ScanService whether any threats are still pending.
            ScanService.setPendingThreatsPresence(this, threatsList.size() > 0);
        }
    }

    /**
     * requestCode and resultCode are not read; any returning result triggers a recheck of every
     * installed threat against the package manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Earlier removals shift the list, so the uninstalled apps are looked up by package
        boolean removed = false;
        for(Threat t : new ArrayList<Threat>(threatsList)) {
            if(t.isInstalled() && !App.isInstalled(getPackageManager(), t.getDir()))
                removed = threatsList.remove(t);
        }

        // removed holds the result of the last remove call made in the loop.
        if(removed) {

            appThreatsListAdapter.notifyDataSetChanged();
            ScanService.setPendingThreatsPresence(this, threatsList.size() > 0);

            if(threatsList.size() == 0)
                allThreatRemoved();
        }

    }

    /**
     * Gestisce la rimozione di tutte le minacce.
     */
    private void allThreatRemoved() {

        Resources resources = getResources();
        // Restores the monitor notification, destroys the scan notification and clears the results
        // stored in ScanService before the view is updated.
        AppMonitorService.restoreNotification(this, true);
        ScanService.scanNotification.destroy();
        ScanService.clearResults();
        int threatsFoundColor = resources.getColor(R.color.nothreat);
        TextView threatsFoundTextView = (TextView) findViewById(R.id.threatsFoundTextView);
        threatsFoundTextView.setText(getText(R.string.viritexp_log_nothreat));
        threatsFoundTextView.setTextColor(threatsFoundColor);
        ((ImageView)findViewById(R.id.threatsFoundImageView)).setImageResource(R.drawable.ic_checked);
        findViewById(R.id.allThreatsRemovedTextView).setVisibility(View.VISIBLE);
        // ScanActivity's progress views are static fields, and they are reset only when the bar is
        // non-null.
        if (ScanActivity.scanProgressBar != null) {
            ScanActivity.scanProgressBar.setProgress(0);
            ScanActivity.scanPercentageValueTextView.setText("0%");
        }
        // The all-removed button is shown in place of the remove button, which is hidden below.
        findViewById(R.id.allThreatsRemovedButton).setVisibility(View.VISIBLE);
        findViewById(R.id.removeButton).setVisibility(View.GONE);

    }

    /**
     * Chiude la schermata del log.
     * @param view Oggetto View che ha scatenato l'evento onClick
     */
    public void quitLog(View view) {

        // Closes only this screen; the threat list stays in the static field.
        finish();
    }


}
