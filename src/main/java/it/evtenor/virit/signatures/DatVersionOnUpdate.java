package it.evtenor.virit.signatures;

import android.content.Context;

public class DatVersionOnUpdate {

	/**
	 * Reloads the malware dat files from internal storage into the running Engine, as
	 * DatLoaderService does at start.
	 */
	public static boolean loadMalwareDatFileInMemory(Context context) {
		return DatUtility.loadMalwareDatFiles(context);
	}
}
