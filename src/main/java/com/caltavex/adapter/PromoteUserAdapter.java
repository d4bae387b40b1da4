/*
 * Shows Parse users in lv_account_item rows: full name in black, "@" plus username in grey, and an
 * avatar with rounded corners loaded through AQuery. The current-user marker is hidden once at
 * inflation. The avatar URL has "sz=50" swapped for "sz=200" before loading, so a larger size is
 * requested.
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
import com.caltavex.constant.ConstantKey;
import com.caltavex.livesubcountandroid.R;
import com.parse.ParseUser;
import com.photoloader.android.ImageLoader;

import java.util.ArrayList;

public class PromoteUserAdapter extends ArrayAdapter<ParseUser> {
	ImageLoader imageLoader;
	AQuery aQuery;
	ImageOptions options;
	public PromoteUserAdapter(Context ctx,ArrayList<ParseUser> arrUsers) {
		super(ctx, R.layout.lv_account_item,arrUsers);
		imageLoader=new ImageLoader(ctx);
		aQuery = new AQuery(ctx);

		options = new ImageOptions();
		options.round = 10;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		ViewHolder mHolder;
		if(vi==null)
		{
			mHolder=new ViewHolder(); 
			vi = LayoutInflater.from(getContext()).inflate(R.layout.lv_account_item, null);

			mHolder.txtName       =(TextView) vi.findViewById(R.id.txtFollowListName); 
			mHolder.img 		  =(ImageView) vi.findViewById(R.id.imgFollowListProfile);
			mHolder.txtUsername   =(TextView) vi.findViewById(R.id.txtFollowListUsername); 
			mHolder.txtName.setTextColor(Color.BLACK);
			// Applied only at inflation; all rows share these colours, so reused rows keep them.
			mHolder.txtUsername.setTextColor(Color.argb(255, 115, 115, 115));
			
			ImageView imgCrntUser =(ImageView) vi.findViewById(R.id.imgFollowList);
			imgCrntUser.setVisibility(View.GONE);
			vi.setTag(mHolder);

		}else
		{

			mHolder = (ViewHolder)vi.getTag();
		}

		// A missing user field throws NullPointerException; a reused row then shows no avatar of
		// the user it showed before.
		try{
			AQuery aq=aQuery.recycle(vi);
			ParseUser objUser = getItem(position);
			// Text set before a failing step stays, so a missing username leaves the new full name
			// beside the old row's username line.
			mHolder.txtName.setText(objUser.getString(ConstantKey.kLBUserFullName));
			mHolder.txtUsername.setText("@".concat(objUser.getString(ConstantKey.kLBUserUserName)));
			// For example, "...photo.jpg?sz=50" becomes "...photo.jpg?sz=200"; URLs without
			// "sz=50" load unchanged.
			aq.id(mHolder.img).image((objUser.getString(ConstantKey.kLBUserAvtarUrl).replace("sz=50", "sz=200")),options);
		}catch(NullPointerException e){
			mHolder.img.setImageDrawable(null);
		}
		return vi;
	}
	/**
	 * The marker icon is not cached because it is never changed after inflation.
	 */
	static private class ViewHolder{

		protected TextView  txtName ;
		protected TextView  txtUsername;
		protected ImageView img;
	}

}
