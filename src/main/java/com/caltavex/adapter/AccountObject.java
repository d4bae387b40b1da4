/*
 * Holds one account's id, name, image URL, client id, secret and a JSONObject. Only the JSON can
 * be replaced after construction, through setJson.
 */
package com.caltavex.adapter;

import org.json.JSONObject;

public class AccountObject {
	private String  name = null;
	private String  image = null;
	private String id = null ;
	private String strClientId = null;
	private String strSecret = null;
	/**
	 * AccountAdapter reads "avilable_coin" from this on every row bind, so replacing it shows the
	 * new count at the next redraw.
	 */
	JSONObject strJson = null;
	
	
	public AccountObject(String id, String name,String image,String strClientId ,String strSecret,JSONObject strJson ){
		
		this.id = id;
		this.name = name;
		this.image = image;
		this.strClientId = strClientId;
		this.strSecret = strSecret;
		this.strJson = strJson;
   }

	public String getID(){
		return id;
	}

	public String getImage(){
		return image;
	}

	public String getName(){
		return name;
	}
	
	public String getClientId(){
		return strClientId;
	}
	
	public String getSecret(){
		return strSecret;
	}
	
	public void setJson(JSONObject strJson){
		this.strJson = strJson;
	}

	public JSONObject getJson(){
		return strJson;
	}
}
