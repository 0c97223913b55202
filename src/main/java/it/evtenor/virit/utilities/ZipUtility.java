/*
 * Inspects and extracts ZIP archives: two checks compare the first four bytes with the ZIP local
 * header signature, one lists an archive's entries, and one copies a single named entry to a file.
 * Each ZipFile opened here is closed before its method returns, so entries returned by
 * extractZipEntriesFrom cannot be read through that archive.
 */
package it.evtenor.virit.utilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtility {

	@SuppressWarnings("unused")
	private static final String TAG = "VirIT";

	public static boolean isAZipFile(final File file) {

		try {
			final DataInputStream in = new DataInputStream(new FileInputStream(
					file));
			final int testInt;
			try {
				// A file shorter than four bytes throws EOFException, an IOException, so it is
				// reported as not a ZIP.
				testInt = in.readInt();
			} finally {
				in.close();
			}

			// local file header signature "PK\3\4"
			if (testInt == 0x504B0304) {
				return true;
			}
		} catch (IOException e) {
			// do nothing
		}
		return false;
	}

	public static boolean isAZipFile(final InputStream inIS) {

		try {
			final DataInputStream in = new DataInputStream(inIS);
			final int testInt = in.readInt();
			// Closing the DataInputStream also closes the caller's stream.
			in.close();

			// local file header signature "PK\3\4"
			if (testInt == 0x504B0304) {
				return true;
			}
		} catch (IOException e) {
			// do nothing
		}
		return false;
	}

	public static Enumeration<? extends ZipEntry> extractZipEntriesFrom(
			final File zipFile) throws IOException {

		try {
			final ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
			// The entries are copied, so that the ZipFile is closed before they are returned.
			try {
				return Collections.enumeration(Collections.list(zip.entries()));
			} finally {
				zip.close();
			}

		} catch (IOException e) {
			throw e;
		}
	}

	public static void unzipSpecificEntry(final File fileToUnzip,
			final String entryToUnzip, final long entrySize,
			final File outputFile) throws IOException {

		final ZipFile zip = new ZipFile(fileToUnzip, ZipFile.OPEN_READ);
		try {

			Enumeration<? extends ZipEntry> entries = zip.entries();

			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();

				if (entry.isDirectory())
					continue;

				// The entry name is lowercased but entryToUnzip is not, so callers must pass a
				// lowercase name; the first matching entry of the right size is copied and the
				// loop stops.
				if (entry.getName().toLowerCase().equals(entryToUnzip)) {

					// Check for correct size
					if (entry.getSize() == entrySize) {
						final InputStream in = zip.getInputStream(entry);
						final OutputStream out = new FileOutputStream(outputFile);

						try {
							MemoryUtility.copyFile(in, out, entrySize);
						} finally {
							in.close();
							out.close();
						}
						break;
					}
				}
			}
		} finally {
			zip.close();
		}

	}
}
