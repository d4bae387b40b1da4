/*
 * Renders coin-tracking messages stored as Parse objects, each with its text and its creation date
 * in "dd MMM yyyy" form. A message of type 1 describes a coin change. If the record's user is the
 * signed-in user, it reports coins returned after an unfollow, in the retweets colour; otherwise
 * it reports coins deducted for unfollowing the named user, in red. Any other type shows the
 * stored message text.
 */
package com.caltavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.livesubcountandroid.R;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.photoloader.android.ImageLoader;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<ParseObject> {
	ImageLoader loader;

	AQuery aQuery;

	public MessageAdapter(Context ctx, ArrayList<ParseObject> arrMessages) {
		super(ctx, R.layout.lv_message_item, arrMessages);
		loader = new ImageLoader(ctx);
		aQuery = new AQuery(ctx);
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
		ViewHolder mHolder;
		if (vi == null) {
			mHolder = new ViewHolder();
			vi = LayoutInflater.from(getContext()).inflate(
					R.layout.lv_message_item, null);

			mHolder.txtText = (TextView) vi
					.findViewById(R.id.txt_lv_Message_text);
			mHolder.txtDate = (TextView) vi
					.findViewById(R.id.txt_lv_Message_date);

			vi.setTag(mHolder);

		} else {

			mHolder = (ViewHolder) vi.getTag();
		}

		ParseObject obj = getItem(position);
		// getInt gives 0 for a missing type, so such records fall to the plain-message branch.
		if (obj.getInt(ConstantKey.kLBReturnCoinsTrackMessageType) == 1) {
			// For example, a record whose user id equals the current user's id, with 5 return
			// coins, reads "We added 5 coins back to your account because someone unfollowed you."
			try {
				if(ParseUser.getCurrentUser().getObjectId().equals(obj.getParseUser(ConstantKey.kLBReturnCoinsTrackUserId).getObjectId())){
					mHolder.txtText.setText("We added "
							+ obj.getInt(ConstantKey.kLBReturnCoinsTrackReturnCoins)
							+ " coins back to your account because someone unfollowed you.");
					mHolder.txtText.setTextColor(getContext().getResources().getColor(
							R.color.txt_retweets));
				}
				else{
					mHolder.txtText.setText("We deducted "
							+ obj.getInt(ConstantKey.kLBReturnCoinsTrackDeductedCoins)
							+ " coins from your account because you have Unfollow @" + obj.getString(ConstantKey.kLBReturnCoinsTrackUserName) + " after following.");
					mHolder.txtText.setTextColor(getContext().getResources().getColor(
							R.color.red));
				}
			} catch (Exception e) {
				// Reached when the comparison throws, e.g. no signed-in user or no user pointer on
				// the record; the deduction text is shown without a user name.
				mHolder.txtText.setText("We deducted "
						+ obj.getInt(ConstantKey.kLBReturnCoinsTrackDeductedCoins)
						+ " coins from your account because you have Unfollow after following.");
				mHolder.txtText.setTextColor(getContext().getResources().getColor(
						R.color.red));
			}
		}else{
			mHolder.txtText
			.setText(obj.getString(ConstantKey.kLBReturnCoinsTrackMessage));
				mHolder.txtText.setTextColor(getContext().getResources().getColor(
						R.color.txt_retweets));
		}
		// The creation time is passed as its Date.toString() text together with the target
		// pattern.
		mHolder.txtDate
				.setText(ConstantValue.dateconvert("dd MMM yyyy",
						obj.getCreatedAt().toString()));

		return vi;
	}

	private class ViewHolder {

		protected TextView txtText;
		protected TextView txtDate;

	}
}
