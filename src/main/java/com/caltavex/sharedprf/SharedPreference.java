/*
 * Persists a list of AccountObject entries as one Gson JSON array in the private PRODUCT_APP
 * preferences under the Product_Favorite key. Every public method reloads the list through
 * getFavorites, so nothing is cached between calls. Add, replace and remove edit that fresh copy
 * and write all of it back through saveFavorites. Entries are told apart by getID, which must be
 * non-null on the argument.
 */
package com.caltavex.sharedprf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caltavex.adapter.AccountObject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {

    public static final String PREFS_NAME = "PRODUCT_APP";
    public static final String FAVORITES = "Product_Favorite";

    /**
     * Replaces the stored array with the given list in full, and commit writes it before
     * returning.
     */
    public void saveFavorites(Context context, List<AccountObject> favorites) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        editor = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);

        editor.putString(FAVORITES, jsonFavorites);

        editor.commit();
    }

    /**
     * Scans for a matching ID and returns false without writing if one exists. Otherwise it
     * appends the account, saves and returns true.
     */
    public  boolean addFavorite(Context context, AccountObject account) {
    	
        List<AccountObject> favorites = getFavorites(context);
        if (favorites == null)
            favorites = new ArrayList<AccountObject>();
        for(int i=0;i<favorites.size();i++)
        {
        	if(account.getID().equals(favorites.get(i).getID()))
        	{
        		return false;
        	}
        }
        	
        favorites.add(account);
        saveFavorites(context, favorites);	
      
      return true;
    }
    
/**
 * Puts the account at the index of the first entry with the same ID, so the order is kept. Returns
 * true even when no entry matched and nothing was saved.
 */
public  boolean ReplaceFavorite(Context context, AccountObject account) {
        List<AccountObject> favorites = getFavorites(context);
        
        for(int i=0;i<favorites.size();i++)
        {
        	if(account.getID().equals(favorites.get(i).getID()))
        	{
        		favorites.remove(i);
        		favorites.add(i, account);
        		saveFavorites(context, favorites);
        		break;
        	}
        }
       
   
      return true;
    }

    /**
     * Saves only when an entry with the argument's ID was found and removed, and only the first
     * such entry is removed.
     */
    public void removeFavorite(Context context, AccountObject account) {
        ArrayList<AccountObject> favorites = getFavorites(context);
        
        if (favorites != null) {
            for(int i=0;i<favorites.size();i++)
            {
            	if(account.getID().equals(favorites.get(i).getID()))
            	{
            		favorites.remove(i);
            		saveFavorites(context, favorites);
            		break;
            	}
            }
        }
    }  
    
  /**
   * Returns the first stored account whose ID equals strId, or null when none matches or the list
   * is empty. strId must be non-null.
   */
  public  AccountObject getFavoriteObject(Context context,String strId)
    	{
    	ArrayList<AccountObject> favorites = getFavorites(context);
    	AccountObject obj = null;
    	if(favorites!=null && favorites.size() > 0)
    	{
    		for(int i=0;i<favorites.size();i++)
            {
            	if(strId.equals(favorites.get(i).getID()))
            	{
            		obj = favorites.get(i);
            		break;
            	}
            }
    	}
    	return obj;
    	}

	public ArrayList<AccountObject> getFavorites(Context context) {
        List<AccountObject> favorites = new ArrayList<AccountObject>();
        SharedPreferences settings;
        String jsonFavorites;
        
        settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE); 	

        if (settings.contains(FAVORITES)) {
        	Log.e("SHARPRSF : ", "Get Favrits");
            jsonFavorites = settings.getString(FAVORITES,
                    null);

            Gson gson = new Gson();
            // A present key that holds null or an empty string is not parsed and gives the empty
            // list created at the start of the method.
            if(jsonFavorites != null && !jsonFavorites.equals(""))
            {
            AccountObject[] favoriteItems = gson.fromJson(jsonFavorites,
                    AccountObject[].class);

            // The result is copied because Arrays.asList is fixed-size, and the add and remove
            // calls made by the callers need a list that can grow.
            favorites = Arrays.asList(favoriteItems);
            favorites = new ArrayList<AccountObject>(favorites);
            } 
        }
        else
        	favorites = new ArrayList<AccountObject>();
        
        return (ArrayList<AccountObject>) favorites;
    }
    
    
}
