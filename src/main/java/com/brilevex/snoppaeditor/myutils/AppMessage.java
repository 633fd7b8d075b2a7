package com.brilevex.snoppaeditor.myutils;

/**
 * One entry of the push message query's "result": the page it points at.
 */
public class AppMessage {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
