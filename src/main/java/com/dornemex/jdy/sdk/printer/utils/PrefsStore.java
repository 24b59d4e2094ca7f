/*
 * Wraps one named private SharedPreferences file, opened through the context stored in SdkConfig,
 * and reads plain strings or Gson-decoded objects from it. Writes go through the public prefs and
 * editor fields: callers assign editor = prefs.edit(), put values and commit, so editor holds
 * whichever editor was created last.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

/**
 * SharePreferencecommon utility.
 */
public final class PrefsStore {

    private static String PREFS_NAME = "jdy_print_sdk";
    private String name;
    private Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;


    public PrefsStore() {
        this(PREFS_NAME);
    }

    public PrefsStore(String name) {
        context = SdkConfig.getContext();
        // Needs SdkConfig.setContext to have run; with no context stored this line throws
        // NullPointerException.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.name = name;
    }


    public String getString(String key, String defaultValue) {
        if (prefs != null) {
            return prefs.getString(key, defaultValue);
        }
        return "";
    }


    /**
     * A missing key returns null without parsing; malformed JSON or any other exception while
     * decoding is logged and also returns null.
     */
    public <T> T getObject(String key, Type classOfT) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            StringReader reader = new StringReader(json);
            JsonReader jsonReader = new JsonReader(reader);
            Object result = gson.fromJson(jsonReader, classOfT);
            if (result != null) {
                // 确认整个 JSON 文档都已读完
                try {
                    // Content after the first value, such as "{}{}", makes peek either report
                    // another token or throw; both become exceptions caught below, so the method
                    // returns null. A decoded null skips this check.
                    if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                        throw new JsonIOException("JSON document was not fully consumed.");
                    }
                } catch (MalformedJsonException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            }
            return (T) result;
        } catch (Exception e) {
            LogUtils.getInstance().logError(e.getMessage());
            return null;
        }
    }

}
