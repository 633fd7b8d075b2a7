package com.brilevex.common.model.atom.m2model;

import java.io.Serializable;

/**
 * The push message the server gave for a customer code, kept to show it again without asking.
 */
public class PushMessageContent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String customer_code;
    private String pushContent;

    public String getCustomer_code() {
        return customer_code;
    }

    public void setCustomer_code(String customer_code) {
        this.customer_code = customer_code;
    }

    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }
}
