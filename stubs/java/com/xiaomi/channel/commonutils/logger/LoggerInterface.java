// Stand-in for the Xiaomi push SDK (com.xiaomi.channel.commonutils.logger): the log sink an app installs; only the members this app calls.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
