/*
 * Manages one TCP audio session with the gateway. open connects a socket, directly or through a
 * SOCKS proxy when a gateway address is set, and starts three threads: an AAC decoder fed from
 * rawFrameQueue, a reader that fills that queue from the socket, and a writer that sends the
 * handshake and encoded microphone frames. Recording is a separate step: startRecord builds an
 * AacEncoder that drains aacFrameQueue, which the shared AudioRecorder fills, and hands frames to
 * the writer. A private handler thread runs the handshake timeout and the delayed decoder rebuild
 * after a format change. Socket, reader, writer and handshake failures all go through
 * aacAudioError.
 */
package com.belvonor.cg.android.core.channel.combination.audio.AAC;

import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.belvonor.cg.android.core.channel.combination.AudioNegotiationMessage;
import com.belvonor.cg.android.core.channel.combination.audio.AudioConnection;
import com.belvonor.cg.android.core.channel.combination.audio.AudioMessageListener;
import com.belvonor.cg.android.core.channel.combination.audio.AudioMessageReader;
import com.belvonor.cg.android.core.channel.combination.audio.AudioMessageWriter;
import com.belvonor.cg.android.core.channel.combination.audio.AudioRecorder;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>NAME：AACAudioConnection </p>
 * <p>AAC类型音频连接封装类</p>
 * <p>编码为AAC类型的音频连接类，</p>
 */

public class AACAudioConnection extends AudioConnection implements AudioMessageReader.PutTimeCallback, AacAudioDecoder.PollTimeCallback {
    private static final String TAG = AACAudioConnection.class.getName();
    private static final boolean DBG = false;

    private Socket mSocket;
    private AacEncoder mAacEncoder;
    private int mCurrentChannel;
    private int mCurrentSampleRate;
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;


    private final Handler mHandler;

    /**
     * Volatile because the reader, writer and handler threads change it through aacAudioError
     * while the caller's thread reads it in open and startRecord.
     */
    private volatile ConnectStatus mStatus = ConnectStatus.STATUS_CLOSE;

    public enum ConnectStatus {
        STATUS_CONNECTING,
        STATUS_CONNECTED,
        STATUS_CLOSEING,
        STATUS_CLOSE
    }

    public AACAudioConnection(String ip, int port, AudioNegotiationMessage msg) {
        super(ip, port, msg);
        // The handler thread belongs to this connection and is never quit here, so both the
        // handshake timeout and decoder rebuilds run on it rather than on the caller's thread.
        HandlerThread handlerThread = new HandlerThread("AudioConnection");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void setGatewayIpAndPort(String ip, int port) {
        gateway_address = ip;
        gateway_port = port;
    }

    /**
     * <p>打开音频通道。</p>
     */
    @Override
    public void open() {
        LogUtils.iTag(TAG, Thread.currentThread().getId() + ", 音频通道当前状态。mStatus == " + mStatus);
        // Repeated open calls return while connecting or connected, so a second call cannot
        // replace the socket or start duplicate threads; any other state, including
        // STATUS_CLOSEING, goes on to reconnect.
        if (mStatus == ConnectStatus.STATUS_CONNECTING) {
            LogUtils.iTag(TAG, "音频通道正在连接中");
            return;
        }

        if (mStatus == ConnectStatus.STATUS_CONNECTED) {
            LogUtils.iTag(TAG, "音频通道已连接");
            return;
        }

        try {
            LogUtils.iTag(TAG, Thread.currentThread().getId() + "，开始链接音频通道socket。" + "ip: " + getIP() + ", port: " + getPort());
            mStatus = ConnectStatus.STATUS_CONNECTING;
            if (TextUtils.isEmpty(gateway_address)) {
                mSocket = new Socket();
            } else {
                mSocket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(gateway_address, gateway_port)));
            }
            mSocket.setTcpNoDelay(true);
            // Waits at most 5000 ms for the TCP connect; a timeout surfaces as an IOException and
            // ends in aacAudioError(0).
            mSocket.connect(new InetSocketAddress(getIP(), getPort()), 5000);

            LogUtils.iTag(TAG, Thread.currentThread().getId() + "，音频通道socket链接成功。ip: " + getIP() + ", port: " + getPort());
            // Keeps any format learned from a previous session; only when nothing is known yet
            // does it fall back to the decoder defaults of 2 channels at 44100 Hz.
            if (mCurrentChannel == 0 || mCurrentSampleRate == 0) {
                mCurrentChannel = AacAudioDecoder.KEY_CHANNEL_COUNT;
                mCurrentSampleRate = AacAudioDecoder.KEY_SAMPLE_RATE;
            }

            LogUtils.iTag(TAG, "AacAudioDecoder: channel = " + mCurrentChannel + ", mCurrentSampleRate = " + mCurrentSampleRate);

            mAudioDecoder = new AacAudioDecoder(mCurrentSampleRate, mCurrentChannel, mAudioStreamType, this);
            mAudioDecoder.setFrameBlockingQueue(rawFrameQueue);

            mReader = new AudioMessageReader(this, mSocket.getInputStream(), rawFrameQueue);
            mReader.setCallback(this);
            // Reader callbacks run on the reader thread: a handshake reply cancels the timeout the
            // writer armed, a format report may rebuild the decoder, and a read error becomes
            // error code 1.
            mReader.setMessageListener(new AudioMessageListener() {
                @Override
                public void onHandshake() {
                    //收到握手消息，取消握手超时。
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mHandshakeRunnable);
                    }
                }

                @Override
                public void onSendHandshake() {

                }

                @Override
                public void onAudioData(int channel, int samplingRateIndex) {
                    // samplingRateIndex 为采样率索引，未列出的索引按 44100 处理
                    int sampleRate = 44100;
                    // Example: channel 2 with index 3 gives 48000; index 4 is not listed and stays
                    // at 44100.
                    switch (samplingRateIndex) {
                        case 0:
                            sampleRate = 96000;
                            break;
                        case 1:
                            sampleRate = 88200;
                            break;
                        case 2:
                            sampleRate = 64000;
                            break;
                        case 3:
                            sampleRate = 48000;
                            break;
                        case 5:
                            sampleRate = 32000;
                            break;
                        case 6:
                            sampleRate = 24000;
                            break;
                        case 7:
                            sampleRate = 22050;
                            break;
                        case 8:
                            sampleRate = 16000;
                            break;
                        case 9:
                            sampleRate = 12000;
                            break;
                        case 10:
                            sampleRate = 11025;
                            break;
                        case 11:
                            sampleRate = 8000;
                            break;
                        default:
                            break;
                    }

                    // Example: current 2 channels at 44100 and a report of 2 with index 3 differs
                    // on rate, so the old decoder stops and a new one is built at 48000; an
                    // identical report leaves the running decoder untouched.
                    if (mCurrentChannel != channel || sampleRate != mCurrentSampleRate) {
                        LogUtils.iTag(TAG, "音频采样率发生变化: Audio channel = " + channel + ", sampleRate = " + sampleRate);
                        mCurrentSampleRate = sampleRate;
                        mCurrentChannel = channel;

                        if (mAudioDecoder != null) {
                            try {
                                mAudioDecoder.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        //重置音频解码器
                        resetAudioDecoder();
                    }
                }

                @Override
                public void onError() {
                    LogUtils.eTag(TAG, Thread.currentThread().getId() + ", 音频播放异常。");
                    aacAudioError(1);
                }
            });

            //设置音频循环写入协议
            mWriter = new AudioMessageWriter(this, mSocket.getOutputStream(), mAudioNegotiationMessage);
            // Writer callbacks run on the writer thread: sending the handshake arms a 4000 ms
            // timeout on the handler, and a write error becomes error code 2.
            mWriter.setMessageListener(new AudioMessageListener() {

                @Override
                public void onSendHandshake() {
                    if (mHandler != null) {
                        mHandler.postDelayed(mHandshakeRunnable, 4000);
                    }
                }

                @Override
                public void onHandshake() {

                }

                @Override
                public void onError() {
                    LogUtils.eTag(TAG, Thread.currentThread().getId() + ", 音频写入数据异常。");
                    aacAudioError(2);
                }

                @Override
                public void onAudioData(int channel, int samplingRateIndex) {

                }
            });

            // Points the shared recorder at this connection's aacFrameQueue so that an encoder
            // started later in startRecord reads the frames it captures.
            AudioRecorder.getInstance().setLinkedBlockingQueue(aacFrameQueue);

            //启动音频循环运行线程
            new Thread(mAudioDecoder).start();
            // The decoder thread is started first, so it is already polling rawFrameQueue when the
            // reader begins filling it.
            new Thread(mReader).start();
            new Thread(mWriter).start();

            // The listener is told before the status becomes STATUS_CONNECTED, so a startRecord
            // call made from inside its audioOpen callback is refused.
            aacAudioOpen();
            mStatus = ConnectStatus.STATUS_CONNECTED;
        } catch (SocketException e) {
            // Code 0 skips the teardown in aacAudioError; only the status and the listener are
            // updated.
            aacAudioError(0);
            LogUtils.eTag(TAG, "音频通道打开失败，Exception: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            aacAudioError(0);
            LogUtils.eTag(TAG, "音频通道打开失败，Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 重置音频解码器
     */
    private void resetAudioDecoder() {
        // The new decoder is built 500 ms later on the handler thread and replaces mAudioDecoder
        // only then, which gives the stopped decoder time to release its codec and player.
        mHandler.postDelayed(() -> {
            mAudioDecoder = new AacAudioDecoder(mCurrentSampleRate, mCurrentChannel, mAudioStreamType, this);
            // Frames still queued were read under the old format, so they are dropped before the
            // new decoder starts polling.
            rawFrameQueue.clear();
            mAudioDecoder.setFrameBlockingQueue(rawFrameQueue);
            new Thread(mAudioDecoder).start();
        }, 500);
    }

    /**
     * <p>关闭音频通道，AAC</p>
     */
    @Override
    public void close() {
        LogUtils.iTag(TAG, Thread.currentThread().getId() + ", 开始关闭音频通道。");
        closeing();
        LogUtils.iTag(TAG, Thread.currentThread().getId() + ", 音频通道已关闭。");
        aacAudioClose();
    }

    private void closeing() {
        // Teardown order: stop decoding and recording, close reader and writer, drop queued
        // frames, cancel a pending handshake timeout so it cannot report error 3 after the close,
        // then close the socket.
        mStatus = ConnectStatus.STATUS_CLOSEING;
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
        }
        stopRecord();

        if (mReader != null) {
            mReader.close();
        }
        if (mWriter != null) {
            mWriter.close();
        }

        try {
            rawFrameQueue.clear();
            aacFrameQueue.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mHandshakeRunnable);
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            LogUtils.eTag(TAG, "close: " + e.getMessage());
            e.printStackTrace();
        }
        mStatus = ConnectStatus.STATUS_CLOSE;
    }

    /**
     * <p>返回当前音频通道，是否打开</p>
     *
     * @return 是否打开
     */
    @Override
    public boolean isConnected() {
        // Reflects the socket alone, independent of mStatus; a socket that connected and was never
        // closed still counts as connected after a read failure until the teardown closes it.
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    private long currentPutTime;

    @Override
    public long getPutTime(long putTime) {
        currentPutTime = putTime;
        return putTime;
    }

    @Override
    public boolean IsTimeOut(long nowTime) {
        // Returns true while fewer than 500 ms have passed since the last put: a put at 1000 with
        // now 1400 gives true, with now 1600 gives false.
        return (nowTime - currentPutTime) < 500;
    }

    /**
     * <p>开始发录音：</p>
     * <p>采集音频数据，并通过音频通道写报文发送给网关</p>
     */
    @Override
    public void startRecord() {
        LogUtils.iTag(TAG, "startRecord: mStatus == " + mStatus);
        if (mStatus != ConnectStatus.STATUS_CONNECTED) {
            LogUtils.iTag(TAG, "音频通道状态异常，不能发送音频数据录音。");
            return;
        }

        // Recording needs a connected writer, because the encoder hands every encoded frame to it.
        if (mWriter != null && mWriter.isConnected()) {
            if (AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_START) {
                LogUtils.eTag(TAG, "正在录音。");
                return;
            }

            try {
                // Clears frames left from an earlier recording so the new encoder starts with
                // fresh audio.
                aacFrameQueue.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAacEncoder = new AacEncoder();
            mAacEncoder.setEncoderListener(mWriter);
            mAacEncoder.setFrameBlockingQueue(aacFrameQueue);
            mAacEncoder.start();
            LogUtils.iTag(TAG, "启动音频编码器。");


            // The recorder is created with its default settings only the first time; later calls
            // reuse it.
            if (AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                AudioRecorder.getInstance().createDefaultAudio();
            }

            boolean isStartRecord = AudioRecorder.getInstance().startRecord();
            LogUtils.iTag(TAG, "startRecord: isStartRecord = " + isStartRecord);
        }
    }

    /**
     * <p>停止录音</p>
     * <P>停止音频编码和音频采集</P>
     */
    @Override
    public void stopRecord() {
        LogUtils.iTag(TAG, "停止录音。");
        if (mAacEncoder != null) {
            // The listener is detached before stopping so that the writer receives no further
            // frames, and the field is cleared so the next startRecord builds a new encoder.
            mAacEncoder.setEncoderListener(null);
            mAacEncoder.stop();
            mAacEncoder = null;
        }

        AudioRecorder.getInstance().stopRecord();
    }

    public void aacAudioOpen() {
        if (mAudioChannelStatusListener != null) {
            mAudioChannelStatusListener.audioOpen();
        }
    }

    public void aacAudioClose() {
        if (mAudioChannelStatusListener != null) {
            mAudioChannelStatusListener.audioClose();
        }
    }

    /**
     * 设置是否使用扬声器外放
     */
    @Override
    public void setUseSpeaker(boolean enable) {
        // The choice is stored as well as applied, so a decoder rebuilt after a format change or a
        // reopen uses the same stream type.
        mAudioStreamType = enable ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        if (mAudioDecoder != null) {
            mAudioDecoder.setStreamType(mAudioStreamType);
        }
    }

    /**
     * 停止播放音频
     */
    @Override
    public void stopPlayAudio() {
        // Only the player is released; the decoder thread keeps decoding, and its output is
        // skipped while no player exists.
        if (mAudioDecoder != null && mAudioDecoder.isRunning()) {
            try {
                mAudioDecoder.stopPlay();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 再次打开音频
     **/
    @Override
    public void startPlayAudio() {
        LogUtils.iTag(TAG, "startPlayAudio：开始播放音频。");
        if (mAudioDecoder != null && mAudioDecoder.isRunning()) {
            mAudioDecoder.startPlay();
        }
    }

    /**
     * Codes in this class: 0 open failed, 1 read error, 2 write error, 3 handshake timeout. A
     * non-zero code tears the session down first; for every code the status ends as STATUS_CLOSE
     * and the listener gets the code.
     */
    public void aacAudioError(int errorCode) {
        if (errorCode != 0) {
            LogUtils.iTag(TAG, "音频通道异常，关闭录音。");
            closeing();
        }
        mStatus = ConnectStatus.STATUS_CLOSE;
        if (mAudioChannelStatusListener != null) {
            mAudioChannelStatusListener.audioError(errorCode);
        }
    }

    /**
     * Posted by the writer when it sends the handshake and removed when the reader gets the reply;
     * if 4000 ms pass first it runs on the handler thread and reports error 3, which closes the
     * channel.
     */
    Runnable mHandshakeRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.eTag(TAG, "音频通道握手超时。");
            aacAudioError(3);
        }
    };
}
