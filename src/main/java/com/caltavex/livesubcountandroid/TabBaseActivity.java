package com.caltavex.livesubcountandroid;

import android.app.Activity;

/**
 * Base of the screens that TabbedActivity shows in its tabs.
 */
public class TabBaseActivity extends Activity {
}
