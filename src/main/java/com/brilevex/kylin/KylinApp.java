/*
 * Keeps one process-wide instance holding a Context and a model type string; building it also
 * creates the YunTaiHelper instance. getInstance returns null until createKylinApp has run.
 */
package com.brilevex.kylin;

import android.content.Context;

import com.brilevex.common.KylinBluetooth.YunTaiHelper;

public class KylinApp
{
    public static KylinApp kylinApp;
    public Context context;
    public String type="M";//型号

    public KylinApp(Context context)
    {
        this.context = context;
        YunTaiHelper.createNewHelper(context);//创建蓝牙实例
    }

    /**
     * Synchronized, so racing first calls build only one instance; the contexts of later calls are
     * ignored.
     */
    public static synchronized KylinApp createKylinApp(Context context)
    {
        if (kylinApp == null)
        {
            kylinApp = new KylinApp(context);
        }
        return kylinApp;
    }

    public static KylinApp getInstance()
    {
      return kylinApp;
    }


    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
