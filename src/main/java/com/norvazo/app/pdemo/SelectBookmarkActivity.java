package com.norvazo.app.pdemo;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvazo.app.assist.Text2RowAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

/**
 * Screen that lists the web bookmarks. It reuses the main menu layout.
 */
public class SelectBookmarkActivity extends AppCompatActivity {

	/** extra key for extra data 'Bookmark title' */
	public static final String _KEY_BOOKMARK_TITLE_ = "_BOOKMARK_TITLE";

	/** extra key for extra data 'Bookmark URL' */
	public static final String _KEY_BOOKMARK_URL_ = "_BOOKMARK_URL";

	public ListView listView;

	/*
	 * (非 Javadoc)
	 *
	 * @see androidx.appcompat.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		// action bar
		ActionBar abar = this.getSupportActionBar();
		if (abar != null) {
			abar.setTitle(getString(R.string.menu_web_bookmark));

			// show back button
			abar.setDisplayShowTitleEnabled(true);
			abar.setDisplayHomeAsUpEnabled(true);
		}

		// set list view
		this.listView = (ListView) this.findViewById(R.id.demo_main_menu_listView1);

		// set adapter
		Text2RowAdapter adapter = new Text2RowAdapter(this, R.layout.text_2_row, null);
		this.listView.setAdapter(adapter);

		// set OnItemClickListener
		this.listView.setOnItemClickListener(new ItemClickListener(this, 2));
	}

	/*
	 * (非 Javadoc)
	 * @see androidx.appcompat.app.AppCompatActivity#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
