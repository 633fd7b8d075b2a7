/*
 * Keeps one process-wide account whose userInfo is loaded from the LiteOrm database reached
 * through Common, or is created and saved when no row exists. createAccount(ctx) should run before
 * getInstance(), because building a new user reads the static context to create camera parameters.
 * A later createAccount replaces the held instance. updataAccount(true) inserts userInfo, and
 * false updates its existing row.
 */
package com.brilevex.common.model.atom;

import android.content.Context;
import android.util.Log;

import com.brilevex.common.Common;
import com.brilevex.common.model.atom.m2model.AtomUserInfo;

import java.util.ArrayList;

public class AtomAcount{

    private static final String TAG = AtomAcount.class.getSimpleName();
    private static Context context = null;
    private static AtomAcount account = null;
    public AtomUserInfo userInfo = null;



    private AtomAcount(){
        initAccount();
    }
    public static AtomAcount getInstance() {
        if(account == null){
            account = new AtomAcount();
        }
        return account;
    }

    public static AtomAcount createAccount(Context ctx){
        Log.i(TAG,"createAccount"+ctx);
        context = ctx;
        account = new AtomAcount();
        return account;
    }

    /**
     * Loads or creates userInfo, then points its current camera parameters at the front or back
     * set that matches the stored camera id.
     */
    public void initAccount(){

        queryAccount();
        if(userInfo != null){
            userInfo.initCameraParameters();
        }

    }

    public void queryAccount(){
        // Without a database, a fresh in-memory user is built once and nothing is saved.
        if(Common.getInstance().getmLiteOrm() == null){
            if(userInfo == null){
                userInfo = AtomUserInfo.create();
                userInfo.setContext(context);
            }
            return;
        }

        ArrayList<AtomUserInfo> list = Common.getInstance().getmLiteOrm()
                                                              .query(AtomUserInfo.class);
        // Only the first stored row is used; with no rows, a new user is created and inserted.
        if (list != null && list.size() > 0) {

            userInfo = list.get(0);
            Log.d(TAG, "queryAccount: userInfo = " + userInfo.toString());
        }else {
            Log.d(TAG,"Account Null");
            createNewUser();
        }
    }

    public void updataAccount(boolean isFirst){
        Log.d(TAG, "updataAccount: isFirst = " + isFirst+",content ="+context);
        try{
            if(Common.getInstance().getmLiteOrm() == null){
                return;
            }
            if(isFirst){
                Common.getInstance().getmLiteOrm().save(userInfo);
            }else{
                Common.getInstance().getmLiteOrm().update(userInfo);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void createNewUser(){
        userInfo = AtomUserInfo.create();
        userInfo.setContext(context);
        updataAccount(true);
    }

}
