/*
 * Builds localized, multi-line text records for the scanner, the app, file, web and SMS monitors
 * and the update module, and keeps them in one log file in the app's external files directory.
 * Each generate method returns one record whose first line is the module title, then the date and
 * details, ending with LOGS_SPLITTER. writeLogEvent puts such a record at the front of the file,
 * and readLogEvents splits the file back into records on the same splitter. getEventIcon maps a
 * record's first line back to an icon. All methods share the static context and logFile, and the
 * three file methods are synchronized on the class.
 */
package it.evtenor.virit.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.Threat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class LogUtility {
    /**
     * Upper bound on records kept in the file: writeLogEvent keeps the new record plus at most
     * 8191 older ones.
     */
    private static final int    MAX_NUMBER_OF_LOGS  = 8192;

    /**
     * Ends every record and is the separator that writeLogEvent and readLogEvents split on, so
     * record text containing it would be cut into two records when read back.
     */
    private static final String LOGS_SPLITTER       = "----------------------------------------------------------------\n\n";
    private static final String FILENAME            = "virit.log";
    private static final String TAG                 = "VirIT";

    /**
     * Set lazily by openLogFile, and only while external storage is writable; otherwise it stays
     * null.
     */
    private static File         logFile             = null;
    /**
     * The first Context passed to any method is kept and later ones are ignored; every string and
     * drawable lookup goes through it.
     */
    private static Context      context             = null;

    /**
     * Returns the log path as text, or an empty string when external storage is not writable; it
     * neither creates nor opens the file.
     */
    public static String getLogFile(Context context){
        if(LogUtility.context==null)
            LogUtility.context=context;

        if(MemoryUtility.isExternalStorageWritable())
            return LogUtility.context.getExternalFilesDir(null)+"/"+FILENAME;
        else
            return "";
    }

    /**
     * The [APP] section lists installed threats and the [STORAGE] section lists the rest, and each
     * prints OK when it has no entry. For example, with app and storage both true and one
     * installed threat, [APP] gets one line and [STORAGE] shows OK. Null entries in maliciousFiles
     * are skipped.
     */
    public static String generateVirITeXpLogString(Context context, String formatted_date, int db_version, int num_scanned, int num_threats, boolean app, boolean storage, List<Threat> maliciousFiles){
        if(LogUtility.context==null)
            LogUtility.context=context;

        boolean app_threat      = false;
        boolean storage_threat  = false;
        String combined_string  = "";

        combined_string+=LogUtility.context.getString(R.string.viritexp)+"\n";
        combined_string+=formatted_date+" ("+LogUtility.context.getString(R.string.virit_log_updated)+" "+db_version+")\n";
        combined_string+=LogUtility.context.getString(R.string.virit_log_exp_scanned)+" "+num_scanned+"\n";
        combined_string+=LogUtility.context.getString(R.string.virit_log_exp_threats)+" "+num_threats+"\n";
        if(app){
            combined_string+="\n[APP]\n";
            for(Threat threat : maliciousFiles){
                if(threat==null)
                    continue;

                if(threat.isInstalled()){
                    combined_string+=threat.getFile()+" ("+threat.getDir()+") -> "+LogUtility.context.getString(R.string.virit_log_reported_app)+" "+threat.getMalware()+"\n";

                    if(!app_threat)
                        app_threat=true;
                }
            }
            if(!app_threat)
                combined_string+="OK\n";
        }
        if(storage){
            combined_string+="\n[STORAGE]\n";
            for(Threat threat : maliciousFiles){
                if(threat==null)
                    continue;

                if(!threat.isInstalled()){
                    combined_string+=threat.getDir()+" -> "+LogUtility.context.getString(R.string.virit_log_reported_file)+" "+threat.getMalware()+"\n";

                    if(!storage_threat)
                        storage_threat=true;
                }
            }
            if(!storage_threat)
                combined_string+="OK\n";
        }
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * When app_name equals the localized module enabled or disabled text, the record holds only
     * that status line. Otherwise it reports the scanned app and package, then the malware name,
     * or a blank line when malware is empty, so every scan record has four lines before the
     * splitter.
     */
    public static String generateAppMonitorLogString(Context context, String formatted_date, String app_name, String package_name, String malware){
        if(LogUtility.context==null)
            LogUtility.context=context;

        String combined_string="";

        combined_string+=LogUtility.context.getString(R.string.appmon)+"\n";
        combined_string+=formatted_date+"\n";
        if(app_name.equals(LogUtility.context.getString(R.string.virit_log_module_enabled))||app_name.equals(LogUtility.context.getString(R.string.virit_log_module_disabled)))
            combined_string+=app_name+"\n";
        else {
            combined_string+=LogUtility.context.getString(R.string.virit_log_scanned)+" "+app_name+" ("+package_name+")\n";
            if(!malware.equals(""))
                combined_string+=LogUtility.context.getString(R.string.virit_log_reported_app)+" "+malware+"\n";
            else
                combined_string+="\n";
        }
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * Uses the same title line as generateAppMonitorLogString, so getEventIcon gives these records
     * the app monitor icon. A status value gets the smart analyser label in front of it, and any
     * other app_name gets a fixed report line with no malware name.
     */
    public static String generateSmartAnalyserLogString(Context context, String formatted_date, String app_name, String package_name){
        if(LogUtility.context==null)
            LogUtility.context=context;

        String combined_string="";

        combined_string+=LogUtility.context.getString(R.string.appmon)+"\n";
        combined_string+=formatted_date+"\n";
        if(app_name.equals(LogUtility.context.getString(R.string.virit_log_module_enabled))||app_name.equals(LogUtility.context.getString(R.string.virit_log_module_disabled)))
            combined_string+=LogUtility.context.getString(R.string.appmon_smartanalyser)+" "+app_name+"\n";
        else {
            combined_string+=LogUtility.context.getString(R.string.virit_log_scanned)+" "+app_name+" ("+package_name+")\n";
            combined_string+=LogUtility.context.getString(R.string.virit_log_reported_smartanalyser)+"\n";
        }
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * Same shape as generateAppMonitorLogString but for a file: either the status text alone, or
     * the scanned file name followed by the malware name, or a blank line when malware is empty.
     */
    public static String generateFileMonitorLogString(Context context, String formatted_date, String file_name, String malware){
        if(LogUtility.context==null)
            LogUtility.context=context;

        String combined_string="";

        combined_string+=LogUtility.context.getString(R.string.filemon)+"\n";
        combined_string+=formatted_date+"\n";
        if(file_name.equals(LogUtility.context.getString(R.string.virit_log_module_enabled))||file_name.equals(LogUtility.context.getString(R.string.virit_log_module_disabled)))
            combined_string+=file_name+"\n";
        else {
            combined_string+=LogUtility.context.getString(R.string.virit_log_scanned)+" "+file_name+"\n";
            if(!malware.equals(""))
                combined_string+=LogUtility.context.getString(R.string.virit_log_reported_file)+" "+malware+"\n";
            else
                combined_string+="\n";
        }
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * alert picks between the fixed reported URL line and a blank line; no threat name is written.
     */
    public static String generateWebFilterLogString(Context context, String formatted_date, String url, boolean alert){
        if(LogUtility.context==null)
            LogUtility.context=context;

        String combined_string="";

        combined_string+=LogUtility.context.getString(R.string.webfilter)+"\n";
        combined_string+=formatted_date+"\n";
        // url doubles as the module status, as app_name does in
        // generateAppMonitorLogString().
        if(url.equals(LogUtility.context.getString(R.string.virit_log_module_enabled))||url.equals(LogUtility.context.getString(R.string.virit_log_module_disabled)))
            combined_string+=url+"\n";
        else {
            combined_string+=LogUtility.context.getString(R.string.virit_log_scanned)+" "+url+"\n";
            if(alert)
                combined_string+=LogUtility.context.getString(R.string.virit_log_reported_url)+"\n";
            else
                combined_string+="\n";
        }
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * sender doubles as the module status, as url does above; any other value is written as a
     * scanned line tagged (SMS). getEventIcon has no branch for this title and returns null for
     * these records.
     */
    public static String generateSMSMonitorLogString(Context context, String formatted_date, String sender, boolean alert){
        if(LogUtility.context==null)
            LogUtility.context=context;

        String combined_string="";

        combined_string+=LogUtility.context.getString(R.string.smsmon)+"\n";
        combined_string+=formatted_date+"\n";
        if(sender.equals(LogUtility.context.getString(R.string.virit_log_module_enabled))||sender.equals(LogUtility.context.getString(R.string.virit_log_module_disabled)))
            combined_string+=sender+"\n";
        else {
            combined_string+=LogUtility.context.getString(R.string.virit_log_scanned)+" "+sender+" (SMS)\n";
            if(alert)
                combined_string+=LogUtility.context.getString(R.string.virit_log_reported_sms)+"\n";
            else
                combined_string+="\n";
        }
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * A status value gets the live update title in front of it; any other update_type is written
     * after the updated label on a single line.
     */
    public static String generateUpdateLogString(Context context, String formatted_date, String update_type){
        if(LogUtility.context==null)
            LogUtility.context=context;

        String combined_string="";

        combined_string+=LogUtility.context.getString(R.string.virit_liveupdate)+"\n";
        combined_string+=formatted_date+"\n";
        if(update_type.equals(LogUtility.context.getString(R.string.virit_log_module_enabled))||update_type.equals(LogUtility.context.getString(R.string.virit_log_module_disabled)))
            combined_string+=LogUtility.context.getString(R.string.virit_liveupdate_title)+" "+update_type+"\n";
        else
            combined_string+=LogUtility.context.getString(R.string.virit_log_updated)+" "+update_type+"\n";
        combined_string+=LOGS_SPLITTER;

        return combined_string;
    }

    /**
     * Builds a zero-padded timestamp by hand. Calendar.MONTH is zero-based, so index 2 becomes
     * "03", and hour 9, minute 7, second 3 become "09:07:03" on a 24-hour clock. With date_only
     * the time part is dropped.
     */
    public static String formatData(Calendar date, boolean date_only){
        String month=String.valueOf(date.get(Calendar.MONTH)+1);
        if(date.get(Calendar.MONTH)+1<10)
            month="0"+month;

        String day=String.valueOf(date.get(Calendar.DAY_OF_MONTH));
        if(date.get(Calendar.DAY_OF_MONTH)<10)
            day="0"+day;

        if(date_only)
            return date.get(Calendar.YEAR)+"-"+month+"-"+day;

        String hours=String.valueOf(date.get(Calendar.HOUR_OF_DAY));
        if(date.get(Calendar.HOUR_OF_DAY)<10)
            hours="0"+hours;

        String minutes=String.valueOf(date.get(Calendar.MINUTE));
        if(date.get(Calendar.MINUTE)<10)
            minutes="0"+minutes;

        String seconds=String.valueOf(date.get(Calendar.SECOND));
        if(date.get(Calendar.SECOND)<10)
            seconds="0"+seconds;

        return date.get(Calendar.YEAR)+"-"+month+"-"+day+" "+hours+":"+
                minutes+":"+seconds;
    }

    /**
     * Needs the static context to be set already; each public caller sets it before calling here.
     */
    private static void openLogFile(){
        if(MemoryUtility.isExternalStorageWritable())
            logFile=new File(context.getExternalFilesDir(null), FILENAME);
    }

    /**
     * New records go first, so the file reads from newest to oldest. The old contents are read
     * before the FileWriter is created, because opening it truncates the file; in the other order
     * every earlier record would be lost. Nothing is written unless external storage is writable,
     * and IO errors are logged rather than rethrown.
     */
    public static synchronized void writeLogEvent(Context context, String event){
        if(LogUtility.context==null)
            LogUtility.context=context;

        if (MemoryUtility.isExternalStorageWritable()){
            if(logFile==null||!logFile.exists())
                openLogFile();

            try{
                String logs=readLogFile(LogUtility.context);
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile));
                buf.append(event);
                if(!logs.equals("")){
                    // split drops trailing empty strings, so the text after the final splitter is
                    // not counted. With 8192 or more old records, only the first 8191 are
                    // rewritten, each with its splitter restored, leaving 8192 records after the
                    // write.
                    String[] events_vector = logs.split(LOGS_SPLITTER);
                    if(events_vector.length<MAX_NUMBER_OF_LOGS)
                        buf.append(logs);
                    else
                        for(int i=0;i<MAX_NUMBER_OF_LOGS-1;i++)
                            buf.append(events_vector[i]+LOGS_SPLITTER);
                }
                buf.close();
            }
            catch (IOException e) {
                Log.e(TAG, "File ERROR: "+e.getMessage()+"\n");
            }
        }
    }

    /**
     * Returns the whole file with every line ending in a newline, or an empty string for a missing
     * or empty file or a read error. It uses logFile as already set by writeLogEvent or
     * readLogEvents.
     */
    public static synchronized String readLogFile(Context context){
        if(LogUtility.context==null)
            LogUtility.context=context;

        if(!logFile.exists()||logFile.length()==0L)
            return "";
        else
            try{
                return MemoryUtility.readFileContent(logFile);
            }
            catch (IOException e) {
                Log.e(TAG, "File ERROR: "+e.getMessage()+"\n");
                return "";
            }
    }

    /**
     * Returns null, not an empty array, when there is no file, the file is empty, storage is
     * unreadable or reading fails. The readable check runs only when logFile was already set; on
     * first use openLogFile decides, leaving logFile null unless storage is writable. Records are
     * written newest first, so element 0 is the latest event.
     */
    public static synchronized String[] readLogEvents(Context context){
        if(LogUtility.context==null)
            LogUtility.context=context;

        if(logFile==null)
            openLogFile();
        else if(!MemoryUtility.isExternalStorageReadable())
            return null;

        if(logFile==null||!logFile.exists()||logFile.length()==0L)
            return null;
        else try{
                String logs=MemoryUtility.readFileContent(logFile);
                return logs.split(LOGS_SPLITTER);
        }
        catch (IOException e) {
            Log.e(TAG, "File ERROR: "+e.getMessage()+"\n");
            return null;
        }
    }

    /**
     * Compares one line, normally a record's first line, with the module titles used by the
     * generate methods and returns the matching icon, or null when none matches.
     */
    public static Drawable getEventIcon(Context context, String line){
        if(LogUtility.context==null)
            LogUtility.context=context;

        if (line.equals(LogUtility.context.getString(R.string.viritexp)))
            return LogUtility.context.getResources().getDrawable(R.drawable.ic_virit_explorer);
        else if (line.equals(LogUtility.context.getString(R.string.appmon)))
            return LogUtility.context.getResources().getDrawable(R.drawable.ic_viritmon_app);
        else if (line.equals(LogUtility.context.getString(R.string.filemon)))
            return LogUtility.context.getResources().getDrawable(R.drawable.ic_viritmon_file);
        else if (line.equals(LogUtility.context.getString(R.string.webfilter)))
            return LogUtility.context.getResources().getDrawable(R.drawable.ic_viritmon_webfilter);
        else if (line.equals(LogUtility.context.getString(R.string.virit_liveupdate)))
            return LogUtility.context.getResources().getDrawable(R.drawable.ic_virit_liveupdate);
        else
            return null;
    }
}
