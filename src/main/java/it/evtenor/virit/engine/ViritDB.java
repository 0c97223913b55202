/*
 * Keeps per-app and device-wide network traffic in a SQLite database and answers traffic,
 * whitelist and sent-flag queries over it. The Apps table holds one row per package with its last
 * cumulative counter reading and daily, monthly and yearly totals stamped with the date of the
 * last update, while Network holds one row per calendar day of wifi and mobile figures. Every
 * public method first builds its SQL, then takes the static lock, calls open() or openReadOnly(),
 * runs its statement, closes its cursor and calls close(). The reference-counted open/close pair
 * is only consistent because every call to it happens inside that lock. Raw counters are turned
 * into deltas that survive a counter reset, and the whitelist flag is filled in from
 * Whitelist.contains.
 */
package it.evtenor.virit.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.evtenor.virit.utilities.NetworkUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All connection state is static, so every instance shares one helper, one connection and one
 * counter, and the Context passed to the most recent constructor is the one every instance uses.
 */
public class ViritDB {
	
	private static final String TAG = "VirIT, ViritDB";
	
	/**
	 * Selectors for getAppsList; that method treats any other value the same as STATS_DAILY.
	 */
	public static final int STATS_DAILY = 0;
	public static final int STATS_MONTHLY = 1;
	public static final int STATS_YEARLY = 2;

	/**
	 * Guards context, dbHelper, database and openConnections; open, openReadOnly, close and
	 * deleteOldEntries are only reached while it is held.
	 */
	private static final Object lock=new Object();
	/**
	 * Used for Whitelist lookups, for building NetworkItem objects and by the helper's onUpgrade.
	 */
	private static Context context;
	private static ViritDBOpenHelper dbHelper;
    private static SQLiteDatabase database;
    /**
     * Number of open() or openReadOnly() calls not yet matched by close(); the helper is closed
     * when a close() finds it at 1.
     */
    private static int openConnections;

	/**
	 * Package name is the primary key, but every lookup in this class compares LOWER(package) with
	 * a lowercased argument, so rows are found regardless of case.
	 */
	private static final String TABLE_APP_NAME = "Apps"; 
	private static final String TABLE_APP_COLUMN_PACKAGE = "package";
	private static final String TABLE_APP_COLUMN_NAME = "name";
	private static final String TABLE_APP_COLUMN_UID = "uid";
	/**
	 * The cumulative counter values last passed to updateAppNetworkTraffic; the next call
	 * subtracts them to get the traffic since then.
	 */
	private static final String TABLE_APP_COLUMN_LAST_CURRENT_TOT_DOWNLOAD = "last_current_total_download";
	private static final String TABLE_APP_COLUMN_LAST_CURRENT_TOT_UPLOAD = "last_current_total_upload";
	private static final String TABLE_APP_COLUMN_DAILY_DOWNLOAD = "daily_download";
	private static final String TABLE_APP_COLUMN_DAILY_UPLOAD = "daily_upload";
	private static final String TABLE_APP_COLUMN_MONTHLY_DOWNLOAD = "monthly_download";
	private static final String TABLE_APP_COLUMN_MONTHLY_UPLOAD = "monthly_upload";
	private static final String TABLE_APP_COLUMN_YEARLY_DOWNLOAD = "yearly_download";
	private static final String TABLE_APP_COLUMN_YEARLY_UPLOAD = "yearly_upload";
	/**
	 * Date of the last traffic update for the row, with month 1 to 12; the stored totals only
	 * count for the day, month or year that contains this date.
	 */
	private static final String TABLE_APP_COLUMN_DAY = "day";
	private static final String TABLE_APP_COLUMN_MONTH = "month";
	private static final String TABLE_APP_COLUMN_YEAR = "year";
	private static final String TABLE_APP_COLUMN_WHITELIST = "whitelist";
	/**
	 * Holds the sent flag, 0 or 1, written by setAppSent and read by hasBeenAlreadySent.
	 */
	private static final String TABLE_APP_COLUMN_SENT = "checked";
	
	/**
	 * One row per calendar day, found by its day, month and year columns; id is the rowid used to
	 * update a found row.
	 */
	private static final String TABLE_NETWORK_NAME = "Network"; 
	private static final String TABLE_NETWORK_COLUMN_ID = "id"; 
	private static final String TABLE_NETWORK_COLUMN_DAY = "day";
	private static final String TABLE_NETWORK_COLUMN_MONTH = "month";
	private static final String TABLE_NETWORK_COLUMN_YEAR = "year";
	/**
	 * For each of the four counters, base_tot is the device reading the day's figure is measured
	 * from, base_daily is the figure already banked before that reading, and the plain column
	 * holds base_daily plus the reading minus base_tot.
	 */
	private static final String TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_DOWNLOAD = "base_tot_wifi_download";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_DOWNLOAD = "base_daily_wifi_download";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD = "wifi_download";
	private static final String TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_UPLOAD = "base_tot_wifi_upload";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_UPLOAD = "base_daily_wifi_upload";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_WIFI_UPLOAD = "wifi_upload";
	private static final String TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_DOWNLOAD = "base_tot_mobile_download";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_DOWNLOAD = "base_daily_mobile_download";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD = "mobile_download";
	private static final String TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_UPLOAD = "base_tot_mobile_upload";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_UPLOAD = "base_daily_mobile_upload";	// la quantità di rete di dati da azzerare
	private static final String TABLE_NETWORK_COLUMN_MOBILE_UPLOAD = "mobile_upload";

    
	/**
	 * Creates both tables at version 1; raising DATABASE_VERSION makes the framework call
	 * onUpgrade on the next open.
	 */
	private static class ViritDBOpenHelper extends SQLiteOpenHelper {  

		private static final String DATABASE_NAME = "VirIT";  
		private static final int DATABASE_VERSION = 1;
        
        ViritDBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * IF NOT EXISTS keeps this harmless when the tables are already present.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_APP_NAME+" ("+
            						TABLE_APP_COLUMN_PACKAGE+" TEXT PRIMARY KEY, "+
            						TABLE_APP_COLUMN_NAME+" TEXT, "+
            						TABLE_APP_COLUMN_UID+" INTEGER, "+
            						TABLE_APP_COLUMN_LAST_CURRENT_TOT_DOWNLOAD+" REAL, "+
            						TABLE_APP_COLUMN_LAST_CURRENT_TOT_UPLOAD+" REAL, "+
            						TABLE_APP_COLUMN_DAY+" INTEGER, "+
            						TABLE_APP_COLUMN_MONTH+" INTEGER, "+
            						TABLE_APP_COLUMN_YEAR+" INTEGER, "+
            						TABLE_APP_COLUMN_DAILY_DOWNLOAD+" REAL, "+
            						TABLE_APP_COLUMN_DAILY_UPLOAD+" REAL, "+
            						TABLE_APP_COLUMN_MONTHLY_DOWNLOAD+" REAL, "+
            						TABLE_APP_COLUMN_MONTHLY_UPLOAD+" REAL, "+
            						TABLE_APP_COLUMN_YEARLY_DOWNLOAD+" REAL, "+
            						TABLE_APP_COLUMN_YEARLY_UPLOAD+" REAL, "+
            						TABLE_APP_COLUMN_WHITELIST+" INTEGER, "+
            						TABLE_APP_COLUMN_SENT+" INTEGER"+
            						");");
            // An INTEGER PRIMARY KEY column is the rowid, so the insert in
            // updateTotalNetworkTraffic, which supplies no id, gets one assigned by SQLite.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NETWORK_NAME+" ("+
    						TABLE_NETWORK_COLUMN_ID+" INTEGER PRIMARY KEY, "+
    						TABLE_NETWORK_COLUMN_DAY+" INTEGER, "+
    						TABLE_NETWORK_COLUMN_MONTH+" INTEGER, "+
    						TABLE_NETWORK_COLUMN_YEAR+" INTEGER, "+
    						TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_DOWNLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_DOWNLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_UPLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_UPLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_WIFI_UPLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_DOWNLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_DOWNLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_UPLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_UPLOAD+" REAL, "+
    						TABLE_NETWORK_COLUMN_MOBILE_UPLOAD+" REAL"+
        				");");
        }

        /**
         * Leaves the schema unchanged and only resyncs flags: each package stored with whitelist 0
         * that Whitelist.contains now reports is set to 1. It reads the static context, which the
         * constructor assigns before it builds the helper.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	String sql = "SELECT "+TABLE_APP_COLUMN_PACKAGE+
        					" FROM "+TABLE_APP_NAME+
        					" WHERE "+TABLE_APP_COLUMN_WHITELIST+
        					"='0'";
        	Cursor c = db.rawQuery(sql, null);
        	if(c.getCount()>0){
            	c.moveToFirst();
            	while(!c.isAfterLast()){
                	String packageName=c.getString(0);
	                if(Whitelist.contains(context, packageName)){
	                	ContentValues args = new ContentValues();
		    			args.put(TABLE_APP_COLUMN_WHITELIST, 1);
		    			// Matching on the lowercased name flags every row whose package differs
		    			// only in case.
		    			String packageNameWhere="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
		    			db.update(TABLE_APP_NAME, args, packageNameWhere, new String[]{packageName.toLowerCase()});
	                }
            		c.moveToNext();
            	}
        	}
    	}  
    }  
	
	/**
	 * Overwrites the shared context and helper and drops the shared connection reference for every
	 * instance. It holds lock, so it waits for any query in progress on the helper it replaces.
	 */
	public ViritDB(Context context){
		synchronized (lock) {
			ViritDB.context=context;
			dbHelper = new ViritDBOpenHelper(ViritDB.context);
			database=null;
		}
	}

	/**
	 * True when an Apps row exists for the package in any letter case; only a read-only connection
	 * is requested.
	 */
	public boolean contains(String packageName){
		String columns[]={
        		TABLE_APP_COLUMN_PACKAGE,
        };
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String selectionArgs[]={packageName.toLowerCase()};
        boolean result;
        
        synchronized (lock) {
			openReadOnly();
			Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        
	        if(c.getCount()>0)
	        	result=true;
	        else
	        	result=false;
	
	        // The cursor is closed before close() so the connection is never released while a
	        // cursor on it is still open.
	        c.close();
	        close();
        }
        
        return result;
	}
	

	/**
	 * Returns today's {wifi download, wifi upload, mobile download, mobile upload} from the
	 * Network row, or four zeros when updateTotalNetworkTraffic has not created today's row yet.
	 */
	public float [] getDailyTotalNetworkTraffic(){
		float traffic[]=new float[4];
		traffic[0]=0;
		traffic[1]=0;
		traffic[2]=0;
		traffic[3]=0;
		
        Calendar calendar=Calendar.getInstance();
    	int year=calendar.get(Calendar.YEAR);
    	// Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 values stored in the table.
    	int month=calendar.get(Calendar.MONTH)+1;
    	int day=calendar.get(Calendar.DAY_OF_MONTH);
    	
    	String columns[]={
    			TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD, 
    			TABLE_NETWORK_COLUMN_WIFI_UPLOAD, 
    			TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD,
    			TABLE_NETWORK_COLUMN_MOBILE_UPLOAD,
    	};
        // The numbers are quoted as text literals; SQLite applies numeric affinity to them when
        // comparing with the INTEGER columns, so they still match.
        String selection=TABLE_NETWORK_COLUMN_DAY+"='"+day+"' AND "+
        				TABLE_NETWORK_COLUMN_MONTH+"='"+month+"' AND "+
        				TABLE_NETWORK_COLUMN_YEAR+"='"+year+"'";
        
        synchronized (lock) {
			openReadOnly();
			Cursor c=database.query(TABLE_NETWORK_NAME, columns, selection, null, null, null, null);
	        
	        if(c.getCount()>0){
	        	c.moveToFirst();
				traffic[0]=c.getFloat(0);
				traffic[1]=c.getFloat(1);
				traffic[2]=c.getFloat(2);
				traffic[3]=c.getFloat(3);
	        }
	        
			c.close();
	        close();
        }

		return traffic;
	}
	

	/**
	 * Sums the Network rows of the current billing period into {wifi download, wifi upload, mobile
	 * download, mobile upload}. With billingCycleDay 15, on day 10 it adds days 15 and later of
	 * the previous month to days 1 to 10 of this month; on day 20 it adds days 15 to 20 of this
	 * month.
	 */
	public float [] getMonthlyTotalNetworkTraffic(int billingCycleDay){
		float traffic[]=new float[4];
		traffic[0]=0;
		traffic[1]=0;
		traffic[2]=0;
		traffic[3]=0;
		
		// Out-of-range values fall back to 1, which makes the period the calendar month.
		if(billingCycleDay<1 || billingCycleDay>31)
			billingCycleDay=1;
		
        Calendar calendar=Calendar.getInstance();
    	int year=calendar.get(Calendar.YEAR);
    	int month=calendar.get(Calendar.MONTH)+1;
    	int day=calendar.get(Calendar.DAY_OF_MONTH);
    	
    	String selection;
    	// Today is before the billing day, so the period began in the previous month.
    	if(day<billingCycleDay){
    		int previousMonth,previousYear;
    		// January's previous month is December of the year before.
    		if(month==1){
    			previousMonth=12;
        		previousYear=year-1;
    		}
    		else{
    			previousMonth=month-1;
        		previousYear=year;
    		}	
        	selection="("+
    				TABLE_NETWORK_COLUMN_DAY+">='"+billingCycleDay+"' AND "+
	    			TABLE_NETWORK_COLUMN_MONTH+"=='"+previousMonth+"' AND "+
	    			TABLE_NETWORK_COLUMN_YEAR+"=='"+previousYear+"'"+
	    			") OR ("+
					TABLE_NETWORK_COLUMN_DAY+"<='"+day+"' AND "+
	    			TABLE_NETWORK_COLUMN_MONTH+"=='"+month+"' AND "+
	    			TABLE_NETWORK_COLUMN_YEAR+"=='"+year+"'"+
	    			")";
    	}
    	else{
    		// On or after the billing day the whole period lies in the current month.
    		selection="("+
    				TABLE_NETWORK_COLUMN_DAY+">='"+billingCycleDay+"' AND "+
					TABLE_NETWORK_COLUMN_DAY+"<='"+day+"'"+
					") AND "+
					TABLE_NETWORK_COLUMN_MONTH+"=='"+month+"' AND "+
	    			TABLE_NETWORK_COLUMN_YEAR+"=='"+year+"'";
    	}
    	
    	// An aggregate query without GROUP BY always yields exactly one row, so getCount is 1 even
    	// when no day matches; in that case the sums are NULL.
    	String sql="SELECT"+
    				" SUM("+TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD+")"+
    					" as wifi_tot_monthly_download, "+
    				"SUM("+TABLE_NETWORK_COLUMN_WIFI_UPLOAD+")"+
    					" as wifi_tot_monthly_upload, "+
    				"SUM("+TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD+")"+
    					" as mobile_tot_monthly_download, "+
    				"SUM("+TABLE_NETWORK_COLUMN_MOBILE_UPLOAD+")"+
    					" as mobile_tot_monthly_upload"+
    				" FROM "+TABLE_NETWORK_NAME+" WHERE "+
    				selection;
    	
        synchronized (lock) {
			openReadOnly();
			Cursor c=database.rawQuery(sql, null);

			if(c.getCount()>0){
	        	c.moveToFirst();
				traffic[0]=c.getFloat(0);
				traffic[1]=c.getFloat(1);
				traffic[2]=c.getFloat(2);
				traffic[3]=c.getFloat(3);
	        }
	        
			c.close();
	        close();
		}

		return traffic;
	}
	
	/**
	 * Lists apps with traffic in the period that contains today, one NetworkItem per uid, ordered
	 * by download plus upload from highest to lowest. Packages that share a uid are merged, with
	 * their package names and app names joined by ", ". The download, upload and date columns are
	 * bare columns in a grouped query, so SQLite takes them from one row of each group rather than
	 * summing them.
	 */
	public List<NetworkItem> getAppsList(int kind){
		List<NetworkItem> appsList=new ArrayList<NetworkItem>();
		
        Calendar calendar=Calendar.getInstance();
    	int year=calendar.get(Calendar.YEAR);
    	int month=calendar.get(Calendar.MONTH)+1;
    	int day=calendar.get(Calendar.DAY_OF_MONTH);
    	
    	String sql;
    	switch(kind){
    	
    	// The monthly case checks the stamp's calendar month and year, not the billing cycle used
    	// by getMonthlyTotalNetworkTraffic.
    	case STATS_MONTHLY:
    		sql="SELECT "+
			TABLE_APP_COLUMN_UID+", "+
			"group_concat("+TABLE_APP_COLUMN_PACKAGE+", \", \"), "+
			"group_concat("+TABLE_APP_COLUMN_NAME+", \", \"), "+
			TABLE_APP_COLUMN_MONTHLY_DOWNLOAD+" AS download, "+
			TABLE_APP_COLUMN_MONTHLY_UPLOAD+" AS upload"+
			" FROM "+TABLE_APP_NAME+
			" GROUP BY "+TABLE_APP_COLUMN_UID+
			" HAVING (download > '0' OR upload > '0') AND ("+
			TABLE_APP_COLUMN_MONTH+"='"+month+"' AND "+
			TABLE_APP_COLUMN_YEAR+"='"+year+"')"+
			" ORDER BY (download + upload) DESC";
    		break;
    	
    	case STATS_YEARLY:
    		sql="SELECT "+
			TABLE_APP_COLUMN_UID+", "+
			"group_concat("+TABLE_APP_COLUMN_PACKAGE+", \", \"), "+
			"group_concat("+TABLE_APP_COLUMN_NAME+", \", \"), "+
			TABLE_APP_COLUMN_YEARLY_DOWNLOAD+" AS download, "+
			TABLE_APP_COLUMN_YEARLY_UPLOAD+" AS upload"+
			" FROM "+TABLE_APP_NAME+
			" GROUP BY "+TABLE_APP_COLUMN_UID+
			" HAVING (download > '0' OR upload > '0') AND ("+
				TABLE_APP_COLUMN_YEAR+"='"+year+"')"+
			" ORDER BY (download + upload) DESC";
    		break;
    		
    	case STATS_DAILY:
    	// STATS_DAILY and any unknown kind share this query, which requires the stamp to be
    	// today's full date.
    	default:
    		sql="SELECT "+
			TABLE_APP_COLUMN_UID+", "+
			"group_concat("+TABLE_APP_COLUMN_PACKAGE+", \", \"), "+
			"group_concat("+TABLE_APP_COLUMN_NAME+", \", \"), "+
			TABLE_APP_COLUMN_DAILY_DOWNLOAD+" AS download, "+
			TABLE_APP_COLUMN_DAILY_UPLOAD+" AS upload"+
			" FROM "+TABLE_APP_NAME+
			" GROUP BY "+TABLE_APP_COLUMN_UID+
			" HAVING (download > '0' OR upload > '0') AND ("+
				TABLE_APP_COLUMN_DAY+"='"+day+"' AND "+
				TABLE_APP_COLUMN_MONTH+"='"+month+"' AND "+
				TABLE_APP_COLUMN_YEAR+"='"+year+"')"+
			" ORDER BY (download + upload) DESC";
    	
    	}
			
        synchronized (lock) {
			open();
			Cursor c=database.rawQuery(sql, null);

	        if(c.getCount()>0){
	        	c.moveToFirst();
	        	while(!c.isAfterLast()){
	        		int uid=c.getInt(0);
	        		String packageNames=c.getString(1);
	        		String name=c.getString(2);
	        		// Each item carries one combined figure, download plus upload.
	        		float traffic=c.getFloat(3)+c.getFloat(4);
	        		
	        		NetworkItem networkItem=new NetworkItem(
	        			context,
	        			uid,
	        			packageNames,
	        			name,
	        			traffic
	        		);
	        			
	        		appsList.add(networkItem);
	        		c.moveToNext();
	        	}
	        }
	        
	        c.close();
	        close();
		}
		
		return appsList;
	}

	/**
	 * Returns the app's stored daily download plus upload, or 0 when there is no row, both figures
	 * are 0, or the row's stamped day of month is not today's.
	 */
	public float getAppDailyNetworkTraffic(String packageName){
		String columns[]={
			TABLE_APP_COLUMN_DAY,
    		TABLE_APP_COLUMN_DAILY_DOWNLOAD,
    		TABLE_APP_COLUMN_DAILY_UPLOAD,
    	};
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String selectionArgs[]={packageName.toLowerCase()};

        float dailyDownload,dailyUpload;
		int appDay=0;

		synchronized (lock){
			open();
	        Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        if(c.getCount()>0){
				c.moveToFirst();
				appDay=c.getInt(0);
				dailyDownload=c.getFloat(1);
				dailyUpload=c.getFloat(2);
	        }
	        else{
	        	dailyDownload=0;
	        	dailyUpload=0;
	        }
	        
	        c.close();
	        close();
		}
		

        // Skips the calendar check when there is nothing to report.
        if(dailyDownload==0 && dailyUpload==0)
        	return 0;
        
		Calendar calendar=Calendar.getInstance();
    	int currentDay=calendar.get(Calendar.DAY_OF_MONTH);
    	if(currentDay==appDay){
    		return dailyDownload+dailyUpload;
    	}
    	else{
    		return 0;
    	}
	}
	
	/**
	 * Returns the stored monthly download plus upload when the row's stamped month equals the
	 * current month, otherwise 0; no row also gives 0.
	 */
	public float getAppMonthlyNetworkTraffic(String packageName){
		String columns[]={
			TABLE_APP_COLUMN_MONTH,
    		TABLE_APP_COLUMN_MONTHLY_DOWNLOAD,
    		TABLE_APP_COLUMN_MONTHLY_UPLOAD,
    	};
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String selectionArgs[]={packageName.toLowerCase()};

        float monthlyDownload,monthlyUpload;
		int appMonth=0;

		synchronized (lock){
			open();
	        Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        if(c.getCount()>0){
				c.moveToFirst();
				appMonth=c.getInt(0);
				monthlyDownload=c.getFloat(1);
				monthlyUpload=c.getFloat(2);
	        }
	        else{
	        	monthlyDownload=0;
	        	monthlyUpload=0;
	        }
	        
	        c.close();
	        close();
		}
		

        if(monthlyDownload==0 && monthlyUpload==0)
        	return 0;
        
		Calendar calendar=Calendar.getInstance();
    	// Calendar.MONTH is 0-based, so 1 is added to compare with the stored 1 to 12 month.
    	int currentMonth=calendar.get(Calendar.MONTH)+1;
    	if(currentMonth==appMonth){
    		return monthlyDownload+monthlyUpload;
    	}
    	else{
    		return 0;
    	}
	}
	
	/**
	 * Returns the stored yearly download plus upload when the row's stamped year is the current
	 * year, otherwise 0; no row also gives 0.
	 */
	public float getAppYearlyNetworkTraffic(String packageName){
		String columns[]={
			TABLE_APP_COLUMN_YEAR,
    		TABLE_APP_COLUMN_YEARLY_DOWNLOAD,
    		TABLE_APP_COLUMN_YEARLY_UPLOAD,
    	};
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String selectionArgs[]={packageName.toLowerCase()};

        float yearlyDownload,yearlyUpload;
		int appYear=0;

		synchronized (lock){
			open();
	        Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        if(c.getCount()>0){
				c.moveToFirst();
				appYear=c.getInt(0);
				yearlyDownload=c.getFloat(1);
				yearlyUpload=c.getFloat(2);
	        }
	        else{
	        	yearlyDownload=0;
	        	yearlyUpload=0;
	        }
	        
	        c.close();
	        close();
		}
		

        if(yearlyDownload==0 && yearlyUpload==0)
        	return 0;
        
		Calendar calendar=Calendar.getInstance();
    	int currentYear=calendar.get(Calendar.YEAR);
    	if(currentYear==appYear){
    		return yearlyDownload+yearlyUpload;
    	}
    	else{
    		return 0;
    	}
	}

	/**
	 * Returns six values for one package, each pair kept only when the row's stamp lies in the
	 * same day, month or year as now; a missing row gives six zeros.
	 */
	public float [] getAppNetworkTraffic(String packageName){
		String columns[]={
				TABLE_APP_COLUMN_DAY,
        		TABLE_APP_COLUMN_MONTH,
        		TABLE_APP_COLUMN_YEAR, 
        		TABLE_APP_COLUMN_DAILY_DOWNLOAD, 
        		TABLE_APP_COLUMN_DAILY_UPLOAD,
        		TABLE_APP_COLUMN_MONTHLY_DOWNLOAD, 
        		TABLE_APP_COLUMN_MONTHLY_UPLOAD,
        		TABLE_APP_COLUMN_YEARLY_DOWNLOAD,
        		TABLE_APP_COLUMN_YEARLY_UPLOAD,
        };
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String selectionArgs[]={packageName.toLowerCase()};
        
        float dailyDownload,dailyUpload,monthlyDownload,monthlyUpload,yearlyDownload,yearlyUpload;
		int appDay=0, appMonth=0, appYear=0;
		synchronized (lock){
			open();
			Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
			
	        if(c.getCount()>0){
				c.moveToFirst();
				appDay=c.getInt(0);
				appMonth=c.getInt(1);
				appYear=c.getInt(2);
				dailyDownload=c.getFloat(3);
				dailyUpload=c.getFloat(4);
				monthlyDownload=c.getFloat(5);
				monthlyUpload=c.getFloat(6);
				yearlyDownload=c.getFloat(7);
				yearlyUpload=c.getFloat(8);
	        }
	        else{
	        	dailyDownload=0;
	        	dailyUpload=0;
	        	monthlyDownload=0;
	        	monthlyUpload=0;
	        	yearlyDownload=0;
	        	yearlyUpload=0;
	        	
	        }
	        
	        c.close();
	        close();

		}

		// ordine: giornaliero, mensile, annuale (download, upload)
		float [] traffic=new float[6];
		traffic[0]=0;
		traffic[1]=0;
		traffic[2]=0;
		traffic[3]=0;
		traffic[4]=0;
		traffic[5]=0;
		
        // All six stored values are 0, either because there is no row or because no traffic was
        // recorded, so the date checks are skipped.
        if(dailyDownload==0 && dailyUpload==0 &&
        		monthlyDownload==0 && monthlyUpload==0 &&
        		yearlyDownload==0 && yearlyUpload==0){
        	return traffic;	// NO TRAFFIC
        }
        
		Calendar calendar=Calendar.getInstance();
    	int day=calendar.get(Calendar.DAY_OF_MONTH);
    	int month=calendar.get(Calendar.MONTH)+1;
    	int year=calendar.get(Calendar.YEAR);
    	
    	// The checks run from narrowest to widest: same date keeps all three pairs, same month and
    	// year keeps monthly and yearly, same year keeps only yearly, and an older stamp keeps
    	// none.
    	if(day==appDay && month == appMonth && year == appYear){
    		traffic[0]=dailyDownload;
    		traffic[1]=dailyUpload;
    		traffic[2]=monthlyDownload;
    		traffic[3]=monthlyUpload;
    		traffic[4]=yearlyDownload;
    		traffic[5]=yearlyUpload;
    	}
    	else if(month == appMonth && year == appYear){
    		traffic[0]=0;
    		traffic[1]=0;
    		traffic[2]=monthlyDownload;
    		traffic[3]=monthlyUpload;
    		traffic[4]=yearlyDownload;
    		traffic[5]=yearlyUpload;
    	}
    	else if(year == appYear){
    		traffic[0]=0;
    		traffic[1]=0;
    		traffic[2]=0;
    		traffic[3]=0;
    		traffic[4]=yearlyDownload;
    		traffic[5]=yearlyUpload;
    	}
    	
    	else{
    		traffic[0]=0;
    		traffic[1]=0;
    		traffic[2]=0;
    		traffic[3]=0;
    		traffic[4]=0;
    		traffic[5]=0;
    	}
		
		return traffic;
	}

	/**
	 * True when the Apps row is flagged 1 or when Whitelist.contains reports the package, so a
	 * package with no row can still be whitelisted.
	 */
	public boolean isWhitelisted(String packageName){
		packageName=packageName.toLowerCase();
		String columns[]={
    		TABLE_APP_COLUMN_PACKAGE,
    	};
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=? AND "+TABLE_APP_COLUMN_WHITELIST+"='1'";
        String selectionArgs[]={packageName};
        boolean result;
        synchronized (lock){
        	open();
	        Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        
	        // Whitelist.contains is consulted even when the database already matched, since ||
	        // only short-circuits after a true left side.
	        if(c.getCount()>0 || 
	        	Whitelist.contains(context,packageName.toLowerCase()))
	        	result=true;
	        else
	        	result=false;
	        
	        c.close();
	        close();
        }
        
        return result;
	}

	/**
	 * The database path also needs the lowercased name to equal the stored name in any case, while
	 * the Whitelist path checks the package only.
	 */
	public boolean isWhitelisted(String packageName,String name){
		packageName=packageName.toLowerCase();
		name=name.toLowerCase();
		String columns[]={
    		TABLE_APP_COLUMN_PACKAGE,
    	};
        String selection=
    		"LOWER("+TABLE_APP_COLUMN_PACKAGE+")=? AND "+
    		"LOWER("+TABLE_APP_COLUMN_NAME+")=? AND "+
    		TABLE_APP_COLUMN_WHITELIST+"='1'";
        String selectionArgs[]={packageName, name};
        boolean result;
        synchronized (lock){
        	open();
	        Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        
	        if(c.getCount()>0 || 
	        	Whitelist.contains(context,packageName))
	        	result=true;
	        else
	        	result=false;
	        
	        c.close();
	        close();
        }
        
        return result;
	}
	
	/**
	 * Sets the flag on existing rows only; a package that was never added is left without a row
	 * and this has no effect.
	 */
	public void addToWhitelist(String packageName){
		ContentValues args = new ContentValues();
		args.put(TABLE_APP_COLUMN_WHITELIST, 1);
		
		String packageNameWhere="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
		String whereArgs[]={packageName.toLowerCase()};
        synchronized (lock){
        	open();
			database.update(TABLE_APP_NAME, args, packageNameWhere, whereArgs);
			close();
        }
	}
	
	/**
	 * True only when a row for the package has its sent flag set to 1; no row gives false.
	 */
	public boolean hasBeenAlreadySent(String packageName){
		packageName=packageName.toLowerCase();
		String columns[]={
    		TABLE_APP_COLUMN_PACKAGE,
    	};
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=? AND "+TABLE_APP_COLUMN_SENT+"=1";
        String selectionArgs[]={packageName};
        boolean result;
        synchronized (lock){
        	open();
	        Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
	        
	        if(c.getCount()>0)
	        	result=true;
	        else
	        	result=false;
	        
	        c.close();
	        close();
        }
        
        return result;
	}

	/**
	 * Like addToWhitelist, this changes an existing row and creates none.
	 */
	public void setAppSent(String packageName){
		ContentValues args = new ContentValues();
		args.put(TABLE_APP_COLUMN_SENT, 1);
		
		String packageNameWhere="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
		String whereArgs[]={packageName.toLowerCase()};
        synchronized (lock){
        	open();
			database.update(TABLE_APP_NAME, args, packageNameWhere, whereArgs);
			close();
        }
	}

	/**
	 * Packages with a null or empty name are skipped, as in the three-argument form.
	 */
	public void add(App app){
		String packageName=app.getPackageName();
	
		if(packageName!=null && !packageName.equals("")){
			add(packageName,app.getName(),app.getUID());
		}
	}
	
	/**
	 * Inserts a zeroed row for the package; with CONFLICT_IGNORE an existing row keeps its totals
	 * and flags. The stamp 0/0/0 and zero last readings make the first updateAppNetworkTraffic
	 * call treat its whole reading as new traffic, so a first reading of 5000 gives daily, monthly
	 * and yearly totals of 5000.
	 */
	public void add(String packageName, String name, int uid){
		 if(packageName!=null && !packageName.equals("")){
				 ContentValues args = new ContentValues();
				 args.put(TABLE_APP_COLUMN_PACKAGE, packageName);
				 args.put(TABLE_APP_COLUMN_NAME, name);
				 args.put(TABLE_APP_COLUMN_UID, uid);
				 
				 args.put(TABLE_APP_COLUMN_LAST_CURRENT_TOT_DOWNLOAD, 0);
				 args.put(TABLE_APP_COLUMN_LAST_CURRENT_TOT_UPLOAD, 0);
				 args.put(TABLE_APP_COLUMN_DAILY_DOWNLOAD, 0);
				 args.put(TABLE_APP_COLUMN_DAILY_UPLOAD, 0);
				 args.put(TABLE_APP_COLUMN_MONTHLY_DOWNLOAD, 0);
				 args.put(TABLE_APP_COLUMN_MONTHLY_UPLOAD, 0);
				 args.put(TABLE_APP_COLUMN_YEARLY_DOWNLOAD, 0);
				 args.put(TABLE_APP_COLUMN_YEARLY_UPLOAD, 0);
				 args.put(TABLE_APP_COLUMN_DAY, 0);
				 args.put(TABLE_APP_COLUMN_MONTH, 0);
				 args.put(TABLE_APP_COLUMN_YEAR, 0);
				 
				 // The whitelist flag is taken from Whitelist at insert time; onUpgrade,
				 // addToWhitelist and the two isWhitelisted methods cover later changes.
				 if(Whitelist.contains(context, packageName))
					 args.put(TABLE_APP_COLUMN_WHITELIST, 1);
				 else
					 args.put(TABLE_APP_COLUMN_WHITELIST, 0);
				 
				 args.put(TABLE_APP_COLUMN_SENT, 0);
				 
	             synchronized (lock){	            	 
	            	 open();
        	 	 
	            	 database.insertWithOnConflict(TABLE_APP_NAME, null,
			                 args, SQLiteDatabase.CONFLICT_IGNORE);
	            	 
	            	 close();
	             }
		 }
	}
	
	/**
	 * Folds the current device counters into today's Network row. Index 0 to 3 of the reading are
	 * wifi download, wifi upload, mobile download and mobile upload, in the order of the columns.
	 * A day with no row gets one with its bases set to the reading and zero figures, a reading
	 * below a base triggers rebasing, and otherwise each figure is recomputed from its bases.
	 */
	public void updateTotalNetworkTraffic(){
		float []currentTraffic=NetworkUtility.getCurrentTotalTraffic();

		Calendar calendar=Calendar.getInstance();
    	int year=calendar.get(Calendar.YEAR);
    	int month=calendar.get(Calendar.MONTH)+1;
    	int day=calendar.get(Calendar.DAY_OF_MONTH);

    	String columns[]={
    			TABLE_NETWORK_COLUMN_ID,
        		TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_DOWNLOAD,
        		TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_DOWNLOAD,
        		TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD,
        		TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_UPLOAD,
        		TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_UPLOAD,
        		TABLE_NETWORK_COLUMN_WIFI_UPLOAD,
        		TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_DOWNLOAD,
        		TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_DOWNLOAD,
        		TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD,
        		TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_UPLOAD,
        		TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_UPLOAD,
        		TABLE_NETWORK_COLUMN_MOBILE_UPLOAD,
    	};
        String selection=TABLE_NETWORK_COLUMN_DAY+"='"+day+"' AND "+
        				TABLE_NETWORK_COLUMN_MONTH+"='"+month+"' AND "+
        				TABLE_NETWORK_COLUMN_YEAR+"='"+year+"'";
        

        synchronized (lock) {
			open();
			Cursor c=database.query(TABLE_NETWORK_NAME, columns, selection, null, null, null, null);        
	        
	        if(c.getCount()>0){
	        	c.moveToFirst();
	        	// The rowid is read as an int and widened, then used only to build the update's
	        	// WHERE clause.
	        	long id=c.getInt(0);
	        	float baseTotWifiDownload=c.getFloat(1);
	        	float baseDailyWifiDownload=c.getFloat(2);
	        	float wifiDownload=c.getFloat(3);
	        	float baseTotWifiUpload=c.getFloat(4);
	        	float baseDailyWifiUpload=c.getFloat(5);
	        	float wifiUpload=c.getFloat(6);
	        	float baseTotMobileDownload=c.getFloat(7);
	        	float baseDailyMobileDownload=c.getFloat(8);
	        	float mobileDownload=c.getFloat(9);
	        	float baseTotMobileUpload=c.getFloat(10);
	        	float baseDailyMobileUpload=c.getFloat(11);
	        	float mobileUpload=c.getFloat(12);

				// The cursor is closed before the update that follows, and in the else branch
				// before the insert.
				c.close();

	        	// Any one counter below its base triggers rebasing, and then all four are rebased
	        	// together.
	        	if(currentTraffic[0]<baseTotWifiDownload || 
	        		currentTraffic[1]<baseTotWifiUpload ||
	    			currentTraffic[2]<baseTotMobileDownload ||
	    			currentTraffic[3]<baseTotMobileUpload){	// c'è stato il reboot

		            // Example: with a figure of 300 so far and a new reading of 50, the daily base
		            // becomes 350, the total base becomes 50 and the figure becomes 350, so a later
		            // reading of 80 gives 350 + 80 - 50 = 380.
		            baseDailyWifiDownload=wifiDownload+currentTraffic[0];
		            baseTotWifiDownload=currentTraffic[0];
		            wifiDownload+=currentTraffic[0];
		            baseDailyWifiUpload=wifiUpload+currentTraffic[1];
		            baseTotWifiUpload=currentTraffic[1];
		            wifiUpload+=currentTraffic[1];
		            baseDailyMobileDownload=mobileDownload+currentTraffic[2];
		            baseTotMobileDownload=currentTraffic[2];
		            mobileDownload+=currentTraffic[2];
		            baseDailyMobileUpload=mobileUpload+currentTraffic[3];
		            baseTotMobileUpload=currentTraffic[3];
		            mobileUpload+=currentTraffic[3];
		            
                    ContentValues args = new ContentValues();
		            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_DOWNLOAD, baseDailyWifiDownload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_DOWNLOAD, baseTotWifiDownload);
		            args.put(TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD, wifiDownload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_UPLOAD, baseDailyWifiUpload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_UPLOAD, baseTotWifiUpload);
		            args.put(TABLE_NETWORK_COLUMN_WIFI_UPLOAD, wifiUpload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_DOWNLOAD, baseDailyMobileDownload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_DOWNLOAD, baseTotMobileDownload);
		            args.put(TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD, mobileDownload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_UPLOAD, baseDailyMobileUpload);
		            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_UPLOAD, baseTotMobileUpload);
		            args.put(TABLE_NETWORK_COLUMN_MOBILE_UPLOAD, mobileUpload);
		            
                    // Updates by rowid, so only today's row changes.
                    String dayWhere=TABLE_NETWORK_COLUMN_ID+"='"+id+"'";
                    database.update(TABLE_NETWORK_NAME, args, dayWhere, null);
	        	
                    
	        	}
	        	else{
		            // Normal path: the banked figure plus traffic since the base. With base_daily
		            // 0, base_tot 1000 and a reading of 1600, the figure becomes 600.
		            wifiDownload=baseDailyWifiDownload+currentTraffic[0]-baseTotWifiDownload;
		            wifiUpload=baseDailyWifiUpload+currentTraffic[1]-baseTotWifiUpload;
		            mobileDownload=baseDailyMobileDownload+currentTraffic[2]-baseTotMobileDownload;
		            mobileUpload=baseDailyMobileUpload+currentTraffic[3]-baseTotMobileUpload;
		            
		            ContentValues args = new ContentValues();
		            args.put(TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD, wifiDownload);
		            args.put(TABLE_NETWORK_COLUMN_WIFI_UPLOAD, wifiUpload);
		            args.put(TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD, mobileDownload);
		            args.put(TABLE_NETWORK_COLUMN_MOBILE_UPLOAD, mobileUpload);
		
		            String dayWhere=TABLE_NETWORK_COLUMN_ID+"='"+id+"'";
		            // A failed update here is logged and ignored, leaving the row at its previous
		            // figures until the next call; the rebasing update above has no such handler.
		            try{
		            	database.update(TABLE_NETWORK_NAME, args, dayWhere, null);
		            }
		            catch (Throwable e) {
		            	Log.d(TAG, "DB update error");
					}
	        	}
	        	
	        }
	        else{
				c.close();

				// The first reading of a day becomes its base_tot, so the day starts from zero and
				// only traffic after this reading is counted.
				ContentValues args = new ContentValues();
	            args.put(TABLE_NETWORK_COLUMN_DAY, day);
	            args.put(TABLE_NETWORK_COLUMN_MONTH, month);
	            args.put(TABLE_NETWORK_COLUMN_YEAR, year);
	            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_DOWNLOAD, currentTraffic[0]);
	            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_DOWNLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_WIFI_DOWNLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_WIFI_UPLOAD, currentTraffic[1]);
	            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_WIFI_UPLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_WIFI_UPLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_DOWNLOAD, currentTraffic[2]);
	            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_DOWNLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_MOBILE_DOWNLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_BASE_TOT_MOBILE_UPLOAD, currentTraffic[3]);
	            args.put(TABLE_NETWORK_COLUMN_BASE_DAILY_MOBILE_UPLOAD, 0);
	            args.put(TABLE_NETWORK_COLUMN_MOBILE_UPLOAD, 0);
	
	            database.insert(TABLE_NETWORK_NAME, null, args);
	            
	            // Pruning runs only when a new day's row is inserted, while the lock and the
	            // writable connection are still held.
	            deleteOldEntries(month);
	        }
	        
	        // Matches the open() at the start, on all three paths.
	        close();
		}
	}

	/**
	 * Folds one app's counter reading into its daily, monthly and yearly totals and returns the
	 * new daily {download, upload}. currentTraffic holds the app's cumulative {download, upload};
	 * billingCycleDay is the day of month that begins each billing period, in which the monthly totals restart. No row is created here, so the
	 * app must first be added with add().
	 */
	public float [] updateAppNetworkTraffic(String packageName, long uid, float currentTraffic[], int billingCycleDay){

		String columns[]={
			TABLE_APP_COLUMN_LAST_CURRENT_TOT_DOWNLOAD,
			TABLE_APP_COLUMN_LAST_CURRENT_TOT_UPLOAD, 
    		TABLE_APP_COLUMN_DAY,
    		TABLE_APP_COLUMN_MONTH,
    		TABLE_APP_COLUMN_YEAR,
    		TABLE_APP_COLUMN_DAILY_DOWNLOAD,
    		TABLE_APP_COLUMN_DAILY_UPLOAD,
    		TABLE_APP_COLUMN_MONTHLY_DOWNLOAD, 
    		TABLE_APP_COLUMN_MONTHLY_UPLOAD,
    		TABLE_APP_COLUMN_YEARLY_DOWNLOAD,
    		TABLE_APP_COLUMN_YEARLY_UPLOAD,
    	};
        String selection="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String selectionArgs[]={packageName.toLowerCase()};

        float lastCurrentTotalDownload, lastCurrentTotalUpload, 
    		dailyDownload, dailyUpload, 
    		monthlyDownload, monthlyUpload, 
    		yearlyDownload, yearlyUpload, 
    		deltaDownload, deltaUpload;
		boolean recordFound;
		int appDay, appMonth, appYear;

		synchronized (lock){
			// The lock is released between this read and the write below, with a read-only
			// connection here and a writable one for the update.
			openReadOnly();
			Cursor c=database.query(TABLE_APP_NAME, columns, selection, selectionArgs, null, null, null);
			
	        if(c.getCount()>0){
				recordFound=true;

				c.moveToFirst();
				lastCurrentTotalDownload=c.getFloat(0);
				lastCurrentTotalUpload=c.getFloat(1);
				appDay=c.getInt(2);
				appMonth=c.getInt(3);
				appYear=c.getInt(4);
				dailyDownload=c.getFloat(5);
				dailyUpload=c.getFloat(6);
				monthlyDownload=c.getFloat(7);
				monthlyUpload=c.getFloat(8);
				yearlyDownload=c.getFloat(9);
				yearlyUpload=c.getFloat(10);
	        }
	        else{
	        	recordFound=false;
	        	lastCurrentTotalDownload=0;
	        	lastCurrentTotalUpload=0;
	        	appDay=0;
	        	appMonth=0;
	        	appYear=0;
	        	dailyDownload=0;
	        	dailyUpload=0;
	        	monthlyDownload=0;
	        	monthlyUpload=0;
	        	yearlyDownload=0;
	        	yearlyUpload=0;
	        	
	        }
	        
	        c.close();
	        close();

		}
		
        if(!recordFound){	// record non trovato: dichiaro indisponibili i dati del traffico di questa app
        	return new float[] {0,0};
        }
        
        // Either counter below its last reading is taken as a counter reset, and then the full
        // reading counts as new traffic. With a last reading of 5000 and a new one of 300, the
        // delta is 300 rather than a negative value.
        if(currentTraffic[0]<lastCurrentTotalDownload ||
        	currentTraffic[1]<lastCurrentTotalUpload){	// c'è stato un reboot
        	deltaDownload=currentTraffic[0];
        	deltaUpload=currentTraffic[1];
        }
        else{
            deltaDownload=currentTraffic[0]-lastCurrentTotalDownload;
            deltaUpload=currentTraffic[1]-lastCurrentTotalUpload;
        }

		Calendar calendar=Calendar.getInstance();
    	int day=calendar.get(Calendar.DAY_OF_MONTH);
    	int month=calendar.get(Calendar.MONTH)+1;
    	int year=calendar.get(Calendar.YEAR);
    	
    	// Same stamp date as today, so the delta is added to all three periods.
    	if(day==appDay && month == appMonth && year == appYear){
    		dailyDownload+=deltaDownload;
    		monthlyDownload+=deltaDownload;
    		yearlyDownload+=deltaDownload;
    		
    		monthlyUpload+=deltaUpload;
    		yearlyUpload+=deltaUpload;
    		dailyUpload+=deltaUpload;
    	}
    	else{
        	// A different year restarts the yearly totals; the zero year stored by add() always
        	// takes this branch.
        	if(year != appYear){	// è cambiato l'anno
        		yearlyDownload=deltaDownload;
            	yearlyUpload=deltaUpload;
        	}
        	else{
        		yearlyDownload+=deltaDownload;
            	yearlyUpload+=deltaUpload;
        	}

        	
        	// The monthly totals restart on the first update of the billing period, which began on
        	// billingCycleDay of this month or, before that day, of the month before, as
        	// getMonthlyTotalNetworkTraffic counts it. With billingCycleDay 15, an update on the 15th or a later
        	// day that follows one on the 14th resets them, and a second update on the 15th adds to them.
        	int periodStart=(day>=billingCycleDay)? year*10000+month*100+billingCycleDay :
        			(month==1)? (year-1)*10000+1200+billingCycleDay : year*10000+(month-1)*100+billingCycleDay;
        	// Packing a date as year*10000+month*100+day makes numeric order follow date order, so
        	// day 14 of month 3 packs to a smaller number than day 15 of month 3; the zero stamp
        	// from add() packs to 0 and is below any period start.
        	if(appYear*10000+appMonth*100+appDay<periodStart){		// è iniziato un nuovo periodo: si azzera il mensile
            	monthlyDownload=deltaDownload;
            	monthlyUpload=deltaUpload;
        	}
        	else{
        		monthlyDownload+=deltaDownload;
            	monthlyUpload+=deltaUpload;
        	}
        	
        	// Reached only on a different date from the stamp, so the daily totals restart at this
        	// delta.
        	dailyDownload=deltaDownload;
        	dailyUpload=deltaUpload;
    	}

		ContentValues args = new ContentValues();
		// The uid is rewritten on every update, so a package's row follows the uid the caller
		// passes.
		args.put(TABLE_APP_COLUMN_UID,uid);
		// The raw readings are stored so that the next call's delta is measured from them.
		args.put(TABLE_APP_COLUMN_LAST_CURRENT_TOT_DOWNLOAD,currentTraffic[0]);
		args.put(TABLE_APP_COLUMN_LAST_CURRENT_TOT_UPLOAD,currentTraffic[1]);
		args.put(TABLE_APP_COLUMN_DAY,day);
		args.put(TABLE_APP_COLUMN_MONTH,month);
		args.put(TABLE_APP_COLUMN_YEAR,year);
		args.put(TABLE_APP_COLUMN_DAILY_DOWNLOAD,dailyDownload);
		args.put(TABLE_APP_COLUMN_DAILY_UPLOAD,dailyUpload);
		args.put(TABLE_APP_COLUMN_MONTHLY_DOWNLOAD,monthlyDownload);
		args.put(TABLE_APP_COLUMN_MONTHLY_UPLOAD,monthlyUpload);
		args.put(TABLE_APP_COLUMN_YEARLY_DOWNLOAD,yearlyDownload);
		args.put(TABLE_APP_COLUMN_YEARLY_UPLOAD,yearlyUpload);

		synchronized (lock){
			open();
			// Reuses the case-insensitive selection from the read, so it updates the same row or
			// rows.
			database.update(TABLE_APP_NAME, args, selection, selectionArgs);
			close();
		}
		
		// Returns the new daily totals, which on a different date than the stamp equal this call's
		// delta.
		return new float[] {dailyDownload,dailyUpload};
	}

	/**
	 * Deletes every Apps row whose package matches in any case; Network rows are unaffected.
	 */
	public void removeApp(String packageName) {
        String packageNameWhere="LOWER("+TABLE_APP_COLUMN_PACKAGE+")=?";
        String whereArgs[]={packageName.toLowerCase()};

        synchronized (lock){
        	open();
        	database.delete(TABLE_APP_NAME, packageNameWhere, whereArgs);
            close();
        }
	}
	
	/**
	 * Keeps only Network rows whose month is the given month or the month before and deletes all
	 * others, whatever their year. The caller must hold lock with a writable connection open. For
	 * month 1 the kept months are 1 and 12, which covers the previous-month rows that
	 * getMonthlyTotalNetworkTraffic can read.
	 */
	private void deleteOldEntries(int month){
		int lastMonth=0;
		
		if(month>1)
			lastMonth=month-1;
		else
			lastMonth=12;
		
		String where=TABLE_NETWORK_COLUMN_MONTH+"<>'"+month+"' AND "+
						TABLE_NETWORK_COLUMN_MONTH+"<>'"+lastMonth+"'";
		
		database.delete(TABLE_NETWORK_NAME, where, null);
	}
	
	/**
	 * Requests a new connection only when none is held; a nested call reuses whatever the outer
	 * call opened and just raises the count.
	 */
	private void openReadOnly(){
        if(openConnections==0 || database==null){
        	database = dbHelper.getReadableDatabase();
        }
        openConnections++;
	}
    
	/**
	 * Same reference counting as openReadOnly, but a connection obtained here comes from
	 * getWritableDatabase.
	 */
	private void open(){
        if(openConnections==0 || database==null){
        	database = dbHelper.getWritableDatabase();
        }
        openConnections++;
	}
   
	/**
	 * Releases the helper only on the last outstanding close(), and decrements the count on every
	 * call, so each open() or openReadOnly() must be matched by exactly one close().
	 */
	private void close(){
        if(openConnections==1 && database!=null){
        	dbHelper.close();
        	database=null;
        }
        openConnections--;
	}

}
