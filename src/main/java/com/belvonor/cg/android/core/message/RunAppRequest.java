/*
 * Request to run an app, built from an App's own JSON via from, from a JSON string, or from
 * received bytes via parse; each path sets the same type and stores the load with its byte count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.App;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class RunAppRequest extends BaseMsg {

    public RunAppRequest(String jsonString) {
        if (jsonString == null) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        super.type = MSG_TYPE_RUN_APP_REQUEST;
        super.load = jsonString.getBytes(StandardCharsets.UTF_8);
        // Length is taken from the encoded bytes, so non-ASCII characters in the JSON count two or
        // more each.
        super.loadLength = (short) super.load.length;
    }

    public RunAppRequest(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_RUN_APP_REQUEST;
        super.loadLength = (short) jsonBytes.length;
        super.load = jsonBytes;
    }

    /**
     * Rejects null and zero-length data; length is unused.
     */
    public static RunAppRequest parse(int length, byte[] data) {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }
        return new RunAppRequest(data);
    }

    public static RunAppRequest from(App app) {
        // If toJSON returns null, the String constructor throws InvalidParameterException.
        return new RunAppRequest(app.toJSON());
    }
}
