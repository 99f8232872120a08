/*
 * Abstract base for one audio socket link. The constructor stores the target address and the
 * negotiation message, and the class holds the reader, writer, decoder, status listener and two
 * frame queues for subclasses to wire together. Opening, closing, recording, playback, speaker
 * routing and the gateway address are left to subclass implementations.
 */
package com.belvonor.cg.android.core.channel.combination.audio;

import com.belvonor.cg.android.core.channel.combination.AudioNegotiationMessage;

import java.security.InvalidParameterException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 描述: 音频Socket连接管理类
 */
public abstract class AudioConnection {
    private static final String TAG = "AudioConnection";
    private static final boolean DBG = false;

    protected String mIP;
    protected int mPort;

    protected String gateway_address;
    protected int gateway_port;

    /** 音频协商信息，message */
    protected AudioNegotiationMessage mAudioNegotiationMessage;

    /**
     * Both queues exist from construction and use the default LinkedBlockingQueue capacity of
     * Integer.MAX_VALUE, so put blocks only once that many frames are waiting.
     */
    protected LinkedBlockingQueue<byte[]> rawFrameQueue = new LinkedBlockingQueue<>();
    protected LinkedBlockingQueue<byte[]> aacFrameQueue = new LinkedBlockingQueue<>();

    protected AudioMessageReader mReader;
    protected AudioMessageWriter mWriter;
    protected AudioDecoder mAudioDecoder;

    protected AudioChannelStatusListener mAudioChannelStatusListener;

    public AudioConnection(String ip, int port, AudioNegotiationMessage message) {
        this.mIP = ip;
        this.mPort = port;
        this.mAudioNegotiationMessage = message;
    }

    public void setAudioChannelStatusListener(AudioChannelStatusListener mAudioChannelStatusListener) {
        // A null listener is rejected with InvalidParameterException instead of being stored, so
        // this setter can never clear a listener that is already installed.
        if (mAudioChannelStatusListener == null) {
            throw new InvalidParameterException("AudioChannelStatusListener is null.");
        }
        this.mAudioChannelStatusListener = mAudioChannelStatusListener;
    }

    public String getIP() {
        return mIP;
    }

    public int getPort() {
        return mPort;
    }

    public abstract void close();

    public abstract void open();

    public abstract boolean isConnected();

    public abstract void stopRecord();

    public abstract void startRecord();

    public abstract void stopPlayAudio();

    public abstract void startPlayAudio();

    public abstract void setUseSpeaker(boolean useSpeaker);

    public abstract void setGatewayIpAndPort(String ip, int port);
}
