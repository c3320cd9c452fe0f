/*
 * Holds session state shared across screens: the client, the recipient to preselect, username and
 * display-name maps and an interstitial ad. getSnapchat creates the client on demand; setSnapchat
 * saves its auth token and rebuilds the maps, and refreshSnapchat repeats that after a successful
 * refresh. processFriends fills the maps from the client's friends, filtering shared stories by a
 * preference, and SendActivity reads them for row titles and sorting. Feature flags are read from
 * default shared preferences on every call.
 */
package com.norvira.savemysnapsplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.habosa.javasnap.Friend;
import com.habosa.javasnap.Snapchat;

import java.util.HashMap;

public class SessionApplication extends Application {
	
        private Snapchat snapchat;
        /**
         * Read by SendActivity to preselect a username; null and "" both mean none, and a send
         * resets it to "".
         */
        private String recipient;
        
        /**
         * Username to display name, or username to username when the display name is empty.
         */
        private HashMap<String, String> friendsMap;
        /**
         * Display name to username; a later friend with the same display name overwrites the
         * earlier entry.
         */
        private HashMap<String, String> inversefriendsMap;
        
        /**
         * Null until setupInterstitial runs with ads enabled; displayInterstitial shows it once
         * loaded.
         */
        InterstitialAd interstitial;
        
        /**
         * Clears stored login state, then opens LoginActivity with "kicked" set, replacing the
         * task stack. NEW_TASK is required because an Application context starts the activity.
         */
        public void kicktologin(){
                
                deleteSnapchat();
                
                Intent loginIntent = new Intent(SessionApplication.this, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                loginIntent.putExtra("kicked", true);
                startActivity(loginIntent);
                
        }
       
        /**
         * Lazily creates the client, first from the saved auth token and then by logging in with
         * the saved username and password, which the login form no longer saves. If both give
         * null, kicktologin clears the token and opens LoginActivity, and null is still returned.
         */
        public Snapchat getSnapchat() {
           	if(snapchat == null) {
           		
           		Log.d("getSnapchat()", "returned null");
           		
           		// load snapchat from the saved auth token
           		setSnapchat(loadSnapchat());
            	
           		if(snapchat == null){
           			
           			Log.d("loadSnapchat()", "returned null");
           			
           			// loadSnapchat will return null if it wasn't saved
            		// lets login using saved username / password
           			
           			// get username and password
	        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		String username = settings.getString("username", "");
	        		String password = settings.getString("password", "");
	        		
	            	snapchat = Snapchat.login(username, password);
	            	setSnapchat(snapchat);
	            		
	            	if(snapchat == null){
	            			
	            		Log.d("Snapchat.login()", "returned null");
	            		
	            		// we failed to login here
	            		kicktologin();
	            			
	            	}
            	
           		}
           		
           	}
            // Null when both attempts failed, after kicktologin has run; callers must check.
            return snapchat;
        }
       
        public void setSnapchat(Snapchat snapchat) {
            // The field is set first because saveSnapchat's caller and processFriends both read
            // it.
            this.snapchat = snapchat;
            saveSnapchat(this.snapchat);
            processFriends();
        }
       
        public String getRecipient() {
            return this.recipient;
        }
       
        public void setRecipient(String recipient) {
            this.recipient = recipient;
        }
        
        /**
         * Returns false without calling refresh when no client exists yet.
         */
        public boolean refreshSnapchat(){
        	        	
        	boolean refreshStatus = false;
        	
        	if(snapchat != null){
            	refreshStatus = snapchat.refresh();
            	// Maps and saved token are rebuilt only on success; on failure the old maps stay.
            	if(refreshStatus){
	        		processFriends();
	            	setSnapchat(snapchat);
            	}	    
            }
        	
            return refreshStatus;
        }
        
        /**
         * With a null or empty display name the username serves as both key and value, e.g. bob
         * maps to bob in both maps. The inverse map's keys are what SendActivity shows and sorts.
         */
        private void processSingleFriend(Friend f){
			if(!(f.getDisplayName() == null) && !f.getDisplayName().equals("") && !f.getDisplayName().isEmpty()){
				friendsMap.put(f.getUsername(), f.getDisplayName());
				inversefriendsMap.put(f.getDisplayName(), f.getUsername());
			} else {
				friendsMap.put(f.getUsername(), f.getUsername());
				inversefriendsMap.put(f.getUsername(), f.getUsername());
			}
		}
        
        public void processFriends(){
        	
        	// get our shared preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());			
			// Defaults to false, so shared-story entries are left out unless the preference is on.
			Boolean showSharedStories = settings.getBoolean("showsharedstories", false);
	    	
	    	// setup results hash map
	    	friendsMap = new HashMap<String, String>();
	    	inversefriendsMap = new HashMap<String, String>();
	    	
	    	// if we have a snapchat object already
	    	if(snapchat != null){
	    		
	    		// map every friend's username to display name, skipping shared stories unless enabled
		    	for(Friend f : snapchat.getFriends()){
		    		if(f.isShared()){
		    			if(showSharedStories == true){
		    				processSingleFriend(f);
		    			}
		    		} else {
		    			processSingleFriend(f);
		    		}
		    	}
		         
	    	}
	      
	    }
	    
	    /**
	     * Never returns null; an empty map is created if processFriends has not run.
	     */
	    public HashMap<String, String> getFriendsMap(){
	           if(friendsMap == null){
	                   friendsMap = new HashMap<String, String>();
	           }
	           return friendsMap;
	    }
	    
	    public HashMap<String, String> getInverseFriendsMap(){
	           if(inversefriendsMap == null){
	                   inversefriendsMap = new HashMap<String, String>();
	           }
	           return inversefriendsMap;
	    }
	    
	    /**
	     * Falls back to the username when there is no map yet or no non-empty entry, e.g.
	     * getDisplay("bob") is "bob" for an unknown friend.
	     */
	    public String getDisplay(String username){
	    	String display = username;
	        if(friendsMap != null){
	            display = friendsMap.get(username);
	            if(display == null || display.equals("")){
	                    display = username;
	            }
	        }
	        return display;
	    }
       
        /**
         * Also assigns the field directly, before getSnapchat passes the result to setSnapchat.
         */
        public Snapchat loadSnapchat(){
                
        	// get username and auth token
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String username = settings.getString("username", "");
			String authToken = settings.getString("authToken", "");
			
			// create and load instance
			snapchat = new Snapchat().reloadInstance(username, authToken);
            
            return snapchat;
            
        }
       
        /**
         * Any failure, such as a null client, is printed and swallowed, and true is returned
         * either way; commit writes synchronously.
         */
        public boolean saveSnapchat(Snapchat snapchat){        
        	try {
				String authToken = snapchat.getAuthToken();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				settings.edit().putString("authToken", authToken).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
        }
        
        /**
         * Clears the token and autologin but keeps the saved username, which the login form
         * shows again.
         */
        public void deleteSnapchat(){
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        // Two separate commits; the username and password keys are left untouched, so
	        // getSnapchat's login fallback still reads them.
	        settings.edit().putString("authToken", "").commit();
	        settings.edit().putBoolean("autologin", false).commit();
        }
        
        /**
         * Each call builds a new ad and request, replacing any earlier one; nothing happens when
         * the "ads" preference, default true, is off.
         */
        public void setupInterstitial(Context context){
        	// get our shared preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			// if user has ads enabled 
			boolean adsEnabled = settings.getBoolean("ads", true);
			
			if(adsEnabled == true){
	        	Log.d("ADS", "Setting up Interstitial");
				interstitial = new InterstitialAd(context);
				interstitial.setAdUnitId(Helper.adInterstitialID);
			    AdRequest adRequest = new AdRequest.Builder().build();
			    interstitial.loadAd(adRequest);
			}
        }
        
        /**
         * Shows the ad only if already loaded; otherwise it starts a fresh load for a later call
         * instead of waiting.
         */
        public void displayInterstitial(Context context){
        	Log.d("ADS", "Called Display Interstitial.");
        	
        	// get our shared preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			// if user has ads enabled 
			boolean adsEnabled = settings.getBoolean("ads", true);
			
			if(adsEnabled == true){
	        	Log.d("ADS", "Ads Enabled...");
				if(interstitial != null){
		        	if(interstitial.isLoaded()){
		        		// interstitial has been loaded
		        		Log.d("ADS", "Interstitial has been loaded.");
		        		interstitial.show();
		        	} else {
		        		// interstitial wasn't loaded yet
		        		Log.d("ADS", "Interstitial hasn't been loaded yet... Try to load now.");
		        		setupInterstitial(context);
		        	}
		        } else {
		        	// interstitial wasn't initialized yet, make new one
		        	setupInterstitial(context);
		        }
		        
			}   
			
        }
        
        /**
         * Groups default to off, while ads and chronological stories default to on.
         */
        public boolean groupsFeatureEnabled(){
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			return settings.getBoolean("groups", false);
        }
        
        public boolean adsEnabled(){
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			return settings.getBoolean("ads", true);
        }
        
        public boolean chronologicalStoriesEnabled(){
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			return settings.getBoolean("chronologicalstories", true);
        }
}
