/*
 * Shows BlockUserObject items in lv_account_item rows: the screen name in black, "@" plus the
 * username in grey, and an avatar with rounded corners loaded through AQuery. Row count and items
 * come from ArrayAdapter's own list, and the current-user marker icon is hidden once when each row
 * is inflated.
 */
package com.caltavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.caltavex.livesubcountandroid.R;
import com.photoloader.android.ImageLoader;

import java.util.ArrayList;

public class BlockUserAdapter extends ArrayAdapter<BlockUserObject> {

	ImageLoader imageLoader;
	AQuery aQuery;
	ImageOptions options;

	public BlockUserAdapter(Context ctx,
			ArrayList<BlockUserObject> arrUsers) {
		super(ctx, R.layout.lv_account_item, arrUsers);
		imageLoader = new ImageLoader(ctx);
		aQuery = new AQuery(ctx);

		options = new ImageOptions();
		options.round = 10;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		ViewHolder mHolder;
		if (vi == null) {
			mHolder = new ViewHolder();
			vi = LayoutInflater.from(getContext()).inflate(
					R.layout.lv_account_item, null);

			mHolder.txtName = (TextView) vi
					.findViewById(R.id.txtFollowListName);
			mHolder.img = (ImageView) vi.findViewById(R.id.imgFollowListProfile);
			mHolder.txtUsername = (TextView) vi
					.findViewById(R.id.txtFollowListUsername);
			
			// Colours and the hidden marker are set only at inflation; every row from this adapter
			// gets the same values, so reused rows keep them.
			mHolder.txtName.setTextColor(Color.BLACK);
			mHolder.txtUsername.setTextColor(Color.argb(255, 115, 115, 115));
			
			ImageView imgCrntUser = (ImageView) vi
					.findViewById(R.id.imgFollowList);	
			imgCrntUser.setVisibility(View.GONE);
			
			vi.setTag(mHolder);

		} else {

			mHolder = (ViewHolder) vi.getTag();
		}

		// Points the shared AQuery at this row's root view before loading the avatar.
		AQuery aq=aQuery.recycle(vi);
		BlockUserObject objUser = getItem(position);
		mHolder.txtName.setText(objUser.getScreenName());
		// For example, username "jane" shows "@jane"; a null username makes concat throw
		// NullPointerException.
		mHolder.txtUsername.setText("@".concat(objUser.getUserName()));
		aq.id(mHolder.img).image(objUser.getImage(),options);
				
		return vi;
	}
	/**
	 * The marker icon is not cached because it is never changed after inflation.
	 */
	static private class ViewHolder {

		protected TextView txtName;
		protected TextView txtUsername;
		protected ImageView img;
	}
}
