/*
 * Wraps another request body and counts the bytes it writes, then posts progress to the main
 * thread. The content type and length come from the wrapped body. writeTo passes straight through
 * when the sink is an in-memory Buffer. Otherwise it routes the wrapped body through a counting
 * sink and flushes that sink at the end.
 */
package com.belvonor.cloudphone.net.upload;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装一个请求体，写出时统计已写字节数，并在主线程回调上传进度。
 */
public class ProgressRequestBody extends RequestBody {

    public interface UploadListener {
        /**
         * 在主线程回调；bytesWritten 为本次写出的累计字节数，contentLength 为本请求体的总长度。
         */
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody mDelegate;
    private final UploadListener mListener;
    /**
     * Bound to the main looper at construction, so the callback runs there whatever thread OkHttp
     * writes on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ProgressRequestBody(RequestBody delegate, UploadListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    /**
     * 只写一次，日志拦截器（BODY 级别）就不会为打印再写一遍。
     */
    @Override
    public boolean isOneShot() {
        return true;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // 作为 MultipartBody 的一部分时，日志拦截器仍会把整个请求先写进内存 Buffer 打印；
        // 只有写往网络的那一遍才回调进度，否则进度会先跳到 100% 再从 0 开始。
        if (sink instanceof Buffer) {
            mDelegate.writeTo(sink);
            return;
        }
        // Read once per write, and it is -1 when the wrapped body's length is unknown.
        final long total = contentLength();
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            // Kept per writeTo call, so writing the body again counts from 0.
            private long mWritten;
            // Starts at -1 so the first write always reports.
            private long mLastPercent = -1;

            @Override
            public void write(@NonNull Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                mWritten += byteCount;
                // 每变化 1% 才回调一次，避免大文件时往主线程塞入过多消息
                long percent = total > 0 ? mWritten * 100 / total : 100;
                if (percent != mLastPercent) {
                    mLastPercent = percent;
                    // Copied because mWritten keeps growing before the posted callback runs.
                    final long written = mWritten;
                    mMainHandler.post(() -> mListener.onRequestProgress(written, total));
                }
            }
        });
        mDelegate.writeTo(countingSink);
        // The buffered sink holds the last bytes until it is flushed, and only then do they pass
        // through the counting sink.
        countingSink.flush();
    }
}
