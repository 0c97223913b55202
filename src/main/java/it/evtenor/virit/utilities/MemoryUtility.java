/*
 * Storage helpers: checking external storage state and free space, finding external storage roots
 * and walking their directories, creating and removing temporary files in the internal and
 * external cache, and copying streams into files. Every stream copy gets its buffer from
 * allocateByteArray, which shrinks the request after a memory failure instead of failing at once.
 * Temporary files get a .vir or .crt suffix, and internal cache names also get the tmp prefix. The
 * cache clean and delete methods remove files through RemoveUtility.deleteFile. The class holds no
 * mutable state.
 */
package it.evtenor.virit.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MemoryUtility {
    private static final String TAG                             = "VirIT";

    /**
     * Put in front of internal cache temp names, which also keeps those names at
     * File.createTempFile's minimum prefix length of three characters.
     */
    public static final String TEMP_FILE_PREFIX                 = "tmp";
    public static final String TEMP_FILE_POSTFIX_VIR            = ".vir";
    public static final String TEMP_FILE_POSTFIX_CRT            = ".crt";


    /**
     * Read-only media counts as readable, while the writable check below needs a fully mounted
     * state.
     */
    public static boolean isExternalStorageReadable(){
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state)||Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public static boolean isExternalStorageWritable(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes are block size times available blocks. Before API 18 the int getters are widened
     * to long before multiplying, since 4096-byte blocks times 1,000,000 blocks is 4,096,000,000,
     * past the int range.
     */
    public static long getAvailableInternalMemorySize(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        if(Build.VERSION.SDK_INT < 18)
            return (long)stat.getBlockSize()*(long)stat.getAvailableBlocks();
        else
            return stat.getBlockSizeLong()*stat.getAvailableBlocksLong();
    }

    /**
     * Returns 0 when external storage is not readable, so callers cannot tell that case from a
     * full volume.
     */
    public static long getAvailableExternalMemorySize(){
        if(isExternalStorageReadable()){
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if(Build.VERSION.SDK_INT < 18)
                return (long)stat.getBlockSize()*(long)stat.getAvailableBlocks();
            else
                return stat.getBlockSizeLong()*stat.getAvailableBlocksLong();
        }else
            return 0L;
    }

    /**
     * The primary root comes from the EXTERNAL_STORAGE variable, or from Environment when that is
     * unset or empty. It is kept only if it is a readable directory with nonzero length. Secondary
     * roots come from SECONDARY_STORAGE, read as a colon-separated list or as a single path, and
     * each must be a readable directory with a non-empty listing. contains() compares File paths,
     * so no path is added twice.
     */
    public static List<File> getExternalStorageDirectories(){
        List<File> external_dirs    = new ArrayList<>();
        String phone_storage_dir    = null;
        File external_card_dir      = null;
        File external_storage_dir   = null;

        String phone_storage = System.getenv("EXTERNAL_STORAGE");
        if(phone_storage==null||phone_storage.equals("")) {
            external_storage_dir=Environment.getExternalStorageDirectory();
        }else
            external_storage_dir=new File(phone_storage);
        if(external_storage_dir!=null&&external_storage_dir.isDirectory()&&external_storage_dir.canRead()&&external_storage_dir.length()>0L){
            phone_storage_dir=external_storage_dir.getParent();
            external_dirs.add(external_storage_dir);
        }
        String external_card=System.getenv("SECONDARY_STORAGE");
        if(external_card==null||external_card.equals("")){
            // Without a secondary storage variable, look for readable siblings of the primary storage
            if(phone_storage_dir!=null&&!phone_storage_dir.equals("")){
                // phone_storage_dir is set only when the primary root was accepted. Its parent is
                // scanned here, and the primary root, being one of its children, is skipped by the
                // contains check.
                external_card_dir=new File(phone_storage_dir);
                if(external_card_dir.exists()&&external_card_dir.isDirectory()&&external_card_dir.canRead()&&external_card_dir.length()>0L){
                    File[] directories = external_card_dir.listFiles();
                    if(directories!=null&&directories.length>0){
                        for(File directory : directories)
                            if (directory!=null&&directory.isDirectory()&&directory.canRead()&&directory.listFiles()!=null&&directory.listFiles().length>0)
                                if(!external_dirs.contains(directory))
                                    external_dirs.add(directory);
                    }
                }
            }
        }else if(external_card.contains(":")){
            // Each non-empty piece is checked on its own; empty pieces from doubled or leading
            // colons are skipped.
            String[] potential_dirs = external_card.split(":");
            for(String potential_dir : potential_dirs){
                if(potential_dir!=null&&!potential_dir.equals("")){
                    external_card_dir=new File(potential_dir);
                    if(external_card_dir.exists()&&external_card_dir.isDirectory()&&external_card_dir.canRead()&&external_card_dir.listFiles()!=null&&external_card_dir.listFiles().length>0)
                        if(!external_dirs.contains(external_card_dir))
                            external_dirs.add(external_card_dir);
                }
            }
        }else {
            external_card_dir=new File(external_card);
            if(external_card_dir.exists()&&external_card_dir.isDirectory()&&external_card_dir.canRead()&&external_card_dir.listFiles()!=null&&external_card_dir.listFiles().length>0)
                if(!external_dirs.contains(external_card_dir))
                    external_dirs.add(external_card_dir);
        }

        return external_dirs;
    }

    /**
     * Ordered by root, with each root followed by all its readable subdirectories in depth-first
     * order; the list is empty when no root qualifies.
     */
    public static List<File> getAllDirsInExternalStorage(){
        List<File> dirs             = new ArrayList<>();
        List<File> external_dirs    = getExternalStorageDirectories();

        if(external_dirs != null && external_dirs.size() > 0)
            for(File external_dir : external_dirs){
                dirs.add(external_dir);
                dirs.addAll(retrieveAllSubDirectoriesOf(external_dir));
            }

        return dirs;
    }

    /**
     * Pre-order recursion: a directory is added before its own subdirectories, and an unreadable
     * one is left out along with everything under it. Plain files are ignored, and a null listing
     * yields an empty list.
     */
    private static List<File> retrieveAllSubDirectoriesOf(File dir){
        List<File> sub_dirs=new ArrayList<>();
        File[] temp_sub_dirs=dir.listFiles();
        if(temp_sub_dirs != null && temp_sub_dirs.length>0){
            for(File temp_sub_dir : temp_sub_dirs){
                if(temp_sub_dir!=null&&temp_sub_dir.isDirectory()&&temp_sub_dir.canRead()){
                    sub_dirs.add(temp_sub_dir);
                    sub_dirs.addAll(retrieveAllSubDirectoriesOf(temp_sub_dir));
                }
            }
        }
        return sub_dirs;
    }

    /**
     * Example: prefix "scan" gives "tmpscan", to which File.createTempFile adds a random part and
     * the suffix.
     */
    protected static String getTempFileName(String prefix){
        return TEMP_FILE_PREFIX+prefix;
    }

    /**
     * Throws IOException when the context is null or the cache directory is missing. The file is
     * created empty in the internal cache with the .vir suffix.
     */
    public static File createTempFile(Context context, String prefix) throws IOException {
        if(context==null)
            throw new IOException();

        File cacheDir = context.getCacheDir();
        if(cacheDir==null||!cacheDir.isDirectory())
            throw new IOException();

        return File.createTempFile(getTempFileName(prefix), TEMP_FILE_POSTFIX_VIR, cacheDir);
    }

    /**
     * postfix goes before .crt, so ".pem" gives names ending in ".pem.crt".
     */
    public static File createTempFile(Context context, String prefix, String postfix) throws IOException {
        File cacheDir = context.getCacheDir();
        if(cacheDir==null||!cacheDir.isDirectory())
            throw new IOException();

        return File.createTempFile(getTempFileName(prefix), postfix+TEMP_FILE_POSTFIX_CRT, cacheDir);
    }

    /**
     * Uses prefix as given, without the tmp prefix, so it must already be at least three
     * characters long for File.createTempFile.
     */
    public static File createExternalTempFile(Context context, String prefix) throws IOException {
        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir==null||!externalCacheDir.isDirectory())
            throw new IOException();

        return File.createTempFile(prefix, TEMP_FILE_POSTFIX_VIR, externalCacheDir);
    }

    /**
     * Same as above, with postfix placed before .crt.
     */
    public static File createExternalTempFile(Context context, String prefix, String postfix) throws IOException {
        File externalCacheDir = context.getExternalCacheDir();
        if(externalCacheDir==null||!externalCacheDir.isDirectory())
            throw new IOException();

        return File.createTempFile(prefix, postfix+TEMP_FILE_POSTFIX_CRT, externalCacheDir);
    }

    /**
     * Deletes only top-level entries with nonzero length in the internal cache; empty files are
     * left in place.
     */
    public static void cleanCache(Context context){
        File cacheDir = context.getCacheDir();
        if(cacheDir!=null&&cacheDir.isDirectory()){
            File[] cacheFiles = cacheDir.listFiles();
            if(cacheFiles!=null&&cacheFiles.length>0)
                for(File file : cacheFiles)
                    if(file!=null&&file.length()>0L)
                        RemoveUtility.deleteFile(file);
        }
    }

    /**
     * Removes non-empty files in the external cache whose names end with name, for example ".vir"
     * or ".crt".
     */
    public static void cleanExternalCacheFrom(Context context, String name) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null && externalCacheDir.isDirectory()) {
            File[] nameFiles = externalCacheDir.listFiles();
            if(nameFiles!=null&&nameFiles.length>0)
                for(File file : nameFiles)
                    if(file!=null&&file.length()>0L&&file.getName().endsWith(name))
                        RemoveUtility.deleteFile(file);
        }
    }

    /**
     * Deletes every internal cache file whose name starts with prefix and ends with postfix.
     */
    protected static void deleteCacheFile(Context context, String prefix, String postfix){
        File cacheDir = context.getCacheDir();
        if(cacheDir!=null&&cacheDir.isDirectory()){
            File[] cacheFiles = cacheDir.listFiles();
            if(cacheFiles!=null&&cacheFiles.length>0)
                for(File file : cacheFiles){
                    String filename=file.getName();
                    if(filename.startsWith(prefix)&&filename.endsWith(postfix))
                        RemoveUtility.deleteFile(file);
                }
        }
    }

    /**
     * Deletes at most one file, the first with exactly this name, then returns.
     */
    protected static void deleteCacheFile(Context context, String filename){
        File cacheDir = context.getCacheDir();
        if(cacheDir!=null&&cacheDir.isDirectory()){
            File[] cacheFiles = cacheDir.listFiles();
            if(cacheFiles!=null&&cacheFiles.length>0)
                for(File file : cacheFiles)
                    if(file!=null&&file.getName().equals(filename)) {
                        RemoveUtility.deleteFile(file);
                        return;
                    }
        }
    }


    // Shrinks the requested buffer size until the allocation succeeds
    protected static byte[] allocateByteArray(long length) throws IOException {
        // Requests are capped at 2,000,000 bytes. On each OutOfMemoryError the size drops by a
        // factor of ten: 2,000,000, 200,000 and so on down to 20 and then 2, after which it goes
        // to 1. If even one byte cannot be allocated, IOException is thrown.
        if (length>2000000L)
            length=2000000L;

        while(true) {
            try {
                return new byte[(int)length];
            } catch (OutOfMemoryError e) {
                if (length > 10L)
                    length/=10L;
                else {
                    if (length>1L)
                        length=1L;
                    else
                        throw new IOException();
                }
            }
        }
    }

    /**
     * Copies the whole stream into a new internal cache temp file and returns it. length only
     * sizes the buffer, and reading stops only at end of stream. The output is closed on success
     * and on IOException, but the input stream is left for the caller to close.
     */
    public static File fromInputStreamToFile(Context context, InputStream is, String file_name, long length) throws IOException {
        File outfile=MemoryUtility.createTempFile(context, file_name);
        if(outfile==null||!outfile.exists())
            throw new IOException();

        FileOutputStream out = new FileOutputStream(outfile);
        byte[] buf;
        try {
            buf=allocateByteArray(length);
            int len;
            while ((len = is.read(buf)) != -1){
                if(len>0)
                    out.write(buf, 0, len);
            }
            out.close();
        } catch (IOException e) {
            out.close();
            throw e;
        }

        return outfile;
    }

    /**
     * Appends to whatever destFile already holds and counts its current length toward length, so a
     * partial file resumes where it stopped. Reading ends once the total reaches length or the
     * stream ends. The pointer is reset to 0 so the caller reads from the start. The caller must
     * close the returned file; on IOException it is closed here.
     */
    public static RandomAccessFile fromInputStreamToRandomAccessFile(File destFile, InputStream is, long length) throws IOException {
        RandomAccessFile raf=new RandomAccessFile(destFile, "rw");
        try {
            raf.seek(raf.length());
            byte[] buf=allocateByteArray(length);
            long total_bytes_read=raf.length();
            int len;
            while(total_bytes_read<length&&(len=is.read(buf))!=-1){
                if(len>0) {
                    raf.write(buf, 0, len);
                    total_bytes_read+=len;
                }
            }
            raf.seek(0L);
        } catch (IOException e) {
            raf.close();
            throw e;
        }
        return raf;
    }

    /**
     * available() is only an estimate, so it just sizes the buffer, with 1024 bytes when it
     * reports zero; the loop still reads to end of stream.
     */
    public static byte[] readFileFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream bosTemp   = new ByteArrayOutputStream();
        int in_len                      = is.available();
        byte[] buf                      = allocateByteArray(in_len==0?1024:in_len);
        int len;
        while ((len = is.read(buf)) != -1){
            if(len>0)
                bosTemp.write(buf, 0, len);
        }
        return bosTemp.toByteArray();
    }

    /**
     * Rebuilds the text line by line, so every line ending becomes "\n" and every line, the last
     * included, ends with one; an empty file gives an empty string.
     */
    public static String readFileContent(File file) throws IOException{
        StringBuilder ret=new StringBuilder();

        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = reader.readLine();
            while(line != null) {
                ret.append(line).append("\n");
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }

        return ret.toString();
    }

    /**
     * Both streams are closed in finally even when the copy fails, and the file length sizes the
     * buffer.
     */
    public static void copyFile(File from, File to) throws IOException{
        InputStream is=new FileInputStream(from);
        OutputStream os=new FileOutputStream(to);
        try {
            copyFile(is, os, from.length());
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * A non-positive length falls back to available() and then to 1024 bytes. Neither stream is
     * flushed or closed here.
     */
    public static void copyFile(InputStream is, OutputStream os, long length) throws IOException{
        if(length<=0L) {
            length=is.available();
            if(length==0L)
                length=1024L;
        }

        byte data[] = allocateByteArray(length);

        int count;
        while ((count=is.read(data)) != -1) {
            if(count>0)
                os.write(data, 0, count);
        }
    }
}
