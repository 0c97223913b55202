package it.evtenor.virit.signatures;

import java.util.ArrayList;
import java.util.List;

/**
 * Staging table filled by the dat loaders. WebEngine.update() copies it, and the loaders then
 * clear it again.
 */
public class MaliciousURLs {

	private static final List<String> urls = new ArrayList<String>();

	public static void clearAll() {
		urls.clear();
	}

	public static boolean hasNoURL() {
		return urls.isEmpty();
	}

	public static void addURL(String url) {
		urls.add(url);
	}

	public static List<String> getURLs() {
		return urls;
	}
}
