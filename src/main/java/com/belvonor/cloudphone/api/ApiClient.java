/*
 * Builds the Retrofit instance for the service API. It caches one instance that carries the token
 * check and hands out uncached ones without it. Both kinds share the same TLS setup, body logging
 * in debug builds, Gson conversion and synchronous RxJava 3 call adapter, and both point at
 * BaseHost.getHttpHostUrl().
 */
package com.belvonor.cloudphone.api;

import android.util.Log;

import com.belvonor.cloudphone.BuildConfig;
import com.belvonor.cloudphone.net.BaseHost;
import com.blankj.utilcode.util.LogUtils;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Shared cache for the token-checking client; getNewClient() clears it, so the next
     * getClient() builds a fresh one.
     */
    private static Retrofit mRetrofit;
    private static final String TAG = "ApiClient";

    /**
     * Clears the cache and returns a client without CheckTokenInterceptor that is not stored.
     * CheckTokenInterceptor uses it for its re-login, so a 401 from that login does not re-enter
     * the interceptor.
     */
    public static synchronized Retrofit getNewClient() {
        mRetrofit = null;
        return getClient(true);
    }

    public static Retrofit getClient() {
        return getClient(false);
    }

    /**
     * Both static entry points lock the class, so concurrent callers build the cached client only
     * once. With refreshToken true a new client is built on every call, because getNewClient has
     * just set mRetrofit to null.
     */
    private static synchronized Retrofit getClient(boolean refreshToken) {
        if (mRetrofit == null) {
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            try {
                // Platform default trust store for certificate validation
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // Limits connections to TLS 1.2 and 1.3 with the listed cipher suites. As the only
                // ConnectionSpec, it also rules out plain-text http connections.
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                        .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
                        .build();
                okHttpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                        .connectionSpecs(Collections.singletonList(spec));
            } catch (Exception e) {
                LogUtils.eTag(TAG, "SSLContext error, impossible!");
                LogUtils.eTag(TAG, Log.getStackTraceString(e));
            }

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            okHttpClientBuilder.addInterceptor(loggingInterceptor);

            // Added after the logging interceptor, so logging shows the original request together
            // with whatever response this interceptor returns, which may come from its retry.
            if (!refreshToken) {
                okHttpClientBuilder.addInterceptor(new CheckTokenInterceptor());
            }
            OkHttpClient client = okHttpClientBuilder.build();
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(BaseHost.getHttpHostUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                    .client(client);
            if (refreshToken) {
                return builder.build();
            }
            mRetrofit = builder.build();
        }
        return mRetrofit;
    }

}
