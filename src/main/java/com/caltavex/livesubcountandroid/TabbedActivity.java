package com.caltavex.livesubcountandroid;

import android.app.ActionBar;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavex.constant.ConstantKey;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * The tabs Promote, Free Coins, Messages and Settings, the action bar with the coin balance and the
 * reload image, and the drawer with the saved accounts and the way to report a user. Its views are
 * static, for the tab screens to bind, and are made before the tabs.
 */
@SuppressWarnings("deprecation")
public class TabbedActivity extends ActivityGroup {

	public static View actionBarLayout;
	public static View lvAddAccount;
	public static ListView lvAccount;
	public static DrawerLayout mDrawerLayout;
	static TextView txtAvilableCoin;

	static final String[] TAB_TITLES = { "Promote", "Free Coins", "Messages", "Settings" };
	static final Class<?>[] TAB_SCREENS = { PromoteActivity.class, FreeCoinsActivity.class, MessageActivity.class, SettingsActivity.class };
	LinearLayout layoutTabs;
	FrameLayout layoutTabContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_layout);
		actionBarLayout = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
		txtAvilableCoin = (TextView) actionBarLayout.findViewById(R.id.txtActionbarCoins);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBarLayout.findViewById(R.id.txtActionbarAccounts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		});
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		lvAccount = (ListView) findViewById(R.id.lvAccount);
		lvAddAccount = findViewById(R.id.lvAddAccount);
		findViewById(R.id.lvReportUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				startActivity(new Intent(TabbedActivity.this, SpamUserActivity.class));
			}
		});
		UpdateAvilableCoin();

		layoutTabs = (LinearLayout) findViewById(R.id.layoutTabs);
		layoutTabContent = (FrameLayout) findViewById(R.id.layoutTabContent);
		for (int i = 0; i < TAB_TITLES.length; i++) {
			final int tab = i;
			TextView txtTab = (TextView) getLayoutInflater().inflate(R.layout.tab_item, layoutTabs, false);
			txtTab.setText(TAB_TITLES[i]);
			txtTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(tab);
				}
			});
			layoutTabs.addView(txtTab);
		}
		setCurrentTab(0);
	}

	/** Starts the tab's screen the first time, resumes it later, and shows it. */
	public void setCurrentTab(int tab) {
		View screen = getLocalActivityManager().startActivity(TAB_TITLES[tab],
				new Intent(this, TAB_SCREENS[tab])).getDecorView();
		layoutTabContent.removeAllViews();
		if (screen.getParent() != null) {
			((ViewGroup) screen.getParent()).removeView(screen);
		}
		layoutTabContent.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < layoutTabs.getChildCount(); i++) {
			layoutTabs.getChildAt(i).setSelected(i == tab);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coins moved by other screens are read back from the server.
		if (ParseUser.getCurrentUser() != null) {
			ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
				@Override
				public void done(ParseUser user, ParseException e) {
					UpdateAvilableCoin();
				}
			});
		}
	}

	/** Shows the current user's available coins in the action bar; does nothing before it exists. */
	public static void UpdateAvilableCoin() {
		if (txtAvilableCoin != null && ParseUser.getCurrentUser() != null) {
			txtAvilableCoin.setText(balance(txtAvilableCoin.getContext()));
		}
	}

	/** The current user's available coins followed by the coin image. */
	static SpannableString balance(Context context) {
		String strBalance = ParseUser.getCurrentUser().getInt(ConstantKey.kLBUserAvailableCoins) + "  ";
		SpannableString balance = new SpannableString(strBalance);
		balance.setSpan(new ImageSpan(context, R.drawable.coin), strBalance.length() - 1, strBalance.length(), 0);
		return balance;
	}
}
