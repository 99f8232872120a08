/*
 * Identifies a device by a caller-supplied token plus the manufacturer name, which is captured in
 * upper case at construction. equals and hashCode both use these two fields, so instances behave
 * consistently as map keys or set members.
 */
package com.belvonor.cloudphone.data;

import android.os.Build;

import java.util.Objects;

public class MachineInfo {

    String machine_token;//设备号
    String machine_brand;//品牌

    public MachineInfo(String machine_token) {
        this.machine_token = machine_token;
        // The brand is read once at construction, for example "samsung" becomes "SAMSUNG". Two
        // instances made on the same device with the same token therefore compare equal.
        this.machine_brand = Build.MANUFACTURER.toUpperCase();
    }

    @Override
    public String toString() {
        return "{" +
                "machine_token='" + machine_token + '\'' +
                ", machine_brand='" + machine_brand + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a MachineInfo.
        if (o == null || getClass() != o.getClass()) return false;
        MachineInfo that = (MachineInfo) o;
        // Objects.equals makes a null token equal only to another null token, without throwing.
        return (Objects.equals(machine_token, that.machine_token) && Objects.equals(machine_brand, that.machine_brand));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always produce equal
        // hash codes.
        return Objects.hash(machine_token, machine_brand);
    }
}
