/*
 * A deprecated Gson model for a phone entry. It maps server keys to fields named with vm_ and
 * similar prefixes. It covers much the same data as CloudPhone, including ports, gateway and
 * connection status, but with different field names and types.
 */
package com.belvonor.cloudphone.data;

import com.google.gson.annotations.SerializedName;

@Deprecated //本类弃用
public class Phone {

    /**
     * The server's "id" is read into a String here, whereas CloudPhone keeps its id as an int.
     */
    @SerializedName("id")
    public String vm_id;
    @SerializedName("intranet_ip")
    public String vm_ip;
    @SerializedName("phone_status")
    public String phone_status;
    @SerializedName("current_connection_status")
    public String currentConnectionStatus;
    /**
     * The control port arrives as control_extranet_port and is stored in vm_port. The data port
     * (data_extranet_port) goes into vm_display_port.
     */
    @SerializedName("control_extranet_port")
    public int vm_port;
    @SerializedName("data_extranet_port")
    public int vm_display_port;
    /**
     * The phone's display name is stored in vm_info, and its type in vm_type.
     */
    @SerializedName("phone_name")
    public String vm_info;
    @SerializedName("phone_type")
    public String vm_type;

    @SerializedName("gateway_address")
    public String gatewayAddress;

    @SerializedName("gateway_port")
    public int gatewayPort;

    /**
     * Lists every mapped field, including both gateway values, under its Java name.
     */
    @Override
    public String toString() {
        return "Phone{" +
                "vm_id='" + vm_id + '\'' +
                ", vm_ip='" + vm_ip + '\'' +
                ", phone_status='" + phone_status + '\'' +
                ", currentConnectionStatus='" + currentConnectionStatus + '\'' +
                ", vm_port=" + vm_port +
                ", vm_display_port=" + vm_display_port +
                ", vm_info='" + vm_info + '\'' +
                ", vm_type='" + vm_type + '\'' +
                ", gatewayAddress='" + gatewayAddress + '\'' +
                ", gatewayPort=" + gatewayPort +
                '}';
    }
}
