package com.mimerel.lockscreen.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.news.NewsAdapter;

/**
 * News tab of large screens: the five sections of cat1 to cat5 in one list.
 */
public class NewsActivity extends SubActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new NewsAdapter(this));
	}
}
