/*
 * Shows a screen that offers free coins for posting a promo image to Instagram, and limits it to
 * one share per day on this device. onCreate fills the labels and loads the promo image. If
 * storage-write permission is already granted, it also downloads the image to a file, and that
 * file must exist before the share tap does anything. On every resume, SetButton compares the
 * next-allowed moment saved in the "FreeCoin_Dates" preferences with now, then dims or enables the
 * share area. Confirming the dialog saves tomorrow's moment and asks a Parse cloud function to
 * record the share; Instagram opens only if the call succeeds, and on failure the saved moment is
 * removed.
 */
package com.caltavex.livesubcountandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.caltavex.constant.ConnectionDetector;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.constant.MyUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FreeCoinsShareInstagramActivity extends Activity
{

	LinearLayout lvBack;
	RelativeLayout lvShare;
	AQuery aQuery;
	ImageView imgInstaShare;
	/**
	 * Stays null unless the download in onCreate ran; while it is null, tapping the share area
	 * does nothing.
	 */
	File file = null;
	SharedPreferences preferences;
	Calendar calendar;
    /**
     * SetButton and the dialog both use this format, so the value is saved and compared at
     * one-second precision. The saved string must keep this pattern or it will not parse.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	TextView txtAvil_Coin;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_insta_layout);
		
		((TextView) findViewById(R.id.txt_Promte_Title)).setText("Free Coins");
		try
		{
			((TextView) findViewById(R.id.txt_free_coin_share_coins)).setText(""+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhoto)+" FREE");
			
		} catch (Exception e)
		{
		}
		
		// Holds the next-allowed Instagram share moment under kRecentDateInstagram. SetButton
		// reads it, and the dialog writes or clears it.
		preferences = getApplicationContext().getSharedPreferences(
				"FreeCoin_Dates", MODE_PRIVATE);
		aQuery = new AQuery(getApplicationContext());
		imgInstaShare = (ImageView) findViewById(R.id.img_free_coin_share_insta);
		lvShare = (RelativeLayout) findViewById(R.id.layout_free_coin_share_insta);
		txtAvil_Coin = (TextView) findViewById(R.id.txt_Promte_AvilableCoins);
		lvBack = (LinearLayout) findViewById(R.id.layout_Promte_Back);

		if (ConnectionDetector.isNetAvaliable(getApplicationContext()))
		{
			aQuery.id(imgInstaShare).image(ConstantKey.kInviteFriendImage);
			try
			{
			// Without the permission nothing is downloaded, file stays null and sharing stays
			// inert, although the image view still loads.
			if (ContextCompat.checkSelfPermission(FreeCoinsShareInstagramActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				file = ConstantValue.downloadFile(
						getApplicationContext(),
						ConstantKey.kInviteFriendImage, "shareInsta.png");
				
				
			} catch (SecurityException e)
			{
				Log.e("Security Error : ", e.toString());
			}
		}
		lvBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Tapping the coin balance opens the store, but only when online.
		txtAvil_Coin.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				if (ConnectionDetector.isNetAvaliable(getApplicationContext()))
				{
					Intent intent = new Intent(getApplicationContext(),
							StoreActivity.class);
					startActivity(intent);
				} else
				{
					ConstantValue.ShowErrorDialog(FreeCoinsShareInstagramActivity.this, "",
							"Please check internet connection");
				}
				
			}
		});
		lvShare.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (file != null)
				{

					ShowDialog();

				}
			}
		});
		// The balance is shown once here and is not refreshed in onResume.
		UpdateAvilableCoin();

	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so coming back from Instagram or the store re-checks whether
		// sharing is allowed.
		SetButton();

	}
	public void SetButton() {
		calendar = Calendar.getInstance();
		String strinstadate = preferences.getString(
				ConstantKey.kRecentDateInstagram, "");
		// Formatting now and parsing it back drops the milliseconds, so both dates are compared to
		// the whole second.
		String strcurrent = df.format(calendar.getTime());

		Date dtcurrent = null, dtInsta = null;
		try {
			// A missing key gives an empty string, the parse throws, dtInsta stays null, and
			// CompareDate then enables sharing.
			dtInsta = df.parse(strinstadate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			dtcurrent = df.parse(strcurrent);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (!CompareDate(dtInsta, dtcurrent))
		{
			// next allowed share date not reached yet: disable share
			lvShare.setAlpha(0.5f);
			// setOnClickListener in onCreate makes the view clickable, so this later call is what
			// actually blocks taps.
			lvShare.setClickable(false);
		} else
		{
			lvShare.setAlpha(1f);
			lvShare.setClickable(true);
		}
	}
	// true when either date is missing or the current date has reached the stored one
	private boolean CompareDate(Date scnd, Date current)
	{
		
		if (current == null) {
			return true;
		}
		if (scnd == null) {
			return true;
		}
		// An exact match counts as reached: saved 14:00:00 and now 14:00:00 enables sharing.
		if (current.after(scnd) || scnd.equals(current))
		{
			return true;
		} else {
			return false;
		}
	}

	public void ShowDialog()
	{
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		// Not cancelable, so only Ok or Cancel can close the dialog.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.earn_error_dialog);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtErnTitle);
		txtTitle.setText(getResources().getString(R.string.app_name));
		TextView txtMessage = (TextView) dialog
				.findViewById(R.id.txtErnMessage);
		txtMessage
				.setText("Please make sure you post the promo photo on your Instagram account if you want to get FREE coins.");
		Button btnOk = (Button) dialog.findViewById(R.id.btnErnOk);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnErnCancel);
		btnCancel.setText("Cancel");
		btnOk.setText("Ok");
		dialog.show();

		btnOk.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
				// The share is recorded for the signed-in user; without one nothing is shared
				if (ParseUser.getCurrentUser() == null)
					return;

				if (ConnectionDetector
						.isNetAvaliable(getApplicationContext()))
				{
					MyUtils.showProgress(FreeCoinsShareInstagramActivity.this,
							"Loading...");
					if (ConstantValue.appInstalledOrNot(getApplicationContext(),
							"com.instagram.android"))
					{
						// Example: confirming at 14:05:30 saves tomorrow at 14:05:30. It is
						// written with commit before the cloud call, so the limit already holds
						// while the call runs, and the failure callback removes it again.
						calendar = Calendar.getInstance();
						calendar.add(Calendar.DATE, 1);
						
						String dateInstagram = df.format(calendar.getTime());
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(ConstantKey.kRecentDateInstagram,
								dateInstagram);
						editor.commit();

						// Parameters for the cloud function. The user's object id is sent as both
						// the user id and the profile id, and the caption sent here is the same
						// one later attached as EXTRA_TEXT.
						HashMap<String, Object> log = new HashMap<String, Object>();
						log.put(ConstantKey.kLBSharePhotoEarnCoinsUserId,ParseUser.getCurrentUser().getObjectId());
						log.put(ConstantKey.kLBSharePhotoEarnCoinsIGUserId,ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId));
						log.put(ConstantKey.kLBSharePhotoEarnCoinsCompareCaption,ConstantKey.kCaptionText);
						log.put(ConstantKey.kLBSharePhotoEarnCoinsProfileId,ParseUser.getCurrentUser().getObjectId());
						log.put(ConstantKey.kLBSharePhotoEarnCoinsShareType,"Instagram");
						log.put(ConstantKey.kLBSharePhotoEarnCoinsCoinsEarned,ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhoto));
						
					// The callback closes the progress shown before the call, on both the failure
					// and the success path.
					ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionSaveSharePhotoDetails,log,new FunctionCallback<ParseObject>()
					{
                @Override
				 public void done(ParseObject result, com.parse.ParseException e)
						{
							MyUtils.dismissProgress();
							// Not recorded: nothing is shared and the share stays open for another try
							if (e != null)
							{
								preferences.edit().remove(ConstantKey.kRecentDateInstagram).commit();
								ConstantValue.ShowErrorDialog(FreeCoinsShareInstagramActivity.this, "Instagram share", e.getMessage());
								return;
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/*");
							
							// This path is built here rather than taken from file, so the intent
							// points at this fixed location whatever the download returned.
							String mPath = Environment.getExternalStorageDirectory() + "/Subscribers/" + "shareInsta.png";
							
							intent.putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(new File(mPath)));
							intent.putExtra(Intent.EXTRA_TEXT, ConstantKey.kCaptionText);

							// The intent is bound to the first activity whose package starts with
							// the Instagram name. If none matches, nothing starts and no message
							// is shown, even though the share was already recorded.
							List<ResolveInfo> matches = getPackageManager()
									.queryIntentActivities(intent, 0);
							for (ResolveInfo info : matches) {
								if (info.activityInfo.packageName.toLowerCase()
										.startsWith("com.instagram.android")) {
									intent.setPackage(info.activityInfo.packageName);
									startActivity(intent);
									break;
								}
							}
				}
		});
						
					} else
					{
						// No cloud call is made on this path, so the progress is closed here
						// before the error.
						MyUtils.dismissProgress();
						ConstantValue
								.ShowErrorDialog(
										FreeCoinsShareInstagramActivity.this,
										"Instagram share",
										"You do not have Instagram app installed on your device, please install and try again.");
					}

				} else {
					// The progress is never shown on this path, so nothing needs to be dismissed.
					ConstantValue.ShowErrorDialog(
							FreeCoinsShareInstagramActivity.this,
							"Network Error",
							"Please check internet connection");
				}

			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();

			}
		});
	}

	private void UpdateAvilableCoin()
	{
		try {
			// The two trailing spaces make room for the icon: a balance of 120 gives "120  "
			// (length 5), and the span below replaces the last character (index 4 to 5) with the
			// coin drawable.
			String Avil_bal = ParseUser.getCurrentUser().getInt(ConstantKey.kLBUserAvailableCoins)+"  ";
			ImageSpan is = new ImageSpan(getApplicationContext(), R.drawable.coin);
			SpannableString strfinal = new SpannableString(Avil_bal);
			strfinal.setSpan(is, Avil_bal.length()-1, Avil_bal.length(), 0);
			txtAvil_Coin.setText(strfinal);		
		} 
		catch(NullPointerException ne)
		{
			// Reached when there is no current user, so the balance label is blanked instead of
			// crashing the screen.
			txtAvil_Coin.setText("");
		}
	}
	
}
