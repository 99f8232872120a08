/*
 * Holds the feedback text in a single field set by the constructor.
 */
package com.belvonor.cloudphone.data;

/**
 * 问题反馈内容。
 */
public class FeedBackContent {

    String content;//反馈内容

    public FeedBackContent(String content) {
        this.content = content;
    }
}
