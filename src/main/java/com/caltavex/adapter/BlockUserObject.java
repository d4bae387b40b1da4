/*
 * Read-only holder for a blocked user's id, username, screen name and image URL, all fixed at
 * construction.
 */
package com.caltavex.adapter;

public class BlockUserObject {
	private String  screenname = null;
	private String  username = null;
	private String  image = null;
	private String id = null ;
	
	/**
	 * Argument order is id, username, screenname, image.
	 */
	public BlockUserObject(String id, String username,String screenname,String image ){
		this.id = id;
		this.username = username;
		this.screenname = screenname;
		this.image = image;
   }

	public String getID(){
		return id;
	}

	public String getImage(){
		return image;
	}

	/**
	 * BlockUserAdapter prefixes this with "@" on the second text line; getScreenName fills the
	 * first line.
	 */
	public String getUserName(){
		return username;
	}
	
	public String getScreenName(){
		return screenname;
	}
	
	
}
