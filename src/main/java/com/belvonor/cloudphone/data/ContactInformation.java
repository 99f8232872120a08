/*
 * Contact details deserialized by Gson. Each field maps a server key with a default_ prefix to a
 * shorter Java name; for example, default_qq_group fills qqGroupNum. The object is Serializable,
 * and the constructor sets all four fields at once.
 */
package com.belvonor.cloudphone.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactInformation implements Serializable {

    @SerializedName("default_service_telephone")
    public String telephone;
    @SerializedName("default_qq_group")
    public String qqGroupNum;
    /**
     * There are separate keys for the Android and iOS variants; each has its own field.
     */
    @SerializedName("default_qq_group_key_android")
    public String qqKeyAndroid;
    @SerializedName("default_qq_group_key_ios")
    public String qqKeyIos;

    public ContactInformation(String telephone, String qqGroupNum, String qqKeyAndroid, String qqKeyIos) {
        this.telephone = telephone;
        this.qqGroupNum = qqGroupNum;
        this.qqKeyAndroid = qqKeyAndroid;
        this.qqKeyIos = qqKeyIos;
    }

    /**
     * Prints the Android key under the label "qqKey", which differs from the field name
     * qqKeyAndroid.
     */
    @Override
    public String toString() {
        return "ContactInformation{" +
                "telephone='" + telephone + '\'' +
                ", qqGroupNum='" + qqGroupNum + '\'' +
                ", qqKey='" + qqKeyAndroid + '\'' +
                ", qqKeyIos='" + qqKeyIos + '\'' +
                '}';
    }
}
