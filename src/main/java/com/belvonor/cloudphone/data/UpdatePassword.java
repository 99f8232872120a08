/*
 * Holds the old and new password in two fields set once by the constructor, with no getters.
 */
package com.belvonor.cloudphone.data;

/**
 * 修改密码请求。
 */
public class UpdatePassword {

    String old_password;//旧密码
    String new_password;//新密码

    public UpdatePassword(String old_password, String new_password) {
        this.old_password = old_password;
        this.new_password = new_password;
    }
}
