/*
 * Contact upload message: from serializes an UploadContactsObj with Gson, and the constructor
 * stores the JSON as UTF-8 bytes with their count.
 */
package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.UploadContactsObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class UploadPhoneContactsC2S extends BaseMsg {


    public UploadPhoneContactsC2S( String  json) {

        // No null check, so a null json throws NullPointerException at getBytes.
        super.type = MSG_TYPE_UPLOAD_CONTACTS_C2S;

        super.load = json.getBytes(StandardCharsets.UTF_8);
        super.loadLength = (short) super.load.length;
    }

    public static UploadPhoneContactsC2S from(UploadContactsObj msg){
        Gson gson = new Gson() ;
        String json = gson.toJson( msg );
        return new UploadPhoneContactsC2S( json );
    }
}
