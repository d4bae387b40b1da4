/*
 * Stores a second ListObject list as a Gson JSON array in the same private "Arraylist" preferences
 * file, under ConstantKey.kUserReviewed. addFavorite reads the list through getFavorites, skips a
 * duplicate ID, appends the item and writes the whole array back through saveFavorites.
 */
package com.caltavex.sharedprf;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.constant.ConstantKey;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayReviewPref {
	
	 public void saveFavorites(Context context, List<ListObject> favorites) {
	        SharedPreferences settings;
	        SharedPreferences.Editor editor;
  
	        settings = context.getSharedPreferences("Arraylist",Context.MODE_PRIVATE);
	        editor = settings.edit();
	        
	        Gson gson = new Gson();
	        String jsonFavorites = gson.toJson(favorites);
	        editor.putString(ConstantKey.kUserReviewed, jsonFavorites);
	        editor.commit();
	    }

	/**
	 * An absent key gives null from getFavorites, which is replaced here by a new list, so the
	 * first add creates the entry. Returns false when the ID is already stored.
	 */
	public  boolean addFavorite(Context context, ListObject listObject) {
	    	
	        List<ListObject> favorites = getFavorites(context);
	        if (favorites == null)
	            favorites = new ArrayList<ListObject>();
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
		 * Returns null, not an empty list, when the key has never been written, so callers must
		 * check before iterating. A stored array is copied into an ArrayList so that it can grow.
		 */
		public ArrayList<ListObject> getFavorites(Context context) {
	        List<ListObject> favorites = new ArrayList<ListObject>();
	        SharedPreferences settings;
	        String jsonFavorites;
	        
	        settings = context.getSharedPreferences("Arraylist",
	                Context.MODE_PRIVATE); 	

	        if (settings.contains(ConstantKey.kUserReviewed)) {
	            jsonFavorites = settings.getString(ConstantKey.kUserReviewed,
	                    null);

	            Gson gson = new Gson();
	             ListObject[] favoriteItems = gson.fromJson(jsonFavorites,
                     ListObject[].class);

                favorites = Arrays.asList(favoriteItems);
                favorites = new ArrayList<ListObject>(favorites);
                 
               return (ArrayList<ListObject>) favorites;
	        }
	        else
	        	return null;
	        
	       
	    }
	    
	    
}
