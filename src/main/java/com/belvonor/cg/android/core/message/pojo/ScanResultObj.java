/*
 * Carries one scan outcome, made of a type, a tag, the decoded content and a message, all set once
 * in the constructor. toString prints all four and quotes the strings, so a null string shows as
 * 'null'.
 */
package com.belvonor.cg.android.core.message.pojo;

/**
 * 扫码结果，Gson 以字段名作为 JSON 键。
 */
public class ScanResultObj {
    int type;
    int tag;
    String content;
    String message;

    public ScanResultObj(int type, int tag, String content, String message) {
        this.type = type;
        this.tag = tag;
        this.content = content;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ScanResultObj{" +
                "type=" + type +
                ", tag=" + tag +
                ", content='" + content + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
