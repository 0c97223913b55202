/*
 * Copies bundled signature data from raw resources into app-private files and later loads those
 * files into in-memory tables that feed the scanning and web-filtering engines. Each data type
 * (malware names, malware signatures, malicious URLs) has a first file name and a numbered name
 * prefix, so files are handled as a sequence such as andvirit, av000001, av000002… until one is
 * missing. Loading decrypts each file, checks its header text, then loadMalwareInfo walks a block
 * table and dispatches each table index to a parser. The Malware and MaliciousURLs tables are
 * shared static state: cleared, filled, handed to Engine.update or WebEngine.update, then cleared
 * again. Loading only finds files that have already been written, for example by
 * saveDatFilesIntoInternalStorage.
 */
package it.evtenor.virit.signatures;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.engine.ViritDB;
import it.evtenor.virit.engine.WebEngine;
import it.evtenor.virit.utilities.CryptoUtility;
import it.evtenor.virit.utilities.MemoryUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DatVersionEngine {
	private static final String TAG = "VirIT";

	/**
	 * Type codes that select the file names, header text, decryption routine and block dispatch
	 * used below.
	 */
	private static final int DAT_TYPE_MALWARE_NAMES      = 0;
	private static final int DAT_TYPE_MALWARE_SIGNATURES = 1;
	private static final int DAT_TYPE_MALICIOUS_URLS     = 2;
	
	/**
	 * URL slots holding exactly this text are treated as empty and skipped.
	 */
	private static final String WEBFILTER_EMPTY_URL 	 = "####da riutilizzare####";

	/**
	 * Malware data loads before URL data; a malware failure returns false at once, so the web
	 * engine is not updated.
	 */
	public static boolean loadDatFiles(Context packageContext) {
		if (!loadMalwareDatFiles(packageContext))
			return false;
		if (!loadMaliciousURLsDatFile(packageContext))
			return false;
		return true;
	}
	public static boolean loadMalwareDatFiles(Context packageContext) {
		if (packageContext == null)
			return false;
		
		// Clearing first makes the retry loop start from an empty table.
		Malware.clearAll();
		// Only the table state ends the loop, not the loader's return value: the whole load is
		// repeated until some signature is present, giving up with false once i reaches 10.
		for (int i = 0; Malware.hasNoSignature(); i++) {
			if (i >= 10)
				return false;
			
			loadMalwareDatFileInMemory(packageContext.getApplicationContext());
		}
		// The engine takes the table contents, then the table is emptied.
		Engine.update();
		Malware.clearAll();

		return true;
	}
	public static boolean loadMaliciousURLsDatFile(Context packageContext) {
		if (packageContext == null)
			return false;
		
		MaliciousURLs.clearAll();
		// Same retry scheme as the malware loader: repeat until some URL is present, at most 10
		// attempts.
		for (int i = 0; MaliciousURLs.hasNoURL(); i++) {
			if (i >= 10)
				return false;
			
			loadMaliciousURLsDatFileInMemory(packageContext.getApplicationContext());
		}
		WebEngine.update();
		MaliciousURLs.clearAll();

		return true;
	}
	private static boolean loadMalwareDatFileInMemory(Context packageContext) {
		// Names load before signatures; a names failure skips the signature files.
		if (!loadDatFiles(packageContext, DAT_TYPE_MALWARE_NAMES))
			return false;
		if (!loadDatFiles(packageContext, DAT_TYPE_MALWARE_SIGNATURES))
			return false;
		return true;
	}
	private static boolean loadMaliciousURLsDatFileInMemory(Context packageContext) {
		if (!loadDatFiles(packageContext, DAT_TYPE_MALICIOUS_URLS))
			return false;
		return true;
	}
	/**
	 * Reads every file of one type in sequence and parses each into the shared tables. The
	 * sequence ends with true at the first file whose length is 0, which includes a missing file
	 * because File.length reports 0 for it.
	 */
	private static boolean loadDatFiles(Context packageContext, int datType) {
		if (packageContext == null)
			return false;

		// Zero padding for numbered names: block 42 gives "42", padding length 4, so "av" + "0000"
		// + "42" + ".dat" = "av000042.dat".
		char fill[] = { '0', '0', '0', '0', '0', '0' };

		byte[] header;
		try {
			header = new byte[512];
		}
		catch (OutOfMemoryError error) {
			Log.e(TAG, "OutOfMemoryError: " + error.getMessage() + "\n");
			return false;
		}

		String firstBlock = getFirstDatFileName(datType);
		String nameHeader = getDatFileNameHeader(datType);
		String headerStr  = getDatFileHeaderString(datType);

		// At most 1,000,000 files per type: the first name plus 999,999 numbered ones.
		for (Integer block = 0; block <= 999999; block++) {
			String fileName;
			if (block == 0) {
				fileName = firstBlock + ".dat";
			}
			else {
				String str = block.toString();
				Integer length = 6 - str.length();
				fileName = nameHeader + new String(fill, 0, length) + str + ".dat";
			}

			File datFile = packageContext.getFileStreamPath(fileName);
			int fileSize = (int)datFile.length();	
			if (fileSize > 0) {
				try (InputStream inStream = new FileInputStream(datFile)) {

					byte[] body = new byte[fileSize];

					if (datType == DAT_TYPE_MALWARE_NAMES ||
						datType == DAT_TYPE_MALWARE_SIGNATURES) {
						// Malware files start with a 512-byte header; the body read below
						// therefore holds the bytes after it, although its buffer is sized to the
						// whole file.
						int count = inStream.read(header, 0, header.length);
						if (count <= 0) {
							inStream.close();
							return false;
						}

						// Only the first 15 bytes are decrypted, which covers the longest header
						// text ("NAMEVIR ANDROID" is 15 characters).
						CryptoUtility.decryptV1(header, 15);
						if (header.length >= 15) {
							String str = new String(header, 0, headerStr.length());
							if (!str.equals(headerStr)) {
								inStream.close();
								Log.e(TAG, fileName + " file corrupted or not " + headerStr + ".DAT!!\n");
								return false;
							}
						}
					}
					// A single read fills the body; if nothing follows the header, the method
					// returns true, ending the sequence without reading later files.
					int count = inStream.read(body, 0, body.length);
					inStream.close();
					if (count <= 0)
						return true; // ok!
					
					if (datType == DAT_TYPE_MALWARE_NAMES ||
						datType == DAT_TYPE_MALWARE_SIGNATURES) {
						CryptoUtility.decryptV1(body, count);
					}
					else {
						// URL files have no separate header: the whole buffer is decrypted and
						// "CLEAN" is expected 512 bytes before the end of the buffer.
						CryptoUtility.decryptV2(body, count);
						if (body.length >= 512) {
							String str = new String(body, body.length - 512, headerStr.length());
							if (!str.equals(headerStr)) {
								Log.e(TAG, fileName + " file corrupted or not " + headerStr + ".DAT!!\n");
								return false;
							}
						}
					}

					// Each file is parsed as soon as it is read, so earlier files stay in the
					// tables even if a later one fails.
					loadMalwareInfo(packageContext, body, datType);
				}
				catch (OutOfMemoryError error) {
					Log.e(TAG, "OutOfMemoryError: " + error.getMessage() + "\n");
					return false;
				}
				catch (FileNotFoundException error) {
					Log.e(TAG, "FileInputStream() ERROR: " + error.getMessage() + "\n");
					return false;
				}
				catch (IOException error) {
					Log.e(TAG, "InputStream.read() ERROR: " + error.getMessage() + "\n");
					return false;
				}
			}
			else {
				break;
			}
		}
		return true;
	}

	/**
	 * Parses the block table at the start of a decrypted body. Bytes 0–1 hold the table count;
	 * then each 9-byte descriptor holds a 4-byte offset into data, a 4-byte entry count and a
	 * 1-byte entry size, all little-endian.
	 */
	private static void loadMalwareInfo(Context packageContext, byte[] data, int datType) {
		int i;
		int size;
		int numOfBlocks;

		BigInteger bi;
		byte[] temp = new byte[2];
		// Little-endian 16-bit count: bytes 03 00 give 3.
		temp[1] = data[0];
		temp[0] = data[1];
		bi = new BigInteger(1, temp);
		numOfBlocks = bi.intValue();

		for (i = 0; i < numOfBlocks; i++) {
			// Descriptor i starts at 2 + 9·i, so descriptor 2 starts at byte 20.
			int startsAt = (i * 9) + 2;

			temp = new byte[4];
			// The byte shuffle puts data bytes in reverse order into a big-endian BigInteger, i.e.
			// little-endian: 10 00 00 00 reads as 16.
			temp[2] = data[startsAt + 1];
			temp[3] = data[startsAt + 0];
			temp[0] = data[startsAt + 3];
			temp[1] = data[startsAt + 2];
			bi = new BigInteger(1, temp);
			int offset = bi.intValue(); // offset

			temp = new byte[4];
			temp[2] = data[startsAt + 1 + 4];
			temp[3] = data[startsAt + 0 + 4];
			temp[0] = data[startsAt + 3 + 4];
			temp[1] = data[startsAt + 2 + 4];
			bi = new BigInteger(1, temp);
			int numOfEntries = bi.intValue(); // numberOf Entries

			// Java bytes are signed, so adding 256 restores 0–255: byte 0xFF reads as -1 and
			// becomes 255.
			size = data[startsAt + 8];
			if (size < 0) {
				size += 256;
			}
			// Names files use tables 0 and 1; signature files use tables 0 and 3 for signatures, 2
			// for release info and 5 and 6 for extra tables; URL files use table 0 and stop. Any
			// other index is skipped.
			switch (datType) {
				case DAT_TYPE_MALWARE_NAMES: {
					switch (i) {
						case 0: { // Malware Type
							loadMalwareTypesFromFile(data, offset, numOfEntries, size);
							break;
						}
						case 1: { // Malware Names
							loadMalwareNamesFromFile(data, offset, numOfEntries, size);
							break;
						}
					}
					break;
				}
				case DAT_TYPE_MALWARE_SIGNATURES: {
					switch (i) {
						case 0: // Malware Signatures
						case 3: {
							loadMalwareSignaturesFromFile(data, offset, numOfEntries, size, i);
							break;
						}
						case 2: {
							// Mobile Release Info
							loadReleaseInfoFromFile(packageContext, data, offset);
							break;
						}
						case 5: {
							loadMalwareBlocco_6_7FromFile(data, offset, numOfEntries, size, i);
							break;
						}
						case 6: {
							loadMalwareBlocco_6_7FromFile(data, offset, numOfEntries, size, i);
							break;
						}
					}
					break;
				}
				case DAT_TYPE_MALICIOUS_URLS: {
					switch (i) {
						case 0: {
							loadMaliciousURLsFromFile(data, offset, numOfEntries);
							return;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Each entry has a 2-byte little-endian code then a text field of up to 18 bytes ending at the
	 * first zero byte; entries are size bytes apart.
	 */
	private static void loadMalwareTypesFromFile(byte[] data,
												 int startsAt,
												 int numOfEntries,
												 int size) {
		BigInteger bi;
		byte[] temp = new byte[2];
		for (int j = 0; j < numOfEntries; j++) {
			temp[1] = data[(j * size) + 0 + startsAt];
			temp[0] = data[(j * size) + 1 + startsAt];
			bi = new BigInteger(1, temp);
			int code = bi.intValue();
			int fill = 18;
			for (int i = 0; i < 18; i++) {
				if (data[(j * size) + i + startsAt + 2] == 0) {
					fill = i;
					break;
				}
			}
			// Decoded with the platform default charset; a field with no zero byte gives all 18
			// bytes.
			String desc = new String(data, (j * size) + startsAt + 2, fill);

			Malware.addType(code, desc);
		} // for
	} // loadMalwareTypesFromFile()

	/**
	 * Entry layout: 4-byte little-endian code, 2-byte type, then a name of up to 18 bytes at
	 * offset 6 ending at the first zero byte.
	 */
	private static void loadMalwareNamesFromFile(byte[] data,
												 int startsAt,
												 int numOfEntries,
												 int size) {
		BigInteger bi;
		for (int j = 0; j < numOfEntries; j++) {
			byte[] temp = new byte[4];
			temp[3] = data[(j * size) + 0 + startsAt];
			temp[2] = data[(j * size) + 1 + startsAt];
			temp[1] = data[(j * size) + 2 + startsAt];
			temp[0] = data[(j * size) + 3 + startsAt];
			bi = new BigInteger(1, temp);
			int code = bi.intValue();

			temp = new byte[2];
			temp[1] = data[(j * size) + 4 + startsAt];
			temp[0] = data[(j * size) + 5 + startsAt];
			bi = new BigInteger(1, temp);
			int type = bi.intValue();

			int fill = 18;
			for (int i = 0; i < 18; i++) {
				if (data[(j * size) + i + startsAt + 6] == 0) {
					fill = i;
					break;
				}
			}

			String desc = new String(data, (j * size) + startsAt + 6, fill);
			Malware.addName(code, type, desc);
		} // for
	} // loadMalwareNamesFromFile()

	/**
	 * Each entry holds a package name in a 122-byte field followed by a hash text in a 64-byte
	 * field, both ending at the first zero byte. An unknown package is added to the database with
	 * that hash and 0, then whitelisted; a known one is whitelisted only if it is not already.
	 */
	private static void loadWhitelistFromFile(Context packageContext,
											  byte[] 	data,
											  int		startsAt,
											  int 		numOfEntries,
											  int 		size) {
		Log.d(TAG, "Whitelist Table:\n");
		for (int i = 0; i < numOfEntries; i++) {
			String packageName;
			String sha256;
			int fill = 122;
			for (int j = 0; j < 122; j++) {
				if (data[(i * size) + j + startsAt] == 0) {
					fill = j;
					break;
				}
			}
			packageName = new String(data, (i * size) + startsAt, fill);
			fill = 64;
			for (int j = 0; j < 64; j++) {
				if (data[(i * size) + j + startsAt + 122] == 0) {
					fill = j;
					break;
				}
			}
			sha256 = new String(data, (i * size) + startsAt + 122, fill);
			
			ViritDB db = new ViritDB(packageContext);
			if (!db.contains(packageName)) {
				db.add(packageName, sha256, 0);
				db.addToWhitelist(packageName);
			}
			else {
				if (!db.isWhitelisted(packageName)) {
					db.addToWhitelist(packageName);
				}
			}
		}
	}

	/**
	 * Each entry has a 4-byte code followed by numberOfSignatures slots; a slot is a 4-byte
	 * little-endian offset then signaturesLength bytes, so slot j starts 4 + j·(4 +
	 * signaturesLength) bytes into the entry.
	 */
	private static void loadMalwareSignaturesFromFile(byte[] data,
													  int startsAt,
													  int numOfEntries,
													  int size,
													  int blockIndex) {
			BigInteger bi;
			byte[] temp = new byte[4];
			int numberOfSignatures = MalwareSignature.getNumberOfSignature();
			int signaturesLength = MalwareSignature.getSignaturesLength();
			// Allocated once per table and refilled for every entry before each add call.
			int offsets[] = new int[numberOfSignatures];
			byte[][] interSign = new byte[numberOfSignatures][signaturesLength];
			for (int i 	= 0, max = numOfEntries; i < max; i++) {
				temp[3] = data[(i * size) + 0 + startsAt];
				temp[2] = data[(i * size) + 1 + startsAt];
				temp[1] = data[(i * size) + 2 + startsAt];
				temp[0] = data[(i * size) + 3 + startsAt];
				bi = new BigInteger(1, temp);
				int code = bi.intValue();

				int arrayStart 	= (i * size) + startsAt + 4;
				for (int j = 0; j < numberOfSignatures; j++) {
					temp[3] = data[arrayStart + 0];
					temp[2] = data[arrayStart + 1];
					temp[1] = data[arrayStart + 2];
					temp[0] = data[arrayStart + 3];
					arrayStart += 4;
					bi = new BigInteger(1, temp);
					offsets[j] = bi.intValue();

					// only the first 4 bytes of each signature slot are kept
					interSign[j] = new byte[] { data[arrayStart], data[arrayStart + 1], data[arrayStart + 2], data[arrayStart + 3] };
					arrayStart += signaturesLength;
				}
				
				// Table index picks the target: 0 adds normal signatures, 3 goes to
				// fp_addSignature.
				if (blockIndex == 0) {
					Malware.addSignature(code, offsets, interSign);
				}
				if (blockIndex == 3) {
					Malware.fp_addSignature(code, offsets, interSign);
				}
			} // for
	} // loadMalwareSignaturesFromFile()

	/**
	 * Entry layout: 4-byte code, 4-byte value, then text at offset 8 of up to 246 bytes for table
	 * 5 or 42 bytes for table 6; any other index gives an empty text.
	 */
	private static void loadMalwareBlocco_6_7FromFile(byte[] data,
											 		  int   startsAt,
											 		  int   numOfEntries,
											 		  int   size,
											 		  int   blockIndex) {
		BigInteger bi;
		byte[] temp = new byte[4];
		int len = 0;
			
		switch (blockIndex) {
			case 5: {
				len = 246;
				break;
			}
			case 6: {
				len = 42;
				break;
			}
		}

		for (int i = 0; i < numOfEntries; i++) {
			temp[3] = data[(i * size) + 0 + startsAt];
			temp[2] = data[(i * size) + 1 + startsAt];
			temp[1] = data[(i * size) + 2 + startsAt];
			temp[0] = data[(i * size) + 3 + startsAt];
			bi = new BigInteger(1, temp);
			int code = bi.intValue();

			temp = new byte[4];
			temp[3] = data[(i * size) + 4 + startsAt];
			temp[2] = data[(i * size) + 5 + startsAt];
			temp[1] = data[(i * size) + 6 + startsAt];
			temp[0] = data[(i * size) + 7 + startsAt];
			bi = new BigInteger(1, temp);
			int value = bi.intValue();
			
			int fill = len;
			for (int j = 0; j < len; j++) {
				if (data[(i * size) + j + startsAt + 8] == 0) {
					fill = j;
					break;
				}
			}
			String str = new String(data, (i * size) + startsAt + 8, fill);
			Malware.addBlocco_6_7(code, value, str);
		} // for
	} // loadMalwareBlocco_6_7FromFile()

	/**
	 * Reads one record: day, month and year as unsigned single bytes (so the year has two digits),
	 * a 4-byte little-endian version, a 1-byte minimum version and a 2-byte minimum block size.
	 */
	private static void loadReleaseInfoFromFile(Context packageContext,
											    byte[] 	data,
											    int 	startsAt) {
		Log.d(TAG, "Malware Release-Info Table:\n");
		BigInteger bi;
		byte[] temp = new byte[4];

		int step = 0;
		int day = data[step + startsAt] & 0xFF;
		step++;

		int month = data[step + startsAt] & 0xFF;
		step++;

		int year = data[step + startsAt] & 0xFF;
		step++;

		Log.d(TAG, "Release Date (YY-MM-DD): " + year + "-" + month + "-" + day + "\n");

		temp[3] = data[step + 0 + startsAt];
		temp[2] = data[step + 1 + startsAt];
		temp[1] = data[step + 2 + startsAt];
		temp[0] = data[step + 3 + startsAt];
		step += 4;
		bi = new BigInteger(1, temp);
		int version = bi.intValue();
		Log.d(TAG, "Release Version: " + version + "\n");

		int minimumVersion = data[step + startsAt] & 0xFF;
		step++;

		temp = new byte[2];
		temp[1] = data[step + 0 + startsAt];
		temp[0] = data[step + 1 + startsAt];
		bi = new BigInteger(1, temp);
		int minBlockSize = bi.intValue();

		// Stored only when newer than the saved version, so an older or equal file never
		// overwrites it.
		if (version > ReleaseInfo.getSignaturesVersion(packageContext)) {
			ReleaseInfo.setReleaseInfo(packageContext, version, year, month, day, minBlockSize, minimumVersion);
		}
	} // loadReleaseInfoFromFile()

	/**
	 * URLs sit in fixed 98-byte slots, ignoring the descriptor's entry size; each is lowercased
	 * and empty or placeholder slots are dropped.
	 */
	private static void loadMaliciousURLsFromFile(byte[] 	data,
												  int 		startsAt,
												  int 		numOfEntries) {
		for (int i = 0; i < numOfEntries; i++) {
			int fill = 98;
			for (int j = 0; j < 98; j++) {
				if (data[(i * 98) + j + startsAt] == 0) {
					fill = j;
					break;
				}
			}
			String url = (new String(data, (i * 98) + startsAt, fill)).toLowerCase();
			if (!url.equals("") && !url.equals(WEBFILTER_EMPTY_URL)) {
				MaliciousURLs.addURL(url.toLowerCase());
			}
		}
	}

	/**
	 * Copies the three types in order and stops at the first failure, leaving the later types
	 * uncopied.
	 */
	public static boolean saveDatFilesIntoInternalStorage(Context packageContext) {
		if (!saveDatFiles(packageContext, DAT_TYPE_MALWARE_NAMES))
			return false;
		if (!saveDatFiles(packageContext, DAT_TYPE_MALWARE_SIGNATURES))
			return false;
		if (!saveDatFiles(packageContext, DAT_TYPE_MALICIOUS_URLS))
			return false;
		return true;
	}
	/**
	 * Resources are named without an extension (for example raw "av000001") and written as
	 * "av000001.dat" in private mode, replacing any existing file. The sequence ends at the first
	 * name getIdentifier cannot find, which it reports as 0.
	 */
	private static boolean saveDatFiles(Context packageContext, int datType) {
		char fill[] = { '0', '0', '0', '0', '0', '0' };

		String firstBlock = getFirstDatFileName(datType);
		String nameHeader = getDatFileNameHeader(datType);

		for (Integer block = 0; block <= 999999; block++) {
			String fileName;
			if (block == 0) {
				fileName = firstBlock;
			}
			else {
				String str = block.toString();
				Integer length = 6 - str.length();
				fileName = nameHeader + new String(fill, 0, length) + str;
			}

			int resID = packageContext.getResources().getIdentifier(fileName, "raw", packageContext.getPackageName());
			if (resID != 0) {
				byte[] content = readRawResource(packageContext, resID);
				if (content == null)
					return false;

				try (FileOutputStream outStream = packageContext.openFileOutput(fileName + ".dat", Context.MODE_PRIVATE)) {
					outStream.write(content);
					outStream.close();
				}
				catch (FileNotFoundException error) {
					Log.e(TAG, "openFileOutput() ERROR: " + error.getMessage() + "\n");
					return false;
				}
				catch (IOException error) {
					Log.e(TAG, "FileOutputStream.write() ERROR: " + error.getMessage() + "\n");
					return false;
				}
			}
			else {
				break; // no more dat block to read
			}
		} // for

		return true;  // ok!
	}

	/**
	 * Returns null when the resource is missing or cannot be read; saveDatFiles treats null as
	 * failure.
	 */
	private static byte[] readRawResource(Context packageContext, int resID) {

		byte[] content = null;

		try {
			InputStream inStream = packageContext.getResources().openRawResource(resID);
			content = MemoryUtility.readFileFromInputStream(inStream);
			inStream.close();
		}
		catch (Resources.NotFoundException error) {
			Log.e(TAG, "getResources().openRawResource() ERROR: " + error.getMessage() + "\n");
		}
		catch (IOException error) {
			Log.e(TAG, "InputStream ERROR: " + error.getMessage() + "\n");
		}

		return content;
	}

	/**
	 * Header text expected after decryption; unknown types fall back to the signature values here
	 * and in the two name helpers below.
	 */
	private static String getDatFileHeaderString(int datType) {
		switch (datType) {
			case DAT_TYPE_MALWARE_NAMES:
				return "NAMEVIR ANDROID";
			case DAT_TYPE_MALICIOUS_URLS:
				return "CLEAN";
			case DAT_TYPE_MALWARE_SIGNATURES:
			default:
				return "VIRIT ANDROID";
		}
	}

	/**
	 * Prefix for numbered file names after the first.
	 */
	private static String getDatFileNameHeader(int datType) {
		switch (datType) {
			case DAT_TYPE_MALWARE_NAMES:
				return "an";
			case DAT_TYPE_MALICIOUS_URLS:
				return "cl";
			case DAT_TYPE_MALWARE_SIGNATURES:
			default:
				return "av";
		}
	}

	/**
	 * Name of block 0, which has no number.
	 */
	private static String getFirstDatFileName(int datType) {
		switch (datType) {
			case DAT_TYPE_MALWARE_NAMES:
				return "andrname";
			case DAT_TYPE_MALICIOUS_URLS:
				return "clean";
			case DAT_TYPE_MALWARE_SIGNATURES:
			default:
				return "andvirit";
		}
	}
}
