/*
 * Lets the signed-in user spend coins on a campaign for more subscribers, shows the running
 * campaign's progress, and adds, switches or deletes linked accounts. onResume calls
 * callForUpdateSliderFromParse, which feeds updateSliderViewForCampaign; that method first loads
 * the master configuration through getMasterData when it is absent. It then shows either the size
 * picker or the progress view, and for an unfinished campaign it keeps a 3-second polling loop.
 * The picker bounds it stores are read by the seek listener, ShowAlertDialog and PromteUser, which
 * the subscribe tap reaches in that order. Adding an account runs showAddDialog, then MyBrowser's
 * token exchange, then getUserData, then SavePermissions, which calls onResume again.
 */
package com.caltavex.livesubcountandroid;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.caltavex.adapter.AccountAdapter;
import com.caltavex.adapter.AccountObject;
import com.caltavex.constant.ConnectionDetector;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.constant.MySeekBar;
import com.caltavex.constant.MyUtils;
import com.caltavex.constant.RoundedImageView;
import com.caltavex.constant.ServiceHandler;
import com.caltavex.constant.SettingToggle;
import com.caltavex.sharedprf.SharedPreference;
import com.jirbo.adcolony.AdColony;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteActivity extends TabBaseActivity {
	MySeekBar seekBfrDone, seekDone;
	LinearLayout lvSubscribe, lvBfrDone, lvDone;
	RelativeLayout lvBuyCoin;
	private WebView browser;
	/**
	 * Bounds for the subscriber picker, set on each redraw by updateSliderViewForCampaign.
	 * nMinProgress is the smallest campaign size and the seek bar's zero point. nMaxProgress is
	 * the size limit PromteUser clamps to. nMaxFollower is how many subscribers the user's coins
	 * pay for.
	 */
	int nMinProgress, nMaxProgress, nMaxFollower;
	TextView txtUsername, txtUserSubsc, txtSubScrib, txtUserPost,
			txtBfrDnSeekP, txtDnSeekP, txtBfrDnTitle, txtDnTitle;
	RoundedImageView imgProfile;
	ImageView imgusrPrmum;
	SettingToggle settings1;
	AQuery aQuery;
	AccountAdapter adapter;
	/**
	 * Accounts shown in the drawer list. It is replaced by the list read from SharedPreference in
	 * onResume, and edited in step with it when an account is added or deleted, so positions from
	 * the list view index into it.
	 */
	List<AccountObject> arrAccount = new ArrayList<AccountObject>();
	SharedPreference sharedPreference;
	/**
	 * Drives the polling loop for an active campaign. A non-null handler marks the loop as
	 * running. Stopping it means removing refreshCampRunnable and setting this field to null,
	 * which also lets callForUpdateSliderFromParse schedule its own retries again.
	 */
	Handler refreshCampTimer;
	Runnable refreshCampRunnable;
	/**
	 * Holds at most one pending retry of the campaign request, since each new retry first clears
	 * the earlier one.
	 */
	Handler retryCampTimer = new Handler();
	/**
	 * Used and requested counts of the last campaign drawn, read by the done-bar label that is set
	 * 100 ms after each progress change.
	 */
	int nTotalUsedGlobal = 0, nTotalRequestedGlobal = 0;
	ServiceHandler handler = new ServiceHandler();
	/**
	 * Authorization code taken from the OAuth redirect; it is written on the UI thread before the
	 * token-exchange task starts and read by that task.
	 */
	String verifier = "";
	Dialog dlgAddUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup sends the user to MainActivity in a fresh task, clearing this
		// one, instead of leaving a half-built screen.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.promote_layout);
			aQuery = new AQuery(getApplicationContext());
			sharedPreference = new SharedPreference();
			imgProfile = (RoundedImageView) findViewById(R.id.imgPromteProfile);
			imgusrPrmum = (ImageView) findViewById(R.id.imgPromteProfilePremium);
			lvSubscribe = (LinearLayout) findViewById(R.id.layout_Promote_Subscibers);
			lvBfrDone = (LinearLayout) findViewById(R.id.layout_Promote_Before_Done);
			lvDone = (LinearLayout) findViewById(R.id.layout_Promote_Done);
			lvBuyCoin = (RelativeLayout) findViewById(R.id.layout_Promote_Buy_Coin);
			seekBfrDone = (MySeekBar) findViewById(R.id.seekPromote);
			seekDone = (MySeekBar) findViewById(R.id.seekPromoteDone);
			txtUsername = (TextView) findViewById(R.id.txtPromoteUsername);
			txtUserSubsc = (TextView) findViewById(R.id.txtPromoteUserSubsribers);
			txtUserPost = (TextView) findViewById(R.id.txtPromoteUserPosts);
			txtBfrDnSeekP = (TextView) findViewById(R.id.txtPromoteSeekProgress);
			txtDnSeekP = (TextView) findViewById(R.id.txtPromoteSeekProgressDone);
			txtSubScrib = (TextView) findViewById(R.id.txtPromoteSubscib);
			txtBfrDnTitle = (TextView) findViewById(R.id.txtPromoteTitle);
			txtDnTitle = (TextView) findViewById(R.id.txtPromoteTitleDone);
			settings1 = (SettingToggle) findViewById(R.id.settings1);

			// The done bar only displays the running campaign's progress, so it takes no touch
			// input.
			seekDone.setEnabled(false);
			seekBfrDone
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// The label shows the chosen campaign size, which is the bar's
							// progress offset by nMinProgress: with a minimum of 10, progress 15
							// reads 25. This branch is taken whenever progress is not negative.
							if (nMinProgress + progress >= nMinProgress) {
								txtSubScrib.setText("Get "
										+ (nMinProgress + progress)
										+ " Subscribers");
								txtBfrDnSeekP.setText(String
										.valueOf(nMinProgress + progress));
								// The bubble's left margin is set to the thumb's center x so the
								// number sits over the thumb; if reading the thumb bounds throws,
								// a fixed 20 px margin is used instead.
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								try {
									if (seekBfrDone != null) {
										Rect thumbRect = seekBfrDone
												.getSeekBarThumb().getBounds();
										p.setMargins(thumbRect.centerX(), 0, 0,
												0);
										txtBfrDnSeekP.setLayoutParams(p);
									}
								} catch (Exception exp) {
									p.setMargins(20, 0, 0, 0);
									txtBfrDnSeekP.setLayoutParams(p);
								}
							} else {
								// nMax is the smaller of nMinProgress and nMaxFollower. When the
								// coins cover fewer subscribers than the minimum, for example 5
								// against a minimum of 10, the label shows 5; otherwise it shows
								// the minimum.
								int nMax;
								if (nMaxFollower > nMinProgress) {
									nMax = nMinProgress;
								} else {
									nMax = nMaxFollower;
								}
								if (nMinProgress > nMax) {
									txtBfrDnSeekP.setText(String.valueOf(nMax));
									txtSubScrib.setText("Get " + nMax
											+ " Subscribers");
								} else {
									txtBfrDnSeekP.setText(String
											.valueOf(nMinProgress));
								}
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								try {
									if (seekBfrDone != null) {
										Rect thumbRect = seekBfrDone
												.getSeekBarThumb().getBounds();
										p.setMargins(thumbRect.centerX(), 0, 0,
												0);
										txtBfrDnSeekP.setLayoutParams(p);
									}
								} catch (Exception exp) {
									p.setMargins(20, 0, 0, 0);
									txtBfrDnSeekP.setLayoutParams(p);
								}
							}
						}
					});
			final ProgressBar pbar = (ProgressBar) findViewById(R.id.progressPromoteDone);
			seekDone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar,
						int progress, boolean fromUser) {
					try {
						// The progress bar mirrors the done bar's percentage value.
						pbar.setProgress(progress);
					} catch (Exception e) {
						Log.e("Error : ", e.toString());
					}
					// Label text and position are applied 100 ms later through a new Handler on
					// the current thread. The text always comes from nTotalUsedGlobal and
					// nTotalRequestedGlobal, not from the progress passed in.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								txtDnSeekP.setText(nTotalUsedGlobal + "/"
										+ nTotalRequestedGlobal);
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								Rect thumbRect = ((MySeekBar) seekBar)
										.getSeekBarThumb().getBounds();
								p.setMargins(thumbRect.centerX(), 0, 0, 0);
								txtDnSeekP.setLayoutParams(p);
							} catch (Exception e) {
								Log.e("Tag : ", e.toString());
							}
						}
					}, 100);
				}
			});

			// Toggles push notifications for the current campaign
			settings1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The progress overlay stays up until the cloud call returns, whether it
					// succeeds or fails; the toggle's current status is sent as the "on" value.
					MyUtils.showProgress(PromoteActivity.this, "Loading...");
					settings1.setStatus(settings1.getStatus());
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("on", settings1.getStatus());
					ParseCloud.callFunctionInBackground(
							ConstantKey.kLBFunctionNotificationForCampaign,
							map, new FunctionCallback<ParseObject>() {

								@Override
								public void done(ParseObject result,
										ParseException e) {
									if (e != null) {
										settings1.setStatus(settings1
												.getStatus());
									} else {
										Log.e("Rewsul : ", result.toString());
									}
									MyUtils.dismissProgress();
								}
							});

				}
			});
			// Tapping the subscribe area only opens the cost confirmation; the campaign itself is
			// started from that dialog's OK button.
			lvSubscribe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ShowAlertDialog();
				}
			});
			lvBuyCoin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Buying coins opens PromoteOtherUserActivity only when a network is
					// available; otherwise an error dialog is shown.
					if (ConnectionDetector
							.isNetAvaliable(getApplicationContext())) {
						Intent intent = new Intent(getApplicationContext(),
								PromoteOtherUserActivity.class);
						startActivity(intent);
					} else {
						ConstantValue
								.ShowErrorDialog(PromoteActivity.this,
										"",
										"Please check internet connection");
					}
				}
			});
			
			// Adding an account is a chain. This cloud call returns the OAuth client id and
			// secret, which go into static ConstantKey fields because the token exchange in
			// MyBrowser reads them later. The authorization URL built from them is then opened by
			// showAddDialog. On an error the progress is simply dismissed.
			TabbedActivity.lvAddAccount.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ConnectionDetector
							.isNetAvaliable(getApplicationContext())) {
						MyUtils.showProgress(PromoteActivity.this,
								"Loading...");
						HashMap<String, Object> map = new HashMap<String, Object>();
						ParseCloud
								.callFunctionInBackground(
										ConstantKey.kLBFunctionGetYouTubeAppID,
										map,
										new FunctionCallback<HashMap<String, Object>>() {

											@Override
											public void done(
													HashMap<String, Object> result,
													ParseException e) {
												if (e == null) {
													Log.e("Error G: ",
															result.toString());
													ParseObject objApp = (ParseObject) result
															.get("getResult");
													ConstantKey.client_id = objApp
															.getString("clientId");
													ConstantKey.client_secret = objApp
															.getString("clientSecret");
													String authUrl = "https://accounts.google.com/o/oauth2/auth?response_type=code&access_type=offline"
															+ "&client_id="
															+ ConstantKey.client_id
															+ "&redirect_uri="
															+ ConstantKey.redirect_uri
															+ "&scope="
															+ ConstantKey.scope
															+ "&data-requestvisibleactions="
															+ ConstantKey.visibleactions;

													Log.e("Error G: ",
															authUrl);
													showAddDialog(authUrl);
												}
												MyUtils.dismissProgress();
											}
										});
					} else {
						ConstantValue.ShowErrorDialog(PromoteActivity.this,
								"Network Error",
								"Please check internet connection");
					}
				}
			});

			TabbedActivity.lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Switching accounts stops the current campaign's polling first, so updates
					// for the old user stop arriving while getUserData signs in as the selected
					// account.
					if (refreshCampTimer != null) {
						refreshCampTimer.removeCallbacks(refreshCampRunnable);
						refreshCampTimer = null;
					}
					getUserData(arrAccount.get(position).getID(),
							arrAccount.get(position));
				}
			});
			TabbedActivity.lvAccount.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					final Dialog ErrorDialog = new Dialog(
							PromoteActivity.this,
							android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
					ErrorDialog.getWindow()
							.requestFeature(Window.FEATURE_NO_TITLE);
					ErrorDialog.getWindow().setBackgroundDrawableResource(
							R.color.transparent);
					ErrorDialog.setCancelable(false);
					ErrorDialog.setContentView(R.layout.earn_error_dialog);
					TextView txtTitle = (TextView) ErrorDialog
							.findViewById(R.id.txtErnTitle);
					txtTitle.setText("Delete Account");
					TextView txtMessage = (TextView) ErrorDialog
							.findViewById(R.id.txtErnMessage);
					txtMessage.setText("Are you sure you want to delete this Account?");
					Button btnOk = (Button) ErrorDialog
							.findViewById(R.id.btnErnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ErrorDialog.dismiss();
							// Deleting the account that is signed in to Parse (its id equals the
							// user's kLBUserUserId) forces a switch. The first remaining account
							// is signed in, or the user is logged out when none is left. The
							// adapter is not notified here; the list is rebuilt from
							// SharedPreference when onResume runs after the sign-in.
							if (ParseUser.getCurrentUser() != null
									&& ParseUser
											.getCurrentUser()
											.getString(
													ConstantKey.kLBUserUserId)
											.equals(arrAccount.get(position)
													.getID())) {
								sharedPreference.removeFavorite(
										getApplicationContext(),
										arrAccount.get(position));
								arrAccount.remove(position);
								if (arrAccount.size() > 0) {
									getUserData(arrAccount.get(0).getID(),
											arrAccount.get(0));
								} else {
									LogOut();
								}
							} else {
								// Any other account is only removed from storage and from the
								// list, and the adapter is told to redraw.
								sharedPreference.removeFavorite(
										getApplicationContext(),
										arrAccount.get(position));
								arrAccount.remove(position);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					});
					Button btnCancel = (Button) ErrorDialog
							.findViewById(R.id.btnErnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ErrorDialog.dismiss();
						}
					});
					ErrorDialog.show();
					// Returning true consumes the long press, so no item click follows it.
					return true;
				}
			});
		} catch (Exception e) {
			Intent mIntent = new Intent(getApplicationContext(),
					MainActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mIntent);
		}
	}

	/**
	 * Fills the profile header from the cached Parse user without a network call: name, avatar
	 * through AQuery, and Subscribers and posts ("0" when the field is absent). The premium badge
	 * shows only for feature type "Premium". It also closes the drawer when it is open.
	 */
	private void setAllValues() {
		if (ParseUser.getCurrentUser() != null) {
			txtUsername.setText(ParseUser.getCurrentUser().getString(
					ConstantKey.kLBUserFullName));
			aQuery.id(imgProfile).image(
					ParseUser.getCurrentUser().getString(
							ConstantKey.kLBUserAvtarUrl));
			if (ParseUser.getCurrentUser().has("Subscribers")) {
				txtUserSubsc.setText(String.valueOf(ParseUser.getCurrentUser()
						.getNumber("Subscribers")));
			} else {
				txtUserSubsc.setText("0");
			}
			if (ParseUser.getCurrentUser().has("posts")) {
				txtUserPost.setText(String.valueOf(ParseUser.getCurrentUser()
						.getNumber("posts")));
			} else {
				txtUserPost.setText("0");
			}
			if (ParseUser.getCurrentUser()
					.getString(ConstantKey.kLBUserFeatureType)
					.equals("Premium")) {
				imgusrPrmum.setVisibility(View.VISIBLE);
			} else {
				imgusrPrmum.setVisibility(View.GONE);
			}
		}
		if (TabbedActivity.mDrawerLayout != null) {
			if (TabbedActivity.mDrawerLayout.isDrawerOpen(Gravity.START)) {
				TabbedActivity.mDrawerLayout.closeDrawers();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The running campaign's refresh and a pending retry wait while the screen is away
		retryCampTimer.removeCallbacksAndMessages(null);
		if (refreshCampTimer != null) {
			refreshCampTimer.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header and campaign are refreshed only when a network is available.
		if (ConnectionDetector.isNetAvaliable(getApplicationContext())) {
			setAllValues();
			callForUpdateSliderFromParse();
		}
		// A polling loop paused in onPause resumes here. Pending posts are cleared so that only
		// one copy runs, and the loop restarts after 3 s.
		if (refreshCampTimer != null) {
			refreshCampTimer.removeCallbacksAndMessages(null);
			refreshCampTimer.postDelayed(refreshCampRunnable, 3000);
		}
		if (sharedPreference == null) {
			sharedPreference = new SharedPreference();
		}
		// The stored account for the signed-in user gets its "avilable_coin" value from the user's
		// current coins and is written back. The drawer list is then rebuilt from SharedPreference
		// with a new adapter so it shows that balance. Nothing changes when no stored account
		// matches the user id.
		if (ParseUser.getCurrentUser() != null) {
			try {
				AccountObject obj = sharedPreference.getFavoriteObject(
						getApplicationContext(), ParseUser.getCurrentUser()
								.getString(ConstantKey.kLBUserUserId));
				if (obj != null) {
					JSONObject jObj = obj.getJson();
					jObj.put("avilable_coin", String.valueOf(ParseUser
							.getCurrentUser().getNumber(
									ConstantKey.kLBUserAvailableCoins)));
					obj.setJson(jObj);
					sharedPreference.ReplaceFavorite(getApplicationContext(),
							obj);
					arrAccount = sharedPreference
							.getFavorites(getApplicationContext());
					adapter = new AccountAdapter(getApplicationContext(),
							arrAccount, getLayoutInflater());
					TabbedActivity.lvAccount.setAdapter(adapter);
					TabbedActivity.UpdateAvilableCoin();
				}
			} catch (JSONException e) {
				Log.e("Result : ", e.toString());
			}
		}
	}

	/**
	 * Asks the cloud for the user's campaign. A campaign is passed on only when the reply has
	 * "result" true and a "data" object; every other successful reply draws the no-campaign state.
	 * A disabled campaign also raises a status dialog before it is drawn.
	 */
	private void callForUpdateSliderFromParse() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		ParseCloud.callFunctionInBackground(
				ConstantKey.kLBFunctionGetUserCampaign, map,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> hashMap,
							ParseException exception) {
						if (exception == null) {
							ParseObject objData = null;
							if (hashMap.containsKey("result")
									&& (Boolean) hashMap.get("result")) {
								if (hashMap.containsKey("data")) {
									objData = (ParseObject) hashMap.get("data");
								}
							}
							if (objData != null) {
								if (objData
										.containsKey(ConstantKey.kLBCampaignsIsDisable)
										&& objData
												.getBoolean(ConstantKey.kLBCampaignsIsDisable)) {
									ConstantValue
											.ShowErrorDialog(
													PromoteActivity.this,
													"Status",
													"Your current campaign is DISABLED. Please contact Support to resolve this issue.");
								}
								updateSliderViewForCampaign(objData);
							} else {
								updateSliderViewForCampaign(null);
							}
						} else {
							// Error code 101 is handled like having no campaign. Other errors
							// retry only when no polling loop is running, because the loop already
							// asks again every 3 s.
							if (exception.getCode() == 101) {
								updateSliderViewForCampaign(null);

							} else if (refreshCampTimer == null) {
								// Asked again in 3 s, unless the running campaign's refresh does
								retryCampTimer.removeCallbacksAndMessages(null);
								retryCampTimer.postDelayed(new Runnable() {
									@Override
									public void run() {
										callForUpdateSliderFromParse();
									}
								}, 3000);
							}
						}
					}

				});
	}

	/**
	 * Chooses and fills one of two layouts. Without a signed-in user it returns after clearing the
	 * polling handle. Without the master configuration it fetches it first through getMasterData,
	 * which calls back here. Otherwise a finished or absent campaign shows the picker (lvBfrDone),
	 * and an unfinished one shows the progress view (lvDone). Any exception, such as a missing
	 * numeric field or a zero rate, is only logged.
	 */
	private void updateSliderViewForCampaign(ParseObject objCampaign) {
		try {
			if (ParseUser.getCurrentUser() == null) {
				refreshCampTimer = null;
				return;
			}
			if (ConstantKey.objAppType == null) {
				getMasterData(objCampaign);
			} else {
				int nCoinsDeductOnFollow = (Integer) ConstantKey.objAppType
						.get(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow);
				int nCoinsRequiredToFollow = (Integer) ConstantKey.objAppType
						.get(ConstantKey.kLBAppTypeMasterCoinsRequiredToPromote);
				int nUserAvailableCoins = (Integer) ParseUser.getCurrentUser().get(
						ConstantKey.kLBUserAvailableCoins);

				boolean isUserFirstTime = ParseUser.getCurrentUser().getBoolean(
						ConstantKey.kLBUserIsFirstTime);

				int nMaxAllowedFollowers = (Integer) ConstantKey.objAppType
						.get(ConstantKey.kLBAppTypeMasterMaxLimitForFollowCampaign);
				// Premium users get the premium campaign size limit.
				if (ParseUser.getCurrentUser()
						.getString(ConstantKey.kLBUserFeatureType)
						.equals("Premium")) {
					nMaxAllowedFollowers = (Integer) ConstantKey.objAppType
							.get(ConstantKey.kLBAppTypeMasterMaxLimitForFollowCampaignPremium);
				}
				int nMinAllowedFollowers = (Integer) ConstantKey.objAppType
						.get(ConstantKey.kLBAppTypeMasterMinLimitForFollowCampaign);

				// The per-subscriber rate is the standard one only for feature type "nonPremium";
				// any other value, "Premium" included, gets the premium rate.
				int nCoins;
				if (ParseUser.getCurrentUser()
						.getString(ConstantKey.kLBUserFeatureType)
						.equals("nonPremium")) {
					nCoins = (Integer) ConstantKey.objAppType
							.get(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow);
				} else {
					nCoins = (Integer) ConstantKey.objAppType
							.get(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium);
				}
				// How many subscribers the coins pay for, by integer division: 100 coins at 8 per
				// subscriber give 12.
				int nMaxGetFollowers = nUserAvailableCoins / nCoins;

				// These fields are read by the seek listener, PromteUser and ShowAlertDialog, so
				// they hold the values from the last redraw.
				nMinProgress = nMinAllowedFollowers;
				nMaxProgress = nMaxAllowedFollowers;
				nMaxFollower = nMaxGetFollowers;

				if (objCampaign != null) {
					int nTotalRequested = (Integer) objCampaign
							.get(ConstantKey.kLBCampaignsRequestedPromotions);
					int nTotalUsed = (Integer) objCampaign
							.get(ConstantKey.kLBCampaignsUsedPromotions);
					nTotalUsedGlobal = nTotalUsed;
					nTotalRequestedGlobal = nTotalRequested;
					// A finished campaign stops polling and shows the picker, with a title
					// summarizing the last campaign.
					if (objCampaign
							.containsKey(ConstantKey.kLBCampaignsIsFinished)
							&& objCampaign
									.getBoolean(ConstantKey.kLBCampaignsIsFinished)) {
						if (refreshCampTimer != null) {
							refreshCampTimer
									.removeCallbacks(refreshCampRunnable);
							refreshCampTimer = null;
						}
						lvDone.setVisibility(View.INVISIBLE);
						lvBfrDone.setVisibility(View.VISIBLE);
						float fUsed = (float) nTotalUsed;
						float fTotal = (float) nTotalRequested;

						// Percent done, truncated: 30 used of 120 requested gives 25. With 0 used
						// and 0 requested, the float division is NaN, which casts to 0.
						float fPercentage = (fUsed / fTotal) * 100;
						final int np = (int) fPercentage;
						seekDone.setProgress(np);
						// The top of the picker is the lower of the size limit and what the coins
						// pay for. The bar's range is that top minus the minimum, so progress 0
						// means the minimum. Example: minimum 10, limit 500, and 100 coins at rate
						// 2 give 50, so the bar runs from 0 to 40 for sizes 10 to 50.
						int nMax;
						if (nMaxGetFollowers > nMaxAllowedFollowers) {
							nMax = nMaxAllowedFollowers;
						} else {
							nMax = nMaxGetFollowers;
						}
						seekBfrDone.setMax(nMax - nMinAllowedFollowers);
						if (nMinAllowedFollowers > nMax) {
							seekBfrDone.setProgress(0);
							txtBfrDnSeekP.setText(String.valueOf(nMax));
						} else {
							seekBfrDone.setProgress(0);
							txtBfrDnSeekP.setText(String
									.valueOf(nMinAllowedFollowers));
						}

						// The picker is enabled only when the balance reaches the coins required
						// to promote. The title then invites a choice; otherwise it states the
						// requirement.
						if (nUserAvailableCoins >= nCoinsRequiredToFollow) {
							seekBfrDone.setEnabled(true);
							if (objCampaign
									.has(ConstantKey.kLBCampaignsIsOneDay)
									&& objCampaign
											.getBoolean(ConstantKey.kLBCampaignsIsOneDay)) {
								txtBfrDnTitle
										.setText("Last exposure campaign got you "
												+ nTotalUsed
												+ " followers. How many subscribers do you like to get? [1 subscriber = "
												+ nCoins + " Coins]");
							} else {
								txtBfrDnTitle.setText("Last campaign completed "
										+ nTotalUsed
										+ "/"
										+ nTotalRequested
										+ ". How many subscribers do you like to get? [1 subscriber = "
										+ nCoins + " Coins]");
							}
						} else {
							seekBfrDone.setEnabled(false);

							if (objCampaign
									.has(ConstantKey.kLBCampaignsIsOneDay)
									&& objCampaign
											.getBoolean(ConstantKey.kLBCampaignsIsOneDay)) {
								txtBfrDnTitle
										.setText("Last exposure campaign you got"
												+ nTotalUsed
												+ " followers. "
												+ nCoinsRequiredToFollow
												+ " coins required to promote. [1 Subscriber = "
												+ nCoinsDeductOnFollow
												+ " Coins]");
							} else {
								txtBfrDnTitle
										.setText("Last campaign completed "
												+ nTotalUsedGlobal
												+ "/"
												+ nTotalRequestedGlobal
												+ "."
												+ nCoinsRequiredToFollow
												+ " coins required to promote. [1 subscriber = "
												+ nCoinsDeductOnFollow
												+ " Coins]");
							}
						}
					} else {
						// For an unfinished campaign that is not disabled, a polling runnable is
						// installed that reloads the campaign and reposts itself every 3 s while
						// refreshCampTimer is non-null. A new handler is made only when none
						// exists, so a redraw during polling swaps in the new runnable without
						// starting a second loop.
						if (!objCampaign
								.getBoolean(ConstantKey.kLBCampaignsIsDisable)) {
							refreshCampRunnable = new Runnable() {
								@Override
								public void run() {
									callForUpdateSliderFromParse();
									if (refreshCampTimer != null) {
										refreshCampTimer.postDelayed(
												refreshCampRunnable, 3000);
									}
								}
							};
							if (refreshCampTimer == null) {
								refreshCampTimer = new Handler();
								refreshCampTimer.post(refreshCampRunnable);
							}
						}
						lvBfrDone.setVisibility(View.INVISIBLE);
						lvDone.setVisibility(View.VISIBLE);
						float fUsed = (float) nTotalUsed;
						float fTotal = (float) nTotalRequested;

						float fPercentage = (fUsed / fTotal) * 100;
						final int np = (int) fPercentage;
						seekDone.setProgress(np);
						txtDnSeekP.setText(nTotalUsed + "/" + nTotalRequested);
						// The push toggle is updated only when the campaign's push flag differs
						// from what it shows.
						if (objCampaign
								.getBoolean(ConstantKey.kLBCampaignsIsPush) != settings1
								.getStatus()) {
							settings1.onSetEnabled(objCampaign
									.getBoolean(ConstantKey.kLBCampaignsIsPush));
						}
						// A disabled campaign gets a warning title and a gray bubble, otherwise a
						// green bubble. Tablet drawables are picked when AdColony reports a
						// tablet.
						String title = "Your current campaign.";
						if (objCampaign
								.containsKey(ConstantKey.kLBCampaignsIsDisable)
								&& objCampaign
										.getBoolean(ConstantKey.kLBCampaignsIsDisable)) {
							title = "Your current campaign is DISABLED.  Please contact Support to resolve this issue.";
							if (AdColony.isTablet()) {
								txtDnSeekP
										.setBackgroundResource(R.drawable.bubble_gray_tab);
							} else {
								txtDnSeekP
										.setBackgroundResource(R.drawable.bubble_gray);
							}

						} else {
							if (AdColony.isTablet()) {
								txtDnSeekP
										.setBackgroundResource(R.drawable.bubble_green_tab);
							} else {
								txtDnSeekP
										.setBackgroundResource(R.drawable.bubble_green);
							}
						}

						txtDnTitle.setText(title);
					}
				} else {
					// With no campaign, polling stops and the picker is shown.
					if (refreshCampTimer != null) {
						refreshCampTimer.removeCallbacks(refreshCampRunnable);
						refreshCampTimer = null;
					}
					// A first-time user's picker shows 0 and is enabled once the balance covers
					// one subscriber at the current rate. Other users need the full
					// coins-required-to-promote amount, and see the minimum size as the start, or
					// the top when that is lower.
					if (isUserFirstTime) {
						if (nUserAvailableCoins < nCoins) {
							lvBfrDone.setVisibility(View.VISIBLE);
							lvDone.setVisibility(View.INVISIBLE);
							seekBfrDone.setEnabled(false);
							seekBfrDone
									.setMax((nMaxGetFollowers > nMaxAllowedFollowers ? nMaxAllowedFollowers
											: nMaxGetFollowers)
											- nMinAllowedFollowers);
							seekBfrDone.setProgress(0);
							txtBfrDnSeekP.setText("0");
							txtBfrDnTitle
									.setText(String
											.valueOf(nCoinsRequiredToFollow)
											+ " coins required to promote. [1 Subscriber = "
											+ nCoins + " Coins]");
						} else {
							lvBfrDone.setVisibility(View.VISIBLE);
							lvDone.setVisibility(View.INVISIBLE);
							seekBfrDone.setEnabled(true);
							seekBfrDone
									.setMax((nMaxGetFollowers > nMaxAllowedFollowers ? nMaxAllowedFollowers
											: nMaxGetFollowers)
											- nMinAllowedFollowers);
							seekBfrDone.setProgress(0);
							txtBfrDnSeekP.setText("0");
							txtBfrDnTitle
									.setText("How many subscribers do you like to get? [1 subscriber = "
											+ nCoins + " Coins]");
						}
					} else {
						if (nUserAvailableCoins >= nCoinsRequiredToFollow) {
							lvBfrDone.setVisibility(View.VISIBLE);
							lvDone.setVisibility(View.INVISIBLE);
							seekBfrDone.setEnabled(true);
							int nMax;
							if (nMaxGetFollowers > nMaxAllowedFollowers) {
								nMax = nMaxAllowedFollowers;
							} else {
								nMax = nMaxGetFollowers;
							}
							seekBfrDone.setMax(nMax - nMinAllowedFollowers);
							if (nMinAllowedFollowers > nMax) {
								seekBfrDone.setProgress(0);
								txtBfrDnSeekP.setText(String.valueOf(nMax));
							} else {
								seekBfrDone.setProgress(0);
								txtBfrDnSeekP.setText(String
										.valueOf(nMinAllowedFollowers));
							}

							txtBfrDnTitle
									.setText("How many subscribers do you like to get? [1 subscriber = "
											+ nCoins + " Coins]");
						} else {
							lvBfrDone.setVisibility(View.VISIBLE);
							lvDone.setVisibility(View.INVISIBLE);
							seekBfrDone.setEnabled(false);
							int nMax;
							if (nMaxGetFollowers > nMaxAllowedFollowers) {
								nMax = nMaxAllowedFollowers;
							} else {
								nMax = nMaxGetFollowers;
							}
							seekBfrDone.setMax(nMax - nMinAllowedFollowers);
							if (nMinAllowedFollowers > nMax) {
								seekBfrDone.setProgress(0);
								txtBfrDnSeekP.setText(String.valueOf(nMax));
							} else {
								seekBfrDone.setProgress(0);
								txtBfrDnSeekP.setText(String
										.valueOf(nMinAllowedFollowers));
							}

							txtBfrDnTitle
									.setText(String
											.valueOf(nCoinsRequiredToFollow)
											+ " coins required to promote. [1 Subscriber = "
											+ nCoins + " Coins]");
						}
					}

				}
			}
		} catch (Exception e) {
			Log.e("Error onUpdateSlider : ", e.toString());
		}
	}

	/**
	 * Starts a campaign. The requested size is the bar's progress plus nMinProgress, kept between
	 * nMinProgress and nMaxProgress. The per-subscriber rate for the user's feature type is added
	 * when the master configuration holds it. Without a signed-in user, the retry dialog is shown
	 * instead of calling the cloud.
	 */
	private void PromteUser() {
		MyUtils.showProgress(PromoteActivity.this, "Loading...");
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("user_id", ParseUser.getCurrentUser().getObjectId());
		} catch (NullPointerException e) {
			ShowRetryDialog();
			return;
		}
		// Example: a minimum of 10 and progress 15 send 25; a value above nMaxProgress is sent as
		// nMaxProgress.
		int nPromoteValue = seekBfrDone.getProgress() + nMinProgress;
		if (nPromoteValue < nMinProgress) {
			map.put("requestedPromotions", nMinProgress);
		} else if (nPromoteValue > nMaxProgress) {
			map.put("requestedPromotions", nMaxProgress);
		} else {
			map.put("requestedPromotions", (seekBfrDone.getProgress() + nMinProgress));
		}
		
		if (ParseUser.getCurrentUser()
				.getString(ConstantKey.kLBUserFeatureType)
				.equals("Premium")) {
			if (ConstantKey.objAppType != null) {
				if (ConstantKey.objAppType
						.containsKey(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium)) {
					map.put("coinsDeductOnFollow",
							ConstantKey.objAppType
									.getInt(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium));
				}
			}
		} else {
			if (ConstantKey.objAppType != null) {
				if (ConstantKey.objAppType
						.containsKey(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow)) {
					map.put("coinsDeductOnFollow",
							ConstantKey.objAppType
									.getInt(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow));
				}
			}
		}
		Log.e("MAp : ", map.toString());
		ParseCloud.callFunctionInBackground(
				ConstantKey.kLBFunctionstartNewCampaign, map,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> hashMap,
							ParseException exception) {
						try {
							if (exception == null) {
								Log.e("test: ",
										hashMap.toString());
								// This reply uses the key "Result" with a capital R. On success,
								// the returned user's coin fields are copied into the local user
								// so that the balance and the picker match the server, and the
								// returned campaign is then drawn.
								if ((Boolean) hashMap.get("Result")) {
									ParseUser usr = (ParseUser) hashMap
											.get("data");
									ParseUser.getCurrentUser()
											.put(ConstantKey.kLBUserUsedCoins,
													usr.get(ConstantKey.kLBUserUsedCoins));
									ParseUser.getCurrentUser()
											.put(ConstantKey.kLBUserAvailableCoins,
													usr.get(ConstantKey.kLBUserAvailableCoins));
									ParseUser.getCurrentUser()
											.put(ConstantKey.kLBUserTotalCoins,
													usr.get(ConstantKey.kLBUserTotalCoins));
									TabbedActivity.UpdateAvilableCoin();
									ParseObject objCamp = (ParseObject) hashMap
											.get("Campaigndata");
									updateSliderViewForCampaign(objCamp);
								} else {
									// On a refusal the server's message is shown. A returned
									// campaign is drawn, while a null one brings a second error
									// dialog. Without data, the user is refetched and the
									// no-campaign state is drawn.
									ConstantValue
											.ShowErrorDialog(
													PromoteActivity.this,
													"",
													(String) hashMap
															.get("Error"));

									if (hashMap.containsKey("data")) {
										ParseObject objData = (ParseObject) hashMap
												.get("data");
										if (objData != null) {
											updateSliderViewForCampaign(objData);
										} else {
											ConstantValue
													.ShowErrorDialog(
															PromoteActivity.this,
															"",
															"Our servers are overwhelm please try to promote again later.");
										}
									} else {
										ParseUser.getCurrentUser()
												.fetchInBackground();
										TabbedActivity.UpdateAvilableCoin();
										updateSliderViewForCampaign(null);
									}
								}
								MyUtils.dismissProgress();
							} else {
								// A failed call leads to the retry dialog, whose button calls
								// PromteUser again with the bar's current value.
								Log.e("Error : ",
										exception.toString());
								MyUtils.dismissProgress();
								ShowRetryDialog();
							}
						} catch (Exception e) {
							Log.e("Error : ", e.toString());
						}
					}

				});

	}

	/**
	 * This dialog can be raised from callbacks, so showing it is posted to the UI thread and
	 * skipped when it is already showing. The retry runs only when a user and the master
	 * configuration exist.
	 */
	public void ShowRetryDialog() {
		final Dialog dialog = new Dialog(PromoteActivity.this,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.error_dialog);
		TextView txttitle = (TextView) dialog
				.findViewById(R.id.txtDialogTitle);
		txttitle.setText(getResources().getString(R.string.app_name));
		TextView textMessage = (TextView) dialog
				.findViewById(R.id.txtDialogMessage);
		textMessage.setText("Please try again later...");
		Button btnOk = (Button) dialog.findViewById(R.id.btnDialogDissmiss);
		btnOk.setText("Try again");
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (ParseUser.getCurrentUser() != null
						&& ConstantKey.objAppType != null) {
					PromteUser();
				}
			}
		});
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Loads the master configurations and keeps the first one whose bundle identifier equals this
	 * app's package name, in the static ConstantKey.objAppType. It then redraws with the campaign
	 * it was given. On an error, a false result or no match, nothing is drawn and no retry is
	 * scheduled.
	 */
	private void getMasterData(final ParseObject objCampaign) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionAppTypeMaster, map,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> hashMap,
							ParseException exception) {
						if (exception == null) {
							Log.e("getMasterData : ",
									hashMap.toString());
							if ((Boolean) hashMap.get("result")) {
								@SuppressWarnings("unchecked")
								ArrayList<ParseObject> arrAppMaster = (ArrayList<ParseObject>) hashMap
										.get("AppTypeMaster");
								if (arrAppMaster.size() > 0) {
									for (int i = 0; i < arrAppMaster.size(); i++) {
										ParseObject objApp = arrAppMaster.get(i);
										if (objApp
												.get(ConstantKey.kLBAppTypeMasterBundleIdentifier)
												.equals(getApplication()
														.getPackageName())) {
											ConstantKey.objAppType = objApp;
											updateSliderViewForCampaign(objCampaign);
											return;
										}
									}
								}

							}
						}
					}

				});
	}
	/**
	 * Opens a full-screen dialog with a WebView on the authorization URL, and MyBrowser handles
	 * its navigation. The back area stops and destroys the WebView before closing the dialog. A
	 * BadTokenException from showing the dialog is logged rather than thrown.
	 */
	public void showAddDialog(String authUrl) {

		dlgAddUser = new Dialog(PromoteActivity.this,
				android.R.style.Theme_Black_NoTitleBar);
		dlgAddUser.setCancelable(false);
		dlgAddUser.setContentView(R.layout.webview);
		browser = (WebView) dlgAddUser.findViewById(R.id.webView1);
		browser.setWebViewClient(new MyBrowser());
		browser.getSettings().setLoadsImagesAutomatically(true);
		// JavaScript is enabled so the sign-in page can run.
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		browser.loadUrl(authUrl);

		LinearLayout lvBack = (LinearLayout) dlgAddUser
				.findViewById(R.id.layoutAddLeft);
		lvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				browser.stopLoading();
				browser.destroy();
				dlgAddUser.dismiss();
			}
		});

		try {
			dlgAddUser.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("error", e.toString());
		}

	}

	/**
	 * Keeps navigation inside the dialog's WebView and catches the OAuth redirect.
	 */
	private class MyBrowser extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				URI uri = new URI(url);
				// The OAuth redirect to localhost carries the authorization code
				if (uri.getHost().startsWith("localhost")) {
					// The query is split on & and =, and the first "code" value is kept; with no
					// code the dialog closes without adding an account. A redirect without a query
					// makes getQuery return null, and the NullPointerException that follows is
					// caught below.
					verifier = "";
					final String[] items = uri.getQuery().split("&");
					for (int i = 0; i < items.length; i++) {
						final String[] itemsValue = items[i].split("=");
						if (itemsValue[0].equals("code")) {
							verifier = itemsValue[1];
							break;
						}
					}
					if (verifier.equals("")) {
						browser.stopLoading();
						browser.destroy();
						dlgAddUser.dismiss();
						return true;
					}

					// The network steps run off the UI thread. The code is exchanged for tokens by
					// a form POST. When an access token comes back, the user's profile is fetched
					// with it and stored under "data" in the same JSON. Any failure returns null.
					new AsyncTask<Void, Void, JSONObject>() {

						@Override
						protected JSONObject doInBackground(Void... params) {
							try {
								String strUrl = "https://accounts.google.com/o/oauth2/token";
								List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
										2);
								nameValuePair.add(new BasicNameValuePair(
										"code", verifier));
								nameValuePair
										.add(new BasicNameValuePair(
												"client_id",
												ConstantKey.client_id));
								nameValuePair
										.add(new BasicNameValuePair(
												"client_secret",
												ConstantKey.client_secret));
								nameValuePair.add(new BasicNameValuePair(
										"redirect_uri",
										ConstantKey.redirect_uri));
								nameValuePair.add(new BasicNameValuePair(
										"grant_type", "authorization_code"));

								String strResult = handler
										.makeServiceCall(
												strUrl,
												ServiceHandler.POST,
												nameValuePair);
								JSONObject object = new JSONObject(
										strResult);
								if (object.has("access_token")) {
									strUrl = "https://www.googleapis.com/plus/v1/people/me?access_token="
											+ object.getString("access_token");
									strResult = handler.makeServiceCall(
											strUrl, ServiceHandler.GET);
									object.put("data", new JSONObject(
											strResult));
								}
								return object;
							} catch (Exception e) {
								return null;
							}
						}

						@Override
						protected void onPostExecute(JSONObject result) {
							super.onPostExecute(result);
							// The account is built from the profile's id, display name and image
							// url, and keeps the whole token JSON. addFavorite returning false
							// means the account is already stored, so it is replaced rather than
							// added twice. In both cases the app then signs in as that account
							// through getUserData.
							if (result != null) {

								try {
									JSONObject jObjUser = result
											.getJSONObject("data");
									final AccountObject
									accountObject = new AccountObject(
											jObjUser.getString("id"),
											jObjUser.getString("displayName"),
											jObjUser.getJSONObject("image").getString("url"),
											ConstantKey.client_id,
											ConstantKey.client_secret, result);
									if (sharedPreference.addFavorite(
											getApplicationContext(),
											accountObject)) {
										arrAccount.add(accountObject);
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										sharedPreference.ReplaceFavorite(
												getApplicationContext(), accountObject);
									}
									getUserData(accountObject.getID(),
											accountObject);
								} catch (Exception e) {
									ConstantValue.ShowErrorDialog(PromoteActivity.this, "Error", "Please try again later...");
								}

							} else {
								ConstantValue.ShowErrorDialog(PromoteActivity.this, "Error", "Please try again later...");
							}
							// In every outcome the WebView is torn down, the dialog closed and the
							// WebView cookies cleared, so the next add starts from a fresh sign-in
							// page.
							browser.stopLoading();
							browser.destroy();
							dlgAddUser.dismiss();
							CookieSyncManager.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
						}

					}.execute();
					return true;
				}
				// Other pages load in the same WebView, and returning true keeps the system from
				// handling them elsewhere.
				view.loadUrl(url);

			} catch (URISyntaxException | NullPointerException e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Dismisses the progress overlay shown when the add-account flow began.
			MyUtils.dismissProgress();
		}
	}
	/**
	 * Confirms the campaign's size and cost before PromteUser runs. The cost is the size times the
	 * rate PromteUser sends, or times 8 when that rate or the master configuration is missing.
	 * Example: progress 15 with minimum 10 at rate 2 reads 25 subscribers for 50 coins. OK starts
	 * the campaign only when a user and the master configuration exist.
	 */
	public void ShowAlertDialog() {
		final Dialog dialog = new Dialog(PromoteActivity.this,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.earn_error_dialog);
		TextView txttitle = (TextView) dialog
				.findViewById(R.id.txtErnTitle);
		txttitle.setText(getResources().getString(R.string.app_name));
		if (ConstantKey.objAppType != null) {
			// The rate that PromteUser sends: the premium one for a premium user
			String strRate = ParseUser.getCurrentUser() != null
					&& "Premium".equals(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFeatureType))
					? ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium
					: ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow;
			TextView textMessage = (TextView) dialog
					.findViewById(R.id.txtErnMessage);
			textMessage.setText(String.format(
					"Starting a campaign to get %d Subscribers. This will cost %d coins. Do you want to continue?",
					seekBfrDone.getProgress() + nMinProgress,
					(ConstantKey.objAppType
							.containsKey(strRate) ? ConstantKey.objAppType
							.getInt(strRate) : 8)
							* (seekBfrDone.getProgress() + nMinProgress)));
		} else {
			TextView textMessage = (TextView) dialog
					.findViewById(R.id.txtErnMessage);
			textMessage.setText(String
					.format("Starting a campaign to get %d Subscribers. This will cost %d coins. Do you want to continue?",
							seekBfrDone.getProgress() + nMinProgress,
							8 * (seekBfrDone.getProgress() + nMinProgress)));
		}
		Button btnOk = (Button) dialog.findViewById(R.id.btnErnOk);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnErnCancel);
		btnCancel.setText("Cancel");
		btnOk.setText("Ok");
		dialog.show();

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (ParseUser.getCurrentUser() != null
						&& ConstantKey.objAppType != null) {
					PromteUser();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Signs in to Parse as a stored account. The account's tokens, client id and secret, profile
	 * data, the configured free coins and the package name go to the login cloud function, which
	 * returns a session token. becomeInBackground then switches the current user, channel stats
	 * are loaded, and SavePermissions refreshes the screen. An empty id only shows an error.
	 */
	private void getUserData(final String strId, final AccountObject object) {
		if (!strId.equals("")) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				map.put("id", strId);
				map.put("avatarUrl", object.getImage());
				// A missing access token throws JSONException, which is printed, and the call goes
				// ahead with the fields set so far. optString gives an empty string when no
				// refresh token was stored.
				map.put("accessToken", object.getJson()
						.getString("access_token"));
				map.put("refreshToken", object.getJson().optString(
						"refresh_token"));
				map.put("clientId", object.getClientId());
				map.put("clientSecret", object.getSecret());
				map.put("displayName", object.getName());
				map.put("coins",
						ConstantKey.objAppType
								.getNumber(ConstantKey.kLBAppTypeMasterFreeCoins));
				map.put("bundleId", getPackageName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ParseCloud.callFunctionInBackground(
					ConstantKey.kLBFunctionLoginWithYouTube, map,
					new FunctionCallback<String>() {
						@Override
						public void done(final String sessionToken,
								ParseException exception) {
							if (exception == null) {
								ParseUser.becomeInBackground(sessionToken,
										new LogInCallback() {
											@Override
											public void done(
													ParseUser parseUser,
													ParseException exception) {
												MyUtils.dismissProgress();
												if (exception == null) {
													if (parseUser != null) {
														setUserChanelDetail();
														SavePermissions(strId);
													}
												}
											}
										});

							} else {
								MyUtils.dismissProgress();
								ConstantValue.ShowErrorDialog(
										PromoteActivity.this, "",
										exception.getMessage());
							}
						}

					});

		} else {
			ConstantValue.ShowErrorDialog(this, "Error",
					"Invalid Username or password");
		}
	}

	/**
	 * Copies the channel's Subscribers and posts from the returned user into the local current
	 * user, where setAllValues reads them; nothing is saved here.
	 */
	private void setUserChanelDetail() {
		HashMap<String, Object> param = new HashMap<String, Object>();
		ParseCloud.callFunctionInBackground(
				ConstantKey.kLBFunctionGetUserChannel, param,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> objects,
							ParseException exception) {
						if (exception == null) {
							if ((boolean) objects.get("result")) {
								ParseUser user = (ParseUser) objects
										.get("user");
								ParseUser.getCurrentUser().put("Subscribers",
										user.get("Subscribers"));
								ParseUser.getCurrentUser().put("posts",
										user.get("posts"));
							}
						}
						MyUtils.dismissProgress();
					}
				});
	}

	/**
	 * Limits the user object to reading and writing by that user only, links this installation to
	 * the user, and calls onResume to redraw everything for the new account. Both saves run in the
	 * background without waiting.
	 */
	private void SavePermissions(String strId) {
		ParseACL groupACL = new ParseACL();
		groupACL.setReadAccess(ParseUser.getCurrentUser(), true);
		groupACL.setWriteAccess(ParseUser.getCurrentUser(), true);
		ParseUser.getCurrentUser().setACL(groupACL);
		ParseUser.getCurrentUser().saveInBackground();
		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		installation.put(ConstantKey.kLBInstallationUserId,
				ParseUser.getCurrentUser());
		installation.saveInBackground();
		MyUtils.dismissProgress();
		onResume();
	}

	/** The last account is gone: logs out of Parse and returns to the login button. */
	private void LogOut() {
		ParseUser.logOut();
		MainActivity.isLogout = true;
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes the
		// screens above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
