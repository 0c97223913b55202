/*
 * Collects a sender address and description from the user and hands a report email to
 * EmailSenderService, or sends one with no screen at all. The static helpers build the launch
 * Intent with a subject and an App or file path as extras. onCreate reads those extras into
 * fields, and sendEmail, bound to a view, checks the address and builds the body. The body gets
 * build and device details plus either file attributes or the app's log, and the attachment path
 * goes in as an extra before the service starts.
 */
package it.evtenor.virit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.evtenor.virit.EmailSenderService;
import it.evtenor.virit.R;
import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.utilities.MemoryUtility;

import java.io.File;

public class WebMailActivity extends Activity {
	private static final String TAG = "VirITWebMail";
	/**
	 * Static, so every instance of the activity shares these; each onCreate replaces them with its
	 * own views and preferences.
	 */
	private static EditText senderEditText, bodyEditText;
	private static TextView emailSubjectTextView;
	private static SharedPreferences userPreferences;
	private App suspiciousApp;
	private String emailSubject, suspiciousFile;
	
	/**
	 * Subjects also pick behaviour: sendEmail compares emailSubject against these to decide
	 * whether a description is required and what gets attached.
	 */
	public static final String WEBMAIL_SUBJECT_SUSPICIOUS_APP = "VirIT Mobile Security: APP SOSPETTA!",
							   WEBMAIL_SUBJECT_APPS_LIST = "VirIT Mobile Security: LISTA APP",
							   WEBMAIL_SUBJECT_FALSE_POSITIVE_SMART_ANALYSER = "VirIT Mobile Security: possibile FALSO POSITIVO di Smart Analyser!",
							   WEBMAIL_SUBJECT_FALSE_POSITIVE = "VirIT Mobile Security: FALSO POSITIVO!";
	
	/**
	 * Intent extra keys written by the static helpers below and read back in onCreate.
	 */
	public static final String EXTRA_SUSPICIOUS_APP = "VIRIT_WEBMAIL_SUSPICIOUS_APP",
							   EXTRA_SUSPICIOUS_FILE = "VIRIT_WEBMAIL_SUSPICIOUS_FILE",
							   EXTRA_EMAIL_SUBJECT = "VIRIT_WEBMAIL_EMAIL_SUBJECT";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webmail);
		setFinishOnTouchOutside(false);
		
		emailSubjectTextView = (TextView) findViewById(R.id.emailSubjectTextView);
		senderEditText = (EditText) findViewById(R.id.senderEditText);
		bodyEditText = (EditText) findViewById(R.id.bodyEditText);
		
		userPreferences = getSharedPreferences("userPrefsFile", MODE_PRIVATE); // default
		
		String senderEmail = userPreferences.getString("Email", "");
		// A previously saved sender address pre-fills the field; sendEmail stores a new one.
		if (!senderEmail.equals(""))
			senderEditText.setText(senderEmail);
		
		// emailSubject, suspiciousFile and suspiciousApp are set only here, and sendEmail relies
		// on them.
		Bundle e = getIntent().getExtras();
		if (e != null)
		{
			suspiciousFile = e.getString(EXTRA_SUSPICIOUS_FILE, "");
			// A file path takes priority: when one is given, no App is read from the extras.
			if (suspiciousFile.equals(""))
			{
				suspiciousApp = e.getParcelable(EXTRA_SUSPICIOUS_APP);
				if (suspiciousApp == null)
					suspiciousApp = new App();
				if (suspiciousApp.getPackageName().equals(""))
					emailSubjectTextView.setText(getString(R.string.webmail_text_generic));
			}
			
			// With no subject extra, the suspicious-app subject is used.
			emailSubject = e.getString(EXTRA_EMAIL_SUBJECT, WEBMAIL_SUBJECT_SUSPICIOUS_APP);
			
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
	 * Check the email and call the send email service
	 * 
	 * @param view
	 */
	public void sendEmail(View view) {
		String senderEmail = senderEditText.getText().toString();
		
		int s = senderEmail.indexOf("@"), d = senderEmail.indexOf(".");
		if (senderEmail.length() >= 6 && s >= 1 && s == senderEmail.lastIndexOf("@") && d >= 1 && d != (senderEmail.length()))
		{
			// Saves the address only when it differs, so later launches pre-fill it in onCreate.
			if (!senderEmail.equals(userPreferences.getString("Email", "")))
				userPreferences.edit().putString("Email", senderEmail).commit();
			
			String description = bodyEditText.getText().toString();
			// Only the apps-list report demands a description; other subjects may send an empty
			// one.
			if (emailSubject.equals(WEBMAIL_SUBJECT_APPS_LIST) && description.equals(""))
			{
				Toast.makeText(this, getString(R.string.webmail_toast_nodescription), Toast.LENGTH_LONG).show();
				return;
			}
			
			description += "\n\n----------------------------------------------------------------\n\n";
			
			Intent i = new Intent(this, EmailSenderService.class);
			i.addFlags(Intent.FLAG_FROM_BACKGROUND);
			i.putExtra(EmailSenderService.EXTRA_WEBMAIL_AUTO, false);
			i.putExtra(EmailSenderService.EXTRA_WEBMAIL_SENDER, senderEmail);
			i.putExtra(EmailSenderService.EXTRA_WEBMAIL_SUBJECT, emailSubject);
			description += ReleaseInfo.log(this) + "\n";
			description += "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" + Build.MANUFACTURER + " " + Build.MODEL + "\n\n";
			// Only the false-positive subject can attach the chosen file; every other path
			// attaches suspiciousApp.getDir().
			if (emailSubject.equals(WEBMAIL_SUBJECT_FALSE_POSITIVE))
			{	
				if (!suspiciousFile.equals(""))
				{
					File fp = new File(suspiciousFile);
					// A missing file adds neither the attribute block nor an attachment, but the
					// email is still sent.
					if (fp != null && fp.exists())
					{
						description += "----------------------------------------------------------------\n\n";
						description += "File: " + suspiciousFile + "\n";
						description += "Dimensione: " + fp.length() + " Byte\n";
						description += "Lettura: " + fp.canRead() + "\n";
						description += "Scrittura: " + fp.canWrite() + "\n";
						description += "Esecuzione: " + fp.canExecute() + "\n";
						description += "Nascosto: " + fp.isHidden() + "\n\n";
						i.putExtra(EmailSenderService.EXTRA_WEBMAIL_FILE, suspiciousFile);
					}
				}
				else
				{
					description += "----------------------------------------------------------------\n\n";
					description += suspiciousApp.log() + "\n\n";
					i.putExtra(EmailSenderService.EXTRA_WEBMAIL_FILE, suspiciousApp.getDir());
				}
			}
			else
			{
				// An App with an empty package name, as sendAppsList passes, adds no app log
				// section.
				if (!suspiciousApp.getPackageName().equals(""))
				{
					description += "----------------------------------------------------------------\n\n";
					description += suspiciousApp.log() + "\n\n";
				}
				i.putExtra(EmailSenderService.EXTRA_WEBMAIL_FILE, suspiciousApp.getDir());
			}
			
			i.putExtra(EmailSenderService.EXTRA_WEBMAIL_BODY, description);
			startService(i);
			Log.i(TAG, "Sending the email...");
			// The Handler is bound to the calling thread's looper, so the ToastMessage runs after
			// this method returns and the activity finishes.
			new Handler().post(new ToastMessage(this, getString(R.string.webmail_toast_sending), false));
			
			finish();
		}
		else
			Toast.makeText(this, getString(R.string.webmail_toast_nosender), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Start the webmail activity to send a suspicious app detected
	 * 
	 * @param context
	 * @param suspiciousApp
	 */
	public static void sendSuspiciousApp(Context context, App suspiciousApp)
	{
		if (context != null && suspiciousApp != null)
		{
			// Calls the cache cleanup with ".crt" only when external storage reports as writable.
			if (MemoryUtility.isExternalStorageWritable())
				MemoryUtility.cleanExternalCacheFrom(context, ".crt");
			
			Intent i = new Intent(context, WebMailActivity.class);
			// NEW_TASK lets a non-Activity context start the screen; MULTIPLE_TASK allows a
			// separate task per report.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.putExtra(EXTRA_SUSPICIOUS_APP, suspiciousApp);
			i.putExtra(EXTRA_EMAIL_SUBJECT, WEBMAIL_SUBJECT_SUSPICIOUS_APP);
			context.startActivity(i);
		}
	}
	
	/**
	 * Send a new suspicious app 
	 * 
	 * @param context
	 * @param app
	 * @param body
	 */
	public static void sendSuspiciousAppAutomatically(Context context, App app, String body)
	{			
		// Builds the same trailer as sendEmail: build info, Android version and device, then the
		// app log. EXTRA_WEBMAIL_AUTO is true and no sender is passed, so no screen is shown.
		body += "\n\n----------------------------------------------------------------\n\n";
		body += ReleaseInfo.log(context) + "\n";
		body += "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" + Build.MANUFACTURER + " " + Build.MODEL;
		body += "\n\n----------------------------------------------------------------\n\n";
		body += app.log() + "\n";
		
		Intent i = new Intent(context, EmailSenderService.class);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.putExtra(EmailSenderService.EXTRA_WEBMAIL_AUTO, true);
		i.putExtra(EmailSenderService.EXTRA_WEBMAIL_SUBJECT, WEBMAIL_SUBJECT_SUSPICIOUS_APP);
		i.putExtra(EmailSenderService.EXTRA_WEBMAIL_BODY, body);
		i.putExtra(EmailSenderService.EXTRA_WEBMAIL_FILE, app.getDir());
		context.startService(i);
	}
	
	/**
	 * Start the webmail activity to send an applications list
	 * 
	 * @param context
	 */
	public static void sendAppsList(Context context)
	{
		if (context != null)
		{
			// An App built with no arguments; onCreate sets the generic text when its package name
			// is empty.
			App app = new App();
			
			Intent i = new Intent(context, WebMailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.putExtra(EXTRA_SUSPICIOUS_APP, app);
			i.putExtra(EXTRA_EMAIL_SUBJECT, WEBMAIL_SUBJECT_APPS_LIST);
			context.startActivity(i);
		}
	}
}
