package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stands in for the browser's history provider (content://com.android.chrome.browser/history) that
 * the app's WebFilterService watches and reads: a table of visits with the url and date columns,
 * kept in an in-memory SQLite database. A test registers it under Robolectric with
 * Robolectric.setupContentProvider(BrowserHistoryProvider.class, BrowserHistoryProvider.AUTHORITY)
 * and records a visit with insert, which notifies the history's observers as a browser does.
 */
public class BrowserHistoryProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.chrome.browser";
    public static final Uri HISTORY = Uri.parse("content://" + AUTHORITY + "/history");

    private SQLiteDatabase db;
    private long lastDate;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, url TEXT, date INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("history", projection, TextUtils.isEmpty(selection) ? null : selection, selectionArgs,
                null, null, TextUtils.isEmpty(sortOrder) ? null : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each visit is later than the one before, as a browser's clock gives them.
        if (!values.containsKey("date")) lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
        if (!values.containsKey("date")) values.put("date", lastDate);
        Uri row = ContentUris.withAppendedId(HISTORY, db.insert("history", null, values));
        getContext().getContentResolver().notifyChange(HISTORY, null);
        return row;
    }

    /** Records a visit of the url, now. */
    public static void visit(android.content.Context context, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        context.getContentResolver().insert(HISTORY, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
