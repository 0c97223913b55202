/*
 * Describes one detected threat: the file and directory where it was found, the malware name,
 * whether it is an installed app, and an icon for display. As a Parcelable it carries file, dir,
 * malware and the installed flag in that order. The icon is not written, so a copy rebuilt from a
 * parcel has a null icon until setIcon runs.
 */
package it.evtenor.virit.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import it.evtenor.virit.R;

public class Threat implements Parcelable {

	private static final String TAG = "VirIT";
	private String file = "", dir = "";
	private String malware;
	private Drawable icon = null;
	private boolean isInstalled = false;
	/**
	 * Static, and set only by the first constructor call that supplies a Context; later Contexts
	 * are ignored.
	 */
	private static Context context;

	/*++++++++++++++++++++++++++*
	 *+++++ Parcelable Ojb +++++*
	 *++++++++++++++++++++++++++*/
	public static final Parcelable.Creator<Threat> CREATOR = new Parcelable.Creator<Threat>() {
		public Threat createFromParcel(Parcel in) {
			return new Threat(in);
		}

		public Threat[] newArray(int size) {
			return new Threat[size];
		}
	};
	/*+++++++++++++++++++++++++++*/

	public Threat() {
	};

	public Threat(String file, String dir, String malware, boolean isInstalled) {
		this();

		this.file = file;
		this.dir = dir;
		this.malware = malware;
		this.isInstalled = isInstalled;
	}

	public Threat(Context context, String file, String dir, String malware, Drawable icon, boolean isInstalled) {
		this(file, dir, malware, isInstalled);

		this.icon = icon;

		if (Threat.context == null)
			Threat.context = context;
	}

	private Threat(Parcel in) {
		this();

		this.file = in.readString();
		this.dir = in.readString();
		this.malware = in.readString();
		// The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
		this.isInstalled = (in.readByte() != 0);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.file);
		dest.writeString(this.dir);
		dest.writeString(this.malware);
		dest.writeByte((byte) (this.isInstalled ? 1 : 0));
	}

	public String getFile() {
		return this.file;
	}

	public String getDir() {
		return this.dir;
	}

	public String getMalware() {
		return this.malware;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public boolean isInstalled() {
		return this.isInstalled;
	}

	/**
	 * For an installed threat, dir is used as the package name to fetch the app icon. If that
	 * package is not found, the error is logged and the icon stays as it was. Threats that are not
	 * installed get the generic file icon.
	 */
	public void setIcon(Context context) {
		PackageManager pm = context.getPackageManager();

		if (this.isInstalled) {
			// usa il metodo corrispondente e ottiene l'icona
			try {
				this.icon = pm.getApplicationIcon(this.dir);
			}
			catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "PackageManager.getApplicationIcon() ERROR: " + e.getMessage() + "\n");
			}
		}
		else {
			this.icon = context.getResources().getDrawable(R.drawable.ic_file);
		}
	}
}
