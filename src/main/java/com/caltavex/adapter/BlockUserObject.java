package com.caltavex.adapter;

public class BlockUserObject {
	private String  screenname = null;
	private String  name = null;
	private String  image = null;
	private String id = null ;
	
	/**
	 * Argument order is id, username, screenname, image. The username is stored as name and
	 * returned by getUserName.
	 */
	public BlockUserObject(String id, String username,String screenname,String image ){
		this.id = id;
		this.name = username;
		this.screenname = screenname;
		this.image = image;
   }

	public String getID(){
		return id;
	}

	public String getImage(){
		return image;
	}

	public String getUserName(){
		return name;
	}
	
	public String getScreenName(){
		return screenname;
	}
	
	
}
