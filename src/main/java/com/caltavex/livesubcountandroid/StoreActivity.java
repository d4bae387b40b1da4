package com.caltavex.livesubcountandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

/**
 * The store, opened from the coin balance: the shared header with back, title and balance. No
 * purchase is offered.
 */
public class StoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_layout);
		((TextView) findViewById(R.id.txt_Promte_Title)).setText("Store");
		findViewById(R.id.layout_Promte_Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		if (ParseUser.getCurrentUser() != null) {
			((TextView) findViewById(R.id.txt_Promte_AvilableCoins)).setText(TabbedActivity.balance(this));
		}
	}
}
