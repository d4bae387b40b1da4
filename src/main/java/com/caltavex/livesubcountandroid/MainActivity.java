/*
 * Signs a user in with a Google account and sends them to TabbedActivity. On launch, a cached
 * Parse user is refreshed and checked against two block flags; if neither is set, the user goes
 * through getMasterData straight to TabbedActivity. Without a cached user the login button
 * appears. The button fetches client credentials from a cloud function and opens the consent page
 * in a WebView dialog. MyBrowser catches the localhost redirect, trades the code for tokens and a
 * profile, caches the account and calls getMasterData, which must set ConstantKey.objAppType
 * before getUserData logs in and SavePermissions stores the ACL and installation.
 */
package com.caltavex.livesubcountandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltavex.adapter.AccountObject;
import com.caltavex.constant.ConnectionDetector;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.constant.MyUtils;
import com.caltavex.constant.ServiceHandler;
import com.caltavex.sharedprf.SharedPreference;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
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

public class MainActivity extends Activity{

	Activity activity;
	Button btnLogin;
	Dialog dlgAddUser;
	private WebView browser;
	
	/**
	 * Authorization code taken from the redirect by MyBrowser and read later on the AsyncTask's
	 * background thread; it is reset to empty for each redirect.
	 */
	String verifier="";
	/**
	 * Static flag read and cleared in onResume; nothing in this class sets it to true.
	 */
	static boolean isLogout;
	private SharedPreference sharedPreference;
	ImageView imgRefrsh;
	/**
	 * Performs the HTTP calls of the token exchange and profile lookup; in this class it is used
	 * only from the AsyncTask in MyBrowser.
	 */
	ServiceHandler handler=new ServiceHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			activity=this;
			sharedPreference=new SharedPreference();

			btnLogin=(Button)findViewById(R.id.btnAddAccount);
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Without network no cloud call is made and only the error dialog shows.
					if(ConnectionDetector.isNetAvaliable(getApplicationContext()))
					{
						MyUtils.showProgress(MainActivity.this, "Loading...");
						HashMap<String, Object> map = new HashMap<String, Object>();
						
						// Client id and secret come from the backend and are kept in static
						// ConstantKey fields, which the authorization URL, the token exchange and
						// AccountObject all read later.
						ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionGetYouTubeAppID, map, new FunctionCallback<HashMap<String, Object>>() {
							public void done(HashMap<String, Object> result, ParseException e) {
								if (e == null) {
									Log.e("Error G: ",result.toString());
									// The cloud result wraps one ParseObject under getResult that
									// holds clientId and clientSecret.
									ParseObject objApp=(ParseObject)result.get("getResult");
									ConstantKey.client_id=objApp.getString("clientId");
									ConstantKey.client_secret=objApp.getString("clientSecret");

									MainActivity.this.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Build the Google OAuth authorization URL and open it in the login dialog
											 String authUrl="https://accounts.google.com/o/oauth2/auth?response_type=code&access_type=offline&client_id="+ConstantKey.client_id+"&redirect_uri="+ConstantKey.redirect_uri+"&scope="+ConstantKey.scope+"&data-requestvisibleactions="+ConstantKey.visibleactions;
											 
												Log.e("Error G: ",authUrl);
											 showAddDialog(authUrl);
										}
									
									});

								} else {
									Log.e("Error G: ", e.toString());
								}
								// Progress is dismissed on both success and failure; on success
								// the WebView's onPageFinished dismisses it again.
								MyUtils.dismissProgress();
							}

						});

					}
					else{
						ConstantValue.ShowErrorDialog(activity, "Network Error", "Please check internet connection");
					}
				}
			});

			// With network, a cached Parse user goes on to master data; otherwise the login button
			// is revealed after a delay.
			if(ConnectionDetector.isNetAvaliable(getApplicationContext()))
			{
				if(ParseUser.getCurrentUser()!=null)
				{
					// Refreshes the user so the block flags reflect the server. The
					// reported-as-spam flag is checked first, so a user with both flags sees only
					// that message. The callback reads getCurrentUser, not its own argument.
					ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject user, ParseException exception) {

							if(ParseUser.getCurrentUser().getBoolean(ConstantKey.kLBUserisReportedBlocked))
							{
								ConstantValue.ShowAlertDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.app_name), "You've been reported as SPAM by other users and is BLOCKED from our service.  Please email us at "+ConstantKey.kSupportEmail+" to resolve." , null, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
							}
							else if(ParseUser.getCurrentUser().getBoolean(ConstantKey.kLBUserIsBlock))
							{
								ConstantValue.ShowAlertDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.app_name), "You are blocked from the app because of your recent activity. Your actions have been marked as spam. (Please email support at "+ConstantKey.kSupportEmail+" to resolve the issue.)" , null, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
							}
							else{
								// The account argument is null. Because a current user exists,
								// getMasterData takes its TabbedActivity branch and does not pass
								// this null account to getUserData.
								ConstantValue.isFirstTimeLogin=true;
								Log.e("Direct : "," Enter ");
								getMasterData(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId),null);
							}
						}
					});

				}
				else{
					// The button appears after 1000 ms. This local Handler shadows the
					// ServiceHandler field of the same name.
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							MyUtils.dismissProgress();
							btnLogin.setVisibility(View.VISIBLE);
						}
					};
					handler.postDelayed(r, 1000);
				}
			}
			else{
				btnLogin.setVisibility(View.VISIBLE);
				ConstantValue.ShowErrorDialog(activity, "Network Error", "Please check internet connection");
			}

			// Request code 112 ties this request to the case in onRequestPermissionsResult. The
			// prompt runs on every create while the permission is missing.
			if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
				.requestPermissions(
						this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						REQUEST_PERMISSION_WRITE_STORAGE);
			}
		} catch (Exception e) {
			// Any exception during setup restarts this activity in a cleared task.
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			// CLEAR_TASK together with NEW_TASK drops the existing task, so the restart replaces
			// this instance instead of stacking on top of it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	private static final int REQUEST_PERMISSION_WRITE_STORAGE = 112;

	@Override
	public void onResume() {
		super.onResume();
		// isLogout is static, so it outlives this instance. It is cleared after one use, so later
		// resumes leave the button as it is.
		if(isLogout)
		{
			btnLogin.setVisibility(View.VISIBLE);
			isLogout=false;
		}

	}

	/**
	 * Loads the app-type rows from the backend and keeps the one whose bundle identifier equals
	 * this package name in ConstantKey.objAppType. getUserData reads the free coin amount from
	 * that row. With a current user, this refetches the user and opens TabbedActivity; otherwise
	 * it logs in through getUserData with strId and object. A false result or a cloud error shows
	 * the login button again.
	 */
	private void getMasterData(final String strId,final AccountObject object){

		HashMap<String, Object> map = new HashMap<String, Object>();
		
		ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionAppTypeMaster, map, new FunctionCallback<HashMap<String, Object>>() {
			public void done(HashMap<String, Object> result, ParseException e) {
				if (e == null) {
					boolean isConfig = (boolean)result.get("result");
					if(isConfig){
						ArrayList<ParseObject> list=(ArrayList<ParseObject>) result.get("AppTypeMaster");
						if (list.size()>0) {
							for (int i = 0; i < list.size(); i++) {
								ParseObject objApp=list.get(i);
								// The first match wins; with no match, objAppType keeps whatever
								// value it held before.
								if (objApp.get(ConstantKey.kLBAppTypeMasterBundleIdentifier).equals(getApplication().getPackageName())) {
									ConstantKey.objAppType=objApp;
									break;
								}
							}
						}
						if(ParseUser.getCurrentUser()!=null){
							System.out.println("First Enter");
							ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
								@Override
								public void done(ParseUser user, ParseException exception) {
									MyUtils.dismissProgress();
									Intent intent = new Intent(getApplicationContext(),TabbedActivity.class);
									startActivity(intent); 
								}
							});
						}
						else{
							System.out.println("Second Enter");
							getUserData(strId,object);
						}

					}
					else{
						btnLogin.setVisibility(View.VISIBLE);	
					}
					// Progress is dismissed here as well as in the fetch callback, so the spinner
					// closes whichever path ran.
					MyUtils.dismissProgress();			
				} else {
					btnLogin.setVisibility(View.VISIBLE);
					MyUtils.dismissProgress();
				}
			}
		});

	}

	/**
	 * An empty strId only shows an error. object must not be null. A missing refresh_token (a repeat
	 * consent gives none) is sent empty, so the backend keeps the stored one; if the JSON lacks
	 * access_token, the JSONException is logged and the call still goes out with only the keys put
	 * before the failure.
	 */
	private void getUserData(final String strId,AccountObject object){
		if(!strId.equals("")){
			HashMap<String, Object> map = new HashMap<String, Object>();
			try {
				map.put("id", strId);
				map.put("avatarUrl", object.getImage());
				map.put("accessToken", object.getJson().getString("access_token"));
				map.put("refreshToken", object.getJson().optString("refresh_token"));
				map.put("clientId", object.getClientId());
				map.put("clientSecret", object.getSecret());
				map.put("displayName", object.getName());
				// Reads objAppType set by getMasterData, so this call must follow that lookup.
				map.put("coins", ConstantKey.objAppType.getNumber(ConstantKey.kLBAppTypeMasterFreeCoins));
				map.put("bundleId", getPackageName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionLoginWithYouTube, map, new FunctionCallback<String>() {
				public void done(String result, ParseException e) {
					if (e == null) {
						// result is the session token of the logged-in user
						ParseUser.becomeInBackground(result, new LogInCallback() {
							@Override
							public void done(ParseUser user, ParseException e) {
								if (e == null) {
									if (user != null) {
										// Loading the channel detail, saving permissions and
										// opening TabbedActivity start one after another without
										// waiting; the first two finish in the background.
										setUserChanelDetail();
										Log.e("User Id : ",user.getObjectId());
										SavePermissions(strId);
										Intent intent = new Intent(getApplicationContext(),TabbedActivity.class);
										startActivity(intent);


									}
								} else {
									ConstantValue.ShowErrorDialog(MainActivity.this, "", e.getMessage());
								}
							}
						});

					} else {
						ConstantValue.ShowErrorDialog(MainActivity.this, "", e.getMessage());
					}
				}
			});

		}
		else{
			// Reached only when strId is empty, which is the only input check made here.
			ConstantValue.ShowErrorDialog(MainActivity.this, "Error", "Invalid Username or password");
		}
	}

	/**
	 * Copies Subscribers and posts from the user returned by the channel cloud function onto the
	 * local current user with put only. Nothing is saved in this method, and a false result or an
	 * error leaves the user unchanged.
	 */
	private void setUserChanelDetail(){
		HashMap<String, Object> param = new HashMap<String, Object>();
		
		ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionGetUserChannel, param, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, ParseException e) {
				if(e==null)
				{
					if((boolean)result.get("result"))
					{
						ParseUser userObj=(ParseUser)result.get("user");
						ParseUser.getCurrentUser().put("Subscribers",userObj.get("Subscribers"));
						ParseUser.getCurrentUser().put("posts", userObj.get("posts"));
					}
				}
				MyUtils.dismissProgress();
			}
		});
	}

	/**
	 * If an account is cached for strId, writes the user's available coin count into it as a
	 * string under avilable_coin. Then it makes the user readable and writable only by itself,
	 * saves the user and links the device installation to it. Both saves run in the background and
	 * their results are not checked.
	 */
	private void SavePermissions(String strId) {
		try {
			AccountObject obj=sharedPreference.getFavoriteObject(getApplicationContext(), strId);
			if(obj!=null){
				JSONObject jObj=obj.getJson();
				// Example: a count of 25 is stored as the string 25, and a missing number becomes
				// the string null through String.valueOf.
				jObj.put("avilable_coin", String.valueOf((ParseUser.getCurrentUser().getNumber(ConstantKey.kLBUserAvailableCoins))));
				obj.setJson(jObj);
				sharedPreference.ReplaceFavorite(getApplicationContext(), obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final ParseACL groupACL = new ParseACL(); 
		groupACL.setReadAccess(ParseUser.getCurrentUser(), true);
		groupACL.setWriteAccess(ParseUser.getCurrentUser(), true);
		ParseUser.getCurrentUser().setACL(groupACL);

		ParseUser.getCurrentUser().saveInBackground();
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put(ConstantKey.kLBInstallationUserId, ParseUser.getCurrentUser());
		installation.saveInBackground();
		MyUtils.dismissProgress();

	}
	
	/**
	 * Opens the authorization URL in a full-screen dialog that the back key cannot close. The
	 * layoutAddLeft view is the only manual way to close it, and it destroys the WebView before
	 * dismissing. JavaScript is enabled for the consent page. Showing is posted to the UI thread
	 * and skipped if the dialog is already up; a BadTokenException, raised when the activity
	 * window is gone, is only logged.
	 */
	public void showAddDialog(String authUrl) {
		dlgAddUser = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
		dlgAddUser.setCancelable(false);
		dlgAddUser.setContentView(R.layout.webview);
		browser = (WebView) dlgAddUser.findViewById(R.id.webView1);
		// MyBrowser intercepts every navigation, which is how the redirect carrying the code is
		// caught.
		browser.setWebViewClient(new MyBrowser());
		browser.getSettings().setLoadsImagesAutomatically(true);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		browser.loadUrl(authUrl);
		LinearLayout layoutAddLeft=(LinearLayout)dlgAddUser.findViewById(R.id.layoutAddLeft);
		layoutAddLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{

					browser.stopLoading();
					browser.destroy();
					dlgAddUser.dismiss();
				}
				catch(Exception e){
					dlgAddUser.dismiss();
				}
			}
		});

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try{

					if(dlgAddUser!=null)
					{
						if(!dlgAddUser.isShowing())
						{
							dlgAddUser.show();
						}
					}
				}
				catch(WindowManager.BadTokenException e)
				{
					Log.e("error", e.toString());
				}
			}
		});
	}

	/**
	 * Handles each URL the dialog's WebView navigates to. URLs on other hosts load into the same
	 * WebView. A localhost URL is treated as the redirect: its code is exchanged off the UI thread
	 * and the dialog is closed afterwards. Returning true means the WebView never loads a URL on
	 * its own.
	 */
	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				URI uri;

				uri = new URI(url);
				String domain = uri.getHost();
				if(domain!=null)
				{
					// The OAuth redirect goes to localhost and carries the authorization code
					if(domain.startsWith("localhost"))
					{

						verifier = "";
						// Example: the query code=abc&scope=x splits into code=abc and scope=x,
						// and the first pair named code gives verifier abc.
						String[] items = uri.getQuery().split("&");
						for (int i = 0; i < items.length; i++) {
							String[] itemsValue = items[i].split("=");
							if (itemsValue[0].equals("code")) {
								verifier = itemsValue[1];
								break;
							}
						}

						// With no code, as when consent is denied, the dialog closes without an
						// error message.
						if(verifier.equals(""))
						{
							if(browser!=null)
							{
								browser.stopLoading();
								browser.destroy();
							}
							dlgAddUser.dismiss();
						}
						else{
							// Network work stays off the UI thread. Any exception in either
							// request makes the result null, so no account is saved and an
							// error is shown.
							new AsyncTask<Void, Void, JSONObject>() {

								@Override
								protected JSONObject doInBackground(Void... params) {
									JSONObject result=null;
									try {
										String Url="https://accounts.google.com/o/oauth2/token";

										List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
										urlParameters.add(new BasicNameValuePair("code", verifier));
										urlParameters.add(new BasicNameValuePair("client_id", ConstantKey.client_id));
										urlParameters.add(new BasicNameValuePair("client_secret", ConstantKey.client_secret));
										urlParameters.add(new BasicNameValuePair("redirect_uri", ConstantKey.redirect_uri));
										urlParameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
										// The token request is a form POST of the code with the
										// client credentials and grant_type authorization_code,
										// the standard OAuth code exchange.
										String jsonStr = handler.makeServiceCall(Url, ServiceHandler.POST, urlParameters);
										result=new JSONObject(jsonStr);
										// Without access_token the token response is returned as
										// it is, with no data key, so getJSONObject(data) in
										// onPostExecute throws and the error dialog shows.
										if(result.has("access_token"))
										{

											// The profile JSON is attached under data next to the
											// token fields, so AccountObject keeps both in one
											// object.
											jsonStr = handler.makeServiceCall("https://www.googleapis.com/plus/v1/people/me?access_token="+result.getString("access_token"), ServiceHandler.GET);

											result.put("data",new JSONObject(jsonStr));
										}
									} catch (Exception e) {
										result=null;
									}
									return result;
								}
								@Override
								protected void onPostExecute(final JSONObject result) {
									super.onPostExecute(result);
										if(result!=null)
										{
											try{ 
												JSONObject jObjUser = result.getJSONObject("data");
												AccountObject accountObject=new AccountObject(jObjUser.getString("id"), jObjUser.getString("displayName") ,jObjUser.getJSONObject("image").getString("url"),ConstantKey.client_id,ConstantKey.client_secret, result);
												// When addFavorite returns false, the account is
												// written with ReplaceFavorite instead, so the
												// stored copy carries the new tokens.
												boolean isAdded=sharedPreference.addFavorite(getApplicationContext(), accountObject);
												if(!isAdded)
												{
													sharedPreference.ReplaceFavorite(getApplicationContext(),accountObject);
												}
												MainActivity.this.getMasterData(accountObject.getID(),accountObject);
											}
											catch(Exception e)
											{
												Log.e("ferrro ", e.toString());
												ConstantValue.ShowErrorDialog(MainActivity.this, "Error", "Please try again later...");
											}

										}
										else
											ConstantValue.ShowErrorDialog(MainActivity.this, "Error", "Please try again later...");
										
										// The WebView and the dialog are closed whether the
										// exchange worked or not.
										try{
											if(browser!=null)
											{
												browser.stopLoading();
												browser.destroy();
											}
											dlgAddUser.dismiss();
										}
										catch(NullPointerException e)
										{
											Log.e("Error on Stop Browsing", e.toString());
										}
										// Clearing all cookies means the next sign-in starts
										// without the previous session, so a different account can
										// be chosen.
										CookieSyncManager.createInstance(MainActivity.this.getApplicationContext());
										CookieManager cookieManager = CookieManager.getInstance();
										cookieManager.removeAllCookie();
								}

							}.execute();
						}
						return true;
					}
					else{
						// Other hosts load in the same WebView, which keeps the whole flow inside
						// the dialog.
						view.loadUrl(url);

					}

				}
			} catch (URISyntaxException | NullPointerException e1) {
				e1.printStackTrace();
			}
			return true;

		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// Closes the spinner shown by the login button once a page has finished loading.
			MyUtils.dismissProgress();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,grantResults);
		switch (requestCode) {
		case REQUEST_PERMISSION_WRITE_STORAGE: {
			if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("Permissions Required");
				alertDialog.setMessage("App needs permissions to access some things on your device. Select \"Permossions\" in App info to re-enable.");
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButton("APP INFO",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						ConstantValue.startInstalledAppDetailsActivity(MainActivity.this);
					}
				});
				alertDialog.show();
			}
		}
		}
	}

}
