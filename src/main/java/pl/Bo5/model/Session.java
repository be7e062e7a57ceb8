/*
 * Keeps the login state, user name, OAuth token, settings JSON, server number and last sync time
 * in a private SharedPreferences file. It also offers an MD5 hex helper. Every write goes through
 * the single editor made in the constructor and is committed at once. setServer also passes the
 * value on to the application. Getters read the preferences with defaults. getColorFromSettings
 * parses the stored settings once and reuses that parsed object for the life of the instance.
 */
package pl.Bo5.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.Bo5.B5Application;

public class Session {

	SharedPreferences pref; 
	SharedPreferences.Editor editor; 
	Context _context; 
	  
	/**
	 * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
	 */
	int PRIVATE_MODE = 0; 
	  
	  private static final String PREF_NAME = "Bo5Pref";  
	  private static final String IS_LOGIN = "IsLoggedIn"; 
	  public static final String KEY_NAME = "name";
    public static final String KEY_OAUTH = "oauth";
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_SERVER = "server";
    public static final String KEY_LASTSYNC = "lastSync";
	    
	    // Constructor 
	    public Session(Context context){ 
	        this._context = context; 
	        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE); 
	        // One editor is shared by all writers; each commit() writes the pending changes
	        // synchronously.
	        editor = pref.edit(); 
	    } 

      public void createLoginSession(String name, String oauth, String settings){
          // All four values are stored by the single commit below.
          editor.putBoolean(IS_LOGIN, true); 
          editor.putString(KEY_NAME, name); 
          editor.putString(KEY_OAUTH, oauth);
          editor.putString(KEY_SETTINGS, settings);
          editor.commit();
	    } 
	    
      public void setServer(int server){
          editor.putInt(KEY_SERVER, server);
          editor.commit();
          // Stores the value first, then keeps the application's copy in step.
          B5Application.setServer(server);
      }
      public int getServer(){
          // 0 when no server was ever stored.
          return pref.getInt(KEY_SERVER, 0);
      }
      public void setLastSync(String ls){
          editor.putString(KEY_LASTSYNC, ls);
          editor.commit();
      }
      public String getLastSync(){
          // "" when no sync time was ever stored.
          return pref.getString(KEY_LASTSYNC, "");
      }
	    public void checkLogin(){ 
	        this.isLoggedIn();
	    } 
	 
	    // Get stored session data
      private JSONObject settings = null;
	    public HashMap<String, String> getUserDetails(){
	        HashMap<String, String> user = new HashMap<String, String>();
	        // The value is null when no name is stored.
	        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
	        return user; 
	    }
      public String getLogin(){
          return pref.getString(KEY_NAME, null);
      }
	    public String getOAuth(){
          return pref.getString(KEY_OAUTH, null);
	    }
	    /**
	     * Returns "" when the stored settings are no JSON object, or the colors object or the given
	     * name is absent; that exception is printed.
	     */
	    public String getColorFromSettings(String name){
          if(settings == null){
              try {
                  // Settings that are not valid JSON become an empty object, so every later lookup
                  // returns "".
                  settings = new JSONObject(pref.getString(KEY_SETTINGS, null));
              } catch (JSONException e) {
                  settings = new JSONObject();
              }
          }
          String r = "";
          try {
              r = settings.getJSONObject("colors").getString(name);
          } catch (JSONException e) {
              e.printStackTrace();
          }
          return r;
      }

      public void layoutCustomize() {
    	}

	    public void logoutUser(){ 
	        // Removes every key in this file, including server and last sync, not only the login
	        // data.
	        editor.clear(); 
	        editor.commit();
	    } 
	  
	    public boolean isLoggedIn(){ 
	        return pref.getBoolean(IS_LOGIN, false); 
	    } 

      public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes() uses the platform's default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
    
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask turns a signed byte into 0 to 255: byte -1 becomes "ff" instead of
                // "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, so 0x0a gives "0a" and the result is always 32 hex
                // characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
    
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }
}
