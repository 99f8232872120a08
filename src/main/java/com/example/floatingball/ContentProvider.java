/*
 * Persists four nullable strings (title, content, phone number and clipboard text) in the app's
 * default SharedPreferences, each under a fixed key. Every setter and cleaner writes synchronously
 * with commit. Getters return null for a key that was never set or has been cleaned. Title and
 * content together form the buffer that isBufferEmpty checks.
 */
package com.example.floatingball;

import android.content.Context;
import android.preference.PreferenceManager;

public class ContentProvider {

  private final static String PREFERENCES_TITLE_KEY = "quick_note_content_provider_title";
  private final static String PREFERENCES_CONTENT_KEY = "quick_note_content_provider_content";
  private final static String PREFERENCES_PHONENUMBER_KEY = "quick_note_content_provider_phonenumber";
  private final static String PREFERENCES_CLIPBOARD_KEY = "quick_note_content_provider_clipboard";

  /**
   * commit writes synchronously before returning, so a read straight after sees the new value.
   */
  private static void Add2SharedPreferences(Context context, String key, String value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(key, value).commit();
  }

  private static String getFromSharedPreferences(Context context, String key) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString(key, null);
  }

  /**
   * Putting a null string removes the key, so a later get returns the null default rather than an
   * empty string.
   */
  private static void cleanValueInSharedPreferences(Context context, String key) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(key, null).commit();
  }

  public static String getClipboardContent(Context context) {
    return getFromSharedPreferences(context, PREFERENCES_CLIPBOARD_KEY);
  }

  public static void setClipboardContent(Context context, String content) {
    Add2SharedPreferences(context, PREFERENCES_CLIPBOARD_KEY, content);
  }

  public static void cleanClipboard(Context context) {
    cleanValueInSharedPreferences(context, PREFERENCES_CLIPBOARD_KEY);
  }

  public static String getPhoneNumber(Context context) {
    return getFromSharedPreferences(context, PREFERENCES_PHONENUMBER_KEY);
  }

  public static void setPhoneNumber(Context context, String number) {
    Add2SharedPreferences(context, PREFERENCES_PHONENUMBER_KEY, number);
  }

  public static void cleanPhoneNumber(Context context) {
    cleanValueInSharedPreferences(context, PREFERENCES_PHONENUMBER_KEY);
  }

  public static String getContent(Context context) {
    return getFromSharedPreferences(context, PREFERENCES_CONTENT_KEY);
  }

  public static void setContent(Context context, String content) {
    Add2SharedPreferences(context, PREFERENCES_CONTENT_KEY, content);
  }

  public static void cleanContent(Context context) {
    cleanValueInSharedPreferences(context, PREFERENCES_CONTENT_KEY);
  }

  public static String getTitle(Context context) {
    return getFromSharedPreferences(context, PREFERENCES_TITLE_KEY);
  }

  public static void setTitle(Context context, String title) {
    Add2SharedPreferences(context, PREFERENCES_TITLE_KEY, title);
  }

  public static void cleanTitle(Context context) {
    cleanValueInSharedPreferences(context, PREFERENCES_TITLE_KEY);
  }

  /**
   * Clears all four keys with one commit per key. cleanBuffer below clears only title and content
   * and keeps the phone number and clipboard.
   */
  public static void cleanAll(Context context) {
    cleanValueInSharedPreferences(context, PREFERENCES_CONTENT_KEY);
    cleanValueInSharedPreferences(context, PREFERENCES_TITLE_KEY);
    cleanValueInSharedPreferences(context, PREFERENCES_PHONENUMBER_KEY);
    cleanValueInSharedPreferences(context, PREFERENCES_CLIPBOARD_KEY);
  }

  public static void cleanBuffer(Context context) {
    cleanValueInSharedPreferences(context, PREFERENCES_CONTENT_KEY);
    cleanValueInSharedPreferences(context, PREFERENCES_TITLE_KEY);
  }

  /**
   * True only when both title and content are null or empty. Title "" with content null counts as
   * empty; title "a" with no content does not. Each key may be read twice.
   */
  public static boolean isBufferEmpty(Context context) {
    return (getFromSharedPreferences(context, PREFERENCES_TITLE_KEY) == null ||
        getFromSharedPreferences(context, PREFERENCES_TITLE_KEY).isEmpty())
        && (getFromSharedPreferences(context, PREFERENCES_CONTENT_KEY) == null ||
        getFromSharedPreferences(context, PREFERENCES_CONTENT_KEY).isEmpty());
  }
}
