/*
 * A serializable model of one cloud phone. Its snake_case fields hold identity, host, resource,
 * port, gateway and status data. Access goes through getter and setter pairs; the gateway fields
 * are also public. Several fields are typed as Object or List<?>, so callers must check or cast
 * whatever they read from them.
 */
package com.belvonor.cloudphone.data;

import java.io.Serializable;
import java.util.List;

public class CloudPhone implements Serializable {

    /**
     * The numeric id is an int here, while uuid and container_id identify the same phone as
     * strings.
     */
    private int id;
    private String uuid;
    private String name;// 云手机名
    private String container_id;
    private String host_id;

    private String last_host_id;
    private int cpu_core_num;
    private int memory_mb;
    /**
     * running
     */
    private String status;
    private boolean is_using;
    /**
     * Object-typed, so it can hold any value, including null, and must be cast before use.
     */
    private Object description;
    private String created_at;
    private String updated_at;
    private int created_by;
    private int updated_by;
    private int owner_id;
    private int image;
    private int phone_pool;
    private int storage;
    /**
     * Element types are wildcards, so reading an element yields Object and needs a cast.
     */
    private List<?> installed_apps;
    private List<?> related_rules;
    private String image_name;
    private String host_ip;
    private String extranet_ip;
    private int data_port;
    private int control_port;
    /**
     * Both gateway fields are public and also have accessors. Direct writes and setter calls
     * change the same value.
     */
    public String gateway_address;
    public int gateway_port;
    /**
     * 传输状态
     */
    private String current_connection_status;
    /**
     * The three usage metrics are Object-typed, so each could hold a number, a string or null.
     */
    private Object cpu_utilization;
    private Object memory_mb_free;
    private Object disk_gb_free;

    /**
     * This and the String overload below both write memory_mb_free. A call with a String argument,
     * for example setMemory_mb_free("512"), binds to the more specific String version; other types
     * bind here.
     */
    public void setMemory_mb_free(Object memory_mb_free) {
        this.memory_mb_free = memory_mb_free;
    }

    public String getCurrent_connection_status() {
        return current_connection_status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getCpu_utilization() {
        return cpu_utilization;
    }

    public void setCpu_utilization(Object cpu_utilization) {
        this.cpu_utilization = cpu_utilization;
    }

    public Object getMemory_mb_free() {
        return memory_mb_free;
    }

    /**
     * Stores the same field as the Object overload, so both setters leave getMemory_mb_free
     * returning whatever was last assigned.
     */
    public void setMemory_mb_free(String memory_mb_free) {
        this.memory_mb_free = memory_mb_free;
    }

    public Object getDisk_gb_free() {
        return disk_gb_free;
    }

    public void setDisk_gb_free(Object disk_gb_free) {
        this.disk_gb_free = disk_gb_free;
    }

    public String getHost_ip() {
        return host_ip;
    }

    public void setHost_ip(String host_ip) {
        this.host_ip = host_ip;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public int getCreated_by() {
        return created_by;
    }

    public void setCreated_by(int created_by) {
        this.created_by = created_by;
    }

    public int getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(int updated_by) {
        this.updated_by = updated_by;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * data_port and control_port are separate ports on the phone's host, each set independently.
     */
    public int getData_port() {
        return data_port;
    }

    public void setData_port(int data_port) {
        this.data_port = data_port;
    }

    public int getControl_port() {
        return control_port;
    }

    public void setControl_port(int control_port) {
        this.control_port = control_port;
    }

    public String getContainer_id() {
        return container_id;
    }

    public void setContainer_id(String container_id) {
        this.container_id = container_id;
    }

    public String getHost_id() {
        return host_id;
    }

    public void setHost_id(String host_id) {
        this.host_id = host_id;
    }

    public String getLast_host_id() {
        return last_host_id;
    }

    public void setLast_host_id(String last_host_id) {
        this.last_host_id = last_host_id;
    }

    public int getCpu_core_num() {
        return cpu_core_num;
    }

    public void setCpu_core_num(int cpu_core_num) {
        this.cpu_core_num = cpu_core_num;
    }

    public int getMemory_mb() {
        return memory_mb;
    }

    /**
     * The value is a count in megabytes, as the field name's unit suffix states.
     */
    public void setMemory_mb(int memory_mb) {
        this.memory_mb = memory_mb;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The accessor name follows the field name is_using, which gives the doubled "isIs" prefix.
     */
    public boolean isIs_using() {
        return is_using;
    }

    public void setIs_using(boolean is_using) {
        this.is_using = is_using;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public int getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(int owner_id) {
        this.owner_id = owner_id;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getPhone_pool() {
        return phone_pool;
    }

    public void setPhone_pool(int phone_pool) {
        this.phone_pool = phone_pool;
    }

    public int getStorage() {
        return storage;
    }

    public void setStorage(int storage) {
        this.storage = storage;
    }

    public String getExtranet_ip() {
        return extranet_ip;
    }

    public void setExtranet_ip(String extranet_ip) {
        this.extranet_ip = extranet_ip;
    }

    public List<?> getInstalled_apps() {
        return installed_apps;
    }

    public void setInstalled_apps(List<?> installed_apps) {
        this.installed_apps = installed_apps;
    }

    public List<?> getRelated_rules() {
        return related_rules;
    }

    public void setRelated_rules(List<?> related_rules) {
        this.related_rules = related_rules;
    }

    /**
     * Returns the same public field that callers can also read directly.
     */
    public String getGateway_address() {
        return gateway_address;
    }

    public void setGateway_address(String gateway_address) {
        this.gateway_address = gateway_address;
    }

    /**
     * Defaults to 0 until it is set, like every other int field here.
     */
    public int getGateway_port() {
        return gateway_port;
    }

    public void setGateway_port(int gateway_port) {
        this.gateway_port = gateway_port;
    }
}
