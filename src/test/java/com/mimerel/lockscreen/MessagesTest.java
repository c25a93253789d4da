package com.mimerel.lockscreen;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.lockscreen.activity.MessagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** The phone's SMS store: one table of messages, queried as content://sms/inbox. */
    public static class SmsStore extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("sms", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, Long.toString(db.insert("sms", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
    }

    private void message(String from, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        SmsStore.db.insert("sms", null, values);
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void unreadMessagesNewestFirstWithTheirCount() {
        message("555-0101", "Lunch at noon?", 1000, 0);
        message("555-0102", "Already read", 3000, 1);
        message("555-0103", "Running late", 2000, 0);

        MessagesActivity tab = TestSupport.startTab("messages", MessagesActivity.class);
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        assertEquals("2", text(tab.getWindow().getDecorView(), R.id.messages_count));
        assertEquals(2, list.getAdapter().getCount());
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("555-0103", text(first, R.id.message_from));
        assertEquals("Running late", text(first, R.id.message_body));
        assertEquals("Lunch at noon?", text(list.getAdapter().getView(1, null, list), R.id.message_body));
    }

    @Test
    public void noUnreadMessageGivesAnEmptyListAndCountZero() {
        message("555-0102", "Already read", 3000, 1);
        MessagesActivity tab = TestSupport.startTab("messages", MessagesActivity.class);
        assertEquals("0", text(tab.getWindow().getDecorView(), R.id.messages_count));
        assertEquals(0, ((ListView) tab.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
