/*
 * Shows backend messages in a list and uses the reload image in TabbedActivity's action bar. Each
 * resume and each tap on that image call GetMessage, which fetches messages from a cloud function
 * and replaces the contents of the static arrMessage list bound to the MessageAdapter. It then
 * stores the first message's creation time under lastDate in the MessageCount preferences. Because
 * arrMessage is static, its messages outlive this activity instance and show at once on the next
 * create.
 */
package com.caltavex.livesubcountandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.caltavex.adapter.MessageAdapter;
import com.caltavex.constant.ConstantKey;
import com.caltavex.constant.MyUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends TabBaseActivity
{
	ListView lvMessage;
	public SharedPreferences sharedPreference;
	MessageAdapter adapter;
	/**
	 * Cleared and refilled in place here, so the adapter created in onCreate keeps seeing the
	 * current contents.
	 */
	public static ArrayList<ParseObject> arrMessage=new ArrayList<ParseObject>();
	ImageView imgReload;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.message_layout);
			// The MessageCount preferences hold lastDate, the creation time of the first fetched
			// message.
			sharedPreference = getApplicationContext().getSharedPreferences("MessageCount", MODE_PRIVATE); 
			lvMessage=(ListView)findViewById(R.id.lv_Message);
			// The reload image lives in TabbedActivity's action bar, which must exist first;
			// otherwise the catch restarts MainActivity and closes this screen.
			imgReload=(ImageView)TabbedActivity.actionBarLayout.findViewById(R.id.imgActionbar);
			imgReload.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					MyUtils.showProgress(MessageActivity.this, "Loading...");
					GetMessage();
				}
			});
			adapter=new MessageAdapter(getApplicationContext(),arrMessage);
			lvMessage.setAdapter(adapter);
		}
		catch(Exception e)
		{
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Fetches on every resume, so coming back to this screen always reloads the list.
		GetMessage();
	}
	
	private void GetMessage()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		ParseCloud.callFunctionInBackground(ConstantKey.kLBFunctionGetMessages, map, new FunctionCallback<HashMap<String, Object>>(){
             public void done( HashMap<String, Object> result, ParseException e){
                 // Progress is dismissed before the result is checked, so the spinner from a
                 // reload tap also closes on error. On an error or a false result, the shown list
                 // stays as it was.
                 MyUtils.dismissProgress();
                 if (e == null)
                 {
                	 if((Boolean)result.get("result"))
                	 {
                		 ArrayList<ParseObject> list=(ArrayList<ParseObject>) result.get("messages");
                		 arrMessage.clear();
             			arrMessage.addAll(list);
             			adapter.notifyDataSetChanged();
             			// Remember the date of the newest message
             			if(arrMessage.size()>0)
             			{
             				SharedPreferences.Editor edit=sharedPreference.edit();
                			// Stored as Date.toString text, not as a timestamp; an empty result
                			// leaves the old lastDate in place.
                			edit.putString("lastDate", arrMessage.get(0).getCreatedAt().toString());
                			edit.commit();
             			}
                	 }
                 }
             }
		});
	}
}
