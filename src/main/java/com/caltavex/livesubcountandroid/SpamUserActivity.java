/*
 * Screen where the user picks another user from a search dialog and then either reports that user
 * or sends them coins, depending on the isComeFromFreegift extra. onCreate wires the main layout
 * and opens the full-screen picker dialog. Typing in the dialog schedules a delayed cloud search
 * that fills arrPfObj. Tapping a result copies that user's details into the main layout, stores
 * the user's object id in strObjId and closes the dialog. The action button then calls one of two
 * cloud functions with that id, plus the seek bar amount in gift mode, and re-reads the current
 * user's balance into the coin labels on success.
 */
package com.caltavex.livesubcountandroid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.caltavex.adapter.BlockUserAdapter;
import com.caltavex.adapter.BlockUserObject;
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

public class SpamUserActivity extends Activity {

    RoundedImageView imgProfile;
    RoundedImageView imgPFUser;
    TextView txtSpamUser;
    TextView txtAvilCoin;
    TextView txtName;
    TextView txtUserName;
    EditText edtSearch;
    AQuery aQuery;
    /**
     * One LayoutParams object is reused for every move of the progress label, so each move
     * overwrites the previous margins.
     */
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    ImageOptions options;
    AQuery query;
    LinearLayout lvSpam, lvEntrUser, lvPFUser;
    TextView txtPfUser, txtProgress;
    MySeekBar sBar;
    Activity activity;
    EditText edtDlgSearch;
    ListView lvDlgSearch;
    LinearLayout LvBack;
    Dialog dlgBlkUser;
    TextView txtBlkAlert;
    /**
     * Search results shared with the adapter; a tapped list position indexes straight into this
     * list.
     */
    ArrayList<BlockUserObject> arrPfObj = new ArrayList<BlockUserObject>();
    BlockUserAdapter adapter;
    /**
     * Object id of the picked user. It stays null until a result is tapped, and the action button
     * does nothing until then.
     */
    String strObjId;
    /**
     * The pending search task, kept so that a newer keystroke or onDestroy can cancel it.
     */
    Runnable runnable;
    /**
     * Bound to the looper of the thread that constructs the activity, so the posted searches run
     * there.
     */
    Handler handler = new Handler();
    /**
     * False unless the extra says true. It chooses between the report flow and the coin-transfer
     * flow.
     */
    boolean isComeFromGift = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spam_user_layout);
        activity = this;
        query = new AQuery(activity);
        // Both checks keep a missing bundle or a missing key at the default report mode.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("isComeFromFreegift")) {
                isComeFromGift = getIntent().getExtras()
                        .getBoolean("isComeFromFreegift");
            }
        }

        aQuery = new AQuery(getApplicationContext());
        options = new ImageOptions();
        // Rounded corners of 10 and a fade-in; these options are applied only to the picked user's
        // avatar.
        options.round = 10;
        options.animation = AQuery.FADE_IN;

        ((TextView) findViewById(R.id.txt_Promte_Title))
                .setText("Report User");
        imgProfile = (RoundedImageView) findViewById(R.id.imgSpamDlgUser);
        imgPFUser = (RoundedImageView) findViewById(R.id.imgSpamDlgPFUser);

        lvSpam = (LinearLayout) findViewById(R.id.layoutSpamUser);
        lvEntrUser = (LinearLayout) findViewById(R.id.layoutSpamDlgEnterName);
        lvPFUser = (LinearLayout) findViewById(R.id.layoutSpamDlgPFUser);

        txtAvilCoin = (TextView) findViewById(R.id.txt_Promte_AvilableCoins);
        txtName = (TextView) findViewById(R.id.txtSpamDlgSpamName);
        txtUserName = (TextView) findViewById(R.id.txtSpamDlgSpamUsername);
        txtSpamUser = (TextView) findViewById(R.id.txtSpamDlgSpam);
        txtProgress = (TextView) findViewById(R.id.txtSpamDlgProgress);
        txtPfUser = (TextView) findViewById(R.id.txtSpamDlgPFUser);
        edtSearch = (EditText) findViewById(R.id.edtSpamDlgUser);

        sBar = (MySeekBar) findViewById(R.id.seekSpamDlg);

        UpdateAvilableCoin();

        // Tapping the field reopens the picker, which builds a fresh dialog each time.
        edtSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showBlockDialog();
            }
        });

        findViewById(R.id.layout_Promte_Back)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        onBackPressed();
                    }
                });

        txtSpamUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blocks the request when no user has been picked; an empty id is also refused.
                if (strObjId != null && !strObjId.equals("")) {
                    MyUtils.showProgress(SpamUserActivity.this, "Loading...");

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    String strFcnName;
                    // The two functions take different keys: the gift sends user_id and coins (the
                    // current slider value), and the report sends only id.
                    if (isComeFromGift) {
                        strFcnName = ConstantKey.kLBFunctionSendCoins;
                        map.put("user_id", strObjId);
                        map.put("coins", sBar.getProgress());
                    } else {
                        strFcnName = ConstantKey.kLBFunctionReportUser;
                        map.put("id", strObjId);
                    }
                    ParseCloud.callFunctionInBackground(strFcnName, map,
                            new FunctionCallback<HashMap<String, Object>>() {
                                @Override
                                public void done(HashMap<String, Object> object, ParseException e) {
                                    // On success both the tab header balance and this screen's
                                    // balance are refreshed. In every case the progress is
                                    // dismissed; the activity finishes on success, and a failure
                                    // is shown with the screen left open for another try.
                                    if (e == null) {
                                        Log.e("Result : ", object.toString());

                                        TabbedActivity.UpdateAvilableCoin();
                                        UpdateAvilableCoin();
                                    } else {
                                        Log.e("Result : ", e.toString());
                                        ConstantValue.ShowErrorDialog(SpamUserActivity.this, "", e.getMessage());
                                    }
                                    MyUtils.dismissProgress();
                                    if (e == null)
                                        finish();
                                }
                            });
                }
            }
        });

        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Button and label track the slider; for example, progress 25 gives "Transfer 25
                // Coins" and a label of "25".
                txtSpamUser.setText(String.format(
                        "Transfer %d Coins", progress));
                txtProgress.setText(String.valueOf(progress));
                Rect rect;
                try {
                    // Keep the progress label above the seek bar thumb
                    if (sBar != null) {
                        // Moves the label to the thumb's horizontal centre. If reading the thumb
                        // throws, the catch falls back to a fixed left margin of 20.
                        rect = sBar.getSeekBarThumb().getBounds();
                        p.setMargins(rect.centerX(), 0, 0, 0);
                        txtProgress.setLayoutParams(p);
                    }
                } catch (Exception e) {
                    Log.e("Error : ", e.toString());
                    p.setMargins(20, 0, 0, 0);
                    txtProgress.setLayoutParams(p);
                }
            }
        });

        // Gift mode needs a signed-in user to read the balance; without one the screen backs out,
        // although showBlockDialog below still runs in this same onCreate.
        if (isComeFromGift) {
            if (ParseUser.getCurrentUser() != null) {
                findViewById(R.id.lvSpamDlgProgress)
                        .setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txtSpamDlgAlert))
                        .setText("How many coins do you like to transfer?");
                findViewById(R.id.txtSpamDlgAlertNote)
                        .setVisibility(View.VISIBLE);
                // The button first offers the whole balance, which matches the slider's starting
                // position set below.
                txtSpamUser.setText(String.format(
                        "Transfer %d Coins",
                        ParseUser.getCurrentUser().getInt(
                                ConstantKey.kLBUserAvailableCoins)));
                txtSpamUser.setBackgroundResource(R.drawable.btn_promote);
                int nAvilPoints = ParseUser.getCurrentUser().getInt(
                        ConstantKey.kLBUserAvailableCoins);
                // Slider max is the locally known coin balance, so the chosen amount never exceeds
                // it; it starts there, at the amount that the button offers.
                sBar.setMax(nAvilPoints);
                sBar.setProgress(nAvilPoints);

            } else {
                onBackPressed();
            }
        }
        // The picker opens straight away in both modes, over the main layout.
        showBlockDialog();
    }

    /**
     * method for update the coin balance
     */
    public void UpdateAvilableCoin() {
        // Builds the balance followed by two spaces and turns the last character into the coin
        // icon. For example, 120 gives "120  " of length 5, and the span over 4..5 replaces the
        // second space. Failures leave the label unchanged.
        if (ParseUser.getCurrentUser() != null) {
            try {
                String Avil_bal = ParseUser.getCurrentUser().getInt(ConstantKey.kLBUserAvailableCoins) + "  ";
                ImageSpan is = new ImageSpan(getApplicationContext(),
                        R.drawable.coin);
                SpannableString strfinal = new SpannableString(Avil_bal);
                strfinal.setSpan(is, Avil_bal.length() - 1, Avil_bal.length(), 0);
                txtAvilCoin.setText(strfinal);
            } catch (Exception e) {
            }

        }
    }

    @Override
    protected void onDestroy() {
        // The picker and its pending search go with the screen
        handler.removeCallbacks(runnable);
        // dlgBlkUser always exists here, because onCreate calls showBlockDialog.
        dlgBlkUser.dismiss();
        super.onDestroy();
    }

    /**
     * Each call makes a new non-cancelable dialog and replaces dlgBlkUser. The new adapter wraps
     * the same arrPfObj, so earlier results show again. The dialog closes only through its back
     * row or by picking a result.
     */
    public void showBlockDialog() {
        dlgBlkUser = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dlgBlkUser.setCancelable(false);
        dlgBlkUser.setContentView(R.layout.block_user_dialog);

        ((TextView) dlgBlkUser.findViewById(R.id.txt_Promte_Title))
                .setText("Report User");

        // Set coin balance in the dialog's text view

        String Avil_bal = "0  ";
        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser().containsKey(ConstantKey.kLBUserAvailableCoins)) {
                Avil_bal = ParseUser.getCurrentUser().getInt(ConstantKey.kLBUserAvailableCoins) + "  ";
            }
        }

        ImageSpan is = new ImageSpan(getApplicationContext(), R.drawable.coin);
        SpannableString strfinal = new SpannableString(Avil_bal);
        strfinal.setSpan(is, Avil_bal.length() - 1, Avil_bal.length(), 0);
        ((TextView) dlgBlkUser.findViewById(R.id.txt_Promte_AvilableCoins))
                .setText(strfinal);

        txtBlkAlert = (TextView) dlgBlkUser.findViewById(R.id.txtblkAlert);
        edtDlgSearch = (EditText) dlgBlkUser.findViewById(R.id.edtblkSearch);
        lvDlgSearch = (ListView) dlgBlkUser.findViewById(R.id.lvblkSearch);
        LvBack = (LinearLayout) dlgBlkUser
                .findViewById(R.id.layout_Promte_Back);
        adapter = new BlockUserAdapter(getApplicationContext(), arrPfObj);

        lvDlgSearch.setAdapter(adapter);
        LvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The dialog's back row closes the whole screen, not just the picker.
                activity.finish();
                dlgBlkUser.dismiss();
            }
        });

        edtDlgSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Zero or one character shows a hint and hides the list. With two or more
                // characters nothing changes here, and getBlockUser swaps the list and the alert
                // once the delayed search runs.
                if (s.length() == 1) {
                    lvDlgSearch.setVisibility(View.INVISIBLE);
                    txtBlkAlert.setVisibility(View.VISIBLE);
                    txtBlkAlert
                            .setText("Username not found. Please try again.");
                } else if (s.length() <= 0) {
                    lvDlgSearch.setVisibility(View.INVISIBLE);
                    txtBlkAlert.setVisibility(View.VISIBLE);
                    txtBlkAlert
                            .setText("Make sure the @username is in our database");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Debounce the search until typing pauses
                handler.removeCallbacks(runnable);
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        String Query = edtDlgSearch.getText().toString();
                        // Uses the same two-character threshold as the text watcher; shorter text
                        // empties the list instead of querying.
                        if (Query.length() > 1) {
                            getBlockUser(Query);
                        } else {
                            arrPfObj.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                handler.postDelayed(runnable, 800);
            }
        });

        edtDlgSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ConstantValue.hideKeyboard(getApplicationContext(), edtDlgSearch);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        lvDlgSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // In gift mode, the sender's own avatar and @username are shown beside the
                // recipient.
                lvSpam.setVisibility(View.VISIBLE);
                if (isComeFromGift) {
                    lvEntrUser.setVisibility(View.GONE);
                    lvPFUser.setVisibility(View.VISIBLE);
                    aQuery.id(imgPFUser)
                            .image(ParseUser
                                    .getCurrentUser()
                                    .getString(
                                            ConstantKey.kLBUserAvtarUrl));
                    txtPfUser
                            .setText("@"
                                    + ParseUser.getCurrentUser().getString(
                                    ConstantKey.kLBUserUserName));
                }

                // position indexes arrPfObj directly, which relies on the adapter showing that same
                // list in the same order.
                BlockUserObject obj = arrPfObj.get(position);

                txtName.setText(obj.getScreenName());
                txtUserName.setText("@" + obj.getUserName());
                aQuery.id(imgProfile).image(obj.getImage(), options);
                strObjId = obj.getID();
                // The search field then shows the chosen @username, and tapping it opens the
                // picker again.
                edtSearch.setText("@" + obj.getUserName());
                dlgBlkUser.dismiss();
            }
        });
        dlgBlkUser.show();
    }

    /**
     * Shows the list and hides the alert before the reply arrives. The reply map holds "result",
     * compared as the text "true", and either "user" (a list of users) or "message".
     */
    private void getBlockUser(String strQuery) {
        txtBlkAlert.setVisibility(View.GONE);
        lvDlgSearch.setVisibility(View.VISIBLE);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("text", strQuery);
        ParseCloud.callFunctionInBackground(
                ConstantKey.kLBFunctionfindUsersBySearch, map,
                new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> object, ParseException e) {
                        if (e == null) {
                            Log.e("Result : ", object.toString());
                            String strResult = object.get("result").toString();
                            String strId = "";
                            String strUsername = "";
                            String strName = "";
                            String strImgUrl = "";
                            if (strResult.equals("true")) {
                                // The old results are cleared only on a "true" result; on a false
                                // result or an error, the previous items stay in arrPfObj.
                                arrPfObj.clear();
                                ArrayList<ParseObject> arr = (ArrayList<ParseObject>) object
                                        .get("user");
                                if (arr.size() > 0) {
                                    for (int i = 0; i < arr.size(); i++) {
                                        strId = arr.get(i).getObjectId();
                                        strUsername = (String) arr.get(i).get(
                                                ConstantKey.kLBUserUserName);
                                        strName = arr.get(i).getString(
                                                ConstantKey.kLBUserFullName);
                                        // Any "sz=50" in the avatar address is rewritten to
                                        // "sz=200" before the result is stored.
                                        strImgUrl = arr
                                                .get(i)
                                                .getString(
                                                        ConstantKey.kLBUserAvtarUrl);
                                        // A user without an avatar gets an empty image address
                                        strImgUrl = strImgUrl == null ? "" : strImgUrl.replace("sz=50", "sz=200");
                                        BlockUserObject obj = new BlockUserObject(
                                                strId, strUsername, strName,
                                                strImgUrl);
                                        arrPfObj.add(obj);
                                    }
                                } else {
                                    txtBlkAlert.setVisibility(View.VISIBLE);
                                    txtBlkAlert
                                            .setText("Username not found. Please try again.");
                                }
                                // Also runs when no users came back, so the just-cleared list
                                // shows as empty.
                                adapter.notifyDataSetChanged();
                            } else {
                                txtBlkAlert.setVisibility(View.VISIBLE);
                                txtBlkAlert
                                        .setText(object.get("message")
                                                .toString());
                            }
                        } else {
                            // A failed call hides the list and shows the exception's message in
                            // the alert.
                            lvDlgSearch.setVisibility(View.INVISIBLE);
                            txtBlkAlert.setVisibility(View.VISIBLE);
                            txtBlkAlert.setText(e.getMessage());
                        }
                    }
                });
    }
}
