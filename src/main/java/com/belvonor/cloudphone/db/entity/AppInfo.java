/*
 * Serializable record of one app: name, package, version, directory, size, download and icon URLs,
 * loaded icon, selection flag, progress and status.
 */
package com.belvonor.cloudphone.db.entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String appName;
    public String packageName;
    public String appVersion;
    public String appDir;
    public double appSize;
    public String appUrl;
    public String iconUrl;
    public Drawable image;
    public boolean isSelected;
    /**
     * New instances start with progress 0 and status -1 until assigned.
     */
    public double progress = 0;
    public int status = -1;

    @Override
    public String toString() {
        // Prints all eleven fields; image appears through the Drawable's own toString.
        return "AppInfo{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", appDir='" + appDir + '\'' +
                ", appSize=" + appSize +
                ", appUrl='" + appUrl + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", image=" + image +
                ", isSelected=" + isSelected +
                ", progress=" + progress +
                ", status=" + status +
                '}';
    }
}
