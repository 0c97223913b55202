package it.evtenor.virit.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import it.evtenor.virit.R;

/**
 * Traffic entry for one UID. packages and apps may each hold a single name or a ", "-joined list.
 */
public class NetworkItem {

	private static final String TAG = "VirIT";
	private int uid = 0;
	private String apps = "";
	private String packages = "";
	private Drawable icon = null;
	private float networkTraffic = 0;

	public NetworkItem() {
	}

	public NetworkItem(Context context, int uid, String packages, String apps, float networkTraffic) {
		this();
		this.uid = uid;
		this.packages = packages;
		this.apps = apps;
		this.networkTraffic = networkTraffic;

		// The icon is resolved once here; the no-argument constructor leaves it null.
		setIcon(context);
	}

	/**
	 * The int uid is widened to long.
	 */
	public long getUID() {
		return this.uid;
	}

	public String getApps() {
		return this.apps;
	}

	public String getPackages() {
		return this.packages;
	}

	public float getNetworkTraffic() {
		return this.networkTraffic;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public void setIcon(Context context) {
		PackageManager pm = context.getPackageManager();

		// controlla prima che sia uno e UN SOLO packageName e non una lista di packageName (non esiste un metodo per ottenere
		// contemporaneamente l'icona di più package)
		if (!this.packages.equals("") && !this.packages.contains(", ")) {
			// usa il metodo corrispondente e ottiene l'icona
			try {
				this.icon = pm.getApplicationIcon(this.packages);
				return;
			}
			catch (PackageManager.NameNotFoundException e) {
				// After this failure, execution falls through to the generic icon below.
				Log.e(TAG, "PackageManager ERROR: " + e.getMessage() + "\n");
			}
		}

		// icona generica se non è stato possibile ottenere quella del package
		this.icon = context.getResources().getDrawable(R.drawable.ic_file);
	}
}
