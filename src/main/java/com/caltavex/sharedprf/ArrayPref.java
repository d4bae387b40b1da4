/*
 * Keeps a list of ListObject items as one Gson JSON array string in the private "Arraylist"
 * preferences under ConstantKey.kUserFollowGamestruct. No list is held between calls: each change
 * reads the whole list through getFavorites, edits it in memory and writes all of it back through
 * saveFavorites. addFavorite refuses a duplicate ID, ReplaceFavorite swaps an entry in place and
 * removeFavorite drops the first match.
 */
package com.caltavex.sharedprf;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.constant.ConstantKey;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayPref {
	
	 /**
	  * Overwrites the stored array with the given list in full, and commit writes it
	  * synchronously, so a following getFavorites sees the new value.
	  */
	 public void saveFavorites(Context context, List<ListObject> favorites) {
	        SharedPreferences settings;
	        SharedPreferences.Editor editor;
  
	        settings = context.getSharedPreferences("Arraylist",Context.MODE_PRIVATE);
	        editor = settings.edit();
	        
	        Gson gson = new Gson();
                
	        String jsonFavorites = gson.toJson(favorites);
	        
	        editor.putString(ConstantKey.kUserFollowGamestruct, jsonFavorites);
	        
	        editor.commit();
	    }

	/**
	 * Returns true only when the item was appended and saved, and false when its ID was already
	 * stored.
	 */
	public  boolean addFavorite(Context context, ListObject listObject) {
	    	
	        List<ListObject> favorites = getFavorites(context);
	        if (favorites == null)
	            favorites = new ArrayList<ListObject>();
	        // IDs stay unique: if the ID is already present, nothing is added or written. listObject
	        // and its ID must be non-null.
	        for(int i=0;i<favorites.size();i++)
	        {
	        	if(listObject.getID().equals(favorites.get(i).getID()))
	        	{
	        		return false;
	        	}
	        }
	        	
	        favorites.add(listObject);
	        saveFavorites(context, favorites);	
	      
	      return true;
	    }
	
	/**
	 * Keeps the list order: with stored IDs [a, b, c] and a new b, index 1 is removed and the new
	 * b is inserted there, giving [a, b, c]. It saves only on a match, yet returns true either
	 * way.
	 */
	public  boolean ReplaceFavorite(Context context, ListObject listObject) {
        List<ListObject> favorites = getFavorites(context);
        
        for(int i=0;i<favorites.size();i++)
        {
        	if(listObject.getID().equals(favorites.get(i).getID()))
        	{
        		favorites.remove(i);
        		favorites.add(i, listObject);
        		saveFavorites(context, favorites);
        		break;
        	}
        }
       
   
      return true;
    }

	    public void removeFavorite(Context context, ListObject listObject) {
	        ArrayList<ListObject> favorites = getFavorites(context);
	        
	        if (favorites != null) {
	            // stored items are fresh instances, so match them by ID
	            for(int i=0;i<favorites.size();i++)
	            {
	            	ListObject item = favorites.get(i);
	            	// Matches by reference first, then by a non-null equal ID, and removes only
	            	// the first match. The list is saved even when nothing matched.
	            	if(item == listObject || (listObject != null && item != null && listObject.getID() != null && listObject.getID().equals(item.getID())))
	            	{
	            		favorites.remove(i);
	            		break;
	            	}
	            }
	            saveFavorites(context, favorites);
	        }
	    } 
	    
	    
	    
	    
		/**
		 * Returns an empty mutable list when the key is absent. Otherwise the decoded array is
		 * copied into an ArrayList, because Arrays.asList gives a fixed-size view that add and
		 * remove would reject.
		 */
		public ArrayList<ListObject> getFavorites(Context context) {
	        List<ListObject> favorites = new ArrayList<ListObject>();
	        SharedPreferences settings;
	        String jsonFavorites;
	        
	        settings = context.getSharedPreferences("Arraylist",
	                Context.MODE_PRIVATE); 	

	        if (settings.contains(ConstantKey.kUserFollowGamestruct)) {
	            jsonFavorites = settings.getString(ConstantKey.kUserFollowGamestruct,
	                    null);

	            Gson gson = new Gson();
	             ListObject[] favoriteItems = gson.fromJson(jsonFavorites,
                     ListObject[].class);

                favorites = Arrays.asList(favoriteItems);
                favorites = new ArrayList<ListObject>(favorites);
	        }
	        else
	        	favorites = new ArrayList<ListObject>();
	        
	        return (ArrayList<ListObject>) favorites;
	    }
	    
	    
}
