/*
 * Runs DemoUtil.resetDemoData and resetForNormal against Robolectric's content providers and real
 * files under the phone's storage path. The test seeds user data (an SMS, a contact with name and
 * phone rows, a call, a camera photo, and night mode on), runs the reset, then checks the backup
 * database, the backup folder, the providers and the card broadcasts. It then swaps in a call-log
 * provider whose query gives no cursor before resetForNormal runs. setUp clears the created
 * folders and two stored counters, so runs in one JVM don't see each other's state.
 */
package com.vivo.demovideo.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.android.internal.telephony.SmsApplication;
import com.vivo.demovideo.store.StandInHost;
import com.vivo.demovideo.store.mms.SmsPduBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * resetDemoData backs the user's data up and reseeds the demo data; resetForNormal backs up and
 * wipes. The phone's providers are the stand-in provider; the demo folders are the phone's paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DemoUtilTest.ShadowSmsApplication.class)
public class DemoUtilTest {
    /** The host's default SMS app setting (Robolectric's package manager lists no SMS apps). */
    @Implements(value = SmsApplication.class, isInAndroidSdk = false)
    public static class ShadowSmsApplication {
        /**
         * The field is static, so it keeps the last package set across tests in the same JVM.
         */
        static String defaultPackage;

        /**
         * Replaces the platform call with a record of the package name; the context is ignored.
         */
        @Implementation
        protected static void setDefaultApplication(String packageName, Context context) {
            defaultPackage = packageName;
        }
    }

    /**
     * These are real absolute paths on the test machine's file system, so anything written under
     * them outlives the JVM unless cleanUp removes it.
     */
    private static final String ROOT = "/storage/emulated/0/";
    private static final String BACKUP = ROOT + ".DemoBackupFile/Backup/";
    /**
     * Top-level folders the reset creates or the test writes into; cleanUp deletes each one
     * recursively.
     */
    private static final String[] CREATED = {"DemoVideo", ".DemoFile", ".DemoBackupFile", "DCIM"};
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        StandInHost.start();
        // Calling cleanUp here as well as after each test also removes what an aborted earlier run
        // left behind.
        cleanUp();
        // the demo clock of an earlier run in this JVM must not count as this week
        SharedPrefsHelper.getInstance().commitValue("sp_demo_mode_last_save_ai_card_time", 0L);
        // -1 is the starting call count; the test later expects the reset to overwrite it with the
        // number of calls it wrote.
        SharedPrefsHelper.getInstance().commitValue("sp_demo_mode_last_call_log_count", -1);
    }

    @After
    public void cleanUp() {
        for (String name : CREATED) {
            deleteAll(new File(ROOT + name));
        }
    }

    @Test
    public void resetDemoDataBacksUpUserDataAndSeedsDemoData() throws Exception {
        // the user's own message, contact, call and photo
        resolver.insert(Telephony.Sms.CONTENT_URI, values("address", "13912345678", "body", "user sms", "type", 1));
        // An empty raw contact; its id, the last path segment of the returned URI, ties the name
        // and phone data rows below to it.
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawId = Long.parseLong(raw.getLastPathSegment());
        resolver.insert(ContactsContract.Data.CONTENT_URI, values("raw_contact_id", rawId, "mimetype",
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "User Friend"));
        resolver.insert(ContactsContract.Data.CONTENT_URI, values("raw_contact_id", rawId, "mimetype",
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "13912345678"));
        resolver.insert(CallLog.Calls.CONTENT_URI, values("number", "13912345678", "name", "User Friend", "type", 2));
        File photo = new File(ROOT + "DCIM/Camera/user.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The photo is also listed in MediaStore with its file path, so it can be found through
        // the provider as well as on disk.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values("_data", photo.getPath()));
        // The night-mode feature is switched on and night mode set to yes, so the reset's switch
        // back to MODE_NIGHT_NO can be seen.
        shadowOf(app.getPackageManager()).setSystemFeature("vivo.software.nightmode", true);
        UiModeManager uiModeManager = app.getSystemService(UiModeManager.class);
        uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES);

        DemoUtil.resetDemoData(app);

        // The backup is a SQLite file with tables message, contact and call_Log; a contact's
        // numbers are stored each followed by the ###---### separator.
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(BACKUP + "back_up.db", null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(column(backup.rawQuery("SELECT body FROM message", null)).contains("user sms"));
        assertTrue(column(backup.rawQuery("SELECT num_list FROM contact WHERE name = 'User Friend'", null))
                .contains("13912345678###---###"));
        assertTrue(column(backup.rawQuery("SELECT number FROM call_Log", null)).contains("13912345678"));
        backup.close();

        List<String> bodies = column(resolver.query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, null, null, null));
        // Four demo messages replace the user's SMS. None may keep a ## placeholder, and the range
        // from 15:00 to 17:00 must carry filled-in dates.
        assertEquals(4, bodies.size());
        for (String body : bodies) {
            assertFalse(body, body.contains("##"));
        }
        assertTrue(bodies.toString(), bodies.toString().matches(".*\\d{4}-\\d{2}-\\d{2} 15:00至\\d{4}-\\d{2}-\\d{2} 17:00.*"));
        // the user's contact stays: its wipe is `pm clear` of the contacts provider, which this host lacks
        List<String> names = column(resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{"display_name"}, null, null, null));
        assertTrue(names.toString(), names.containsAll(List.of("张伟", "李娜", "王芳", "刘洋")));
        // each demo contact calls 1 to 4 times, at most 8 calls in all; the count is kept for the next run
        List<String> calls = column(resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"number"}, null, null, null));
        // The user's number must be gone from the call log, replaced by between 4 and 8 demo
        // calls.
        assertTrue(calls.toString(), calls.size() >= 4 && calls.size() <= 8 && !calls.contains("13912345678"));
        // The stored count must equal the number of calls written, replacing the -1 set in setUp.
        assertEquals(calls.size(), SharedPrefsHelper.getInstance().getInt("sp_demo_mode_last_call_log_count", -1));
        assertEquals("com.android.mms", ShadowSmsApplication.defaultPackage);
        // The photo is moved, not copied: it leaves DCIM and appears in the single run folder
        // under BACKUP with its DCIM/Camera path kept.
        assertFalse(photo.exists());
        File[] runs = new File(BACKUP).listFiles(File::isDirectory);
        assertEquals(1, runs.length);
        assertTrue(new File(runs[0], "DCIM/Camera/user.jpg").exists());
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.getNightMode());
        // A bitmap must have been set for the lock-screen wallpaper.
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK) != null);

        // the card messages (train and meeting) reach the assistant as PDUs SmsMessage reads back
        List<Intent> cards = cardBroadcasts();
        // There are two card broadcasts, each addressed to one package and holding one PDU under
        // pdus; its body must match one of the seeded messages.
        assertEquals(2, cards.size());
        for (Intent card : cards) {
            assertEquals("com.vivo.assistant", card.getPackage());
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) ((Object[]) card.getExtras().get("pdus"))[0], "3gpp");
            assertTrue(sms.getMessageBody(), bodies.contains(sms.getMessageBody()));
            assertTrue(sms.getOriginatingAddress().equals("12306") || sms.getOriginatingAddress().equals("10690000103"));
        }

        // a second run in the same week sends no cards
        shadowOf(app).clearBroadcastIntents();
        // Whether the second run counts as the same week depends on the save time the first run
        // stored over the 0 that setUp wrote.
        DemoUtil.resetDemoData(app);
        assertEquals(0, cardBroadcasts().size());

        // the call log gives no cursor for its backup, so it is left as it is
        ContentProvider callLog = resolver.acquireContentProviderClient(CallLog.AUTHORITY).getLocalContentProvider();
        // Only query changes here: it always returns null, while insert, delete and update go to
        // the real provider.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return callLog.insert(uri, values);
            }

            public int delete(Uri uri, String selection, String[] args) {
                return callLog.delete(uri, selection, args);
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return callLog.update(uri, values, selection, args);
            }
        });
        DemoUtil.resetForNormal(app);
        // Restoring the original provider leaves later code with the usual call log.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, callLog);
        // contacts again go through `pm clear` (see above)
        assertEquals(0, column(resolver.query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, null, null, null)).size());
        // The call log is unchanged: it holds the same numbers as after the first reset.
        assertEquals(calls, column(resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"number"}, null, null, null)));
        backup = SQLiteDatabase.openDatabase(BACKUP + "back_up.db", null, SQLiteDatabase.OPEN_READONLY);
        // The second backup now also holds the demo messages that resetForNormal wiped.
        assertTrue(column(backup.rawQuery("SELECT body FROM message", null)).containsAll(bodies));
        backup.close();
    }

    @Test
    public void smsPduReadsBackAsciiAndChinese() {
        // One ASCII case and one Chinese case, which needs characters outside the GSM 7-bit
        // alphabet. Each is built with isFirst both true and false, and both forms must decode to
        // the same address and body.
        String[][] cases = {{"+8613800000000", "Meeting at 15:00, room 3"}, {"10086", "会议定于明天15:00召开，请准时参加。"}};
        for (String[] c : cases) {
            for (boolean isFirst : new boolean[]{true, false}) {
                SmsMessage sms = SmsMessage.createFromPdu(SmsPduBuilder.buildPdu(c[0], c[1], isFirst), "3gpp");
                assertEquals(c[0], sms.getOriginatingAddress());
                assertEquals(c[1], sms.getMessageBody());
            }
        }
    }

    /**
     * Collects every SMS_RECEIVED broadcast sent since the last clearBroadcastIntents.
     */
    private List<Intent> cardBroadcasts() {
        List<Intent> cards = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                cards.add(intent);
            }
        }
        return cards;
    }

    /**
     * Takes key and value pairs. Numbers are stored as long, and any other value is cast to
     * String, so another type throws ClassCastException.
     */
    private static ContentValues values(Object... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Number) {
                values.put((String) keyValues[i], ((Number) keyValues[i + 1]).longValue());
            } else {
                values.put((String) keyValues[i], (String) keyValues[i + 1]);
            }
        }
        return values;
    }

    /**
     * Reads column 0 of every row as a string, then closes the cursor.
     */
    private static List<String> column(Cursor cursor) {
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory.
     * A missing file gives null children, and a failed delete is ignored.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
