/*
 * Lists promoted apps stored as Parse objects; each row shows the app's icon, title, description,
 * coin reward and a download button labelled by whether the app's URL scheme is installed. A tap
 * on the button checks the static list ConstantKey.arrFreeGiftUserAppList for a record with the
 * same app id. If one exists, the app link opens at once. Otherwise a per-user Parse record is
 * saved first, holding app id, coins, the user, an earn-coins flag of false and the URL scheme,
 * and the link opens when the save finishes. A successful save adds the record to the list, so
 * later taps on that app skip it.
 */
package com.caltavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.livesubcountandroid.R;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.photoloader.android.ImageLoader;

import java.util.ArrayList;

public class FreecoinsAdapter extends ArrayAdapter<ParseObject> {
	ImageLoader loader;

	AQuery aQuery;

	public FreecoinsAdapter(Context ctx, ArrayList<ParseObject> arrApps) {
		super(ctx, R.layout.lv_free_coins_item, arrApps);
		loader = new ImageLoader(ctx);
		aQuery = new AQuery(ctx);
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
		ViewHolder mHolder;
		if (vi == null) {
			mHolder = new ViewHolder();
			vi = LayoutInflater.from(getContext()).inflate(
					R.layout.lv_free_coins_item, null);

			mHolder.imgAppIcon = (ImageView) vi
					.findViewById(R.id.img_LV_Free_Coin_App_icon);
			mHolder.txtDownload = (TextView) vi
					.findViewById(R.id.txt_LV_Free_Coin_Install);
			mHolder.txtAlert = (TextView) vi
					.findViewById(R.id.txt_LV_Free_Coin_Alert);
			mHolder.txtAppName = (TextView) vi
					.findViewById(R.id.txt_LV_Free_Coin_App_title);
			mHolder.txtAppDetail = (TextView) vi
					.findViewById(R.id.txt_LV_Free_Coin_App_Detail);
			vi.setTag(mHolder);

		} else {

			mHolder = (ViewHolder) vi.getTag();
		}

		AQuery aq = aQuery.recycle(vi);
		// Final so the click listener captures this row's item; the listener is replaced on every
		// bind, so a reused row never opens an earlier item's link.
		final ParseObject obj = getItem(position);
		// The raw value is concatenated, so a reward of 50 reads "Install and Run to get 50 Coins
		// for FREE!" and a missing key prints "null".
		mHolder.txtAlert.setText("Install and Run to get "
				+ obj.get(ConstantKey.kLBFreeCoins) + " Coins for FREE!");
		mHolder.txtAppName.setText(obj.getString(ConstantKey.kLBAppTitle));
		mHolder.txtAppDetail.setText(obj
				.getString(ConstantKey.kLBAppDescription));

		// Loads the icon with both memory and file caching enabled.
		aq.id(mHolder.imgAppIcon).image(
				obj.getString(ConstantKey.kLBAppIconURL), true, true, 0, 0,
				null, 0, 1.0f);

		// Each row is checked against installed apps, as a reused row holds the last one's state. If
		// installed, it shows "Downloaded" at half opacity.
		if(ConstantValue.appInstalledOrNot(getContext(), obj.getString(ConstantKey.kLBAppUrlSchema)))
		{
			mHolder.txtDownload.setText("Downloaded");
			mHolder.txtDownload.setAlpha(0.50f);
		}
		else		
		{
			mHolder.txtDownload.setText("Download FREE");
			mHolder.txtDownload.setAlpha(1);
		}
		
		mHolder.txtDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read when the button is tapped, from the item captured at the last bind.
				final String strAppLink = obj
						.getString(ConstantKey.kLBAppLink);

				boolean isAllreadyRequested = false;

				// Linear scan comparing app id strings; the list is a static field, so records
				// added by any adapter instance count.
				for (int i = 0; i < ConstantKey.arrFreeGiftUserAppList.size(); i++) {
					ParseObject objApp = ConstantKey.arrFreeGiftUserAppList
							.get(i);
					if (objApp.getString(ConstantKey.kLBAppId).equals(
							obj.getString(ConstantKey.kLBAppId))) {
						isAllreadyRequested = true;
						break;
					}
				}
				if (isAllreadyRequested) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    // NEW_TASK is needed because the activity is started from the application
				    // context, not from an Activity.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(strAppLink));
				    getContext().getApplicationContext().startActivity(intent);
				} else {
					// Builds the per-user record for the free gift class from the promoted app's
					// fields.
					final ParseObject objApp = new ParseObject(
							ConstantKey.kLBFreeGiftUserClassKey);
					objApp.put(ConstantKey.kLBAppId,
							obj.getString(ConstantKey.kLBAppId));
					objApp.put(ConstantKey.kLBFreeCoins,
							obj.getInt(ConstantKey.kLBFreeCoins));
					objApp.put(ConstantKey.kLBAppUserId,
							ParseUser.getCurrentUser());
					objApp.put(ConstantKey.kLBAppIsEarnCoins, false);
					objApp.put(ConstantKey.kLBAppUrlSchema,
							obj.getString(ConstantKey.kLBAppUrlSchema));

					// A new ParseACL grants no public access, so the record is readable and
					// writable only by the current user.
					ParseACL parseACL = new ParseACL();
					parseACL.setWriteAccess(ParseUser.getCurrentUser(), true);
					parseACL.setReadAccess(ParseUser.getCurrentUser(), true);

					objApp.setACL(parseACL);

					objApp.saveInBackground(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							// Adding the saved record to the shared list makes later taps skip
							// creating another record for this app; an unsaved one is tried again.
							if (e == null)
								ConstantKey.arrFreeGiftUserAppList.add(objApp);

							System.out.println(strAppLink);

							// The link opens after the save returns, whether it succeeded or
							// failed.
							Intent intent = new Intent(Intent.ACTION_VIEW);
						    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(strAppLink));							    
							getContext().getApplicationContext().startActivity(intent);

						}
					});

				}
			}
		});

		return vi;
	}

	private class ViewHolder {

		protected TextView txtAlert;
		protected ImageView imgAppIcon;
		protected TextView txtDownload;
		protected TextView txtAppName;
		protected TextView txtAppDetail;

	}
}
