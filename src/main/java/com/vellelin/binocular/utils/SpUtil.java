/*
 * Static wrapper over the default SharedPreferences. It stores a JSON map of Wi-Fi names to
 * passwords, a LastWifiInfoBean, the last IP and two tip flags. init must run before any other
 * method, since each one reads the static prefs. Every write uses commit, which writes
 * synchronously.
 */
package com.vellelin.binocular.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.vellelin.binocular.bean.LastWifiInfoBean;

import java.util.HashMap;

public class SpUtil {

    static SharedPreferences prefs;

    public static void init(Context context) {
        // Later init calls keep the first preferences object.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void clear() {
    }

    public static String getWifiPwd(String wifiName) {
        String jsonStr = prefs.getString("WifiInfo",null);
        if(jsonStr != null){
            // The map is stored under "WifiInfo" as a Gson JSON object keyed by Wi-Fi name. An
            // unknown name, or no stored map at all, gives null.
            HashMap<String,String> wifiMap = new Gson().fromJson(jsonStr,new HashMap<String,String>().getClass());
            if(wifiMap != null)
                return wifiMap.get(wifiName);
            return null;
        }else
            return null;

    }

    public static void saveWifiInfo(String wifiName, String wifiPwd) {
        String jsonStr = prefs.getString("WifiInfo",null);
        if(jsonStr != null){
            HashMap<String,String> wifiMap = new Gson().fromJson(jsonStr,new HashMap<String,String>().getClass());
             // Each name keeps a single entry, so saving the same name again replaces its
             // password.
             wifiMap.remove(wifiName);
             wifiMap.put(wifiName,wifiPwd);
             prefs.edit().putString("WifiInfo",new Gson().toJson(wifiMap)).commit();
        }else{
            HashMap<String,String> wifiMap = new HashMap<>();
            wifiMap.put(wifiName,wifiPwd);
            prefs.edit().putString("WifiInfo",new Gson().toJson(wifiMap)).commit();
        }
    }

    public static void removeWifiInfo(String wifiName) {
        String jsonStr = prefs.getString("WifiInfo",null);
        // With nothing stored, the call does nothing; a name that is not in the map rewrites the
        // map unchanged.
        if(jsonStr != null){
            HashMap<String,String> wifiMap = new Gson().fromJson(jsonStr,new HashMap<String,String>().getClass());
            wifiMap.remove(wifiName);
            prefs.edit().putString("WifiInfo",new Gson().toJson(wifiMap)).commit();
        }
    }

    public static void saveLastWifiInfo(LastWifiInfoBean wifiInfoBean) {
        prefs.edit().putString("lastWifiInfo",new Gson().toJson(wifiInfoBean)).commit();
        // Reads the value back from prefs right after the commit and logs it.
        Log.e("SpUtil","saveLastWifiInfo: "+prefs.getString("lastWifiInfo",null));
    }

    public static LastWifiInfoBean  getLastWifiInfo(){
        String wifiJson = prefs.getString("lastWifiInfo",null);
        if(wifiJson != null){
            // Returns null when nothing was saved under "lastWifiInfo".
            LastWifiInfoBean wifiInfoBean = new Gson().fromJson(wifiJson,LastWifiInfoBean.class);
            return wifiInfoBean;
        }else
            return null;
    }

    public static void saveLastIp(String ip) {
        prefs.edit().putString("ip",ip).commit();
    }

    public static String getLastIp(){
        return prefs.getString("ip",null);
    }

    public static void saveIsHavaTipOpenWifiRight(boolean isHave) {
        // Stored under the key "isHave"; the getter returns false when the key is unset.
        prefs.edit().putBoolean("isHave",isHave).commit();
    }
    public static boolean getIsHavaTipOpenWifiRight() {
        return prefs.getBoolean("isHave",false);

    }


    public static void saveIsHaveTipWifiAp(boolean isHaveTipWifiAp) {
        prefs.edit().putBoolean("isHaveTipWifiAp",isHaveTipWifiAp).commit();
    }

    public static boolean getIsHaveTipWifiAp() {
        return false;
    }
}
