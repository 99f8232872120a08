/*
 * Carries one cloud phone's connection details, its address, control and display ports, info text
 * and gateway endpoint, between components as a Parcelable, built from raw values or from a Phone
 * entity.
 */
package com.belvonor.cloudphone;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvonor.cloudphone.db.entity.Phone;

/**
 * 传递 phone 信息参数
 *
 */
public class PhoneParams implements Parcelable {

    public String id;   //手机ID
    public String ip;   //手机IP地址
    public int cport;   //手机端口
    public int dport;   //云手机桌面显示端口
    public String info; //手机信息
    public String gatewayAddress;   //网关服务器地址
    public int gatewayPort; //网关服务器端口

    public PhoneParams(String id, String ip, int cport, int dport, String info, String gatewayAddress, int gatewayPort) {
        this.id = id;
        this.ip = ip;
        this.cport = cport;
        this.dport = dport;
        this.info = info;
        this.gatewayAddress = gatewayAddress;
        this.gatewayPort = gatewayPort;
    }

    /**
     * The entity's port field becomes cport; every other field copies across under the same name.
     */
    public PhoneParams(Phone phone) {
        this.id = phone.id;
        this.ip = phone.ip;
        this.cport = phone.port;
        this.dport = phone.dport;
        this.info = phone.info;
        this.gatewayAddress = phone.gatewayAddress;
        this.gatewayPort = phone.gatewayPort;
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, string, int, int, string, string,
     * int; any reordering in one must be mirrored in the other or values land in the wrong fields.
     */
    protected PhoneParams(Parcel in) {
        id = in.readString();
        ip = in.readString();
        cport = in.readInt();
        dport = in.readInt();
        info = in.readString();
        gatewayAddress = in.readString();
        gatewayPort = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(ip);
        dest.writeInt(cport);
        dest.writeInt(dport);
        dest.writeString(info);
        dest.writeString(gatewayAddress);
        dest.writeInt(gatewayPort);
    }

    @Override
    public String toString() {
        // Labels differ from field names: id prints as vmID, cport as vmPort, dport as
        // vmDisplayPort.
        return "PhoneParams{" +
                "vmID='" + id + '\'' +
                ", vmIP='" + ip + '\'' +
                ", vmPort=" + cport +
                ", vmDisplayPort=" + dport +
                ", vmInfo='" + info + '\'' +
                ", gatewayAddress='" + gatewayAddress + '\'' +
                ", gatewayPort=" + gatewayPort +
                '}';
    }

    /**
     * Used by Parcel to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<PhoneParams> CREATOR = new Creator<PhoneParams>() {
        @Override
        public PhoneParams createFromParcel(Parcel parcels) {
            return new PhoneParams(parcels);
        }

        @Override
        public PhoneParams[] newArray(int size) {
            return new PhoneParams[size];
        }
    };
}
