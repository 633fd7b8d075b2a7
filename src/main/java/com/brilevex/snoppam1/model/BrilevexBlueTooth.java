/*
 * Plain data holder for a Bluetooth device record: an id plus address, account and password
 * strings, set directly or through the three-string constructor.
 */
package com.brilevex.snoppam1.model;

public class BrilevexBlueTooth {
    public int id;

    public String sp_blue_address;

    public BrilevexBlueTooth() {

    }
    public BrilevexBlueTooth(String sp_blue_account, String sp_blue_password, String sp_blue_address) {
        this.sp_blue_account = sp_blue_account;
        this.sp_blue_password = sp_blue_password;
        this.sp_blue_address = sp_blue_address;
    }

    public String sp_blue_account;

    public String sp_blue_password;

}
