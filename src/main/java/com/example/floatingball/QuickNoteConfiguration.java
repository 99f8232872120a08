/*
 * Static helpers that read and write four boolean flags in the app's default SharedPreferences,
 * under the key constants below. Every setter uses commit, which writes synchronously on the
 * calling thread; its success result is not checked. Every getter defaults to false except
 * isFloatButtonCreate, which defaults to true.
 */
package com.example.floatingball;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class QuickNoteConfiguration {

    /**
     * These key strings name stored values, so renaming one makes values saved under the old name
     * unreachable.
     */
    public static final String FLOAT_BUTTON_CREATE = "setting_quick_note_float_button_create";

    public static final String ENABLE_QUICK_NOTE = "setting_quick_note_float_button_enable";

    public static final String QUICK_NOTE_HAS_ENABLED = "setting_quick_note_float_button_has_enabled";

    public static final String QUICK_NOTE_PHONE_OFF_HOOK = "setting_quick_note_phone_off_hook";

    public static boolean isQuickNoteEnabled(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(ENABLE_QUICK_NOTE, false);
    }

    public static void switchQuickNoteEnable(Context context, boolean isOpen){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(ENABLE_QUICK_NOTE, isOpen);
        editor.commit();
    }

    public static boolean isQuickNoteHasEnabled(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(QUICK_NOTE_HAS_ENABLED, false);
    }

    /**
     * Writes only true; no method here sets this flag back to false.
     */
    public static void setQuickNoteHasEnabled(Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(QUICK_NOTE_HAS_ENABLED, true);
        editor.commit();
    }

    public static boolean isFloatButtonCreate(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as created, so on first run the button is treated as already
        // created.
        return pref.getBoolean(FLOAT_BUTTON_CREATE, true);
    }

    public static void setFloatButtoncreated(Context context, boolean isCreated){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(FLOAT_BUTTON_CREATE, isCreated);
        editor.commit();
    }

    public static boolean isPhoneOffHook(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(QUICK_NOTE_PHONE_OFF_HOOK, false);
    }

    public static void setPhoneOffHook(Context context, boolean isOffHook){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(QUICK_NOTE_PHONE_OFF_HOOK, isOffHook);
        editor.commit();
    }
}
