/*
 * Binds a list of AccountObject items to lv_account_item rows, keeping found views in a ViewHolder
 * stored as each row's tag so reused rows skip lookups. Each row shows the account name, an avatar
 * loaded through AQuery with rounded corners, and a coin count. The row whose ID equals the
 * signed-in Parse user's user-id field shows a marker icon and that user's live coin balance;
 * every other row reads its count from the item's JSON under "avilable_coin".
 */
package com.caltavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.caltavex.constant.ConstantKey;
import com.caltavex.livesubcountandroid.R;
import com.parse.ParseUser;
import com.photoloader.android.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AccountAdapter extends ArrayAdapter<AccountObject> {
	/**
	 * The constructor casts the incoming List to ArrayList, so any other List type throws
	 * ClassCastException; getCount and getItem read this same list.
	 */
	private ArrayList<AccountObject> alist = null;
	private LayoutInflater mLayInflater = null;
	ImageLoader imageLoader;

	AQuery aQuery;
	ImageOptions options;

	public AccountAdapter(Context ctx, List<AccountObject> arrAccount,
			LayoutInflater inflater) {

		super(ctx, R.layout.lv_account_item, arrAccount);
		this.alist = (ArrayList<AccountObject>) arrAccount;
		mLayInflater = inflater;
		imageLoader = new ImageLoader(ctx);
		aQuery = new AQuery(ctx);

		options = new ImageOptions();
		// Corner radius applied to every avatar loaded with these options.
		options.round = 10;

	}

	@Override
	public int getCount() {
		return alist.size();
	}

	@Override
	public AccountObject getItem(int position) {
		return alist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {

		ViewHolder viewHolder;

		if (vi == null) {
			viewHolder = new ViewHolder();
			vi = mLayInflater.inflate(R.layout.lv_account_item, null);

			viewHolder.img = (ImageView) vi
					.findViewById(R.id.imgFollowListProfile);
			viewHolder.imgCrntUser = (ImageView) vi
					.findViewById(R.id.imgFollowList);
			viewHolder.txtName = (TextView) vi
					.findViewById(R.id.txtFollowListName);
			viewHolder.txtUsername = (TextView) vi
					.findViewById(R.id.txtFollowListUsername);

			vi.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) vi.getTag();
		}

		try {
			// Points the shared AQuery at this row's root view before the avatar load is issued.
			AQuery aq=aQuery.recycle(vi);
			
			viewHolder.txtName.setText(alist.get(position).getName());

			aq.id(viewHolder.img).image(alist.get(position).getImage(), options);

			// For example, a current user id "123" and an item ID "123" show the marker and the
			// Parse user's coins; an item with JSON {"avilable_coin": 40} shows "40 Coins".
			if (ParseUser.getCurrentUser() != null) {
				if (ParseUser.getCurrentUser()
						.getString(ConstantKey.kLBUserUserId)
						.equals(alist.get(position).getID())) {
					viewHolder.imgCrntUser.setVisibility(View.VISIBLE);
					viewHolder.txtUsername.setText(""
							+ ParseUser.getCurrentUser().getInt(
									ConstantKey.kLBUserAvailableCoins)
							+ " Coins");

				} else {
					viewHolder.imgCrntUser.setVisibility(View.GONE);
					viewHolder.txtUsername.setText(""
							+ alist.get(position).getJson()
									.getInt("avilable_coin") + " Coins");
				}
			} else {
				viewHolder.imgCrntUser.setVisibility(View.GONE);
				viewHolder.txtUsername.setText(""
						+ alist.get(position).getJson()
								.getInt("avilable_coin") + " Coins");
			}

		} catch (JSONException e) {
			// A missing or non-numeric "avilable_coin" lands here; name and avatar are already
			// set, but a reused row keeps its previous coin text.
			e.printStackTrace();
		}

		return vi;
	}

	private static class ViewHolder {

		protected TextView txtName;
		protected TextView txtUsername;
		protected ImageView img;
		protected ImageView imgCrntUser;
	}

}
