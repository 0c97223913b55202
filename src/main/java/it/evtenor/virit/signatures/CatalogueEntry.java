package it.evtenor.virit.signatures;

/**
 * One entry of the live-update catalogue: the dat file name, its MD5 and its size.
 */
public class CatalogueEntry {

	private String fileName;
	private String md5;
	private int size;

	public CatalogueEntry(String fileName, String md5, int size) {
		this.fileName = fileName;
		this.md5 = md5;
		this.size = size;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getMD5() {
		return this.md5;
	}

	public int getSize() {
		return this.size;
	}
}
