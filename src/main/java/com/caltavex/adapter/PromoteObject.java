/*
 * Pairs a title and a section flag with a Parse object and an int type, all fixed at construction.
 */
package com.caltavex.adapter;

import com.parse.ParseObject;

public class PromoteObject {
	
	private String strTitle;
	private boolean isSection;
	private ParseObject objPromote;
	private int type;
	
	public PromoteObject(String Title, boolean isSection, ParseObject obj, int pos){
		 strTitle = Title;
		 this.isSection = isSection;
		 objPromote = obj;
		 // The constructor's pos argument is what GetType returns.
		 type = pos;
	}
	
	public String GetTitle(){
		return strTitle;
	}
	
	public boolean IsSection(){
		return isSection;
	}
	
	public ParseObject GetPromoteObject(){
		return objPromote;
	}
	
	public int GetType(){
		return type;
	}

}
