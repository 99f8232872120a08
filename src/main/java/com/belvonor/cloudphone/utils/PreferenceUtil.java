/*
 * Wraps one private SharedPreferences file reached through the application context, so any context
 * reads the same store. The generic put and get choose the typed call from the runtime type of the
 * value or default. Named helpers build on them for the first-start flag, the login name and
 * password, and the token. Objects are stored as Base64 text of their Java serialization under a
 * string key.
 */
package com.belvonor.cloudphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belvonor.cloudphone.data.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本地配置：按默认值的类型读写 SharedPreferences；对象以序列化形式保存。
 */
public class PreferenceUtil {

    private static final String FILE_NAME = "cloud_phone_config";
    private static final String KEY_FIRST_START = "is_first_start";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString(), e.g. a Double 1.5 becomes the string 1.5
            // and reads back as a String; null becomes putString(key, null), which
            // SharedPreferences treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() writes to disk asynchronously, but the in-memory value is visible to get right
        // away.
        editor.apply();
    }

    /**
     * The default's type picks the getter, so it must be Boolean, Integer, Long, Float, String or
     * null; any other type fails the String cast, and a stored value of a different type makes the
     * getter throw ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = sp(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    /**
     * 首次启动返回 true，并记录下来，之后返回 false。
     */
    public static boolean isFirstStart(Context context) {
        // Reads true when the key is absent, then stores false, so only the first call after the
        // store is created returns true.
        boolean first = sp(context).getBoolean(KEY_FIRST_START, true);
        if (first) {
            sp(context).edit().putBoolean(KEY_FIRST_START, false).apply();
        }
        return first;
    }

    public static void saveUsername(Context context, String username) {
        put(context, KEY_USERNAME, username);
    }

    public static String getUsername(Context context) {
        // With the empty-string default, a missing name reads as an empty string, never null.
        return (String) get(context, KEY_USERNAME, "");
    }

    public static void savePassword(Context context, String password) {
        put(context, KEY_PASSWORD, password);
    }

    public static String getPassword(Context context) {
        return (String) get(context, KEY_PASSWORD, "");
    }

    public static void savePreToken(Context context, Token token) {
        // A null token stores null, which removes the key, so getPrefToken then returns null.
        put(context, KEY_TOKEN, token == null ? null : token.getRaw());
    }

    /**
     * 没有保存 token 时返回 null。
     */
    public static Token getPrefToken(Context context) {
        String raw = (String) get(context, KEY_TOKEN, null);
        // A missing key and an empty stored string both read as no token.
        return raw == null || raw.isEmpty() ? null : new Token(raw);
    }

    public static void deleteToken(Context context) {
        sp(context).edit().remove(KEY_TOKEN).apply();
    }

    public static void saveObject(Context context, String key, Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // object must be Serializable, otherwise writeObject throws, the trace is printed and
            // nothing is stored.
            out.writeObject(object);
            out.close();
            // NO_WRAP keeps the text on one line; getObject decodes with the same flag.
            put(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 没有保存或无法读出时返回 null。
     */
    public static Object getObject(Context context, String key) {
        String value = (String) get(context, key, null);
        if (value == null) {
            return null;
        }
        // Any decode, stream or class error gives null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
