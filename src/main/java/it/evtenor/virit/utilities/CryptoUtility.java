/*
 * Reversible per-element transforms in three variants: V1 and V2 work in place on byte arrays, and
 * V3 on a String's chars. It also wraps V2 around whole files, copies one entry out of a zip
 * archive, and turns MD5 or SHA-256 digests of strings, files or byte arrays into lowercase hex.
 * Each decrypt applies its key steps in the opposite order of its encrypt and with inverse
 * operations, so the matching pair restores the input. The file and hash methods read through
 * buffers sized by MemoryUtility.allocateByteArray.
 */
package it.evtenor.virit.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CryptoUtility {
	private final static String TAG = "VirIT";
	/**
	 * V1 uses key20, key22, key44 and key57, V2 uses key21, key45 and key56, and V3 uses key2,
	 * key25 and key64. Changing any value makes stored data from the old value unreadable.
	 */
	private final static int key2 = 2, key25 = 25, key64 = 64;
	private final static byte key20 = 32, key21 = 33, key22 = 34, key42 = 66, key44 = 68, key45 = 69, key56 = 86, key57 = 87;
	

		
		
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                 STRING REPRESENTATIONS ENCRYPT/DECRYPT
////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Use: "int" incoded array 
	 * 
	 * @param data
	 */
		protected static void decryptV1(byte[] data)
		{
			// Empty arrays are skipped; otherwise the whole array is transformed.
			if (data.length > 0) decryptV1(data, data.length);
		}
		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 * @param max
		 */
		public static void decryptV1(byte[] data, int max)
		{
			if (data.length == 0) return;
			// max is clamped to the array length; bytes at index max and above are left unchanged,
			// and a max of zero or less changes nothing.
			if (data.length < max) max = data.length;
			
			// Arithmetic runs on int and the cast to byte wraps modulo 256, which is what lets
			// encryptV1, applying the same steps reversed with add and subtract swapped, undo this
			// exactly.
			for (int i = 0; i < max; i++)
				data[i] = (byte) (((((byte) (data[i] + key22)) ^ key20) - key57) ^ key44);
		}
		
	// ***************************************************************************************
		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 */
		protected static void encryptV1(byte[] data)
		{
			if (data.length > 0) encryptV1(data, data.length);
		}
		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 * @param max
		 */
		protected static void encryptV1(byte[] data, int max)
		{
			if (data.length == 0) return;
			if (data.length < max) max = data.length;
			
			for (int i = 0; i < max; i++)
				data[i] = (byte) (((((byte) (data[i] ^ key44)) + key57) ^ key20) - key22);
		}
		
	// ***************************************************************************************
		
		public static String decryptV2(String str)
		{
			if (str.equals("")) return "";
			// Both conversions use the platform default charset.
			byte[] data = str.getBytes();
			decryptV2(data);
			return new String(data);
		}

		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 */
		public static void decryptV2(byte[] data)
		{
			if (data.length > 0) decryptV2(data, data.length);
		}
		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 * @param max
		 */
		public static void decryptV2(byte[] data, int max)
		{
			if (data.length == 0) return;
			if (data.length < max) max = data.length;
			
			for (int i = 0; i < max; i++)
				data[i] = (byte) (((((byte) (data[i] + key21)) ^ key21) - key56) ^ key45);
		}
		
	// ***************************************************************************************
		
		public static String encryptV2(String str)
		{
			if (str.equals("")) return "";
			byte[] data = str.getBytes();
			encryptV2(data);
			return new String(data);
		}
		
		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 */
		protected static void encryptV2(byte[] data)
		{
			if (data.length > 0) encryptV2(data, data.length);
		}
		
		/**
		 * Use: "int" incoded array 
		 * 
		 * @param data
		 * @param max
		 */
		protected static void encryptV2(byte[] data, int max)
		{
			if (data.length == 0) return;
			if (data.length < max) max = data.length;
			
			for (int i = 0; i < max; i++)
				data[i] = (byte) (((((byte) (data[i] ^ key45)) + key56) ^ key21) - key21);
		}
		
		
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                 FILES ENCRYPT/DECRYPT
////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		public static void decryptFileWithV2(File inputFile, File outputFile) throws IOException
		{
			// An empty input returns before the output file is opened, so no output file is
			// created or truncated.
			if (inputFile.length() == 0) return;
			
			OutputStream o = new FileOutputStream(outputFile);
			InputStream i = new FileInputStream(inputFile);
			// The buffer is sized to the whole file, so one read usually gets everything.
			byte[] buf = MemoryUtility.allocateByteArray(inputFile.length());
			
			int l = -1;
			while ((l = i.read(buf)) != -1)
			{
				if (l > 0)
				{
					// The whole buffer is transformed on every read, but only the first l bytes
					// are written.
					decryptV2(buf);
					o.write(buf, 0, l);
				}
			}
			i.close();
			o.close();
		}
		
		public static void encryptFileWithV2(File inputFile, File outputFile) throws IOException
		{
			if (inputFile.length() == 0) return; 
			
			OutputStream o = new FileOutputStream(outputFile);
			InputStream i = new FileInputStream(inputFile);
			// Mirrors decryptFileWithV2 with encryptV2; applying one after the other restores the
			// original file.
			byte[] buf = MemoryUtility.allocateByteArray(inputFile.length());
			
			int l = -1;
			while ((l = i.read(buf)) != -1)
			{
				if (l > 0)
				{
					encryptV2(buf);
					o.write(buf, 0, l);
				}
			}
			i.close();
			o.close();
		}
		
		
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                 STRING REPRESENTATIONS ENCRYPT/DECRYPT
//                                        BUT WITHOUT int INCODING
////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
	// ***************************************************************************************
		
		public static String decryptV3(String str)
		{
			// Works on UTF-16 chars rather than bytes, so no charset conversion is involved.
			return (str.equals("")) ? "" : decryptV3(str, str.length());
		}
		
		public static String decryptV3(String str, int max)
		{
			if (str.equals("")) return "";
			if (str.length() < max) max = str.length();
			
			char[] s = str.toCharArray();
			
			for (int i = 0; i < max; i++)
			{
				int c = (int) s[i];
				// The cast to char wraps modulo 65536, and encryptV3 applies the reverse steps in
				// opposite order.
				s[i] = (char) (((c ^ key64) - (key2 + 0)) ^ key25);
			}
			
			return String.valueOf(s);
		}
		
	// ***************************************************************************************
		
		public static String encryptV3(String str)
		{
			return (str.equals("")) ? "" : encryptV3(str, str.length());
		}
		
		public static String encryptV3(String str, int max)
		{
			if (str.equals("")) return "";
			if (str.length() < max) max = str.length();
			
			char[] s = str.toCharArray();
			
			for (int i = 0; i < max; i++)
			{
				int c = (int) s[i];
				s[i] = (char) (((c ^ key25) + (key2 + 0)) ^ key64);
			}
			
			return String.valueOf(s);
		}
				
		
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                       FUNCTIONS
////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    
	/**
	 * Extract one file from a compressed one 
	 * 
	 * @param zipFile
	 * @param entryName
	 * @param output
	 * @throws IOException
	 */
	public static void extractZipEntry(File zipFile, String entryName, File output) throws IOException
	{
		// Only the archive handle is closed in every case here; the entry streams are closed by
		// the inner finally.
		ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
		try
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Names match without regard to case, and directories are skipped.
				if (!entry.isDirectory() && entry.getName().toLowerCase().equals(entryName.toLowerCase()))
				{
					long size = entry.getSize();
					// Entries whose size is unknown (-1) or zero are passed over and the search
					// goes on; if no entry qualifies, output is never opened.
					if (size > 0)
					{
						InputStream i = zip.getInputStream(entry);
						OutputStream o = new FileOutputStream(output);
						try
						{
							byte[] buf = MemoryUtility.allocateByteArray(size);
							
							int len = -1;
							while ((len = i.read(buf)) != -1)
								if (len > 0) o.write(buf, 0, len);
						}
						finally
						{
							i.close();
							o.close();
						}
						// Stops at the first entry written, so later entries with the same name
						// are ignored.
						break;
					}
				}
			}
		}
		finally
		{
			zip.close();
		}
	}
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                                       MD5 && SHA-256
////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Generate and return the hash of the given algorithm from a input string
	 * 
	 * @param str
	 * @param algorithm
	 * @return
	 */
	private static String generateHash(String str, String algorithm)
	{			
		// Empty input yields "" with no digest made; getBytes uses the default charset, so results
		// can differ across charsets for non-ASCII text.
		if (str.equals("")) return "";
		
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "MessageDigest ERROR: " + e.getMessage() + "\n");
			// An unsupported algorithm name yields "" instead of throwing.
			return "";
		}
		
		md.update(str.getBytes());		
		return getHex(md.digest());
	}
	
	/**
	 * Generate and return the MD5 hash from a input string
	 * 
	 * @param str
	 * @return
	 */
	public static String generateMD5(String str)
	{		
		return (str.equals("")) ? "" : generateHash(str, "MD5");
	}

	/**
	 * Generate and return the SHA-256 hash from a input string
	 * 
	 * @param str
	 * @return
	 */
	public static String generateSHA256(String str)
	{		
		return (str.equals("")) ? "" : generateHash(str, "SHA-256");
	}
	

	/**
	 * Generate and return the hash from a input file
	 * 
	 * @param f
	 * @param algorithm
	 * @return
	 */
	private static String generateHash(File f, String algorithm)
	{		
		String h = "";
		// A null, non-regular or empty file yields "" without reading.
		if (f != null && f.isFile() && f.length() > 0)
		{
			MessageDigest md = null;
			try
			{
				md = MessageDigest.getInstance( algorithm );
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.e(TAG, "MessageDigest ERROR: " + e.getMessage() + "\n");
				return "";
			}
			
			try
			{
				InputStream i = new FileInputStream(f);
				byte[] buf = MemoryUtility.allocateByteArray(f.length());
				
				int l = -1;
				while ((l = i.read(buf)) != -1)
					if (l > 0) md.update(buf, 0, l);
								
				// The digest is taken before the stream closes; on an IOException h stays "", so
				// callers can't tell a read error from an empty file.
				h = getHex(md.digest());
				i.close();	
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "FileInputStream ERROR: " + e.getMessage() + "\n");
			}
			catch (IOException e)
			{
				Log.e(TAG, "InputStream ERROR: " + e.getMessage() + "\n");
			}
		}
		
		return h;
	}
	
	/**
	 * Generate and return the hex-string format of the hash array 
	 * 
	 * @param raw
	 * @return
	 */
	public static String getHex(byte[] raw)
	{
		// Returns null, not "", for empty input, unlike the hash methods.
		if (raw == null || raw.length == 0) return null;
		final String HEXES = "0123456789abcdef";
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		return hex.toString(); 
	}
	
	/**
	 * Generate and return the MD5 hash from a input file
	 * 
	 * @param f
	 * @return
	 */
	public static String generateMD5(File f)
	{		
		return generateHash(f, "MD5");
	}
	
	/**
	 * Generate and return the SHA-256 hash from a input file
	 * 
	 * @param f
	 * @return
	 */
	public static String generateSHA256(File f)
	{		
		return generateHash(f, "SHA-256");
	}
	
	/**
	 * Generate and return the hash from a input byte array 
	 * 
	 * @param buf
	 * @return
	 */
	public static String generateSHA256(byte[] buf)
	{		
		// A null or empty array yields "" without hashing.
		if (buf == null || buf.length == 0) return "";
		
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "MessageDigest ERROR: " + e.getMessage() + "\n");
			return "";
		}
		
		md.update(buf);		
		return getHex(md.digest());
	}
}
