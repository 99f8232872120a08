package com.belvonor.cloudphone.db.entity;

public class Phone {
    /**
     * The int _id and the String id are separate fields.
     */
    public int _id;
    public String id;
    public String ip;
    public String gatewayAddress;
    public int gatewayPort;
    public int port;
    public int dport;
    public String info;
}
