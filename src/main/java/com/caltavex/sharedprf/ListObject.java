/*
 * Holds one string ID, set by the constructor and compared by the preference classes.
 */
package com.caltavex.sharedprf;

public class ListObject {
    public ListObject(String strid)
    {
    	id = strid;
    }
	String id;

public String getID() {
	return id;
}
}
