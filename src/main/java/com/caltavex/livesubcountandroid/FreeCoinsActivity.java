/*
 * Builds the free-coins screen: a list header of earning actions (follow, rate, gift, and share to
 * Twitter, Facebook or Instagram) sits above a list of gift apps, and apps already on the device
 * are filtered out of that list. A Parse cloud function returns the gift apps for this package.
 * onCreate wires the views and starts the fetch; every onResume re-dims buttons through SetButton
 * and, once the fetch has succeeded, rebuilds the list from the server list cached in
 * ConstantKey.arrFreeGiftAppList. Twitter and Facebook sharing is gated by next-allowed times
 * stored as df strings in the FreeCoin_Dates preferences. Every successful coin-granting cloud
 * call copies the returned available and total coins into the current ParseUser and then calls
 * TabbedActivity.UpdateAvilableCoin.
 */
package com.caltavex.livesubcountandroid;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.caltavex.adapter.FreecoinsAdapter;
import com.caltavex.constant.ConnectionDetector;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.constant.MyUtils;
import com.caltavex.sharedprf.ArrayPref;
import com.caltavex.sharedprf.ArrayReviewPref;
import com.caltavex.sharedprf.ListObject;
import com.jirbo.adcolony.AdColony;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FreeCoinsActivity extends TabBaseActivity implements View.OnClickListener
{
    /**
     * Header views inside lv_free_coins_header; they are null until setLayoutValue runs, so
     * anything touching them, including the fetch callback through checkRemoveInstalledApp,
     * depends on that call in onCreate.
     */
    TextView txtFollowUs,txtWatch,txtRate,txtGift,txtShareTwitter,txtShareFb,txtShareInsta,txtNoGifts;
    ListView lvFreecoin;
    FreecoinsAdapter adapter;

    /**
     * Backing list handed to the adapter by reference: it is changed in place with clear, addAll
     * and remove, and each change is followed by notifyDataSetChanged, so assigning a new list
     * here would leave the adapter showing the old one.
     */
    ArrayList<ParseObject> arrFreecoin=new ArrayList<ParseObject>();

    SharedPreferences preferences;
    Calendar calendar;
    /**
     * One format serves both for writing the next-allowed share times and for parsing them back,
     * so stored values and the current time compare at whole-second precision.
     */
    SimpleDateFormat df=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Lists of ListObject IDs that SetButton and the click handlers search for the current user's
     * kLBUserUserId: arrayPref marks a finished follow, reviewPref a granted review reward.
     */
    ArrayPref arrayPref;
    ArrayReviewPref reviewPref;
    /**
     * Set only after a successful fetch; until then onResume leaves the list alone, which covers
     * the first onResume after onCreate while the fetch is still running.
     */
    boolean isLoaded=false;
    /**
     * Picture from downloadFile; it stays null without storage permission or network, and the
     * Twitter and Facebook buttons then do nothing when tapped.
     */
    File file=null;
    /**
     * Facebook helper created with no session callback; it must get every lifecycle call below,
     * and onActivityResult, for tracked share dialogs to finish.
     */
    private UiLifecycleHelper uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any exception during setup, for example a null ConstantKey.objAppType reaching
        // setLayoutValue, sends the user to MainActivity in a fresh task instead of leaving a
        // half-built screen.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.free_coins_layout);
            // Same preference file name that ShowDialog reopens if this field is ever null.
            preferences=getApplicationContext().getSharedPreferences("FreeCoin_Dates", MODE_PRIVATE);
            arrayPref=new ArrayPref();
            reviewPref=new ArrayReviewPref();
            isLoaded=false;
            uiHelper=new UiLifecycleHelper(this, null);
            uiHelper.onCreate(savedInstanceState);

            lvFreecoin=(ListView) findViewById(R.id.lv_Free_Coins);

            // The header is added before setAdapter, an order older Android versions require for
            // addHeaderView.
            View headerView=LayoutInflater.from(this).inflate(R.layout.lv_free_coins_header, null);
            lvFreecoin.addHeaderView(headerView);

            adapter=new FreecoinsAdapter(getApplicationContext(), arrFreecoin);
            lvFreecoin.setAdapter(adapter);

            // Must come before the txtWatch calls below and before the fetch callback can run,
            // since both use the header views it looks up.
            setLayoutValue();
            // Asynchronous; the list fills later, in the callback.
            GetArrListQuery();

            // Placed after setLayoutValue because setOnClickListener makes a view clickable again;
            // this leaves the watch button dimmed and inert, and onClick has no case for it.
            txtWatch.setClickable(false);
            txtWatch.setAlpha(0.5f);
            try
            {
                // The share picture is downloaded only when external storage can be written and
                // the network is up; otherwise file stays null.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    if(ConnectionDetector.isNetAvaliable(getApplicationContext()))
                        file=ConstantValue.downloadFile(getApplicationContext(),ConstantKey.kAppIconLink,"share.png");
                }
            }
            catch (SecurityException e)
            {
                Log.e("Security Error : ", e.toString());
            }
        }
        catch (Exception e)
        {
            // NEW_TASK together with CLEAR_TASK drops this activity and the rest of the back
            // stack.
            Intent intent=new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the helper keep a pending Facebook dialog call across recreation.
        uiHelper.onSaveInstanceState(outState);
    }

    private void GetArrListQuery()
    {
        // The server picks gift apps by this package name, sent as bundleID.
        HashMap<String, Object> map=new HashMap<String, Object>();
        map.put("bundleID",getApplicationContext().getPackageName());
        ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionGetFreeGiftApp, map, new FunctionCallback<List<ParseObject>>()
        {
            @Override
            public void done(List<ParseObject> arrList, ParseException e)
            {
                // On failure nothing changes: the list stays as it was, isLoaded stays false and
                // onResume will not rebuild from the cache.
                if(e==null)
                {
                    arrFreecoin.clear();
                    // The cache keeps the full server list; the filtering below removes items from
                    // arrFreecoin only, so onResume can re-filter from the complete set.
                    ConstantKey.arrFreeGiftAppList=(ArrayList<ParseObject>) arrList;
                    arrFreecoin.addAll(arrList);

                    checkRemoveInstalledApp();
                    adapter.notifyDataSetChanged();
                    isLoaded=true;
                }
            }
        });
    }

    /**
     * Drops each gift app whose kLBAppUrlSchema ConstantValue.appInstalledOrNot reports as
     * installed, then shows the no-gifts label only when nothing is left.
     */
    public void checkRemoveInstalledApp()
    {
        for (int i = 0; i < arrFreecoin.size(); i++)
        {
            if (ConstantValue.appInstalledOrNot(getApplicationContext(), arrFreecoin.get(i).getString(ConstantKey.kLBAppUrlSchema)))
            {
                arrFreecoin.remove(i);
                // Steps back so the item shifted into slot i is checked too: with [A, B, C] where
                // A and B are installed, A is removed, B moves to slot 0 and is removed on the
                // next pass, and C stays.
                i--;
            }
        }

        if(arrFreecoin.size()>0) {
            txtNoGifts.setVisibility(View.GONE);
        }
        else
            txtNoGifts.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // AdColony is paused here and resumed in onResume, in step with the activity.
        AdColony.pause();
        uiHelper.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AdColony.resume(this);
        uiHelper.onResume();

        // Runs on every resume, so a share time that has passed, or a follow or review recorded
        // meanwhile, shows on return.
        SetButton();

        // Rebuilds from the cached server list instead of fetching again, so an app installed
        // while the user was away drops out.
        if(isLoaded)
        {
            arrFreecoin.clear();
            arrFreecoin.addAll(ConstantKey.arrFreeGiftAppList);
            checkRemoveInstalledApp();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * Enables or dims each share button from its stored next-allowed time. It then dims the follow
     * button, and relabels the rate button, when the current user's ID is in the matching list.
     */
    public void SetButton()
    {
        calendar= Calendar.getInstance();

        String strFbdate=preferences.getString(ConstantKey.kRecentDateFacebook, "");
        String strtwtdate=preferences.getString(ConstantKey.kRecentDateTwitter, "");
        String strinstadate=preferences.getString(ConstantKey.kRecentDateInstagram, "");
        // Formatting now and parsing it back drops the milliseconds, so now can equal a stored
        // time in the same second.
        String strcurrent=df.format(calendar.getTime());

        Date dtFb = ConvertStrToDate(strFbdate);
        Date dtTwt=ConvertStrToDate(strtwtdate);
        Date dtInsta=ConvertStrToDate(strinstadate);
        Date dtcurrent=ConvertStrToDate(strcurrent);

        // A button is enabled when no time is stored, the stored text fails to parse, or now has
        // reached the stored time; e.g. stored 18:30:00 tomorrow with now 09:00:00 today gives
        // false and a dimmed button until that moment.
        if(!CompareDate(dtFb, dtcurrent))
        {
            txtShareFb.setAlpha(0.5f);
            txtShareFb.setClickable(false);
        }
        else
        {
            txtShareFb.setAlpha(1.0f);
            txtShareFb.setClickable(true);
        }

        if(!CompareDate(dtTwt, dtcurrent))
        {
            txtShareTwitter.setAlpha(0.5f);
            txtShareTwitter.setClickable(false);
        }
        else
        {
            txtShareTwitter.setAlpha(1.0f);
            txtShareTwitter.setClickable(true);
        }

        if(!CompareDate(dtInsta, dtcurrent))
        {
            txtShareInsta.setAlpha(0.5f);
            txtShareInsta.setClickable(false);
        }
        else
        {
            txtShareInsta.setAlpha(1.0f);
            txtShareInsta.setClickable(true);
        }

        ArrayList<ListObject> arrid=arrayPref.getFavorites(getApplicationContext());
        for(int i=0;i<arrid.size();i++)
        {
            // Follow uses setEnabled rather than setClickable, and nothing in this activity
            // enables it again once a match disables it.
            if(ParseUser.getCurrentUser()!=null && arrid.get(i).getID().equals(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)))
            {
                txtFollowUs.setEnabled(false);
                txtFollowUs.setAlpha(0.5f);
                break;
            }
        }

        ArrayList<ListObject> arridReviewd=reviewPref.getFavorites(getApplicationContext());
        if(arridReviewd!=null && arridReviewd.size()>0)
        {
            if(ParseUser.getCurrentUser()!=null)
            {
                for(int i=0;i<arridReviewd.size();i++)
                {
                    if(arridReviewd.get(i).getID().equals(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)))
                    {
                        // Removing the drawable and relabeling shows the review reward was already
                        // granted; the button stays clickable and from then on only opens the rate
                        // link.
                        txtRate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        txtRate.setText("Review");
                        txtRate.setPadding(10, 0, 10, 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null both for the empty default that preferences give when nothing is stored and for
     * text that does not parse; CompareDate treats null as enable.
     */
    private Date ConvertStrToDate(String str)
    {
        Date dt=null;
        if(!str.equals(""))
        {
            try
            {
                dt = df.parse(str);
            }
            catch (java.text.ParseException e)
            {
                e.printStackTrace();
            }
        }
        return dt;
    }

    /**
     * Looks up the header views and labels each earning action with its coin amount from
     * ConstantKey.objAppType, e.g. an amount of 25 shows as Get 25. txtGift keeps its layout text,
     * and every view, the watch button included, gets this activity as its click listener.
     */
    private void setLayoutValue()
    {
        txtFollowUs=(TextView) findViewById(R.id.txt_Free_Coin_Header_Follow_us);
        txtWatch=(TextView)findViewById(R.id.txt_Free_Coin_Header_Watch_Trailer);
        txtRate=(TextView)findViewById(R.id.txt_Free_Coin_Header_Rate);
        txtGift=(TextView)findViewById(R.id.txt_Free_Coin_Header_Gift);
        txtShareTwitter=(TextView)findViewById(R.id.txt_Free_Coin_Header_Share_Twitter);
        txtShareFb=(TextView)findViewById(R.id.txt_Free_Coin_Header_Share_Facebook);
        txtShareInsta=(TextView)findViewById(R.id.txt_Free_Coin_Header_Share_Instagram);
        txtNoGifts=(TextView)findViewById(R.id.txt_Free_Coin_Header_No_Gifts);

        txtFollowUs.setText("Get "+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterFreeCoins));
        txtWatch.setText("Get "+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterWatchTrailerCoins));
        txtRate.setText("Get "+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterWriteReviewCoins));
        txtShareTwitter.setText("Get "+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhotoTwitter));
        txtShareFb.setText("Get "+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhotoFacebook));
        txtShareInsta.setText("Get "+ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhoto));

        txtFollowUs.setOnClickListener(this);
        txtWatch.setOnClickListener(this);
        txtRate.setOnClickListener(this);
        txtGift.setOnClickListener(this);
        txtShareTwitter.setOnClickListener(this);
        txtShareFb.setOnClickListener(this);
        txtShareInsta.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent=null;
        // Dispatches on header view IDs; clicks on any other view, such as the watch button, fall
        // through with no action.
        switch (v.getId())
        {
            case R.id.txt_Free_Coin_Header_Follow_us:
                FollowUser();
                break;

            case R.id.txt_Free_Coin_Header_Rate:
                // A signed-in user earns the review reward once, tracked through reviewPref;
                // without a user the rate link opens with no reward.
                if(ParseUser.getCurrentUser()!=null)
                {
                    boolean isAdded=false;
                    ArrayList<ListObject> arrid=reviewPref.getFavorites(getApplicationContext());
                    if(arrid!=null)
                    {
                        for(int i=0;i<arrid.size();i++)
                        {
                            if(arrid.get(i).getID().equals(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)))
                            {
                                isAdded=true;
                                break;
                            }
                        }
                    }

                    // Reward already granted: only open the rate link.
                    if(isAdded)
                    {
                        try
                        {
                            intent=new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantKey.kLinkToRateApp));
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Log.e("Free coin Error : ", e.toString());
                        }
                    }
                    else
                    {
                        // Read before the call, so the success message shows the amount configured
                        // at the time of the tap.
                        final int nAmmount=ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterWriteReviewCoins);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("type","write a review");
                        map.put("user_id", ParseUser.getCurrentUser().getObjectId());
                        map.put("bundleIdentifier", getPackageName());
                        // The rate link opens right after this call starts, without waiting for
                        // the answer; the callback runs later and changes anything only on success
                        // with a user still signed in.
                        ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionUpdateUserCoins, map, new FunctionCallback<ParseUser>()
                        {
                            @Override
                            public void done(ParseUser user, ParseException e)
                            {
                                if(e==null && ParseUser.getCurrentUser()!=null)
                                {
                                    txtRate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    txtRate.setText("Review");
                                    txtRate.setPadding(10, 0, 10, 0);

                                    // Recording the ID makes later taps and SetButton treat the
                                    // reward as granted.
                                    reviewPref.addFavorite(getApplicationContext(),new ListObject(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)));
                                    // Copies the server's coin totals into the local user so
                                    // TabbedActivity.UpdateAvilableCoin shows the new balance.
                                    ParseUser.getCurrentUser().put(ConstantKey.kLBUserAvailableCoins, user.get(ConstantKey.kLBUserAvailableCoins));
                                    ParseUser.getCurrentUser().put(ConstantKey.kLBUserTotalCoins, user.get(ConstantKey.kLBUserTotalCoins));
                                    TabbedActivity.UpdateAvilableCoin();

                                    ConstantValue.ShowErrorDialog(FreeCoinsActivity.this, getResources().getString(R.string.app_name), "You've earned " + nAmmount + " free coins");
                                }
                            }
                        });

                        try
                        {
                            intent=new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantKey.kLinkToRateApp));
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Log.e("Free coin Error : ", e.toString());
                        }
                    }
                }
                else
                {
                    // Not signed in: open the rate link only; a failing startActivity, for example
                    // with no app able to view the link, is logged.
                    try
                    {
                        intent=new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantKey.kLinkToRateApp));
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("Free coin Error : ", e.toString());
                    }
                }
                break;

            case R.id.txt_Free_Coin_Header_Gift:
                intent=new Intent(getApplicationContext(), SpamUserActivity.class);
                intent.putExtra("isComeFromFreegift",true);
                startActivity(intent);
                break;

            case R.id.txt_Free_Coin_Header_Share_Twitter:
                // Codes passed to ShowDialog: 1 is Twitter and 2 is Facebook, and ShowDialog
                // treats every value other than 1 as Facebook.
                if(file!=null)
                    ShowDialog(1);
                break;

            case R.id.txt_Free_Coin_Header_Share_Facebook:
                if(file!=null)
                    ShowDialog(2);
                break;

            case R.id.txt_Free_Coin_Header_Share_Instagram:
                // Instagram sharing runs in its own activity; this class reads
                // kRecentDateInstagram in SetButton but never writes it.
                intent=new Intent(this, FreeCoinsShareInstagramActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands results from Facebook's share dialog to the helper for the call tracked in
        // ShowDialog; both callbacks are empty, so neither success nor error changes coins or
        // buttons here.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            }
        });
    }

    /**
     * Confirms a Twitter share (nAppName 1) or a Facebook share (any other value). Ok stores the
     * next-allowed time and asks the server to record the share. Only after the server accepts
     * does it open the Twitter app or web page, or the Facebook app dialog or web sharer.
     */
    public void ShowDialog(final int nAppName)
    {
        final Dialog dialog=new Dialog(FreeCoinsActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.earn_error_dialog);

        TextView txtTitle=(TextView)dialog.findViewById(R.id.txtErnTitle);
        txtTitle.setText(getResources().getString(R.string.app_name));

        TextView txtMsg=(TextView)dialog.findViewById(R.id.txtErnMessage);
        txtMsg.setText("Please do not alter the caption. Once our server check that you posted, you will get coins after 24 hrs.");

        final Button btnOk=(Button)dialog.findViewById(R.id.btnErnOk);
        Button btnCancel=(Button)dialog.findViewById(R.id.btnErnCancel);
        btnCancel.setText("Cancel");
        btnOk.setText("Ok");

        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The share is recorded for the signed-in user; without one nothing is shared
                if(ParseUser.getCurrentUser()==null)
                    return;

                // Sharing is allowed again one day from now
                calendar = Calendar.getInstance();
                // Written before the server call, so the button is already dimmed if the user
                // returns before the answer; e.g. confirming at 10:00:00 stores 10:00:00 tomorrow.
                calendar.add(Calendar.DATE, 1);
                String date=df.format(calendar.getTime());

                // Guards a null field by reopening the same file onCreate opens.
                if(preferences==null)
                    preferences=getApplicationContext().getSharedPreferences("FreeCoin_Dates", MODE_PRIVATE);

                SharedPreferences.Editor editor=preferences.edit();
                if(nAppName==1)
                {
                    editor.putString(ConstantKey.kRecentDateTwitter, date);
                    editor.apply();
                }
                else
                {
                    editor.putString(ConstantKey.kRecentDateFacebook, date);
                    editor.apply();
                }

                // Both the user and profile fields get the ParseUser object ID, the IG user field
                // gets kLBUserUserId, the caption to compare is kShareActivity, and the type and
                // coin amount follow the chosen network.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(ConstantKey.kLBSharePhotoEarnCoinsUserId, ParseUser.getCurrentUser().getObjectId());
                map.put(ConstantKey.kLBSharePhotoEarnCoinsIGUserId, ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId));
                map.put(ConstantKey.kLBSharePhotoEarnCoinsCompareCaption, ConstantKey.kShareActivity);
                map.put(ConstantKey.kLBSharePhotoEarnCoinsProfileId, ParseUser.getCurrentUser().getObjectId());
                if (nAppName == 1)
                {
                    map.put(ConstantKey.kLBSharePhotoEarnCoinsShareType, "Twitter");
                    map.put(ConstantKey.kLBSharePhotoEarnCoinsCoinsEarned, ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhotoTwitter));
                }
                else
                {
                    map.put(ConstantKey.kLBSharePhotoEarnCoinsShareType, "Facebook");
                    map.put(ConstantKey.kLBSharePhotoEarnCoinsCoinsEarned, ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsEarnOnSharePhotoFacebook));
                }

                ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionSaveSharePhotoDetails, map, new FunctionCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e)
                    {
                        // Not recorded: nothing is shared and the share stays open for another try
                        if (e != null)
                        {
                            preferences.edit().remove(nAppName == 1 ? ConstantKey.kRecentDateTwitter : ConstantKey.kRecentDateFacebook).apply();
                            ConstantValue.ShowErrorDialog(FreeCoinsActivity.this, getResources().getString(R.string.app_name), e.getMessage());
                            return;
                        }
                        // Accepted by the server: now open the share itself.
                        if (nAppName == 1)
                        {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, ConstantKey.kShareActivity);
                            intent.setType("image/*");

                            // The attachment path is built from external storage here and does not
                            // come from the file field.
                            String filePath=Environment.getExternalStorageDirectory()+"/Subscribers/share.png";

                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                            // Looks for an installed app whose package starts with
                            // com.twitter.android to take the send intent directly; the first
                            // match wins.
                            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
                            boolean found = false;

                            for (final ResolveInfo info : matches)
                            {
                                if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android"))
                                {
                                    intent.setPackage(info.activityInfo.packageName);
                                    found = true;
                                    break;
                                }
                            }

                            // No Twitter app: fall back to the web tweet page with kShareActivity
                            // as text; the image is not sent.
                            if (!found)
                            {
                                final String urlString = "https://twitter.com/intent/tweet?text=" + ConstantKey.kShareActivity;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            }
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, ConstantKey.kShareActivity);
                            // This text-only send intent serves only to find the Facebook app
                            // package; it is never launched.
                            intent.setType("text/plain");

                            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
                            boolean found = false;
                            for (final ResolveInfo info : matches)
                            {
                                System.out.println(info.activityInfo.packageName);
                                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
                                {
                                    intent.setPackage(info.activityInfo.packageName);
                                    found = true;
                                    break;
                                }
                            }

                            // No Facebook app: open the web sharer in a browser.
                            if (!found)
                            {
                                final String urlString = "https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=com.example.coinsapp";
                                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                startActivity(intent1);
                            }
                            else
                            {
                                try
                                {
                                    // Facebook app present: share a Play Store link for this
                                    // package, with kShareActivity as the name and the icon link
                                    // as the picture.
                                    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(FreeCoinsActivity.this)
                                            .setLink("https://play.google.com/store/apps/details?id=" + getPackageName())
                                            .setName(ConstantKey.kShareActivity)
                                            .setPicture(ConstantKey.kAppIconLink)
                                            .build();
                                    // Tracking the presented call lets onActivityResult pass its
                                    // result back through uiHelper.
                                    uiHelper.trackPendingDialogCall(shareDialog.present());
                                }
                                catch (Exception exx)
                                {
                                    // Any failure while building or presenting the dialog is shown
                                    // to the user as text.
                                    ConstantValue.ShowErrorDialog(FreeCoinsActivity.this, getResources().getString(R.string.app_name), exx.toString());
                                }
                            }
                        }
                    }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

    }

    // True when either date is missing or the saved date is not after the current one
    private boolean CompareDate(Date scnd,Date current)
    {
        // after() is strict, so the equals test lets a button enable in the very second its stored
        // time is reached.
        return current==null || scnd==null || current.after(scnd) || scnd.equals(current);
    }

    /**
     * Subscribes the signed-in user through the kLBFunctionSubscribeUs cloud function, sending the
     * follow reward as coinsToIncreament and twice that as coinsToDeduct; e.g. a reward of 10
     * sends 10 and 20. Does nothing without a user or an app type.
     */
    private void FollowUser()
    {
        if(ParseUser.getCurrentUser()!=null && ConstantKey.objAppType!=null)
        {
            // The raw value is cast to int, so this app type field must hold an Integer.
            int nEarnedCoins=(int)ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterFreeCoins);
            int nDeductCoins=2*nEarnedCoins;

            // The progress indicator is dismissed in the callback on both success and failure.
            MyUtils.showProgress(FreeCoinsActivity.this, "Loading...");
            HashMap<String, Object> map=new HashMap<>();
            map.put("clientIP","");
            map.put("coinsToDeduct",nDeductCoins);
            map.put("coinsToIncreament",nEarnedCoins);
            map.put("actionUserID",ParseUser.getCurrentUser().getObjectId());
            map.put("actionUserName",ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserName));
            map.put("actionUserFeatureType",ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFeatureType));
            map.put("actionUserAccessToken",ParseUser.getCurrentUser().getString(ConstantKey.kLBUserAccessToken));
            map.put("isCampaignFromServer",false);
            // The channel to subscribe to comes from the app type, not from the user.
            map.put("channelId",ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterSubscribeId));
            map.put("isPush",false);

            ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionSubscribeUs, map, new FunctionCallback<ParseUser>() {
                @Override
                public void done(ParseUser result, ParseException e)
                {
                    // On success the user's ID goes into arrayPref so SetButton keeps the follow
                    // button disabled on later visits, and the returned coin totals replace the
                    // local ones.
                    if(e==null)
                    {
                        arrayPref.addFavorite(getApplicationContext(), new ListObject(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId)));

                        txtFollowUs.setEnabled(false);
                        txtFollowUs.setAlpha(0.5f);

                        Log.e("Reult : ", result.toString());
                        ParseUser.getCurrentUser().put(ConstantKey.kLBUserAvailableCoins, result.get(ConstantKey.kLBUserAvailableCoins));
                        ParseUser.getCurrentUser().put(ConstantKey.kLBUserTotalCoins, result.get(ConstantKey.kLBUserTotalCoins));
                        TabbedActivity.UpdateAvilableCoin();
                    }
                    MyUtils.dismissProgress();
                }
            });
        }
    }
}
