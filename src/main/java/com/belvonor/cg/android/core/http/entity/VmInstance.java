/*
 * Holds a VM id and its password, both as strings; toString prints both fields.
 */
package com.belvonor.cg.android.core.http.entity;

public class VmInstance {
    public String vm_id;
    public String vm_pwd;

    @Override
    public String toString() {
        return "VmInstance{" +
                "vm_id='" + vm_id + '\'' +
                ", vm_pwd='" + vm_pwd + '\'' +
                '}';
    }
}
