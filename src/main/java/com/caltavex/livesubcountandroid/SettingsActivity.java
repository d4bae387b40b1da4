/*
 * Settings tab screen with three tappable rows and a version label: one row opens a rating link,
 * one composes a support message prefilled with device and account details, and one shares an
 * image with promotional text. onCreate wires the views and listeners. onResume, when storage
 * write permission is held and the network is available, stores a downloaded image reference in
 * the field file. The share branch of onClick acts only after that field is non-null. Any failure
 * during onCreate sends the user to MainActivity.
 */
package com.caltavex.livesubcountandroid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.caltavex.constant.ConnectionDetector;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.ConstantValue;
import com.parse.ParseUser;

import java.io.File;

public class SettingsActivity extends TabBaseActivity implements View.OnClickListener {

    TextView txtRate, txtSupport, txtShare, txtVersion;
    AQuery query;

    /**
     * Set only by onResume and null until a download call has run with permission and network, so
     * until then tapping Share does nothing.
     */
    File file = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.settings_layout);

            query = new AQuery(getApplicationContext());

            /** Get the references of all buttons */
            txtRate = (TextView) findViewById(R.id.txt_Setting_rate);
            txtSupport = (TextView) findViewById(R.id.txt_Setting_Support);
            txtShare = (TextView) findViewById(R.id.txt_Setting_Share);
            txtVersion = (TextView) findViewById(R.id.txt_Setting_Version);

            /** set on click listener on the buttons */
            txtRate.setOnClickListener(this);
            txtSupport.setOnClickListener(this);
            txtShare.setOnClickListener(this);

            try {
                // Reads this app's own package info; flag 0 requests no extra data.
                PackageInfo pInfo = getApplicationContext().getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(), 0);
                String version = pInfo.versionName;
                // Appends to whatever text the layout gives the label, so a versionName of 2.1
                // adds " Version 2.1".
                txtVersion.append(" Version " + version);

            } catch (PackageManager.NameNotFoundException e) {
                // A missing package only skips the version text; the listeners are already
                // attached, so the screen still works.
                e.printStackTrace();
            }
        } catch (Exception e) {
            // If any setup step throws, the screen is not shown half-built; the user is sent to
            // MainActivity in a cleared task instead.
            Intent i = new Intent(getApplicationContext(),
                    MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the image is requested again each time this tab comes back to
        // the front while the conditions hold.
        super.onResume();

        try {
            // Without the storage permission nothing is requested and file keeps whatever value it
            // had before.
            if (ContextCompat.checkSelfPermission(SettingsActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                if (ConnectionDetector.isNetAvaliable(getApplicationContext())) {
                    String strImageName = "share.png";

                    file = ConstantValue
                            .downloadFile(getApplicationContext(),
                                    ConstantKey.kAppIconLink,
                                    strImageName);
                }
            }
        } catch (SecurityException e) {
            // Other exceptions are swallowed silently, and file keeps its previous value.
            Log.e("Security Error : ", e.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.txt_Setting_rate:
                /** Open the rate-app link. */
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ConstantKey.kLinkToRateApp));
                startActivity(intent);
                break;

            case R.id.txt_Setting_Support:

                String strMsg = "";
                String strGmail = "";

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;

                    // The body starts with four empty lines, above the block of device and account
                    // details.
                    strMsg = "\n\n\n\nHere is my information:\nModel Number: "
                            + Build.MODEL + "\n"
                            + getResources().getString(R.string.app_name) + " Version: "
                            + version + "\nAndroid Version: "
                            + Build.VERSION.RELEASE + "\nChannel Name: "
                            + ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFullName) + "\n"
                            + "UserID: " + ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId);
                } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                    // If the package lookup fails or a NullPointerException is raised while
                    // building the message, such as with no one signed in, the body falls back to
                    // the fixed version string "1.0.0" and leaves out a missing user's details.
                    strMsg = "\n\n\n\nHere is my information:\nModel Number: "
                            + Build.MODEL + "\n"
                            + getResources().getString(R.string.app_name) + " Version: "
                            + "1.0.0" + "\nAndroid Version: "
                            + Build.VERSION.RELEASE
                            + "\nUsername: "
                            + (ParseUser.getCurrentUser() == null ? "" : ParseUser.getCurrentUser().getString(ConstantKey.kLBUserFullName))
                            + "\n" + "UserID: " + (ParseUser.getCurrentUser() == null ? "" : ParseUser.getCurrentUser().getString(ConstantKey.kLBUserUserId));
                }
                strGmail = ConstantKey.kSupportEmail;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // EXTRA_EMAIL expects an array of addresses, here holding the one support address.
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{strGmail});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        SettingsActivity.this.getResources().getString(
                                R.string.app_name)
                                + " Support");
                intent.putExtra(Intent.EXTRA_TEXT, strMsg);
                // A chooser with an empty title lets the user pick any app that accepts a
                // plain-text send.
                startActivity(Intent.createChooser(intent, ""));
                break;

            case R.id.txt_Setting_Share:

                // file is only tested for null; the attached stream always points at the fixed
                // path built below.
                if (file != null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");

                    String mPath = Environment.getExternalStorageDirectory() + "/Subscribers/share.png";
                    File imageFileToShare = new File(mPath);

                    Uri uri = Uri.fromFile(imageFileToShare);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // When the task is reset, the chosen share activity is cleared from it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    intent.putExtra(Intent.EXTRA_TEXT, ConstantKey.kShareActivity);

                    // Carries the same text under the sms_body key, which messaging apps read.
                    intent.putExtra("sms_body", ConstantKey.kShareActivity);
                    startActivity(Intent.createChooser(intent, "Share App!"));
                }
                break;
            default:
                break;
        }

    }
}
