package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.message.Message;
import com.belvonor.cg.android.core.message.pojo.DefaultSensorType;
import com.belvonor.cg.android.core.message.pojo.HandshakeStatus;
import com.belvonor.cg.android.core.message.pojo.MonitorSensor;
import com.belvonor.cg.android.core.message.pojo.OpenCameraPreview;
import com.belvonor.cg.android.core.message.pojo.OpenKeyBoard;
import com.belvonor.cg.android.core.message.pojo.OpenMapMsg;
import com.belvonor.cg.android.core.message.pojo.OpenOrCloseRecordMsg;
import com.belvonor.cg.android.core.message.pojo.PhoneSmsMsg;
import com.belvonor.cg.android.core.message.pojo.ScreenChange;
import com.belvonor.cg.android.core.message.pojo.SdkUseCameraMsg;
import com.belvonor.cg.android.core.message.pojo.ShowUnreadMessageObj;
import com.belvonor.cg.android.core.message.pojo.StartAppStatus;
import com.belvonor.cg.android.core.message.pojo.StateBarUnreadMsgNumObj;
import com.belvonor.cg.android.core.message.pojo.StopMonitor;
import com.belvonor.cg.android.core.message.pojo.TakeVideo;
import com.belvonor.cg.android.core.message.pojo.UploadPhoneContactsMessage;

/**
 * 监听socket生命周期的接口
 */
public interface SocketLifecycleListener  {

    void onConnect();

    /**
     * AbstractSocketLifecycleListener leaves this abstract, so every implementation must supply
     * it.
     */
    void onReConnect(int count);

    /**
     * socket 连接失败
     */
    void onConnectFail();    

    void onClose();

    /**
     * socket 连接出现异常
     */
    void onError();

    void onHandshakeResponse(HandshakeStatus status);

    /**
     * Still abstract in the interface, so implementations must keep providing it until it is
     * removed.
     */
    @Deprecated
    void onHeartbeat();

    /**
     * 查询传感器
     */
    void onQuerySensors();

    /**
     * 收到应用的信息
     * @param status 应用启动状态
     */
    void onStartAppResponse(StartAppStatus status);

    /**
     * 收到默认的传感器消息
     * @param type 默认传感器的类型
     */
    void onGetDefaultSensor(DefaultSensorType type);

    /**
     * 监听
     */
    void onMonitorSensor(MonitorSensor sensor);

    /**
     * 停止监听
     */
    void onStopMonitorSensor(StopMonitor monitor);

    /**
     * 收到回到桌面消息
     */
    void onBackHome();

    /**
     * 扫描二维码
     * @param message
     */
    void onScan(Message message);

    /**
     * 屏幕改变消息
     */
    void onScreenChange(ScreenChange screenChange);

    //显示键盘
    void onShowKeyBoard(OpenKeyBoard openKeyBoard);

    //隐藏键盘
    void onHideKeyBoard();

    /**
     * 打开或开始麦克风录音消息
     * @param openOrCloseRecordMsg
     */
    void onOpenOrCloseRecord(OpenOrCloseRecordMsg openOrCloseRecordMsg);

    /**
     * 设置地图上的 Marker
     * @param msg
     */
    void onOpenMapMarker(OpenMapMsg msg);

    /**
     * 打开地图选点操作
     * @param msg
     */
    void onOpenMapSelect(OpenMapMsg msg);

    /**
     * 显示 StateBar 栏的消息未读数目
     */
    void onShowStateBarUnreadMsgNum(StateBarUnreadMsgNumObj stateBarUnreadMsgNumObj);

    /**
     * 打开或关闭 Message 短信界面
     * @param msg
     */
    void onOpenPhoneSms(PhoneSmsMsg msg);

    /**
     * 上传手机联系人
     * @param msg
     */
    void onUploadPhoneContacts(UploadPhoneContactsMessage msg);

    /**
     * 打开POI搜索界面
     */
    void onOpenPoiSearch();

    /**
     * 打开手机文件管理
     */
    void onMobilePhoneFileManager();

    /**
     * 显示未读消息提醒
     */
    void onUnreadMessage(ShowUnreadMessageObj showUnreadMessageObj);

    void onOpenCameraPreview(OpenCameraPreview msg);

    void onCloseCamera();

    void onTakePicture();

    void onKickOffLine();

    void onGetLocation();

    //SDK获取手机相机权限
    void onSdkUseCamera(SdkUseCameraMsg msg);

    //拍摄视频指令
    void onTakeVideo(TakeVideo videoMsg);

}
