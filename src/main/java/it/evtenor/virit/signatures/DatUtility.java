/*
 * Loads the app's encrypted signature files from its private file directory into the static
 * Malware and MaliciousURLs tables, and copies the bundled raw resources into that directory. Each
 * of the three file types is a numbered series that loadDatFiles(Context,int) reads in order. Each
 * file's body is decrypted, then loadMalwareInfo walks its block directory and hands each block to
 * a table-specific parser. The public loaders repeat until the tables are filled, for at most ten
 * attempts, call Engine.update() or WebEngine.update(), and then clear the static tables.
 * setDefaultSignatureVersion reads only the release-info block of the newest numbered signature
 * file.
 */
package it.evtenor.virit.signatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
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

public class DatUtility {
	
	private final static String TAG = "VirIT";
	
	/**
	 * Type codes that select the file names, the header string, the decryption and the block
	 * parsers; they are passed through loadDatFiles and loadMalwareInfo.
	 */
	private final static int DAT_TYPE_MALWARE_NAMES = 0;
	private final static int DAT_TYPE_MALWARE_SIGNATURES = 1;
	private final static int DAT_TYPE_MALICIOUS_URLS = 2;
	
	/**
	 * Records whose lowercased text equals this placeholder are skipped when URLs are loaded, just
	 * like empty records.
	 */
	private final static String WEBFILTER_EMPTY_URL = "####da riutilizzare####";
	
	
	/**
	 * Malware files are loaded first; because && short-circuits, a malware failure skips the URL
	 * files and returns false.
	 */
	public static boolean loadDatFiles(Context context) {
		if (loadMalwareDatFiles(context) && loadMaliciousURLsDatFile(context))
			return true;
		
		return false;
	}
	
	
	public static boolean loadMalwareDatFiles(Context context) {
		int iTry = 0;
		
		if (context == null) {
			return false;
		}
		
		// Clearing first lets the loop below judge each attempt by table state alone.
		Malware.clearAll();
		// The boolean result of each attempt is ignored; only hasNoSignature() decides. After ten
		// attempts that leave no signature, loading gives up with false.
		while (Malware.hasNoSignature()) {
			if (iTry >= 10) {
				return false;
			}
			loadMalwareDatFileInMemory(context.getApplicationContext());
			iTry++;
		}

		// Engine.update() runs while the tables still hold the loaded data; they are emptied only
		// after it returns.
		Engine.update();
		Malware.clearAll();
		
		return true;
	}
	
	
	public static boolean loadMaliciousURLsDatFile(Context context) {
		int iTry = 0;
		
		if (context == null) {
			return false;
		}
		
		MaliciousURLs.clearAll();
		// Same retry rule as for malware: at most ten attempts, judged only by hasNoURL().
		while (MaliciousURLs.hasNoURL()) {
			if (iTry >= 10) {
				return false;
			}
			loadMaliciousURLsDatFileInMemory(context.getApplicationContext());
			iTry++;
		}

		// WebEngine.update() runs before the URL table is cleared.
		WebEngine.update();
		MaliciousURLs.clearAll();
		
		return true;
	}

	
	/**
	 * If the names files fail, the signatures files are not read at all.
	 */
	private static boolean loadMalwareDatFileInMemory(Context context) {
		
		if (!loadDatFiles(context, DAT_TYPE_MALWARE_NAMES)) {
			return false;
		}
		if (!loadDatFiles(context, DAT_TYPE_MALWARE_SIGNATURES)) {
			return false;
		}
		
		return true;
	}
	
	
	private static boolean loadMaliciousURLsDatFileInMemory(Context context) {
		
		if (!loadDatFiles(context, DAT_TYPE_MALICIOUS_URLS)) {
			return false;
		}
		
		return true;
	}
	
	
    /**
     * Returns false on a header mismatch, an empty header read, or a memory or I/O error. Returns
     * true when the series ends at the first missing or empty file, or when a body read returns
     * nothing.
     */
    private static boolean loadDatFiles(Context context, int iDatType) {
    	if (context == null) {
    		// ERROR
    		return false;
    	}
    	
    	String strFileName, strFirstFileName, strFileNameHeader, strDat = ".dat";
        // Six zero characters used to left-pad the file number.
        char[] cVal = {'0', '0', '0', '0', '0', '0'};
        File malwareDatFile = null;
        byte[] headerBuffer = null;
        int iFileSize=0, iReadResult=0;
        byte[] readBuffer = null;
        Integer number;
    	String strHeader;

        try {
        	// One 512-byte buffer is reused for every file in the series; it holds the header of
        	// names and signatures files.
        	headerBuffer = new byte[512]; // header dimension
        } 
        catch(OutOfMemoryError oome) {
        	// ERROR
  	      	Log.e(TAG, "OutOfMemoryError: "+oome.getMessage() + "\n");
        	return false;
        }

        strFirstFileName = getFirstDatFileName(iDatType);
        strFileNameHeader = getDatFileNameHeader(iDatType);
        strHeader = getDatFileHeaderString(iDatType);
        
        // load signature files
        for (number = 0; number.intValue() <= 999999; number=number+1) {
        	if (number.intValue() == 0) {
            	strFileName = strFirstFileName + strDat;
        	}
        	else {
            	// Pads to six digits: number 42 gives strNumber "42" and iLen 4, so the signatures
            	// file is av000042.dat; number 0 uses the first name instead, e.g. andvirit.dat.
            	String strNumber = number.toString();
            	int iLen = 6 - strNumber.length();
            	strFileName = strFileNameHeader + new String(cVal, 0, iLen) + strNumber + strDat;
        	}
        	
        	Log.d(TAG, "DAT File: "+strFileName);

        	malwareDatFile = context.getFileStreamPath(strFileName);
        	// File.length() is 0 for a missing file, so the first gap in the numbering ends the
        	// series and higher numbers are never tried.
        	iFileSize = (int)malwareDatFile.length();
    		if (iFileSize <= 0) {
    			break;
    		}
    		
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Key lastDatLoaded-0, -1 or -2 is written before reading, so after a failure it names
            // the file that was being processed.
            prefsEditor.putString("lastDatLoaded-" + iDatType, strFileName);
            prefsEditor.apply();

            try (InputStream is = new FileInputStream(malwareDatFile)) {
            	// Sized to the whole file. For names and signatures the 512 header bytes are
            	// consumed first, so the body read fills fewer bytes and block offsets count from
            	// the end of the header.
            	readBuffer = new byte[iFileSize];
				if ((iDatType == DAT_TYPE_MALWARE_NAMES) || (iDatType == DAT_TYPE_MALWARE_SIGNATURES)) {
					iReadResult = is.read(headerBuffer, 0, headerBuffer.length);
					if (iReadResult > 0) {
		            	// decrypt V1
						CryptoUtility.decryptV1(headerBuffer, 15);
						if (headerBuffer.length >= 15) {
			                // The header text must match the type, so a names file found under a
			                // signatures name is rejected here.
			                if (!((new String(headerBuffer, 0, strHeader.length())).equals(strHeader))) {
			                	is.close();
			                	// ERROR
			                	Log.e(TAG, strFileName + " file corrupted or not "+strHeader+".DAT!!\n");
			                	return false;
			                }
			          	}
					}
					else {
						is.close();
						// ERROR
						return false;
					}
		    	}

        		// This is a single read call; the count it returns, not the buffer size, bounds
        		// the decryption below.
        		iReadResult = is.read(readBuffer, 0, readBuffer.length);
				is.close();
				if (iReadResult > 0) {
	            	if ((iDatType != DAT_TYPE_MALWARE_NAMES) && (iDatType != DAT_TYPE_MALWARE_SIGNATURES)) {
	            		// decrypt V2
	                	CryptoUtility.decryptV2(readBuffer, iReadResult);
	                	if (readBuffer.length >= 512) {
			                if (!((new String(readBuffer, readBuffer.length-512, strHeader.length())).equals(strHeader))) {
			                	// ERROR
			                	Log.e(TAG, strFileName + " file corrupted or not "+strHeader+".DAT!!\n");
			                	return false;
			                }
	                	}
	            	}
	            	else {
	            		// decrypt V1
	                	CryptoUtility.decryptV1(readBuffer, iReadResult);
	            	}

	            	// Each file is parsed as soon as it is decrypted, before the next number is
	            	// tried.
	            	loadMalwareInfo(context, readBuffer, iDatType);

				}
				else {
					// A body read that yields no bytes ends the series with success.
					return true;
				}
	      	} 
            catch(OutOfMemoryError oome) {
              	// ERROR
      	      	Log.e(TAG, "OutOfMemoryError: "+oome.getMessage() + "\n");
            	return false;
            }
            catch (FileNotFoundException fnfe) {
              	// ERROR
          	      Log.e(TAG, "FileInputStream() ERROR: "+fnfe.getMessage() + "\n");
            	return false;
			} 
            catch (IOException ioe) {
              	// ERROR
          	      Log.e(TAG, "InputStream.read() ERROR: "+ioe.getMessage() + "\n");
            	return false;
			}
            
        } 
        
        return true;
    }
    
    
    /**
     * Walks the block directory at the start of the decrypted body. It holds a 2-byte block count,
     * then one 9-byte entry per block: a 4-byte offset, a 4-byte record count and a 1-byte record
     * size, all little-endian. A block's position in the directory picks its parser for each type.
     */
    private static void loadMalwareInfo(Context context, byte []readBuffer, int iDatType) {
    	int iBlock = 0;
    	// BigInteger(1, bytes) reads unsigned big-endian, so listing the high byte first decodes
    	// little-endian storage: bytes 0x03, 0x01 give 0x0103 = 259.
    	int iBlockCount = new BigInteger(1, new byte[]{readBuffer[1],readBuffer[0]}).intValue();
    	
        for (iBlock=0; iBlock<iBlockCount; iBlock++) {

    	  	// The entry for block 2 starts at 2 + 9*2 = 20, the offset setDefaultSignatureVersion
    	  	// reads directly.
    	  	int iBlockIdx = 2 + 9 * iBlock;
        	       		
        	int iBlockOffset = new BigInteger(1, new byte[]{readBuffer[iBlockIdx+3],readBuffer[iBlockIdx+2],readBuffer[iBlockIdx+1],readBuffer[iBlockIdx]}).intValue();
        	int iBlockRecords = new BigInteger(1, new byte[]{readBuffer[iBlockIdx+7],readBuffer[iBlockIdx+6],readBuffer[iBlockIdx+5],readBuffer[iBlockIdx+4]}).intValue();
     	  	// Masked to 0..255 because Java bytes are signed.
     	  	int iBlockRecordSize = (readBuffer[iBlockIdx+8] & 0xff);

     	  	switch (iDatType) {
	        	case DAT_TYPE_MALWARE_NAMES:
	        		switch (iBlock) {
	        			case 0: // Malware Types Table
	        					loadMalwareTypesFromFile(readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize);
	            				break;
	
	        			case 1: // Malware Names Table
	        					loadMalwareNamesFromFile(readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize);
	            				break;
	        		}
	        		break;
	        	case DAT_TYPE_MALWARE_SIGNATURES:
	        		switch (iBlock) {
	        			case 0: // Malware Signatures Table
	        					loadMalwareSignaturesFromFile(readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize, iBlock);
	            				break;
	            				
	        			// Blocks 1 and 7 are matched and skipped; block numbers above 7 match no
	        			// case.
	        			case 1: // PE Sections Table
	
	            				break;
	
	        			case 2: // Malware Release-Info Table
	        					loadReleaseInfoFromFile(context, readBuffer, iBlockOffset);
	            				break;
	            				
	        			case 3: // False Positives Table
	        					loadMalwareSignaturesFromFile(readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize, iBlock);
	            				break;

	        			case 4: // Whitelist Table
	        					loadWhitelistFromFile(context, readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize);
	            				break;
	
	        			case 5: // scan configuration
	        					loadMalwareBlocco_6_7FromFile(readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize, iBlock);
	            				break;

	        			case 6: // suspect signatures
	        					loadMalwareBlocco_6_7FromFile(readBuffer, iBlockOffset, iBlockRecords, iBlockRecordSize, iBlock);
	        			        break;
	        			        
	        			case 7: // packers table

	        			        break;
	
	        		}
	        		break;
	        	case DAT_TYPE_MALICIOUS_URLS:
	        		switch (iBlock) {
	        			case 0: // Malicious URLs Table
	        					loadMaliciousURLsFromFile(readBuffer, iBlockOffset, iBlockRecords);
		        				// This is return rather than break: only block 0 of a URL file is
		        				// read and the remaining directory entries are ignored.
		        				return;
	        		}
	        		break;
     	  	}
        }
    }
    
    
    /**
     * Each record is a 2-byte little-endian type id, then a name of up to 18 bytes ending at the
     * first NUL. Records start iBlockRecordSize apart, so any bytes after the name field are
     * skipped.
     */
    private static void loadMalwareTypesFromFile(byte []readBuffer, int iBlockOffset, int iBlockRecords, int iBlockRecordSize) {
      	int iRecord = 0;
      	int RecordIdx = 0;
      	String strMalwareType;
      	int iMalwareType = 0;
      	int iMalwareTypeLen = 18;
      	
	    for (iRecord=0; iRecord<iBlockRecords; iRecord++) {
	    	RecordIdx = iBlockOffset + iRecord * iBlockRecordSize;
	       	iMalwareType = new BigInteger(1, new byte[]{readBuffer[RecordIdx+1],readBuffer[RecordIdx]}).intValue();
	       	RecordIdx += 2;
       		iMalwareTypeLen = 0;
	    	while ((iMalwareTypeLen<18) && (readBuffer[RecordIdx+iMalwareTypeLen] != 0)) {
	    		iMalwareTypeLen++;
	    	}
           	// Decoded with the platform default charset; an 18-byte name with no NUL is kept
           	// whole.
           	strMalwareType = new String(readBuffer, RecordIdx, iMalwareTypeLen);
           	Malware.addType(iMalwareType, strMalwareType);
	      }
    }
	      
    
    /**
     * Each record is a 4-byte little-endian name id, a 2-byte type id, then a name of up to 18
     * bytes ending at the first NUL.
     */
    private static void loadMalwareNamesFromFile(byte []readBuffer, int iBlockOffset, int iBlockRecords, int iBlockRecordSize) {
      	int iRecord = 0;
      	int RecordIdx = 0;
      	String strMalwareName;
      	int iMalwareName = 0;
      	int iMalwareNameLen = 18;
      	int iMalwareType = 0;
      	
	    for (iRecord=0; iRecord<iBlockRecords; iRecord++) {
	    	RecordIdx = iBlockOffset + iRecord * iBlockRecordSize;
	       	iMalwareName = new BigInteger(1, new byte[]{readBuffer[RecordIdx+3],readBuffer[RecordIdx+2],readBuffer[RecordIdx+1],readBuffer[RecordIdx]}).intValue();
	       	RecordIdx += 4;
	       	iMalwareType = new BigInteger(1, new byte[]{readBuffer[RecordIdx+1],readBuffer[RecordIdx]}).intValue();
	       	RecordIdx += 2;
       		iMalwareNameLen = 0;
	    	while ((iMalwareNameLen<18) && (readBuffer[RecordIdx+iMalwareNameLen] != 0)) {
	    		iMalwareNameLen++;
	    	}
           	strMalwareName = new String(readBuffer, RecordIdx, iMalwareNameLen);
           	Malware.addName(iMalwareName, iMalwareType, strMalwareName);
        }
    }
    
    
	private static void loadWhitelistFromFile(Context context, byte []readBuffer, int iBlockOffset, int iBlockRecords, int iBlockRecordSize) {
	 	int iRecord = 0;
       	int iPackageNameLen = 0;
       	int iPackageNameMaxLen = 122;
       	int iMD5Len = 0;
       	int iMD5MaxLen = 64;
       	String strPackageName, strMD5;
	    int RecordIdx = 0;
	    
	    for (iRecord=0; iRecord<iBlockRecords; iRecord++) {
	    	RecordIdx = iBlockOffset + iRecord * iBlockRecordSize;
	    	iPackageNameLen = 0;
	       	while ((iPackageNameLen<iPackageNameMaxLen) && (readBuffer[RecordIdx+iPackageNameLen] != 0)) {
	       		iPackageNameLen++;
	       	}
	       	strPackageName = new String(readBuffer, RecordIdx, iPackageNameLen);
	       	// The package name field is always 122 bytes wide whatever its string length, and the MD5
	       	// field of up to 64 bytes follows it.
	       	RecordIdx += iPackageNameMaxLen;
	       	iMD5Len = 0;
	       	while ((iMD5Len<iMD5MaxLen) && (readBuffer[RecordIdx+iMD5Len] != 0)) {
	       		iMD5Len++;
	       	}
	       	strMD5 = new String(readBuffer, RecordIdx, iMD5Len);
			ViritDB viritDb = new ViritDB(context);
			// A package not yet in the database is added and whitelisted. A known package is only
			// flagged, so duplicate records change nothing.
			if (!viritDb.contains(strPackageName)) {
				viritDb.add(strPackageName, strMD5, 0);
				viritDb.addToWhitelist(strPackageName);
			}
			else {
				if (!viritDb.isWhitelisted(strPackageName)) {
					viritDb.addToWhitelist(strPackageName);
				}
			}
	    }
	 }
	    

    /**
     * Block 0 feeds Malware.addSignature and block 3, the false-positives table, feeds
     * Malware.fp_addSignature. With, say, 2 signatures of 8 bytes each, a record would use 4 +
     * 2*(4+8) = 28 bytes from its start.
     */
    private static void loadMalwareSignaturesFromFile(byte []readBuffer, int iBlockOffset, int iBlockRecords, int iBlockRecordSize, int iBlock) {
     	int iRecord = 0;
      	int iRecordIdx = 0;
      	int Idx = 0;
     	int iMalwareId = 0;
     	int iSignatureOffsets[] = new int[MalwareSignature.getNumberOfSignature()];
   		// Both arrays are allocated once per call. Each row of sSignatures is replaced by a new
   		// 4-byte array for every pair, so the row length set here does not last.
   		byte sSignatures[][] = new byte[MalwareSignature.getNumberOfSignature()][MalwareSignature.getSignaturesLength()];
    	    
       	for (iRecord=0; iRecord<iBlockRecords; iRecord++) {
       		Idx = 0;
   			iRecordIdx = iBlockOffset + iRecord * iBlockRecordSize;
   			iMalwareId = new BigInteger(1, new byte[]{readBuffer[iRecordIdx+3],readBuffer[iRecordIdx+2],readBuffer[iRecordIdx+1],readBuffer[iRecordIdx]}).intValue();
   			iRecordIdx += 4;
        	while (Idx<MalwareSignature.getNumberOfSignature()) {
           		// Each record is a 4-byte malware id, then getNumberOfSignature() pairs. Each pair
           		// is a 4-byte offset and a signature field of getSignaturesLength() bytes, of which
           		// only the first 4 are copied. The same iSignatureOffsets array is refilled and passed
           		// for every record.
           		iSignatureOffsets[Idx] = new BigInteger(1, new byte[]{readBuffer[iRecordIdx+3],readBuffer[iRecordIdx+2],readBuffer[iRecordIdx+1],readBuffer[iRecordIdx]}).intValue();
           		iRecordIdx += 4;
           		sSignatures[Idx] = new byte[]{readBuffer[iRecordIdx],readBuffer[iRecordIdx+1],readBuffer[iRecordIdx+2],readBuffer[iRecordIdx+3]};
           		iRecordIdx += MalwareSignature.getSignaturesLength();
           		Idx ++;
           	}
        	if (iBlock == 0) {
        		Malware.addSignature(iMalwareId, iSignatureOffsets, sSignatures);
        	}
        	if (iBlock == 3) {
        		Malware.fp_addSignature(iMalwareId, iSignatureOffsets, sSignatures);
        	}
       	}
	}
    		    
    
    /**
     * Parses the scan configuration table (block 5) and the suspect signatures table (block 6)
     * into Malware.addBlocco_6_7.
     */
    private static void loadMalwareBlocco_6_7FromFile(byte []readBuffer, int iBlockOffset, int iBlockRecords, int iBlockRecordSize, int iBlock) {
      	int iRecord = 0;
       	int iConfigType = 0;
      	int iMaxLen = 42;
       	int iConfigLen = 0;
      	String strConfig;
      	int iRecordIdx = 0;
     	int iMalwareId = 0;
    	    
       	// Block 5 allows config strings of up to 246 bytes and block 6 up to 42. Each record is a
       	// 4-byte id, a 4-byte type, then the NUL-terminated string.
       	if (iBlock == 5) {
          	iMaxLen = 246;
       	}
       	else if (iBlock == 6) {
       		iMaxLen = 42;
       	}
       	for (iRecord=0; iRecord<iBlockRecords; iRecord++) {
   			iRecordIdx = iBlockOffset + iRecord * iBlockRecordSize;
   			iMalwareId = new BigInteger(1, new byte[]{readBuffer[iRecordIdx+3],readBuffer[iRecordIdx+2],readBuffer[iRecordIdx+1],readBuffer[iRecordIdx]}).intValue();
   			iRecordIdx += 4;
   			iConfigType = new BigInteger(1, new byte[]{readBuffer[iRecordIdx+3],readBuffer[iRecordIdx+2],readBuffer[iRecordIdx+1],readBuffer[iRecordIdx]}).intValue();
   			iRecordIdx += 4;
       		iConfigLen = 0;
    		// The scan stops at a NUL or at iMaxLen, so a 246-byte block 5 string with no
    		// terminator is kept whole.
    		while ((iConfigLen<iMaxLen) && (readBuffer[iRecordIdx+iConfigLen] != 0)) {
    			iConfigLen++;
    		}
           	strConfig = new String(readBuffer, iRecordIdx, iConfigLen);
           	Malware.addBlocco_6_7(iMalwareId, iConfigType, strConfig);
       	}
	}
    		    
    
    /**
     * The release-info record holds day, month and year as one byte each, a 4-byte little-endian
     * release version, a 1-byte low version, then a 2-byte little-endian high version. It is
     * stored only when newer than the saved version: 1205 over a stored 1200 is written, while an
     * equal or older one is ignored.
     */
    private static void loadReleaseInfoFromFile(Context context, byte []readBuffer, int iBlockOffset) {
       	int iLowReleaseVersion = 0;
       	int iHighReleaseVersion = 0;
      	int iReleaseVersion = 0;
       	int iReleaseDateDay = 0;
       	int iReleaseDateMonth = 0;
       	int iReleaseDateYear = 0;
       	int iRelIdx;

 	    Log.d(TAG, "Malware Release-Info Table:\n");
	    
   	    // Field positions count from the block offset; the record uses 3 + 4 + 3 = 10 bytes.
   	    iRelIdx = 0 + iBlockOffset;
   	    iReleaseDateDay = (readBuffer[iRelIdx] & 0xff);
   	    iReleaseDateMonth = (readBuffer[iRelIdx+1] & 0xff);
   	    iReleaseDateYear = (readBuffer[iRelIdx+2] & 0xff);
   	    Log.d(TAG, "Release Date (YY-MM-DD): "+iReleaseDateYear+"-"+iReleaseDateMonth+"-"+iReleaseDateDay+"\n");
   	    iRelIdx += 3;
   	    iReleaseVersion = new BigInteger(1, new byte[]{readBuffer[iRelIdx+3],readBuffer[iRelIdx+2],readBuffer[iRelIdx+1],readBuffer[iRelIdx]}).intValue();
   	    Log.d(TAG, "Release Version: "+iReleaseVersion+"\n");
   	    iRelIdx += 4;
   	    iLowReleaseVersion = (readBuffer[iRelIdx] & 0xff);
   	    iHighReleaseVersion = new BigInteger(1, new byte[]{readBuffer[iRelIdx+2],readBuffer[iRelIdx+1]}).intValue();

   	    if (iReleaseVersion > ReleaseInfo.getSignaturesVersion(context)) {
   	    	ReleaseInfo.setReleaseInfo(context, iReleaseVersion, iReleaseDateYear, iReleaseDateMonth, iReleaseDateDay, iHighReleaseVersion, iLowReleaseVersion);
   	    }
	}
    		    
    
    /**
     * URL records are always 98 bytes wide; the record size from the directory is not used.
     */
    private static void loadMaliciousURLsFromFile(byte []readBuffer, int iBlockOffset, int iBlockRecords) {
    	int iRecord = 0;
    	int RecordIdx = 0;
    	String strMaliciousURL;
    	int iMaliciousURLLen = 98;
    	
       	for (iRecord=0; iRecord<iBlockRecords; iRecord++) {
         	RecordIdx = iBlockOffset + iRecord * 98;
       		iMaliciousURLLen = 0;
        	while ((iMaliciousURLLen<98) && (readBuffer[RecordIdx+iMaliciousURLLen] != 0)) {
        		iMaliciousURLLen++;
        	}
           	// Lowercasing before the comparison lets the placeholder and stored URLs match
           	// regardless of case.
           	strMaliciousURL = (new String(readBuffer, RecordIdx, iMaliciousURLLen)).toLowerCase();
           	if ((strMaliciousURL.equals("")) || (strMaliciousURL.equals(WEBFILTER_EMPTY_URL))) {
           		continue;
           	}
        	MaliciousURLs.addURL(strMaliciousURL.toLowerCase());
        }
    }
    		    
    
	/**
	 * Copies names, then signatures, then URL files; the first failing type stops the rest and
	 * returns false.
	 */
	public static boolean saveDatFilesIntoInternalStorage(Context context) {
		
		if (!saveDatFiles(context, DAT_TYPE_MALWARE_NAMES)) {
			return false;
		}
		if (!saveDatFiles(context, DAT_TYPE_MALWARE_SIGNATURES)) {
			return false;
		}
		if (!saveDatFiles(context, DAT_TYPE_MALICIOUS_URLS)) {
			return false;
		}
		
		return true;
	}
    
	
    /**
     * Follows the numbering of loadDatFiles, but without .dat, because raw resource names have no
     * extension. For example, number 3 of the signatures series looks up the raw resource av000003
     * and writes av000003.dat.
     */
    private static boolean saveDatFiles(Context context, int iDatType) {
    	String strFirstFileName, strFileNameHeader, strFileName;
    	int iResourceId = 0;
        byte[] readBuffer = null;
    	Integer number;
        char[] cVal = {'0', '0', '0', '0', '0', '0'};

        // resources signature files
        strFirstFileName = getFirstDatFileName(iDatType);
        strFileNameHeader = getDatFileNameHeader(iDatType);
        
        for (number = 0; number.intValue() <= 999999; number=number+1) {
        	if (number.intValue() == 0) {
            	strFileName = strFirstFileName;
        	}
        	else {
            	String strNumber = number.toString();
            	int iLen = 6 - strNumber.length();
            	strFileName = strFileNameHeader + new String(cVal, 0, iLen) + strNumber;
        	}
        	iResourceId = context.getResources().getIdentifier(strFileName, "raw", context.getPackageName());
        	// getIdentifier returns 0 when no resource has that name, so the first missing number
        	// ends the copy with success.
        	if (iResourceId == 0) {
        		break;
        	}
        	readBuffer = readRawResource(context, iResourceId);
        	if (readBuffer == null) {
        		return false;
        	}
        	
        	// MODE_PRIVATE replaces any earlier copy with the same name.
        	try (FileOutputStream fou = context.openFileOutput(strFileName+".dat", Context.MODE_PRIVATE)) {
        		fou.write(readBuffer);
        		fou.close();
        	}
            catch(FileNotFoundException fnfe) {
              	// ERROR
          	      Log.e(TAG, "openFileOutput() ERROR: "+fnfe.getMessage() + "\n");
            	return false;
			} 
            catch(IOException ioe) {
              	// ERROR
          	      Log.e(TAG, "FileOutputStream.write() ERROR: "+ioe.getMessage() + "\n");
            	return false;
			}
        }
	    
        return true;
    }
    

	/**
	 * Returns null if the resource is missing or reading fails; saveDatFiles treats null as
	 * failure.
	 */
	private static byte[] readRawResource(Context context, int iResourceId) {
	    InputStream is = null;
	    byte[] readBuffer = null;
	    
        try {
		    is = context.getResources().openRawResource(iResourceId);
			readBuffer = MemoryUtility.readFileFromInputStream(is);
		    is.close();
        }
      	catch(Resources.NotFoundException nfe) {
          	// ERROR
      	      Log.e(TAG, "getResources().openRawResource() ERROR: "+nfe.getMessage() + "\n");
		} 
        catch(IOException ioe) {
          	// ERROR
      	      Log.e(TAG, "InputStream ERROR: "+ioe.getMessage() + "\n");
		}
        
		return readBuffer;
    }
    

	/**
	 * Finds the highest-numbered nonempty signature file from av000100.dat down to av000001.dat
	 * and applies only its release-info block. andvirit.dat and numbers above 100 are never
	 * checked. Returns true once that file's header matches, whether or not the body read yields
	 * data, and false in every other case.
	 */
	public static boolean setDefaultSignatureVersion(Context context) {
		if (context == null) {
			return false;
		}
		
		try {
	    	String strFileName = "";
	        char[] cVal = {'0', '0', '0', '0', '0', '0'};
	        File malwareDatFile = null;
	        byte[] headerBuffer = null, readBuffer = null;
	        int iFileSize=0, iReadResult=0;
	        Integer number;
	       	String strHeader;
	       	boolean bLastFound = false;

	        try {
	        	headerBuffer = new byte[512]; // header dimension
	        } 
	        catch(OutOfMemoryError oome) {
	        	// ERROR
	  	      	Log.e(TAG, "OutOfMemoryError: "+oome.getMessage() + "\n");
	        	return false;
	        }

	        strHeader = getDatFileHeaderString(DAT_TYPE_MALWARE_SIGNATURES);
	        
	        // The loop condition stops on the first hit. malwareDatFile still refers to the file
	        // that was found, although number has already been decremented.
	        for (number = 100; (number.intValue() >= 1) && !bLastFound; number=number-1) {
            	String strNumber = number.toString();
            	int iLen = 6 - strNumber.length();
            	strFileName = "av" + new String(cVal, 0, iLen) + strNumber + ".dat";
	        	malwareDatFile = context.getFileStreamPath(strFileName);
	        	iFileSize = (int)malwareDatFile.length();
	    		if (iFileSize > 0) {
	    			bLastFound = true; 
                    Log.d(TAG, "Last " + strFileName);
	    		}
	        }
	        // Proceeds only when a nonempty file was found.
	        if (!((malwareDatFile==null) || !bLastFound)) {
	        
	            try (InputStream is = new FileInputStream(malwareDatFile)) {
	            	readBuffer = new byte[iFileSize];
   					iReadResult = is.read(headerBuffer, 0, headerBuffer.length);
					if (iReadResult > 0) {
		            	// decrypt V1
						CryptoUtility.decryptV1(headerBuffer, 15);
						if (headerBuffer.length >= 15) {
			                if (!((new String(headerBuffer, 0, strHeader.length())).equals(strHeader))) {
			                	is.close();
			                	// ERROR
			                	Log.e(TAG, strFileName + " file corrupted or not "+strHeader+".DAT!!\n");
			                	return false;
			                }
			          	}
	                	
			        	iReadResult = is.read(readBuffer, 0, readBuffer.length);
						is.close();
						if (iReadResult > 0) {
		            		
		            		// decrypt V1
		                	CryptoUtility.decryptV1(readBuffer, iReadResult);
		                	
		                	// vedi blocco ReleaseInfo nelle funzioni loadMalwareInfo()
		                	int iRelIdx = new BigInteger(1, new byte[]{readBuffer[23],readBuffer[22],readBuffer[21],readBuffer[20]}).intValue();
		                	loadReleaseInfoFromFile(context, readBuffer, iRelIdx);
						}
						
						return true;
	                }
					else {
						is.close();
						// ERROR
						return false;
					}
	       		} 
	            catch(OutOfMemoryError oome) {
	              	// ERROR
	      	      	Log.e(TAG, "OutOfMemoryError: "+oome.getMessage() + "\n");
	            	return false;
	            }
	            catch (FileNotFoundException fnfe) {
	              	// ERROR
	          	      Log.e(TAG, "FileInputStream() ERROR: "+fnfe.getMessage() + "\n");
	            	return false;
				} 
	            catch (IOException ioe) {
	              	// ERROR
	          	      Log.e(TAG, "InputStream.read() ERROR: "+ioe.getMessage() + "\n");
	            	return false;
				}
	            
	        }
		}
		catch(Throwable t) {
            Log.e("VirITDatUtility", "ERROR loading dat version");
		}
		
		return false;
		
	}
	    
    
    /**
     * Unknown type codes fall back to the signature values; the two lookups below do the same.
     */
    private static String getDatFileHeaderString(int iDatType) {
    	String strHeader;

        switch (iDatType) {
    		case DAT_TYPE_MALWARE_NAMES:
    			strHeader = "NAMEVIR ANDROID";
           	    break;
    		case DAT_TYPE_MALWARE_SIGNATURES:
                strHeader = "VIRIT ANDROID";
           	    break;
    		case DAT_TYPE_MALICIOUS_URLS:
                strHeader = "CLEAN";
           	    break;
           	default: {
        		strHeader = "VIRIT ANDROID";
           	}
        }
    	
    	return strHeader;
    }
    

    /**
     * Prefix for numbered files 1 and up, e.g. av for av000001.dat.
     */
    private static String getDatFileNameHeader(int iDatType) {
    	String strNameHeader;

        switch (iDatType) {
    		case DAT_TYPE_MALWARE_NAMES:
    			strNameHeader = "an";
           	    break;
    		case DAT_TYPE_MALWARE_SIGNATURES:
        		strNameHeader = "av";
           	    break;
    		case DAT_TYPE_MALICIOUS_URLS:
        		strNameHeader = "cl";
           	    break;
           	default: {
       			strNameHeader = "av";
           	}
        }
    	
    	return strNameHeader;
	}


    /**
     * Name of file number 0 in each series, without extension.
     */
    private static String getFirstDatFileName(int iDatType) {
    	String strFirstFileName;

        switch (iDatType) {
    		case DAT_TYPE_MALWARE_NAMES:
        		strFirstFileName = "andrname";
           	    break;
    		case DAT_TYPE_MALWARE_SIGNATURES:
    			strFirstFileName = "andvirit";
           	    break;
    		case DAT_TYPE_MALICIOUS_URLS:
    			strFirstFileName = "clean";
           	    break;
           	default: {
           		strFirstFileName = "andvirit";
           	}
        }
    	
    	return strFirstFileName;
	}

}
