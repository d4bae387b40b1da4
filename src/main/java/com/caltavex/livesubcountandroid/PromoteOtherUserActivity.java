/*
 * Lets the signed-in user pick another user and spend coins to buy them subscribers. On create a
 * full-screen picker dialog opens; typing runs a delayed cloud search whose results fill a shared
 * list, and tapping a row loads that profile and sizes the slider from the cached app config in
 * ConstantKey.objAppType, fetching it first when absent. The slider's progress counts subscribers
 * above nMinProgress, so every reader adds that offset back. Tapping the subscribe row sends the
 * chosen count to a cloud function, copies the returned coin totals onto the current user,
 * refreshes the tab's coin display and closes the screen.
 */
package com.caltavex.livesubcountandroid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.caltavex.adapter.PromoteUserAdapter;
import com.caltavex.constant.ConnectionDetector;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.caltavex.constant.MySeekBar;
import com.caltavex.constant.MyUtils;
import com.caltavex.constant.RoundedImageView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class PromoteOtherUserActivity extends Activity {

    Activity activity;

    ImageView imgusrPrmum;
    TextView txtUsername,
            txtUserSubsc,
            txtUserPost,
            txtBfrDnTitle,
            txtBfrDnSeekP,
            txtSubScrib;

    MySeekBar seekBfrDone;

    LinearLayout lvSubscribe;

    ImageOptions options;
    AQuery aQuery;

    RoundedImageView imgProfile;

    /**
     * Null until a row in the picker is tapped; a null here makes PromteUser fall into its
     * NullPointerException path and show the retry dialog.
     */
    ParseUser selectedUser;

    /**
     * Slider limits in subscribers, set in updateSliderViewForCampaign: nMinProgress is the count
     * at progress 0, nMaxProgress the configured cap used to clamp the request, and nMaxFollower
     * how many the current user's coins can buy.
     */
    int nMinProgress,nMaxProgress,nMaxFollower;

    /**
     * Backs the picker's adapter directly: each search clears and refills this same list and then
     * notifies the adapter, so it must not be replaced with a new instance.
     */
    ArrayList<ParseUser> arrPfObj = new ArrayList<ParseUser>();
    PromoteUserAdapter adapter;
    EditText edtDlgSearch;
    ListView lvDlgSearch;
    TextView txtBlkAlert;
    /**
     * Main-thread handler used only to delay searches; runnable holds the one pending search so
     * that a new keystroke can cancel it.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Full-screen, non-cancelable user picker; both back rows and onDestroy dismiss it.
     */
    Dialog dlgBlkUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promote_other_user_layout);

        activity = this;

        aQuery = new AQuery(getApplicationContext());
        options = new ImageOptions();
        options.round = 10;
        options.animation = AQuery.FADE_IN;

        imgProfile = (RoundedImageView) findViewById(R.id.imgPromteOtherProfile);

        imgusrPrmum = (ImageView) findViewById(R.id.imgPromteOtherProfilePremium);

        lvSubscribe = (LinearLayout) findViewById(R.id.layout_PromoteOther_Subscibers);

        seekBfrDone = (MySeekBar) findViewById(R.id.seekPromoteOther);

        txtUsername = (TextView) findViewById(R.id.txtPromoteOtherUsername);
        txtUserSubsc = (TextView) findViewById(R.id.txtPromoteOtherUserSubsribers);
        txtUserPost = (TextView) findViewById(R.id.txtPromoteOtherUserPosts);
        txtBfrDnSeekP = (TextView) findViewById(R.id.txtPromoteOtherSeekProgress);
        txtSubScrib = (TextView) findViewById(R.id.txtPromoteOtherSubscib);
        txtBfrDnTitle = (TextView) findViewById(R.id.txtPromoteOtherTitle);

        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layout_Promte_Back);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing an already closed Dialog does nothing, so this also runs cleanly
                // after a user was picked.
                dlgBlkUser.dismiss();
                onBackPressed();
            }
        });

        TextView txtTitle = (TextView) findViewById(R.id.txt_Promte_Title);
        txtTitle.setText("Promote for Friend");

        seekBfrDone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress starts at 0 for the minimum, so with a minimum of 10 and progress 15
                // both labels read 25.
                int nTotalProgress = progress + nMinProgress;

                if(nTotalProgress >= nMinProgress){
                    txtSubScrib.setText("Get " + (nMinProgress + progress) + " Subscribers");
                    txtBfrDnSeekP.setText(String.valueOf(nMinProgress + progress));

                    // keep the progress label positioned above the seek bar thumb
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    try {
                        if (seekBfrDone != null) {
                            Rect thumbRect = seekBfrDone.getSeekBarThumb()
                                    .getBounds();
                            p.setMargins(thumbRect.centerX(), 0, 0, 0);
                            txtBfrDnSeekP.setLayoutParams(p);
                        }
                    } catch (Exception e) {
                        // If the thumb bounds cannot be read, the label falls back to a fixed 20
                        // px left margin.
                        p.setMargins(20, 0, 0, 0);
                        txtBfrDnSeekP.setLayoutParams(p);
                    }
                }else{

                    int nNewProgress;

                    // Picks the smaller of nMaxFollower and nMinProgress: with a minimum of 10 and
                    // only 6 affordable, both labels read 6; otherwise the label shows the
                    // minimum.
                    if(nMaxFollower > nMinProgress)
                        nNewProgress = nMinProgress;
                    else
                        nNewProgress = nMaxFollower;

                    if(nMinProgress > nNewProgress){
                        txtBfrDnSeekP.setText(String.valueOf(nNewProgress));
                        txtSubScrib.setText("Get " + (nNewProgress) + " Subscribers");
                    }else
                        txtBfrDnSeekP.setText(String.valueOf(nMinProgress));

                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    try {
                        if (seekBfrDone != null) {
                            Rect thumbRect = seekBfrDone.getSeekBarThumb()
                                    .getBounds();
                            p.setMargins(thumbRect.centerX(), 0, 0, 0);
                            txtBfrDnSeekP.setLayoutParams(p);
                        }
                    } catch (Exception e) {
                        p.setMargins(20, 0, 0, 0);
                        txtBfrDnSeekP.setLayoutParams(p);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        lvSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the tap is ignored and no message is shown.
                if(ConnectionDetector.isNetAvaliable(PromoteOtherUserActivity.this))
                    PromteUser(selectedUser);
            }
        });

        // The picker opens at once and covers the screen, so the profile and slider stay unset
        // until a user is chosen.
        showBlockDialog();
    }

    /**
     * Null input is ignored. Fills the profile header from the picked user and then recomputes the
     * slider, whose limits depend on the current user's coins rather than the picked user's.
     */
    private void setAllValues(ParseUser objUser) {

        if(objUser != null){
            selectedUser = objUser;

            txtUsername.setText(objUser.getString(ConstantKey.kLBUserFullName));
            aQuery.id(imgProfile).image(objUser.getString(ConstantKey.kLBUserAvtarUrl));

            // Missing counters display as 0 instead of failing on a null number.
            if(objUser.has("Subscribers"))
                txtUserSubsc.setText(String.valueOf(objUser.getNumber("Subscribers")));
            else
                txtUserSubsc.setText("0");

            if(objUser.has("posts"))
                txtUserPost.setText(String.valueOf(objUser.getNumber("posts")));
            else
                txtUserPost.setText("0");

            // Comparing from the literal keeps a missing feature type from throwing and simply
            // hides the badge.
            if("Premium".equals(objUser.getString(ConstantKey.kLBUserFeatureType)))
                imgusrPrmum.setVisibility(View.VISIBLE);
            else
                imgusrPrmum.setVisibility(View.GONE);

            updateSliderViewForCampaign();
        }
    }

    /**
     * Sizes and enables the slider and subscribe row from the cached config and the current user's
     * coins; if no config is cached it fetches one instead, and getMasterData calls back here once
     * it arrives. Any exception, including a missing field or a value that fails an Integer cast,
     * is only logged.
     */
    private void updateSliderViewForCampaign() {

        try {
            if(ConstantKey.objAppType != null) {
                int nAvailableCoins,nMinAllowedFollowers,nMaxAllowedFollowers,nMaxGetFollowers;

                int nCoinsDeductOnFollow = (Integer)ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow);

                int nTotalPromoCoinsReq = (Integer) ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterCoinsRequiredToPromote);

                nAvailableCoins = (Integer) ParseUser.getCurrentUser().get(ConstantKey.kLBUserAvailableCoins);
                boolean isFirstTime = ParseUser.getCurrentUser().getBoolean(ConstantKey.kLBUserIsFirstTime);
                int nCoinsDeducted;

                nMaxAllowedFollowers = (Integer)ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterMaxLimitForFollowCampaign);
                // Only the exact value "Premium" raises the campaign cap.
                if(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFeatureType).equals("Premium"))
                    nMaxAllowedFollowers = (Integer)ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterMaxLimitForFollowCampaignPremium);

                nMinAllowedFollowers = (Integer)ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterMinLimitForFollowCampaign);

                // Only the exact value "nonPremium" gets the standard per-subscriber rate; every
                // other value, "Premium" included, is charged the premium rate.
                if(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFeatureType).equals("nonPremium"))
                    nCoinsDeducted = (Integer) ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow);
                else
                    nCoinsDeducted = (Integer) ConstantKey.objAppType.get(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium);

                // Integer division by the user's own per-subscriber rate, e.g. 250 coins / 5 = 50
                // affordable subscribers. A zero rate throws ArithmeticException, which the catch
                // below only logs, leaving the slider unconfigured.
                nMaxGetFollowers = nAvailableCoins / nCoinsDeducted;

                // These fields carry the limits to the slider listener and to PromteUser.
                nMinProgress = nMinAllowedFollowers;
                nMaxProgress = nMaxAllowedFollowers;
                nMaxFollower = nMaxGetFollowers;

                // First-time users only need enough coins for one subscriber; others must hold the
                // full promotion requirement.
                if(isFirstTime) {
                    if (nAvailableCoins < nCoinsDeducted) {
                        // With too few coins the slider and row are disabled but the slider is
                        // still sized and labelled.
                        lvSubscribe.setEnabled(false);
                        seekBfrDone.setEnabled(false);
                        // The slider spans from the minimum to the lower of the affordable and
                        // allowed counts: 50 affordable, a cap of 100 and a minimum of 10 give a
                        // max of 40, so progress 0 to 40 means 10 to 50 subscribers.
                        seekBfrDone.setMax((nMaxGetFollowers <= nMaxAllowedFollowers ? nMaxGetFollowers : nMaxAllowedFollowers) - nMinAllowedFollowers);
                        seekBfrDone.setProgress(0);
                        txtBfrDnSeekP.setText("0");
                        txtBfrDnTitle.setText(nTotalPromoCoinsReq+ " coins required to promote. " +
                                "[1 Subscriber = " + nCoinsDeducted + " Coins]");
                    } else {
                        lvSubscribe.setEnabled(true);
                        seekBfrDone.setEnabled(true);
                        seekBfrDone.setMax((nMaxGetFollowers <= nMaxAllowedFollowers ? nMaxGetFollowers : nMaxAllowedFollowers) - nMinAllowedFollowers);
                        seekBfrDone.setProgress(0);
                        txtBfrDnSeekP.setText("0");
                        txtBfrDnTitle.setText("How many subscribers do you like to get? " +
                                "[1 subscriber = " + nCoinsDeducted + " Coins]");
                    }
                }else {
                    // Same sizing as the first-time case, but the gate is the configured promotion
                    // requirement rather than one subscriber's cost.
                    if(nAvailableCoins >= nTotalPromoCoinsReq) {
                        lvSubscribe.setEnabled(true);
                        seekBfrDone.setEnabled(true);

                        int nTempMax = nMaxGetFollowers > nMaxAllowedFollowers ? nMaxAllowedFollowers : nMaxGetFollowers;
                        seekBfrDone.setMax(nTempMax - nMinAllowedFollowers);

                        // When even the minimum is unaffordable, the label shows the affordable
                        // cap instead: a minimum of 10 with a cap of 6 shows 6.
                        if (nMinAllowedFollowers > nTempMax) {
                            seekBfrDone.setProgress(0);
                            txtBfrDnSeekP.setText(String.valueOf(nTempMax));
                        } else {
                            seekBfrDone.setProgress(0);
                            txtBfrDnSeekP.setText(String.valueOf(nMinAllowedFollowers));
                        }

                        txtBfrDnTitle.setText("How many subscribers do you like to get? " +
                                "[1 subscriber = " + nCoinsDeducted + " Coins]");
                    }else{
                        lvSubscribe.setEnabled(false);
                        seekBfrDone.setEnabled(false);

                        int nTempMax = nMaxGetFollowers > nMaxAllowedFollowers ? nMaxAllowedFollowers : nMaxGetFollowers;
                        seekBfrDone.setMax(nTempMax - nMinAllowedFollowers);

                        if(nMinAllowedFollowers > nTempMax) {
                            seekBfrDone.setProgress(0);
                            txtBfrDnSeekP.setText(String.valueOf(nTempMax));
                        }else {
                            seekBfrDone.setProgress(0);
                            txtBfrDnSeekP.setText(String.valueOf(nMinAllowedFollowers));
                        }
                        txtBfrDnTitle.setText(nTotalPromoCoinsReq + " coins required to promote. " +
                                "[1 Subscriber = " + nCoinsDeducted + " Coins]");
                    }
                }
            }else
                getMasterData();
        }catch (Exception ex){
            Log.e("Error onUpdateSlider : " , ex.toString());
        }
    }

    /**
     * Fetches the app configuration records through a cloud function with no parameters and caches
     * the one for this package in the static ConstantKey.objAppType, which PromteUser and
     * ShowRetryDialog also read.
     */
    private void getMasterData() {
        HashMap<String,Object> map = new HashMap<String, Object>();

        ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionAppTypeMaster, map, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> objects, ParseException e) {
                if(e == null){
                    Log.e("getMasterData : " , objects.toString());
                    // The response must carry a boolean "result" and an "AppTypeMaster" list of
                    // records.
                    boolean bResult = (boolean)objects.get("result");
                    if(bResult){
                        ArrayList<ParseObject> arrAppMaster = (ArrayList<ParseObject>) objects.get("AppTypeMaster");
                        if(arrAppMaster.size() > 0){
                            for(int i=0; i<arrAppMaster.size(); i++){
                                ParseObject objApp = arrAppMaster.get(i);
                                // Only the first record whose bundle identifier matches this app's
                                // package is used. If none matches, nothing is cached, the slider
                                // stays unset and the button off.
                                if(objApp.get(ConstantKey.kLBAppTypeMasterBundleIdentifier).equals(getApplication().getPackageName())){
                                    ConstantKey.objAppType = objApp;
                                    // The cache is set now, so this call takes the sizing path
                                    // instead of fetching again.
                                    updateSliderViewForCampaign();
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached on a cloud error, a false result, an empty list or no matching record;
                // the subscribe row is disabled and a generic error dialog shown.
                lvSubscribe.setEnabled(false);
                ConstantValue.ShowErrorDialog(PromoteOtherUserActivity.this, "", "Please try again later...");
            }
        });
    }

    /**
     * Sends one promotion request for objUser, built from the slider position and the cached
     * config.
     */
    private void PromteUser(final ParseUser objUser) {
        // The progress dialog is dismissed in the cloud callback on both success and failure, or
        // when the request cannot be built.
        MyUtils.showProgress(PromoteOtherUserActivity.this, "Loading...");
        final HashMap<String, Object> map = new HashMap<String, Object>();

        // A NullPointerException here, such as no user picked yet or a missing feature type, closes
        // the progress, opens the retry dialog and skips the cloud call.
        try {
            map.put("user_id", objUser.getObjectId());

            // Clamps the requested count into nMinProgress to nMaxProgress: with a minimum of 10
            // and a cap of 100, progress 40 sends 50 and progress 120 would send 100.
            int nPromoteValue = seekBfrDone.getProgress() + nMinProgress;

            if(nPromoteValue < nMinProgress){
                map.put("requestedPromotions", nMinProgress);
            }else if(nPromoteValue > nMaxProgress){
                map.put("requestedPromotions", nMaxProgress);
            }else
                map.put("requestedPromotions", seekBfrDone.getProgress() + nMinProgress);

            // The rate is sent only when the cached config has the key; here the exact value
            // "Premium" picks the premium rate and any other value the standard one, while a null
            // feature type throws into the catch below.
            if(ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFeatureType).equals("Premium")){
                if(ConstantKey.objAppType != null && ConstantKey.objAppType.containsKey(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium))
                    map.put("coinsDeductOnFollow", ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollowPremium));
            }else if(ConstantKey.objAppType != null && ConstantKey.objAppType.containsKey(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow))
                map.put("coinsDeductOnFollow", ConstantKey.objAppType.getInt(ConstantKey.kLBAppTypeMasterCoinsDeductOnFollow));

        }catch (NullPointerException ex){
            MyUtils.dismissProgress();
            ShowRetryDialog(objUser);
            return;
        }

        Log.e("MAp : " , map.toString() + " : " + ParseUser.getCurrentUser().getObjectId());

        ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionstartNewCampaignForFriend, map, new FunctionCallback<HashMap<String,Object>>() {
            @Override
            public void done(HashMap<String,Object> object, ParseException e) {
                if(e==null){
                    Log.e("test: ", object.toString());

                    // This response is read through a capitalized "Result" key, with "data" on
                    // success and "Error" on failure.
                    boolean bResult = (boolean) object.get("Result");

                    if(bResult){
                        // The returned user carries the new coin totals; they are copied onto the
                        // local current user before the tab's coin display is refreshed and the
                        // screen closes.
                        ParseUser usr = (ParseUser) object.get("data");
                        ParseUser.getCurrentUser().put(ConstantKey.kLBUserUsedCoins,usr.get(ConstantKey.kLBUserUsedCoins));
                        ParseUser.getCurrentUser().put(ConstantKey.kLBUserAvailableCoins,usr.get(ConstantKey.kLBUserAvailableCoins));
                        ParseUser.getCurrentUser().put(ConstantKey.kLBUserTotalCoins,usr.get(ConstantKey.kLBUserTotalCoins));
                        TabbedActivity.UpdateAvilableCoin();
                        finish();
                    }else
                        ConstantValue.ShowErrorDialog(PromoteOtherUserActivity.this, "", (String) object.get("Error"));
                    // Closes the progress in both result cases, after the screen finishes or the
                    // error dialog opens.
                    MyUtils.dismissProgress();
                }else{
                    Log.e("Error : " , e.getMessage());
                    MyUtils.dismissProgress();
                    // A failed call offers a retry with the same user.
                    ShowRetryDialog(objUser);
                }
            }
        });
    }

    /**
     * Builds a transparent, title-less error dialog whose button retries the promotion; the retry
     * runs only while both the user and the cached config are set, otherwise the button just
     * closes the dialog.
     */
    public void ShowRetryDialog(final ParseUser objUser){
        final Dialog dialog = new Dialog(PromoteOtherUserActivity.this,
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.error_dialog);
        TextView txttitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);
        txttitle.setText(getResources().getString(R.string.app_name));
        TextView txtMessage = (TextView) dialog
                .findViewById(R.id.txtDialogMessage);
        txtMessage.setText("Please try again later...");
        Button btnOk = (Button) dialog.findViewById(R.id.btnDialogDissmiss);
        btnOk.setText("Try again");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(objUser != null && ConstantKey.objAppType != null)
                    PromteUser(objUser);
            }
        });
        // Shown through runOnUiThread so the show happens on the UI thread whichever thread calls
        // this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!dialog.isShowing() && dialog != null)
                    dialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The picker and its pending search go with the screen
        handler.removeCallbacks(runnable);
        dlgBlkUser.dismiss();
        super.onDestroy();
    }

    /**
     * Builds and shows the user picker: its list adapter wraps arrPfObj, the text watcher
     * schedules searches, and a row tap hands that user to setAllValues and closes the picker.
     */
    public void showBlockDialog(){

        dlgBlkUser = new Dialog(this,android.R.style.Theme_Black_NoTitleBar);
        // Not cancelable, so the only ways out are picking a user or the back row, which also
        // leaves the activity.
        dlgBlkUser.setCancelable(false);

        dlgBlkUser.setContentView(R.layout.block_user_dialog);

        txtBlkAlert = (TextView) dlgBlkUser.findViewById(R.id.txtblkAlert);

        edtDlgSearch = (EditText) dlgBlkUser.findViewById(R.id.edtblkSearch);

        lvDlgSearch = (ListView) dlgBlkUser.findViewById(R.id.lvblkSearch);

        adapter = new PromoteUserAdapter(getApplicationContext(), arrPfObj);
        lvDlgSearch.setAdapter(adapter);

        LinearLayout layoutBack = (LinearLayout) dlgBlkUser.findViewById(R.id.layout_Promte_Back);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlgBlkUser.dismiss();
                onBackPressed();
            }
        });

        TextView txtTitle = (TextView) dlgBlkUser.findViewById(R.id.txt_Promte_Title);
        txtTitle.setText("Promote for Friend");

        edtDlgSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Text of length 0 or 1 is too short to search, so the list hides and a hint
                // shows; longer text leaves the view to the pending search.
                int count = s.length();

                if(count == 1){
                    lvDlgSearch.setVisibility(View.INVISIBLE);
                    txtBlkAlert.setVisibility(View.VISIBLE);
                    txtBlkAlert.setText("Username not found. Please try again.");
                }else if(count <= 0){
                    lvDlgSearch.setVisibility(View.INVISIBLE);
                    txtBlkAlert.setVisibility(View.VISIBLE);
                    txtBlkAlert.setText("Make sure the @username is in our database");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Cancels the search scheduled by the previous keystroke so that only the last one
                // runs.
                handler.removeCallbacks(runnable);

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Reads the text when the delay ends, not when it was scheduled: typing
                        // "ab" quickly runs a single search for "ab" 800 ms after the last key.
                        final String Query = edtDlgSearch.getText().toString();
                        if(Query.length() > 1)
                            getBlockUser(Query);
                        else{
                            // Dropping below two characters empties the list instead of searching.
                            arrPfObj.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                };

                // debounce: search only after the user stops typing
                handler.postDelayed(runnable, 800);
            }
        });

        edtDlgSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ConstantValue.hideKeyboard(getApplicationContext(), edtDlgSearch);
                }
                // Returning false lets the default editor action handling continue after the
                // keyboard is hidden.
                return false;
            }
        });

        lvDlgSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as an index into arrPfObj, the list the
                // adapter shows.
                setAllValues(arrPfObj.get(i));
                dlgBlkUser.dismiss();
            }
        });

        dlgBlkUser.show();
    }

    /**
     * Sends the query to the search cloud function and rebuilds arrPfObj from the "user" list in
     * its reply; the list is made visible before the reply arrives.
     */
    private void getBlockUser(String strQuery) {
        txtBlkAlert.setVisibility(View.GONE);
        lvDlgSearch.setVisibility(View.VISIBLE);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("text", strQuery);

        ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionfindUsersBySearch, map, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> object, ParseException e) {
                if(e==null) {
                    Log.e("Result : " , object.toString());
                    // The flag is compared as text, so either a boolean true or the string "true"
                    // passes.
                    if (object.get("result").toString().equals("true")) {
                        // Old results are cleared first, so an empty reply leaves an empty list
                        // with the not-found message.
                        arrPfObj.clear();

                        ArrayList<ParseUser> arrObj = (ArrayList<ParseUser>) object.get("user");
                        if(arrObj.size() > 0)
                            arrPfObj.addAll(arrObj);
                        else{
                            txtBlkAlert.setVisibility(View.VISIBLE);
                            txtBlkAlert.setText("Username not found. Please try again.");
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        // A false result shows the server's "message" and leaves the current list
                        // as it is.
                        txtBlkAlert.setVisibility(View.VISIBLE);
                        txtBlkAlert.setText(object.get("message").toString());
                    }
                }else{
                    // A failed call hides the list and shows the exception's message instead.
                    lvDlgSearch.setVisibility(View.INVISIBLE);
                    txtBlkAlert.setVisibility(View.VISIBLE);
                    txtBlkAlert.setText(e.getMessage());
                }
            }
        });
    }
}
