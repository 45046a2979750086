/*
 * Persists app settings as strings in the context's default SharedPreferences, with one key per
 * property named like the property. Each setter commits synchronously on the calling thread, so a
 * getter called afterwards sees the new value. Each getter returns the empty string when its key
 * was never set. Every instance opens the same default preferences file, so separate Session
 * objects built from contexts of the same app share all values.
 */
package com.jalveza.radio.entite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Session {
    /**
     * Holds no cached copies; every getter reads straight from the preferences, so values written
     * by another Session instance are visible at once.
     */
    private SharedPreferences prefs;
    public Session(Context context){
        // SplashActivity passes the application context, so this object does not hold onto the
        // activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * commit returns whether the write reached storage; the result is discarded, so a failed write
     * goes unnoticed and the getter keeps returning the old value or "".
     */
    public void setnomApp(String nomApp){ prefs.edit().putString("nomApp", nomApp).commit();}
    public String getnomApp(){
        String nomApp= prefs.getString("nomApp","");
        return nomApp;
    }

    /**
     * Written by SplashActivity before the token upload starts; if it was never set,
     * getFirebaseToken returns "".
     */
    public void setFirebaseToken(String token){ prefs.edit().putString("FirebaseToken", token).commit();}
    public String getFirebaseToken(){
        String token= prefs.getString("FirebaseToken","");
        return token;
    }


    /**
     * Passing null to putString removes the key, so a later getter call returns "" rather than
     * null.
     */
    public void setemail(String email){ prefs.edit().putString("email", email).commit();}
    public String getemail(){
        String email= prefs.getString("email","");
        return email;
    }
    public void setlinkAndroid(String linkAndroid){ prefs.edit().putString("linkAndroid", linkAndroid).commit();}
    public String getlinkAndroid(){
        String linkAndroid= prefs.getString("linkAndroid","");
        return linkAndroid;
    }

    /**
     * The icone keys and the lienicone keys below are separate entries, so setting one does not
     * fill the other.
     */
    public void seticoneRadio(String iconeRadio){ prefs.edit().putString("iconeRadio", iconeRadio).commit();}
    public String geticoneRadio(){
        String iconeRadio= prefs.getString("iconeRadio","");
        return iconeRadio;
    }
    public void seticonePage(String iconePage){ prefs.edit().putString("iconePage", iconePage).commit();}
    public String geticonePage(){
        String iconePage= prefs.getString("iconePage","");
        return iconePage;
    }

    public void seticoneContact(String iconeContact){ prefs.edit().putString("iconeContact", iconeContact).commit();}
    public String geticoneContact(){
        String iconeContact= prefs.getString("iconeContact","");
        return iconeContact;
    }

    public void seticonePodcast(String iconePodcast){ prefs.edit().putString("iconePodcast", iconePodcast).commit();}
    public String geticonePodcast(){
        String iconePodcast= prefs.getString("iconePodcast","");
        return iconePodcast;
    }

    /**
     * Each key literal appears in both its setter and its getter; if the two differ, the getter
     * always returns "".
     */
    public void setlieniconeRadio(String lieniconeRadio){ prefs.edit().putString("lieniconeRadio", lieniconeRadio).commit();}
    public String getlieniconeRadio(){
        String lieniconeRadio= prefs.getString("lieniconeRadio","");
        return lieniconeRadio;
    }
    public void setlieniconePage(String lieniconePage){ prefs.edit().putString("lieniconePage", lieniconePage).commit();}
    public String getlieniconePage(){
        String lieniconePage= prefs.getString("lieniconePage","");
        return lieniconePage;
    }

    public void setlieniconeContact(String lieniconeContact){ prefs.edit().putString("lieniconeContact", lieniconeContact).commit();}
    public String getlieniconeContact(){
        String lieniconeContact= prefs.getString("lieniconeContact","");
        return lieniconeContact;
    }

    public void setlieniconePodcast(String lieniconePodcast){ prefs.edit().putString("lieniconePodcast", lieniconePodcast).commit();}
    public String getlieniconePodcast(){
        String lieniconePodcast= prefs.getString("lieniconePodcast","");
        return lieniconePodcast;
    }

    /**
     * The five colour entries are filled by the splash screen's colour fetch with either a server
     * value or a fixed default. Until that first succeeds, they read as "".
     */
    public void setcouleurprincipale(String couleurprincipale){ prefs.edit().putString("couleurprincipale", couleurprincipale).commit();}
    public String getcouleurprincipale(){
        String couleurprincipale= prefs.getString("couleurprincipale","");
        return couleurprincipale;
    }

    public void setcouleursecondaire(String couleursecondaire){ prefs.edit().putString("couleursecondaire", couleursecondaire).commit();}
    public String getcouleursecondaire(){
        String couleursecondaire= prefs.getString("couleursecondaire","");
        return couleursecondaire;
    }
    /**
     * Same pattern as the other colours; the value is stored as given, with no check that it is a
     * valid colour string.
     */
    public void setcouleurtext(String couleurtext){ prefs.edit().putString("couleurtext", couleurtext).commit();}
    public String getcouleurtext(){
        String couleurtext= prefs.getString("couleurtext","");
        return couleurtext;
    }

    public void setcouleurlistingprimaire(String couleurlistingprimaire){ prefs.edit().putString("couleurlistingprimaire", couleurlistingprimaire).commit();}
    public String getcouleurlistingprimaire(){
        String couleurlistingprimaire= prefs.getString("couleurlistingprimaire","");
        return couleurlistingprimaire;
    }
    /**
     * Renaming this key would leave values already saved under the old name unread, and the getter
     * would fall back to "".
     */
    public void setcouleurlistingsecondaire(String couleurlistingsecondaire){ prefs.edit().putString("couleurlistingsecondaire", couleurlistingsecondaire).commit();}
    public String getcouleurlistingsecondaire(){
        String couleurlistingsecondaire= prefs.getString("couleurlistingsecondaire","");
        return couleurlistingsecondaire;
    }
    /**
     * Like every other pair, a blocking commit on set and an empty-string default on get.
     */
    public void settitrepodcast(String titrepodcast){ prefs.edit().putString("titrepodcast", titrepodcast).commit();}
    public String gettitrepodcast(){
        String titrepodcast= prefs.getString("titrepodcast","");
        return titrepodcast;
    }
}
