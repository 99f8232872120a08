/*
 * Keeps two separate stores: objects as Gson JSON strings in the disk cache, and longs, ints,
 * strings and booleans in SharedPreferences via SPUtils. remove and clear touch only the disk
 * cache, so preference values survive them.
 */
package com.belvonor.cloudphone.net;

import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class DataUtils {

    private static DataUtils instance;

    public static DataUtils getInstance() {
        if (instance == null) {
            synchronized (DataUtils.class) {
                if (instance == null) {
                    instance = new DataUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the key is absent or holds an empty string. Otherwise it parses the JSON
     * into type, so the caller must pass the type that was stored, e.g. new
     * TypeToken<Token>(){}.getType().
     */
    public <T> T get(String key, Type type) {
        String value = CacheDiskStaticUtils.getString(key);
        if (!StringUtils.isEmpty(value)) {
            Gson gson = new Gson();
            return gson.fromJson(value, type);
        }
        return null;
    }

    public void setLong(String key, long value) {
        SPUtils.getInstance().put(key, value);
    }

    public Long getLong(String key) {
        return SPUtils.getInstance().getLong(key);
    }

    public void setInt(String key, int value) {
        SPUtils.getInstance().put(key, value);
    }

    public int getInt(String key) {
        return SPUtils.getInstance().getInt(key);
    }

    public void setString(String key, String value) {
        SPUtils.getInstance().put(key, value);
    }

    public String getString(String key) {
        return SPUtils.getInstance().getString(key);
    }

    public void remove(String key) {
        CacheDiskStaticUtils.remove(key);
    }

    /**
     * An empty key or a null object is silently skipped, so passing null does not erase an earlier
     * value; remove does that.
     */
    public void set(String key, Object object) {
        if (!StringUtils.isEmpty(key) && object != null) {
            Gson gson = new Gson();
            String json = gson.toJson(object);
            CacheDiskStaticUtils.put(key, json);
        }
    }

    public void putBoolean(String key, boolean value) {
        SPUtils.getInstance().put(key, value);
    }

    public boolean getBoolean(String key) {
        if (SPUtils.getInstance().contains(key)) {
            //如没有获取到，给予默认值false
            return SPUtils.getInstance().getBoolean(key, false);
        }
        return false;
    }

    /**
     * Mirrors getBoolean, but an absent key reads as true where getBoolean reads it as false.
     */
    public boolean getBooleanDefaultTrue(String key) {
        if (SPUtils.getInstance().contains(key)) {
            //如没有获取到，给予默认值true
            return SPUtils.getInstance().getBoolean(key, true);
        }
        return true;
    }

    public void clear() {
        CacheDiskStaticUtils.clear();
    }


}
