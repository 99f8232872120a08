package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.message.HandshakeRequest;
import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.message.RunAppRequest;
import com.belvonor.cg.android.core.message.pojo.App;
import com.belvonor.cg.android.core.message.pojo.Auth;

public class Command {

    /**
     * Static factories only.
     */
    private Command() {
    }

    /**
     * 创建握手消息
     * @param deviceName 设备名
     * @param deviceId 设备id
     * @return {@link Message}
     */
    public static Message handshake(String deviceName, String deviceId) {
        // This message is queued first, and MessageWriter sends its first message unencrypted.
        Auth auth = new Auth(deviceName, deviceId, 0, 0, 0);
        return new HandshakeRequest(auth.toJSON());
    }

    /**
     * 创建打开app消息
     * @param appId app id
     * @return {@link Message}
     */
    public static Message runApp(String appId) {
        // The second App field is always sent as an empty string.
        App app = new App(appId, "");
        return new RunAppRequest(app.toJSON());
    }

}
