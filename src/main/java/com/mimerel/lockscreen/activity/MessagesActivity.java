package com.mimerel.lockscreen.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mimerel.lockscreen.R;

/**
 * Messages tab of phones: the unread SMS messages, newest first, and their count.
 */
public class MessagesActivity extends SubActivity {

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		Cursor cursor = getContentResolver().query(SMS_INBOX, new String[] { "_id", "address", "body" },
				"read = ?", new String[] { "0" }, "date DESC");
		startManagingCursor(cursor);

		((TextView) findViewById(R.id.messages_count)).setText(Integer.toString(cursor.getCount()));

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new SimpleCursorAdapter(this, R.layout.messages_row_layout, cursor,
				new String[] { "address", "body" }, new int[] { R.id.message_from, R.id.message_body }));
	}
}
