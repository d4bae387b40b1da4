/*
 * Holds one profile row's id, name, username and image URL, fixed at construction, plus a follow
 * flag that setIsFollow can change later.
 */
package com.caltavex.adapter;

public class ProfileListObject {
	
	private String strid;
	private String strName;
	private String strUsername;
	private String strImageurl;
	/**
	 * The only field that can change after construction.
	 */
	private boolean isFollow;
	
	public ProfileListObject(String strid, String Name, String Username, String imageUrl, boolean isFollow){
		
		this.strid=strid;
		strName = Name;
		strUsername = Username;
		strImageurl = imageUrl;
		this.isFollow = isFollow;
	}
	
	public String GetId(){
		return strid;
	}
	public String GetName(){
		return strName;
	}
	public String GetUserName(){
		return strUsername;
	}
	public String GetImageurl(){
		return strImageurl;
	}
	public void setIsFollow(boolean isFollow){
		this.isFollow=isFollow;
	}
	public boolean IsFollow(){
		return isFollow;
	}
	
}
