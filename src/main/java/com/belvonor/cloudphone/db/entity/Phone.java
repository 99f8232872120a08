/*
 * Room entity holding one phone's id, addresses, ports and info; Room assigns the integer _id on
 * insert.
 */
package com.belvonor.cloudphone.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Phone {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public String id;
    public String ip;
    public String gatewayAddress;
    public int gatewayPort;
    public int port;
    public int dport;
    public String info;
}
