package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.message.Message;

/**
 * 检测connection 状态
 */
public interface MessageListener {

    /**
     * 连接中
     */
    void onConnecting();

    /**
     * 连接成功
     */
    void onTcpConnect();

    /**
     * 连接失败
     */
    void onTcpConnectFail(int count);

    /**
     * 连接关闭
     */
    void onClose();

    /**
     * 收到消息
     */
    void onMessage(Message message);

    /**
     * 读取消息失败
     * @param error
     */
    void errorOnRead(Exception error);


    /**
     * 发送消息失败
     * @param error
     */
    void errorOnWrite(Exception error);


}
