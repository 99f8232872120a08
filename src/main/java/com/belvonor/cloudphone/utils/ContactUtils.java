/*
 * Reads every phone-number row from the contacts provider on the calling thread and hands the
 * listener one JSON string holding two index-aligned lists, names and numbers. The listener is
 * called exactly once per query: with that JSON, or with null when the query throws.
 */
package com.belvonor.cloudphone.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 读取本机通讯录。
 */
public class ContactUtils {

    private static final String TAG = "ContactUtils";
    private static final ContactUtils instance = new ContactUtils();

    public interface OnQueryContactsListener {
        /**
         * @param contactInfos {"name":[...],"tel":[...]}，同一下标是同一个号码
         */
        void onQueryContacts(String contactInfos);
    }

    public static ContactUtils getInstance() {
        return instance;
    }

    /**
     * 查询所有联系人的号码，结果在调用线程回调；读取失败（如没有权限）时回调 null。
     */
    public void queryContacts(Context context, OnQueryContactsListener listener) {
        List<String> names = new ArrayList<>();
        List<String> tels = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Rows come from the phone data table sorted by display name, one row per number, so a
        // contact with two numbers gives two entries with the same name.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            // A null cursor ends the loop at once, giving two empty lists rather than a failure.
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
                tels.add(cursor.getString(1));
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, "读取通讯录失败：" + e.getMessage());
            // Failure reaches the listener as null, while a readable but empty address book gives
            // two empty lists.
            listener.onQueryContacts(null);
            return;
        }
        HashMap<String, List<String>> map = new HashMap<>();
        map.put("name", names);
        map.put("tel", tels);
        listener.onQueryContacts(new Gson().toJson(map));
    }
}
