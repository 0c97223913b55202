package it.evtenor.virit.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.evtenor.virit.monitor.MonitorAlertActivity;
import it.evtenor.virit.signatures.DatVersionEngine;
import it.evtenor.virit.signatures.Malware;
import it.evtenor.virit.signatures.MalwareBlocco_6_7;
import it.evtenor.virit.signatures.MalwareName;
import it.evtenor.virit.signatures.MalwareSignature;
import it.evtenor.virit.signatures.MalwareType;
import it.evtenor.virit.utilities.MemoryUtility;
import it.evtenor.virit.utilities.RemoveUtility;
import it.evtenor.virit.utilities.ZipUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Engine {

    private static final String TAG = "VirIT";
    private static final String DEX_FILE_EXTENSION = ".dex";
    private static final String UNKNOWN_THREAT = "Threat";
    /**
     * Each reader takes one permit and update() takes them all, so up to 100 scans can run
     * together. The value must fit in a byte because update() counts permits with one.
     */
    private static final byte NUMBER_OF_LOCK_PERMITS = 100;
    private static final byte NO_MALWARE_FOUND_ID = -1;

    private static final List<MalwareType> types = new ArrayList<MalwareType>();
    private static final List<MalwareName> names = new ArrayList<MalwareName>();
    private static final List<MalwareSignature> signatures = new ArrayList<MalwareSignature>();
    private static final List<MalwareSignature> fp_signatures = new ArrayList<MalwareSignature>();
    private static final List<MalwareBlocco_6_7> blocco_6_7 = new ArrayList<MalwareBlocco_6_7>();

    /**
     * These are rewritten by update() from the loaded signature set. Until the first load they are
     * zero, so the size checks in scanInputStream reject almost nothing.
     */
    private static int MIN_LAST_OFFSET = 0;
    private static int[] MAX_SIGNATURES_OFFSETS = {0, 0, 0};

    private static final Semaphore lock = new Semaphore(NUMBER_OF_LOCK_PERMITS, true); //true to set fairness to true (the thread that has been waiting for the longest time is granted the permit)

    /**
     * Updates the signatures lists currently used in memory.
     */
    public static void update() {

        byte permits = 0;
        try {
            // update() must hold all 100 permits so that no reader is inside while the lists are
            // cleared and refilled. drainPermits takes whatever is free now, and the loop then
            // waits for each permit still held by a reader. The count is kept in a byte, so
            // NUMBER_OF_LOCK_PERMITS must stay at 127 or below.
            permits = (byte) lock.drainPermits();
            while (permits < NUMBER_OF_LOCK_PERMITS) {
                lock.acquire();
                permits++;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
        }

        types.clear();
        types.addAll(Malware.getTypes());

        names.clear();
        names.addAll(Malware.getNames());

        signatures.clear();
        signatures.addAll(Malware.getSignatures());

        fp_signatures.clear();
        fp_signatures.addAll(Malware.fp_getSignatures());

        blocco_6_7.clear();
        blocco_6_7.addAll(Malware.getBlocco_6_7());

        MAX_SIGNATURES_OFFSETS = MalwareSignature.getMalwareSignatureMaxOffsets();
        MIN_LAST_OFFSET = MalwareSignature.getMalwareSignatureMinLastOffeset();

        // Releases exactly the number of permits acquired. If the wait was interrupted, that count
        // is lower, and the lists below were rebuilt while readers could still hold permits.
        lock.release(permits);
    }

    /**
     * Gets a boolean indicating if the scanner has signatures loaded in memory.
     *
     * @return A boolean indicating if the scanner has signatures loaded in memory.
     */
    public static boolean hasNoSignature() {

        boolean result = false;
        try {
            // One permit is enough for a reader. It only blocks while update() holds all of them.
            lock.acquire();
            result = signatures.isEmpty();
            lock.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
            // When interrupted, the list is read without the lock, so an update() running at the
            // same time may be seen half done.
            result = signatures.isEmpty();
        }

        return result;
    }

    /**
     * Gets the type associated to the malware ID provided.
     *
     * @param idx The ID of the malware name associated with its malware type.
     * @return The type associated to the malware.
     */
    private static String getMalwareType(final int idx) {

        final int typesSize = types.size();

        // idx equal to the size is still valid, because the lookup uses idx-1. For example, idx 5
        // with 5 names reads entry 4.
        if (names.size() < idx)
            return UNKNOWN_THREAT;

        // Names are normally stored in ID order starting at 1, so entry idx-1 should hold ID idx.
        // A linear search below covers lists where that does not hold.
        final MalwareName mn = names.get(idx - 1); //0
        if (mn.getID() == idx) {
            // A type ID beyond the list size cannot be looked up by position, so the name gets the
            // generic label.
            if (typesSize < mn.getTypeID())
                return UNKNOWN_THREAT;
            final MalwareType mt = types.get(mn.getTypeID() - 1); //typeID;
            if (mt.getID().intValue() == mn.getTypeID())
                return mt.getName();
            else {
                for (final MalwareType m : types) {
                    if (m.getID().intValue() == mn.getTypeID())
                        return m.getName();
                }
            }
        }

        // Reached when the positional entry has a different ID, or when no type with the name's
        // type ID was found.
        for (final MalwareName name : names) {
            if (name.getID() == idx) {
                if (typesSize < name.getTypeID())
                    return UNKNOWN_THREAT;
                final MalwareType mt = types.get(name.getTypeID() - 1); //typeID;
                if (mt.getID().intValue() == name.getTypeID())
                    return mt.getName();
                else {
                    for (final MalwareType m : types) {
                        if (m.getID().intValue() == name.getTypeID())
                            return m.getName();
                    }
                }
            }
        }

        return UNKNOWN_THREAT;
    }

    /**
     * Gets the complete name associated to the malware ID provided.
     *
     * @param idx The ID of the malware name associated with its name.
     * @return The name associated to the malware.
     */
    public static String getMalwareName(final int idx) {

        String result;
        try {
            lock.acquire();
            result = retriveMalwareName(idx);
            lock.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
            result = retriveMalwareName(idx);
        }

        return result;
    }

    /**
     * Get the malware name matching the signature found at the specified index position.
     *
     * @param idx The signature index matching the malware to retrive.
     * @return The name of the malware matching the signature found.
     */
    private static String retriveMalwareName(final int idx) {

        final int typesSize = types.size();

        // The same positional lookup is used as in getMalwareType, but the result is the type name
        // and the malware name joined with a dot.
        if (names.size() < idx)
            return UNKNOWN_THREAT;

        final MalwareName mn = names.get(idx - 1); //0
        if (mn.getID() == idx) {
            if (typesSize < mn.getTypeID())
                return UNKNOWN_THREAT;
            final MalwareType mt = types.get(mn.getTypeID() - 1); //typeID;
            if (mt.getID().intValue() == mn.getTypeID())
                return mt.getName() + "." + mn.getName();
            else {
                for (final MalwareType m : types) {
                    if (m.getID().intValue() == mn.getTypeID())
                        return m.getName() + "." + mn.getName();
                }
            }
        }

        for (final MalwareName name : names) {
            if (name.getID() == idx) {
                if (typesSize < name.getTypeID())
                    return UNKNOWN_THREAT;
                final MalwareType mt = types.get(name.getTypeID() - 1); //typeID;
                if (mt.getID().intValue() == name.getTypeID())
                    return mt.getName() + "." + name.getName();
                else {
                    for (final MalwareType m : types) {
                        if (m.getID().intValue() == name.getTypeID())
                            return m.getName() + "." + name.getName();
                    }
                }
            }
        }

        return UNKNOWN_THREAT;
    }

    /**
     * Scans the specified APK package.
     *
     * @param context        The Context that is launching the scanning, it can be the application context.
     * @param packageName    The full path of the package file to scan.
     * @param scanDexEntries If true it will scan not ".dex" entries contained in the APK package.
     * @param checkPUPs      If true it will detect PUP.
     * @return An integer indicating the ID of the virus found, -1 if none.
     */
    public static int scan(final Context context, final String packageName, final boolean scanDexEntries, final boolean checkPUPs) {

        if (context == null)
            return NO_MALWARE_FOUND_ID;

        // Signatures are loaded on demand when the list is empty. This check reads the list
        // without taking the lock.
        if (signatures.isEmpty()) {
            Log.e(TAG, "DAT signatures not loaded!");
            DatVersionEngine.loadMalwareDatFiles(context);
        }

        Log.d(TAG, "APK Package: " + packageName + "\n");

        int result = NO_MALWARE_FOUND_ID; //-1 nessun virus trovato

        try {
            //zipfile
            final ZipFile f = new ZipFile(new File(packageName));
            result = scanZipFile(context, f, scanDexEntries, checkPUPs);
            //closing zip file();
            f.close();
        } catch (IOException e) {
            Log.e(TAG, "ZipFile ERROR: " + e.getMessage() + "\n");
        }

        return result;
    }

    /**
     * Scans the specified file.
     *
     * @param context        The Context that is launching the scanning, it can be the application context.
     * @param filePath       The file to scan.
     * @param scanDexEntries If true it will scan not ".dex" entries contained in the provided package (in case it is a zip file).
     * @param checkPUPs      If true it will detect PUP.
     * @return An integer indicating the ID of the virus found, -1 if none.
     */
    public static int scan(final Context context, final File filePath, final boolean scanDexEntries, final boolean checkPUPs) {

        if ((context == null) || (filePath == null))
            return NO_MALWARE_FOUND_ID;

        if (signatures.isEmpty()) {
            Log.e(TAG, "DAT signatures not loaded!");
            DatVersionEngine.loadMalwareDatFiles(context);
        }

        Log.d(TAG, "File: " + filePath.getAbsolutePath() + "\n");
        int result = NO_MALWARE_FOUND_ID; //-1 nessun virus trovato
        if (filePath.exists() && !filePath.isDirectory() && filePath.canRead()) {

            long libSize = filePath.length();
            // Empty files are never scanned and return -1.
            if (libSize > 0) {

                //controllo se e' un zip...
                if (ZipUtility.isAZipFile(filePath)) {
                    //zipfile
                    try {
                        final ZipFile f = new ZipFile(filePath, ZipFile.OPEN_READ);
                        result = scanZipFile(context, f, scanDexEntries, checkPUPs);
                        //closing zip file();
                        f.close();

                        // A zip is reported from its entries only. If opening it as a zip fails,
                        // the code falls through and scans the raw file bytes instead.
                        return result;
                    } catch (IOException e) {
                        Log.e(TAG, "ZipFile ERROR: " + e.getMessage() + "\n");
                    }
                }

                final String libName = filePath.getName();

                //creating the input stream
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(filePath);

                    result = scanMalware(context, inputStream, libName, libSize, checkPUPs);

                    //closing input stream();
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "FileInputStream ERROR: " + e.getMessage() + "\n");
                }

            }
        }

        return result;
    }

    /**
     * Scans the specified zip file.
     *
     * @param context        The Context that is launching the scanning, it can be the application context.
     * @param zipFile        The zip file to scan.
     * @param scanDexEntries If true it will scan not ".dex" entries contained in the provided package (in case it is a zip file).
     * @param checkPUPs      If true it will detect PUP.
     * @return An integer indicating the ID of the virus found, -1 if none.
     */
    private static int scanZipFile(final Context context, final ZipFile zipFile, final boolean scanDexEntries, final boolean checkPUPs) {

        if ((context == null) || (zipFile == null))
            return NO_MALWARE_FOUND_ID;

        int result = NO_MALWARE_FOUND_ID;

        //checking dex
        final Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

        // First pass: only ".dex" entries are scanned, and the first detection ends the scan.
        // Other entries are examined only in the second pass.
        while (zipFileEntries.hasMoreElements()) {

            final ZipEntry entry = zipFileEntries.nextElement();
            if (entry.isDirectory())
                continue;

            final String libName = entry.getName();

            if (!libName.endsWith(DEX_FILE_EXTENSION))
                continue;

            final long libSize = entry.getSize();
            // ZipEntry.getSize() returns -1 when the size is unknown. Such entries are skipped,
            // along with empty ones.
            if (libSize <= 0)
                continue;

            Log.d(TAG, "Entry: " + libName + " (" + libSize + " Bytes)\n");

            //creating the input stream
            InputStream inputStream = null;
            try {
                inputStream = zipFile.getInputStream(entry);

                result = scanMalware(context, inputStream, libName, libSize, checkPUPs);
                //closing input stream();
                if (inputStream != null)
                    inputStream.close();

                // The first detection in any entry ends the scan of the whole archive.
                if (result != NO_MALWARE_FOUND_ID)
                    return result;

            } catch (IOException e) {
                Log.e(TAG, "ZipFile ERROR: " + e.getMessage() + "\n");
            }
        }

        // When scanDexEntries is false, the result of the dex pass is final.
        if (!scanDexEntries)
            return result;

        //checking other entries
        final Enumeration<? extends ZipEntry> zipFileEntries1 = zipFile.entries();
        while (zipFileEntries1.hasMoreElements()) {

            ZipEntry entry = zipFileEntries1.nextElement();
            if (entry.isDirectory())
                continue;

            String libName = entry.getName();
            if (libName.endsWith(DEX_FILE_EXTENSION))
                continue;

            final long libSize = entry.getSize();
            if (libSize <= 0)
                continue;

            Log.d(TAG, "Entry: " + libName + " (" + libSize + " Bytes)\n");

            // Only the last path component is used as the temp file name, so entry directories do
            // not have to exist in the cache.
            final int posRes = libName.lastIndexOf("/");
            if (posRes != -1)
                libName = libName.substring(posRes + 1);

            //creating the input stream
            InputStream inputStream = null;
            try {
                // The first stream is consumed by the zip check, so a fresh one is opened below
                // for the real read.
                if (ZipUtility.isAZipFile(zipFile.getInputStream(entry))) {

                    inputStream = zipFile.getInputStream(entry);

                    final File fileTemporaneo = MemoryUtility.fromInputStreamToFile(context, inputStream, libName, libSize);
                    //closing input stream();
                    if (inputStream != null)
                        inputStream.close();

                    try {
                        //zipfile
                        final ZipFile f = new ZipFile(fileTemporaneo, ZipFile.OPEN_READ);
                        // Nested archives are always scanned with scanDexEntries true, so archives
                        // inside archives are unpacked at every depth, each through its own temp file.
                        result = scanZipFile(context, f, true, checkPUPs);
                        //closing zip file();
                        f.close();
                    } finally {
                        // Each nested archive's temp file is deleted once that archive has been
                        // scanned, or has failed to open.
                        RemoveUtility.deleteFile(fileTemporaneo);
                    }

                } else {
                    inputStream = zipFile.getInputStream(entry);

                    result = scanMalware(context, inputStream, libName, libSize, checkPUPs);
                    //closing input stream
                    if (inputStream != null)
                        inputStream.close();
                }
                if (result != NO_MALWARE_FOUND_ID)
                    return result;
            } catch (IOException e) {
                Log.e(TAG, "ZipFile ERROR: " + e.getMessage() + "\n");
            }
        }

        return result;
    }

    /**
     * Scans a specific signature set.
     *
     * @param context        The Context that is launching the scanning, it can be the application context.
     * @param inputStream    The InputStream related to the stream to scan.
     * @param streamName     The name of the stream to scan.
     * @param streamSize     The size of the stream to scan.
     * @param checkPUPs      If true it will detect PUP.
     * @param malwareSignats The signature set to use.
     * @param tempFile       A tempFile, stored in the application cache, to perform the scan.
     * @return An integer indicating the ID of the virus found, -1 if none.
     */
    private static int scanInputStream(final Context context, final InputStream inputStream, final String streamName, final long streamSize, final boolean checkPUPs, final List<MalwareSignature> malwareSignats, File tempFile) {

        if ((context == null) || (inputStream == null))
            return NO_MALWARE_FOUND_ID;

        int result = NO_MALWARE_FOUND_ID;
        try {
            lock.acquire();

            final byte SIGNATURESLENGTH = MalwareSignature.getSignaturesLength();

            // No signature can match a stream shorter than the smallest last-part offset plus the
            // signature length, so the temp file is never created for it.
            if (streamSize < (MIN_LAST_OFFSET + SIGNATURESLENGTH)) {
                lock.release();
                return result;
            }

            final byte NUMBERSIGNATURES = MalwareSignature.getNumberOfSignature();

            final byte[] signaturesBuffer = new byte[SIGNATURESLENGTH];

            RandomAccessFile raf = null;

            try {

                // Only the stream prefix needed for the first signature part is copied at first.
                // With MAX_SIGNATURES_OFFSETS[0] = 1000 and a signature length of 16, the first
                // 1016 bytes go to the temp file. Later parts extend it only when an earlier part
                // has matched.
                raf = MemoryUtility.fromInputStreamToRandomAccessFile(tempFile, inputStream, (MAX_SIGNATURES_OFFSETS[0] + SIGNATURESLENGTH));

            } catch (IOException e) {

                // Setting the local tempFile to null skips the signature loop, so a copy failure
                // yields -1 rather than a partial scan.
                if (tempFile != null && tempFile.exists())
                    tempFile = null;

                Log.e(TAG, "RandomAccessFile or InputStream ERROR: " + e.getMessage() + "\n");
            }

            if ((tempFile != null) && (raf != null)) {

                // index of the last signature part whose data has already been copied to the temp file
                byte lastCopiedPart = 0;
                for (final MalwareSignature ms : malwareSignats) {
                    int[] dwSignaturesOffset = ms.getSignatureOffsets();
                    byte[][] dataSignatures = ms.getSignatures();

                    // Skips a signature whose last part would end past the end of the stream.
                    // Parts are checked in offset order, so the last part holds the largest
                    // offset.
                    if (streamSize < (dwSignaturesOffset[NUMBERSIGNATURES - 1] + SIGNATURESLENGTH))
                        continue;

                    boolean match = false;
                    for (int i = 0; i < NUMBERSIGNATURES; i++) {

                        try {

                            raf.seek(dwSignaturesOffset[i]);
                            int readedBytes = raf.read(signaturesBuffer, 0, signaturesBuffer.length);

                            // A read of -1 means the seek went past the copied data. That counts
                            // as a mismatch even if the buffer still holds an earlier part's
                            // bytes.
                            match = Arrays.equals(signaturesBuffer, dataSignatures[i]) && readedBytes != -1;

                            if (match) {
                                // When lastCopiedPart already points at the last part, everything any
                                // signature can reach has been copied, and no further extension is
                                // needed.
                                if (lastCopiedPart == NUMBERSIGNATURES - 1) {
                                    continue;
                                }

                                // The temp file is extended to the next part's largest offset only
                                // when this part is the furthest one copied so far. lastCopiedPart is
                                // shared across all signatures, so the copy only ever grows. The
                                // check above keeps ++lastCopiedPart below NUMBERSIGNATURES, so
                                // MAX_SIGNATURES_OFFSETS needs one entry per part.
                                if (lastCopiedPart == i) {
                                    raf.close();
                                    raf = MemoryUtility.fromInputStreamToRandomAccessFile(tempFile, inputStream, (MAX_SIGNATURES_OFFSETS[++lastCopiedPart] + SIGNATURESLENGTH));
                                }
                            } else
                                break;

                        } catch (IOException e) {
                            Log.e(TAG, "RandomAccessFile.seek() ERROR: " + e.getMessage() + "\n");
                            match = false;
                            break;
                        }
                    }

                    // match is true only if every part compared equal, because any mismatch or
                    // read error breaks out with it set to false.
                    if (match) {
                        result = ms.getNameID();
                        // With checkPUPs off, a PUP hit is discarded and the search continues, so
                        // a later non-PUP signature can still be reported. Otherwise the first
                        // matching signature in list order wins.
                        if (!checkPUPs) {
                            if (getMalwareType(ms.getNameID()).equals(PUP.TYPE_NAME)) {
                                result = NO_MALWARE_FOUND_ID;
                                continue;
                            } else
                                break;
                        } else
                            break;
                    }
                }

                try {
                    raf.close();
                } catch (IOException e) {
                    Log.e(TAG, "RandomAccessFile or InputStream ERROR: " + e.getMessage() + "\n");
                    // The cache is cleared when closing fails, so a temp file left open is not
                    // kept around.
                    MemoryUtility.cleanCache(context);
                }
            }

            lock.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
        }

        return result;
    }

    /**
     * Launch the malware found dialog.
     *
     * @param context         The Context that is launching the dialog, it can be the application context.
     * @param threatName      The name of the app or file that triggered the detection.
     * @param threatDirectory The path of the file that triggered the detection.
     * @param malwareName     The detected malware name, passed to the alert as the threat malware extra.
     * @param caller          The caller identifier passed to the alert.
     */
    public static void launchThreatFoundDialog(final Context context, final String threatName, final String threatDirectory, final String malwareName, final int caller) {

        if (context == null)
            return;

        Intent intent = new Intent(context.getApplicationContext(), MonitorAlertActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context such
        // as the application context. MULTIPLE_TASK lets each alert open in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(MonitorAlertActivity.EXTRA_ALERT_CALLER, caller);
        intent.putExtra(MonitorAlertActivity.EXTRA_ALERT_THREAT_NAME, threatName);
        intent.putExtra(MonitorAlertActivity.EXTRA_ALERT_THREAT_DIRECTORY, threatDirectory);
        intent.putExtra(MonitorAlertActivity.EXTRA_ALERT_THREAT_MALWARE, malwareName);
        context.startActivity(intent);

    }

    /**
     * Get the malware signature list loaded in memory by the scanner.
     *
     * @return A List containing the malware signature list loaded in memory by the scanner.
     */
    public static List<MalwareSignature> getSignatures() {

        // Returns the live list that update() clears and refills, read outside the lock.
        return signatures;
    }

    /**
     * Scans all the specified InputStream searching for malware.
     *
     * @param context     The Context that is launching the scanning, it can be the application context.
     * @param inputStream The InputStream related to the stream to scan.
     * @param streamName  The name of the stream to scan.
     * @param streamSize  The size of the stream to scan.
     * @param checkPUPs   If true it will detect PUP.
     * @return An integer indicating the ID of the virus found, -1 if none.
     */
    private static int scanMalware(final Context context, final InputStream inputStream, final String streamName, final long streamSize, final boolean checkPUPs) {
        if ((context == null) || (inputStream == null))
            return NO_MALWARE_FOUND_ID;

        //Searching for binary signatures
        File tempFile = null;
        try {
            tempFile = MemoryUtility.createTempFile(context, streamName);
        } catch (IOException e) {
        }

        // Without a temp file nothing can be scanned, so the stream counts as clean.
        if (tempFile == null)
            return NO_MALWARE_FOUND_ID;

        // The false-positive pass runs only after a hit. It reuses the same input stream and temp
        // file, and it cancels the detection only if a false-positive signature reports the very
        // same ID.
        int result = scanInputStream(context, inputStream, streamName, streamSize, checkPUPs, signatures, tempFile);

        //cleaning false positives
        if (result != NO_MALWARE_FOUND_ID)
            result = scanFalsiPositivi(context, inputStream, streamName, streamSize, checkPUPs, result, tempFile);

        //closing input stream
        try {
            inputStream.close();
        } catch (IOException e) {
        }

        //cleaning the tempFile from memory
        RemoveUtility.deleteFile(tempFile);

        return result;
    }

    /**
     * Scans the specified stream searching for false positives.
     *
     * @param context     The Context that is launching the scanning, it can be the application context.
     * @param inputStream The InputStream related to the stream to scan.
     * @param streamName  The name of the stream to scan.
     * @param streamSize  The size of the stream to scan.
     * @param checkPUPs   If true it will detect PUP.
     * @return An integer indicating the ID of the virus found, -1 if none.
     */
    private static int scanFalsiPositivi(final Context context, final InputStream inputStream, final String streamName, final long streamSize, final boolean checkPUPs, final int virusID, File tempFile) {
        if ((context == null) || (inputStream == null))
            return NO_MALWARE_FOUND_ID;

        // Any other result from the false-positive list, including a different ID, keeps the
        // original detection.
        if (scanInputStream(context, inputStream, streamName, streamSize, checkPUPs, fp_signatures, tempFile) == virusID)
            return NO_MALWARE_FOUND_ID;
        else
            return virusID;
    }

    private static int scanDexFile(final Context context, final InputStream libInputStream, final String libName, final long libSize, final boolean checkPUPs, File tempFile) {

        Log.d(TAG, "ScanDexFile: " + libName + "\n");

        if ((context == null) || (libInputStream == null))
            return NO_MALWARE_FOUND_ID;

        try {
            lock.acquire();

            final byte[] dex035 = {
                    0x64, 0x65, 0x78, 0x0A, 0x30, 0x33, 0x35, 0x00
            };

            final byte[] dwDexHeader = new byte[8];
            byte[] dwData = new byte[20];

            RandomAccessFile raf = null;
            try {

                raf = MemoryUtility.fromInputStreamToRandomAccessFile(tempFile, libInputStream, libSize);

            } catch (IOException e) {

                if (tempFile != null && tempFile.exists())
                    tempFile = null;

                Log.e(TAG, "RandomAccessFile or InputStream ERROR: " + e.getMessage() + "\n");
            }

            if ((tempFile != null) && (raf != null)) {

                boolean match = false;
                int result = NO_MALWARE_FOUND_ID;
                try {
                    raf.seek(0L);
                    int readedBytes = raf.read(dwDexHeader, 0, 8);
                    match = Arrays.equals(dwDexHeader, dex035) && readedBytes != -1;

                    if (!match) {
                        result = NO_MALWARE_FOUND_ID;
                    } else {
                        // The whole entry is loaded into memory. libSize is cast to int here, so
                        // the entry must be under 2 GB.
                        byte[] tmp = new byte[(int) libSize];

                        raf.seek(0L);
                        raf.read(tmp, 0, (int) libSize);

                        //header fields are little-endian, bytes are reversed for BigInteger
                        byte[] checksum = {tmp[11], tmp[10], tmp[9], tmp[8]};
                        for (int i = 0; i < 20; i++) {
                            dwData[i] = tmp[12 + i];
                        }

                        //file_size
                        byte[] fileSize = {tmp[35], tmp[34], tmp[33], tmp[32]};
                        //string_ids_off
                        byte[] stringIDsOff = {tmp[63], tmp[62], tmp[61], tmp[60]};
                        //type_ids_off
                        byte[] typeIDsOff = {tmp[71], tmp[70], tmp[69], tmp[68]};
                        //type_ids_size
                        byte[] typeIDsSize = {tmp[67], tmp[66], tmp[65], tmp[64]};

                        //field_ids_off
                        byte[] fieldIDsOff = {tmp[87], tmp[86], tmp[85], tmp[84]};
                        //field_ids_size
                        byte[] fieldIDsSize = {tmp[83], tmp[82], tmp[81], tmp[80]};

                        // Each header field is four bytes reversed into big-endian order.
                        // BigInteger.intValue() then yields a signed int, so a value with the top
                        // bit set becomes negative.
                        int dwFileSize = new BigInteger(fileSize).intValue();
                        int dwStringIDsOff = new BigInteger(stringIDsOff).intValue();

                        int dwTypeIDsSize = new BigInteger(typeIDsSize).intValue();
                        int dwTypeIDsOff = new BigInteger(typeIDsOff).intValue();

                        int dwFieldIDsOff = new BigInteger(fieldIDsOff).intValue();
                        int dwFieldIDsSize = new BigInteger(fieldIDsSize).intValue();

                        // Type entries are scanned first with type 2. The second table is scanned
                        // with type 4 only when the first finds nothing.
                        result = DexScanStringsByIndex(tmp, dwFileSize, dwTypeIDsOff, dwTypeIDsSize, dwStringIDsOff, 2, dwTypeIDsOff);
                        if (result == NO_MALWARE_FOUND_ID)
                            result = DexScanStringsByIndex(tmp, dwFileSize, dwFieldIDsOff, dwFieldIDsSize, dwStringIDsOff, 4, dwTypeIDsOff);

                        Log.e(TAG, "checksum: " + new BigInteger(checksum).intValue() + "\n");
                        Log.e(TAG, "match is true: \n");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "RandomAccessFile() ERROR: " + e.getMessage() + "\n");
                    result = NO_MALWARE_FOUND_ID;
                }

                lock.release();
                return result;
            }

            lock.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage() + "\n");
        }

        return NO_MALWARE_FOUND_ID;
    }

    private static int DexScanStringsByIndex(final byte[] bytes, final int offsetDataStart, final int offsetSearch,
                                             final int num, final int dwOffset, final int type, final int dwTypeIDsOff) {
        String lpszStr1 = "", lpszStr2 = "";
        byte temp = 0;
        int idx = 0;

        Log.d(TAG, "ScanDexFile: dwOffDati " + offsetSearch + "\n");

        int result = NO_MALWARE_FOUND_ID;
        for (int i = 0; i < num; i++) {
            try {

                if (type == 2) {
                    // Four bytes are assembled with the byte at +0 as the most significant. For
                    // example, 00 00 01 02 gives 258.
                    temp = bytes[offsetSearch + i * 4 + 3];
                    idx = temp & 0xFF;
                    temp = bytes[offsetSearch + i * 4 + 2];
                    idx |= (temp & 0xFF) << 8;
                    temp = bytes[offsetSearch + i * 4 + 1];
                    idx |= (temp & 0xFF) << 16;
                    temp = bytes[offsetSearch + i * 4 + 0];
                    idx |= (temp & 0xFF) << 24;
                }

                if (type == 4) {

                    // Each type 4 entry is 8 bytes: two 16-bit indexes at +0 and +2, then a 4-byte
                    // index at +4. The high byte is not masked, so a 16-bit index of 0x8000 or
                    // more becomes negative.
                    temp = bytes[offsetSearch + i * 8 + 1];
                    short idx1 = temp;
                    idx1 <<= 8;
                    temp = bytes[offsetSearch + i * 8 + 0];
                    idx1 |= (temp & 0xFF);

                    temp = bytes[offsetSearch + i * 8 + 3];
                    short idx2 = temp;
                    idx2 <<= 8;
                    temp = bytes[offsetSearch + i * 8 + 2];
                    idx2 |= (temp & 0xFF);

                    lpszStr1 = GetStringIDSbyIndex(bytes, offsetDataStart, dwTypeIDsOff, idx1, dwOffset, 2);
                    lpszStr2 = GetStringIDSbyIndex(bytes, offsetDataStart, dwTypeIDsOff, idx2, dwOffset, 2);

                    temp = bytes[offsetSearch + i * 8 + 7];
                    idx = temp & 0xFF;
                    temp = bytes[offsetSearch + i * 8 + 6];
                    idx |= (temp & 0xFF) << 8;
                    temp = bytes[offsetSearch + i * 8 + 5];
                    idx |= (temp & 0xFF) << 16;
                    temp = bytes[offsetSearch + i * 8 + 4];
                    idx |= (temp & 0xFF) << 24;
                }

                // The index selects a 4-byte entry in the table at dwOffset. That entry holds the
                // position of a string that starts with a one-byte length.
                int dptr = idx;
                dptr *= 4;
                dptr += dwOffset;

                temp = bytes[dptr + 3];
                int temp1 = temp & 0xFF;
                temp = bytes[dptr + 2];
                temp1 |= (temp & 0xFF) << 8;
                temp = bytes[dptr + 1];
                temp1 |= (temp & 0xFF) << 16;
                temp = bytes[dptr + 0];
                temp1 |= (temp & 0xFF) << 24;
                dptr = temp1;

                // The length byte is signed, and the string is read with the platform default
                // charset.
                int nLen = bytes[dptr++];
                String lpszStr;
                if (nLen < 128) {
                    lpszStr = new String(bytes, dptr, nLen);
                } else {
                    lpszStr = new String(bytes, dptr, 128);
                }

                // The combined text has the form "A -> b (C)". The prefix and the suffix are each
                // added only when their lookup returned a non-empty string.
                String lpszString = "";
                if (!lpszStr1.equals("")) {
                    lpszString = lpszStr1;
                    lpszString += " -> ";
                }

                lpszString += lpszStr;

                if (!lpszStr2.equals("")) {
                    lpszString += " (";
                    lpszString += lpszStr2;
                    lpszString += ")";
                }

                result = ScanDexStruttura(lpszString, type);

                if (result != NO_MALWARE_FOUND_ID)
                    return result;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage() + "\n");

                result = NO_MALWARE_FOUND_ID;
                break;
            }
        }

        return result;
    }

    /**
     * Returns "" on any exception, which callers treat as a missing prefix or suffix. Type 2
     * entries are 4 bytes wide and type 3 entries are 12 bytes.
     */
    private static String GetStringIDSbyIndex(final byte[] bytes, int dwOffStart, int dwStringsStart, final short idx, final int dwOffset, final int type) {
        int dwStringID = 0;
        byte temp = 0;
        int tmp = 0;
        String lpszStr = "";
        try {
            if (type == 2) {
                dwStringID = dwStringsStart + idx * 4;

                temp = bytes[dwStringID + 3];
                tmp = temp & 0xFF;
                temp = bytes[dwStringID + 2];
                tmp |= (temp & 0xFF) << 8;
                temp = bytes[dwStringID + 1];
                tmp |= (temp & 0xFF) << 16;
                temp = bytes[dwStringID + 0];
                tmp |= (temp & 0xFF) << 24;

                dwStringID = tmp;
            }

            if (type == 3) {
                dwStringID = dwStringsStart + idx * 12;

                temp = bytes[dwStringID + 3];
                tmp = temp & 0xFF;
                temp = bytes[dwStringID + 2];
                tmp |= (temp & 0xFF) << 8;
                temp = bytes[dwStringID + 1];
                tmp |= (temp & 0xFF) << 16;
                temp = bytes[dwStringID + 0];
                tmp |= (temp & 0xFF) << 24;

                dwStringID = tmp;

            }

            // The resolved ID is scaled by 4 into the table at dwOffset, and the value found there
            // is the string position.
            int dptr = dwStringID;
            dptr *= 4;
            dptr += dwOffset;

            temp = bytes[dptr + 3];
            dwStringID = temp & 0xFF;
            temp = bytes[dptr + 2];
            dwStringID |= (temp & 0xFF) << 8;
            temp = bytes[dptr + 1];
            dwStringID |= (temp & 0xFF) << 16;
            temp = bytes[dptr];
            dwStringID |= (temp & 0xFF) << 24;

            dptr = dwStringID;

            int nLen = bytes[dptr];
            dptr++;
            if (nLen < 128) {
                lpszStr = new String(bytes, dptr, nLen);
            } else {
                lpszStr = new String(bytes, dptr, 128);
            }

            return lpszStr;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage() + "\n");
        }

        return "";
    }

    private static int ScanDexStruttura(String lpszString, int type) {

        Log.d(TAG, "ScanDexStruttura: lpszString " + lpszString + " type " + type + "\n");

        int result = NO_MALWARE_FOUND_ID;
        for (final MalwareBlocco_6_7 entry : blocco_6_7) {

            // Type 2 strings are compared only with entries of type 32, and type 4 strings only
            // with entries of type 33.
            if ((type == 2) && (entry.getType() == 32)) {

                // The entry name is used as a regular expression, so any regex metacharacters in
                // it take effect. The equality test ignores case, but the regex test does not. The
                // first entry that matches, in list order, decides the ID.
                if (lpszString.equalsIgnoreCase(entry.getName()) || lpszString.matches("(.*)" + entry.getName() + "(.*)"))
                    return entry.getID();
            }

            if ((type == 4) && (entry.getType() == 33)) {

                if (lpszString.equalsIgnoreCase(entry.getName()) || lpszString.matches("(.*)" + entry.getName() + "(.*)"))
                    return entry.getID();
            }
        }

        return result;
    }
}
