// Stand-in for the phone's content providers that the app reads and writes (SMS, extended SMS,
// contacts, call log, media, speed-up whitelist, permission manager, secret settings), which a
// Robolectric host does not have. One instance serves one authority: it keeps the rows inserted
// under each path in a SQLite table of its own, columns added as values or queries name them.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInProvider extends ContentProvider {
    /** Every authority the app names; a run registers one instance under each. */
    public static final String[] AUTHORITIES = {
            "com.vivo.upslide.speedup.provider",
            "com.vivo.permissionmanager.provider.permission",
            "com.vivo.settings.secretprovider",
            "com.vivo.mms.extendsmsprovider",
            "sms",
            "call_log",
            "com.android.contacts",
            "media",
    };

    /** Columns, with their types, that the app reads from rows that may lack them (queries without a projection). */
    private static final Map<String, String[]> COLUMNS = new HashMap<>();
    /** Paths the platform providers serve from rows written under other paths. */
    private static final Map<String, View> VIEWS = new HashMap<>();
    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: ([A-Za-z_][A-Za-z0-9_]*)");

    static {
        COLUMNS.put("sms", new String[]{"address TEXT", "person INTEGER", "body TEXT", "date INTEGER", "type INTEGER", "read INTEGER"});
        COLUMNS.put("all", new String[]{"address TEXT", "person INTEGER", "body TEXT", "date INTEGER", "type INTEGER"});
        COLUMNS.put("calls", new String[]{"name TEXT", "number TEXT", "date INTEGER", "duration INTEGER", "type INTEGER", "new INTEGER"});
        COLUMNS.put("raw_contacts", new String[]{"account_name TEXT"});
        COLUMNS.put("data", new String[]{"raw_contact_id INTEGER", "mimetype TEXT", "data1 TEXT", "data2 TEXT"});
        // sms/inbox: received messages
        VIEWS.put("inbox", new View("SELECT * FROM t_sms WHERE type = ?", new String[]{"1"}, "sms"));
        // contacts: one per raw contact, named and flagged from its data rows
        VIEWS.put("contacts", new View("SELECT r._id AS _id, (SELECT COALESCE(n.data1, n.data2) FROM t_data n"
                + " WHERE n.raw_contact_id = r._id AND n.mimetype = ?) AS display_name,"
                + " EXISTS (SELECT 1 FROM t_data p WHERE p.raw_contact_id = r._id AND p.mimetype = ?) AS has_phone_number"
                + " FROM t_raw_contacts r",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "raw_contacts", "data"));
        // data/phones: phone rows with their contact
        VIEWS.put("data_phones", new View("SELECT d.*, d.raw_contact_id AS contact_id FROM t_data d WHERE d.mimetype = ?",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "data"));
    }

    private static class View {
        final String sql;
        final String[] args;
        final String[] tables;

        View(String sql, String[] args, String... tables) {
            this.sql = sql;
            this.args = args;
            this.tables = tables;
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows are kept in memory only and are lost with the process, unlike the platform
        // providers, which keep theirs in files on the device.
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // A contact here is one raw contact under the same _id, and phone rows give that id as
        // contact_id; the platform contacts provider merges raw contacts into aggregate contacts,
        // so those ids need not match.
        View view = VIEWS.get(table);
        String from;
        List<String> args = new ArrayList<>();
        if (view != null) {
            for (String t : view.tables) ensureTable(t);
            from = "(" + view.sql + ")";
            args.addAll(Arrays.asList(view.args));
        } else {
            ensureTable(table);
            from = "t_" + table;
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + from
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        String[] bound = args.toArray(new String[0]);
        // On a plain path, a column the table lacks is added empty and the query is run again,
        // whereas the platform providers, with fixed columns, fail; with no sortOrder the rows
        // come in no set order, while the platform SMS and call log providers then sort by date,
        // newest first.
        return retry(view == null ? table : null, () -> db.rawQuery(sql, bound));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ensureTable(table);
        addColumns(table, values);
        long id = db.insert("t_" + table, "_id", values);
        // Any path gets a table here, and no change calls notifyChange; the platform providers
        // refuse URIs they do not serve and notify observers of each insert, update and delete.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureTable(table);
        addColumns(table, values);
        return retry(table, () -> db.update("t_" + table, values, selection, selectionArgs));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureTable(table);
        return retry(table, () -> db.delete("t_" + table, selection, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas the platform providers give a MIME type for each URI they serve.
        return null;
    }

    /** Key of a path: content://sms/inbox gives inbox, content://sms sms, content://media/external/video/media external_video_media; its table is t_ + key. */
    private static String table(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
        return (path.isEmpty() ? uri.getAuthority() : path).replaceAll("[^A-Za-z0-9_]", "_");
    }

    private void ensureTable(String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS t_" + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        String[] columns = COLUMNS.get(table);
        if (columns != null) {
            for (String column : columns) addColumn(table, column.split(" ")[0], column.split(" ")[1]);
        }
    }

    /** Columns for new keys take the type of their value, so selection args compare as they do on the phone. */
    private void addColumns(String table, ContentValues values) {
        for (String column : values.keySet()) {
            Object value = values.get(column);
            addColumn(table, column, value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof Byte || value instanceof Boolean ? "INTEGER"
                    : value instanceof Float || value instanceof Double ? "REAL"
                    : value instanceof byte[] ? "BLOB" : value instanceof String ? "TEXT" : "");
        }
    }

    /** Adds the column unless the table has it; true when it was added. */
    private boolean addColumn(String table, String column, String type) {
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(t_" + table + ")", null)) {
            while (c.moveToNext()) existing.add(c.getString(1).toLowerCase());
        }
        if (existing.contains(column.toLowerCase())) return false;
        db.execSQL("ALTER TABLE t_" + table + " ADD COLUMN \"" + column + "\" " + type);
        return true;
    }

    /** Runs op; a column a selection or projection names but no row has yet is added (null) and op rerun. */
    private <R> R retry(String table, Callable<R> op) {
        while (true) {
            try {
                return op.call();
            } catch (SQLiteException e) {
                Matcher m = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (table == null || !m.find() || !addColumn(table, m.group(1), "")) throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
