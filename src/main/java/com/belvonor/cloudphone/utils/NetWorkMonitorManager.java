/*
 * Turns connectivity changes into calls on subscriber methods found by reflection. init stores the
 * application and registers a ConnectivityManager callback. Each callback event is reduced to a
 * NetWorkState through getAPNType and getNetWorkStateForType; postNetState then walks the
 * subscriber map, and invokeMethod calls each handler whose filter contains that state. register
 * must come after init because it requires the stored application, and it keys the found handler
 * by the subscriber object. That map is the state shared between registering threads and the
 * threads delivering events.
 */
package com.belvonor.cloudphone.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.data.NetWorkStateReceiverMethod;
import com.belvonor.cloudphone.enums.NetWorkState;
import com.belvonor.cloudphone.interfaces.NetWorkMonitor;
import com.blankj.utilcode.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理监听联网状态
 */
public class NetWorkMonitorManager {

    private static NetWorkMonitorManager ourInstance;

    public static final String TAG = NetWorkMonitorManager.class.getName();
    /**
     * Map保存对象和方法
     */
    Map<Object, NetWorkStateReceiverMethod> netWorkStateChangedMethodMap = new ConcurrentHashMap<>();

    /**
     * Set by init and read from then on: the network callback derives states through it, and
     * register refuses to run while it is null.
     */
    private PhoneApp application;
    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";


    /**
     * Takes the class lock on every call, not only the first, so two concurrent first calls cannot
     * build two instances.
     */
    public static NetWorkMonitorManager getInstance() {
        synchronized (NetWorkMonitorManager.class) {
            if (ourInstance == null) {
                ourInstance = new NetWorkMonitorManager();
            }
        }
        return ourInstance;
    }

    private NetWorkMonitorManager() {

    }

    /**
     * 初始化
     */
    public void init(PhoneApp application) {
        // Fails fast here because initMonitor and every later network callback use this context.
        Objects.requireNonNull(application, "application can not be null");
        this.application = application;
        initMonitor();    // 初始化监听
    }


    /**
     * 判断网络的状态
     */
    public boolean isNetworkConnected(Context context) {
        // A null context and no active network both read as not connected.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 初始化监听
     */

    private void initMonitor() {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Android O the callback follows only the system default network. Between Lollipop
        // and O it is registered with a request that adds no criteria of its own, so events can
        // arrive for networks other than the default. Below Lollipop nothing is registered here,
        // so no change is ever posted from this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build()
                    , networkCallback);
        } else {
            LogUtils.dTag(TAG, "initMonitor: ");
        }

    }

    /**
     * 广播
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case, and the state is read from the active network
            // at receive time rather than from the intent extras.
            if (intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
                NetWorkState netWorkState = getNetWorkStateForType(context);
                LogUtils.dTag(TAG, "BroadcastReceiver: netWorkState = " + netWorkState);
                postNetState(netWorkState);
            }
        }
    };


    /**
     * Used by both registration paths in initMonitor. Only onAvailable and onLost post a state;
     * the other overrides just log and defer to the base class.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // The state comes from the application's active network, not from the Network
            // argument, so a non-default network coming up reports whatever network is currently
            // active.
            NetWorkState netWorkState = getNetWorkStateForType(application);
            LogUtils.dTag(TAG, "onAvailable: netWorkState = " + netWorkState);
            postNetState(netWorkState);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            LogUtils.dTag(TAG, "onLost: ");
            // Posts NONE on any loss without checking whether another network is still up.
            postNetState(NetWorkState.NONE);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            LogUtils.dTag(TAG, "onLosing: ");
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            LogUtils.dTag(TAG, "onCapabilitiesChanged: ");
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            LogUtils.dTag(TAG, "onLinkPropertiesChanged: ");
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onUnavailable() {
            LogUtils.dTag(TAG, "onUnavailable: ");
            super.onUnavailable();
        }
    };

    private void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            application.unregisterReceiver(receiver);
        }
    }

    /**
     * Registering the same object again replaces its entry with a freshly found method. A null
     * object, or one with no matching method, is ignored without error.
     */
    public void register(Object register) {
        Objects.requireNonNull(application,
                "application can not be null,please call the method init(Application application) to add the Application");

        if (register != null) {
            NetWorkStateReceiverMethod method = findMethod(register);
            if (method != null) {
                netWorkStateChangedMethodMap.put(register, method);
            }
        }
    }

    public void unregister(Object register) {
        if (register != null && netWorkStateChangedMethodMap != null) {
            netWorkStateChangedMethodMap.remove(register);
        }
    }

    /**
     * Handlers run synchronously on the thread that delivered the event. The map is concurrent, so
     * a register or unregister on another thread (or from a handler) while this loop runs does not
     * break it.
     */
    private void postNetState(NetWorkState netWorkState) {

        //通知相应的订阅者网络有变化了
        for (Object object : netWorkStateChangedMethodMap.keySet()) {
            // get returns null if the subscriber was unregistered after its key was read;
            // invokeMethod skips a null entry.
            NetWorkStateReceiverMethod method = netWorkStateChangedMethodMap.get(object);
            invokeMethod(method, netWorkState);
        }
    }

    /**
     * 反射调用方法
     */
    private void invokeMethod(NetWorkStateReceiverMethod method,
                              NetWorkState netWorkState) {
        if (method != null) {
            try {
                // The handler runs only when the posted state appears in its filter, and the
                // return after the first match means a state listed twice still triggers one call.
                // Example: a filter of WIFI and NONE with GPRS posted invokes nothing.
                NetWorkState[] monitorFilter = method.getNetWorkState();
                for (NetWorkState filter : monitorFilter) {
                    if (filter == netWorkState) {
                        Method exeMethod = method.getMethod();
                        // Lets private handler methods be called.
                        exeMethod.setAccessible(true);
                        exeMethod.invoke(method.getObject(), netWorkState);
                        return;
                    }
                }
            } catch (IllegalAccessException e) {
                LogUtils.eTag(TAG, "invokeMethod: " + e.getMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                LogUtils.eTag(TAG, "invokeMethod: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private NetWorkStateReceiverMethod findMethod(Object register) {
        if (register != null) {
            // Only methods declared on the subscriber's own class are scanned, not inherited ones.
            // The first method whose single parameter is NetWorkState wins, and since declared
            // methods come back in no fixed order, a class with two such methods may bind either
            // one.
            Method[] methods = register.getClass().getDeclaredMethods();
            for (Method method : methods) {
                // getParameterCount exists only from O; below that, the parameter-type length
                // check that follows does the same filtering.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (method.getParameterCount() != 1) {
                        continue;
                    }
                }
                Class<?>[] types = method.getParameterTypes();
                if (types != null && types.length == 1) {
                    if (types[0].getName().equals(NetWorkState.class.getName())) {
                        NetWorkMonitor monitor = method.getAnnotation(NetWorkMonitor.class);
                        NetWorkStateReceiverMethod receiverMethod = new NetWorkStateReceiverMethod();
                        // Without the NetWorkMonitor annotation no filter is set here.
                        if (monitor != null) {
                            receiverMethod.setNetWorkState(monitor.monitorFilter());
                        }
                        receiverMethod.setMethod(method);
                        receiverMethod.setObject(register);
                        return receiverMethod;
                    }
                }
            }
        }
        return null;
    }

    //判断接入点类型
    public int getAPNType(Context context) {
        // Result codes: 0 for no active network or a type other than Wi-Fi and mobile, 1 for
        // Wi-Fi, and 2 to 5 for mobile subtypes.
        int netType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            TelephonyManager mTelephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // An LTE subtype while roaming skips this branch, matches none of the later lists and
            // ends in the final else as 2.
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
                    && !mTelephony.isNetworkRoaming()) {
                netType = 4;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    && !mTelephony.isNetworkRoaming()) {
                netType = 3;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    && !mTelephony.isNetworkRoaming()) {
                netType = 2;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_NR) {
                netType = 5;
            } else {
                netType = 2;
            }
        }
        return netType;
    }

    public NetWorkState getNetWorkStateForType(Context context) {
        int netType = getAPNType(context);
        LogUtils.dTag(TAG, "getNetWorkStateForType: netType = " + netType);
        NetWorkState netWorkState = NetWorkState.NONE;
        // All mobile codes from 2 to 5 collapse to GPRS, so NR reports the same as EDGE; a code
        // not listed keeps the NONE default.
        switch (netType) {
            case 0:
                netWorkState = NetWorkState.NONE;
                break;
            case 1: {
                netWorkState = NetWorkState.WIFI;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                netWorkState = NetWorkState.GPRS;
                break;
            }
        }
        return netWorkState;
    }


}
