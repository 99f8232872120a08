/*
 * One constructor takes any code and leaves url and MD5 null; the other forces resultCode to 0 and
 * stores both.
 */
package com.belvonor.cg.android.core.message.pojo;

public class UploadContactsObj {

    /**
     * 0表示上传成功
     */
    int resultCode;
    /**
     * 通讯录所在文件的url (此参数只有在上传成功时才有)
     */
    String url;
    /**
     * 通讯录所在文件的MD5 (此参数只有在上传成功时才有)
     */
    String MD5;


    public UploadContactsObj(int resultCode) {
        this.resultCode = resultCode;
    }

    public UploadContactsObj(String url, String md5) {
        this.resultCode = 0;
        this.url = url;
        this.MD5 = md5;
    }
}
