package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.OpenMobilePhoneFileManagerObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class OpenMobilePhoneFileManagerC2S extends BaseMsg {
    public OpenMobilePhoneFileManagerC2S(String jsonString) {
        super();
        // Uses the file-selection response code, so the reply pairs with
        // MSG_TYPE_SELECT_MOBILE_PHONE_FILE_S2C.
        this.type = MSG_TYPE_SELECT_FILE_RESPONSE_C2S;
        this.load =  jsonString.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters.
        this.loadLength = (short) load.length;
    }

    public static OpenMobilePhoneFileManagerC2S from(OpenMobilePhoneFileManagerObj openMobilePhoneFileManagerObj) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(openMobilePhoneFileManagerObj);

        return new OpenMobilePhoneFileManagerC2S(jsonStr);
    }
}
