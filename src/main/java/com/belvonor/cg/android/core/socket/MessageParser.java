package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.message.CloseCameraS2C;
import com.belvonor.cg.android.core.message.GetDefaultSensorRequest;
import com.belvonor.cg.android.core.message.GetLocationMsg;
import com.belvonor.cg.android.core.message.HandshakeResponse;
import com.belvonor.cg.android.core.message.HeartbeatS2C;
import com.belvonor.cg.android.core.message.KickOffLineMsg;
import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.message.OpenCameraS2C;
import com.belvonor.cg.android.core.message.OpenKeyBoardS2C;
import com.belvonor.cg.android.core.message.OpenMapMarker;
import com.belvonor.cg.android.core.message.OpenMapSelect;
import com.belvonor.cg.android.core.message.OpenMobilePhoneFileManagerS2C;
import com.belvonor.cg.android.core.message.OpenOrCloseRecordS2C;
import com.belvonor.cg.android.core.message.OpenPhoneSmsS2C;
import com.belvonor.cg.android.core.message.OpenPoiSearchMsg;
import com.belvonor.cg.android.core.message.PhotographMsg;
import com.belvonor.cg.android.core.message.QuerySensorsRequest;
import com.belvonor.cg.android.core.message.RunAppResponse;
import com.belvonor.cg.android.core.message.ScanMsg;
import com.belvonor.cg.android.core.message.ScreenChangeMsg;
import com.belvonor.cg.android.core.message.SdkUseCameraS2C;
import com.belvonor.cg.android.core.message.SensorMonitorRequest;
import com.belvonor.cg.android.core.message.SensorMonitorStopRequest;
import com.belvonor.cg.android.core.message.ServerBackHomeS2C;
import com.belvonor.cg.android.core.message.ServerCloseKeyBoardS2C;
import com.belvonor.cg.android.core.message.ShowUnreadMessageMsg;
import com.belvonor.cg.android.core.message.StateBarUnreadMsgS2C;
import com.belvonor.cg.android.core.message.TakeVideoRequest;
import com.belvonor.cg.android.core.message.UnknownMsg;
import com.belvonor.cg.android.core.message.UploadPhoneContactsS2C;
import com.belvonor.cg.android.core.message.VibratorCancelMsg;
import com.belvonor.cg.android.core.message.VibratorMsg;
import com.blankj.utilcode.util.LogUtils;

public class MessageParser {

    private static final String TAG = "com.belvonor.cg.android.core.socket.MessageParser";

    /**
     * Maps the 2-byte wire type code to a message class. Each parser gets the declared length and
     * the raw value bytes. The codes must match the sender's, and a new type needs both a case and
     * a parser class.
     */
    public static Message parse(int type, int length, byte[] value) {
        switch (type) {
            case 4:
                return RunAppResponse.parse(length, value);
            case 21:
                return VibratorMsg.parse(length, value);
            case 22:
                return VibratorCancelMsg.parse(length, value);
            // Type 2 is the one MessageReader handles directly on the read thread instead of
            // through its dispatch pool.
            case 2:
                return HandshakeResponse.parse(length, value);
            case 18:
                return ScreenChangeMsg.parse(length, value);     //屏幕发生变化
            // Type 17 arrives on every keep-alive, so MessageReader skips logging it after
            // decryption.
            case 17:
                return HeartbeatS2C.parse(length, value);        //心跳，链接保活
            case 65:
                return ShowUnreadMessageMsg.parse(length, value);//显示新到的消息提醒
            case 23:
                return PhotographMsg.parse(length, value);       //拍照
            case 28:
                return TakeVideoRequest.parse(length, value);    //拍摄视频
            case 46:
                return GetLocationMsg.parse(length, value);      //获取位置
            case 33:           //开启相机预览
                return OpenCameraS2C.parse(length, value);
            case 34:          //关闭相机预览
                return CloseCameraS2C.parse(length, value);
            case 66:  //状态栏未读消息的数量
                return StateBarUnreadMsgS2C.parse(length, value);
            case 10:                //获取默认传感器类型
                return GetDefaultSensorRequest.parse(length, value);
            case 5:                //监听传感器类型
                return SensorMonitorRequest.parse(length, value);
            case 7:                  //停止监听传感器类型
                return SensorMonitorStopRequest.parse(length, value);
            case 44:
                return ScanMsg.parse(length, value);
            case 8:
                return QuerySensorsRequest.parse(length, value);
            case 37:                  //打开键盘
                return OpenKeyBoardS2C.parse(length, value);
            case 49:                        //开始/停止 录音
                return OpenOrCloseRecordS2C.parse(length, value);
            case 52:
                return OpenMapMarker.parse(length, value);
            case 53:
                return OpenMapSelect.parse(length, value);
            case 56:
                return ServerBackHomeS2C.parse(length, value);
            case 63:
                return UploadPhoneContactsS2C.parse(length, value);
            case 32:
                return KickOffLineMsg.parse(length, value);
            case 50:
                return SdkUseCameraS2C.parse(length, value);
            case 61:
                return OpenPhoneSmsS2C.parse(length, value);
            case 57:
                return OpenPoiSearchMsg.parse(length, value);
            case 59:
                return OpenMobilePhoneFileManagerS2C.parse(length, value);
            case 38:                  //键盘隐藏
                return ServerCloseKeyBoardS2C.parse(length, value);

            // Unknown codes are logged and turned into an UnknownMsg, so callers never get null.
            // In the encrypted path the type is a signed short, so codes above 32767 arrive
            // negative and end up here.
            default:
                LogUtils.eTag(TAG, "unknown message type");
        }
        return new UnknownMsg();
    }


}
