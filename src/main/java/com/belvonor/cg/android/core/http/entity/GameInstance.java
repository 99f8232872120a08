/*
 * Holds the connection details returned for a game session: a spice endpoint and password, VM
 * address, id, user and password, an RTSP URL, a key, and the response code and message. Every
 * field is a string, and toString prints all of them.
 */
package com.belvonor.cg.android.core.http.entity;

public class GameInstance {

    public String spice_ip;
    /**
     * Ports are kept as strings; Integer.parseInt turns them into numbers and throws
     * NumberFormatException on non-numeric text.
     */
    public String spice_port;
    public String spice_passwd;

    public String response_code;
    public String response_msg;
    public String vmip;
    public String vmport;
    public String vmid;
    public String userid;
    public String vmpwd;
    public String vmrtsp_url;
    public String vmtrans_key;

    @Override
    public String toString() {
        return "GameInstance{" +
                "spice_ip='" + spice_ip + '\'' +
                ", spice_port='" + spice_port + '\'' +
                ", spice_passwd='" + spice_passwd + '\'' +
                ", response_code='" + response_code + '\'' +
                ", response_msg='" + response_msg + '\'' +
                ", vmip='" + vmip + '\'' +
                ", vmport='" + vmport + '\'' +
                ", vmid='" + vmid + '\'' +
                ", userid='" + userid + '\'' +
                ", vmpwd='" + vmpwd + '\'' +
                ", vmrtsp_url='" + vmrtsp_url + '\'' +
                ", vmtrans_key='" + vmtrans_key + '\'' +
                '}';
    }
}
