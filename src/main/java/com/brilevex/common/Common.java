/*
 * Opens and keeps one shared LiteOrm cascade database and a lazily built Common singleton. When
 * the singleton is built, it compares the app version stored in an AppInfoModel row with the
 * installed version code; if the stored one is lower, it clears the M1, Ky, Atom and Atom2
 * user-info tables and then stores the new version. Config holds static paths, the device model,
 * the language and the screen size, and initialize fills it. Call initialize with a Context before
 * getInstance, because the constructor reads context, Config.PATH_DA and Config.APP_VERSION_Code.
 * getmLiteOrm reopens the database from the app context after release has dropped it.
 */
package com.brilevex.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.brilevex.common.model.app.AppInfoModel;
import com.brilevex.common.model.atom.m2model.AtomUserInfo;
import com.brilevex.common.model.atom2.Atom2UserInfo;
import com.brilevex.common.model.ky.KyUserInfo;
import com.brilevex.common.model.m1.M1UserInfo;
import com.brilevex.common.utils.AppUtils;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.utils.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Common {
    private static final String TAG = "Commonlog";
    /**
     * Built on the first getInstance call and cleared by release.
     */
    private static Common common = null;
    /**
     * Public and static, so other classes can read it directly; it is null when opening fails or
     * after release.
     */
    public static LiteOrm mLiteOrm = null;
    private DataBaseConfig OrmConfig = null;
    /**
     * Set by initialize; initDB and getmLiteOrm use BrilevexApp.getContext() when it is null.
     */
    public static Context context = null;

    /**
     * initDB must come first, since getDBAppVersion returns 0 while mLiteOrm is null. Example:
     * stored 5 and installed 7, so all four tables are cleared and 7 is stored. On a first run
     * there is no AppInfoModel row, so getDBAppVersion inserts one and returns 0, and any positive
     * version code then counts as an upgrade.
     */
    private Common() {
        initDB();
        int OldVersion = getDBAppVersion(context);
        int newversion = AppUtils.getVersionCode(context);
        Log.d(TAG, "Common: oldVersion =" + OldVersion + ",newVersion =" + newversion);

        if (OldVersion < newversion) {
            // If the database did not open, nothing is deleted and no version is stored, so the
            // check runs again the next time the singleton is built.
            if (mLiteOrm != null) {
                try {
                    // Each table has its own try, so one failed delete does not stop the others or
                    // the version write.
                    mLiteOrm.deleteAll(M1UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "try to delete db exception M1UserInfo Exception =" + e);
                }
                try {
                    mLiteOrm.deleteAll(KyUserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "try to delete db exception KyUserInfo  Exception = " + e);
                }
                try {
                    mLiteOrm.deleteAll(AtomUserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "try to delete db exception AtomUserInfo  Exception =  " + e);
                }
                try {
                    mLiteOrm.deleteAll(Atom2UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "try to delete db exception   AtomUserInfo  Exception =  " + e);
                }

                // Runs after all four delete attempts, whether or not they succeeded.
                setDBAppVersion(newversion);
            }
        }
    }

    public static Common getInstance() {
        if (common == null) {
            common = new Common();
        }
        return common;
    }

    /**
     * Context must be set before Config.initialize, which reads the version code and the
     * WindowManager from it.
     */
    public static void initialize(Context ct) {
        Log.d(TAG, "initialize: ");
        context = ct;
        Common.Config.initialize();
    }

    /**
     * Clears both references only when the database was open, so the next getInstance builds a new
     * Common and runs the version check again.
     */
    public void release() {
        Log.d(TAG, "release: ");
        if (mLiteOrm != null) {
            common = null;
            mLiteOrm = null;
        }
    }


    /**
     * Returns the shared LiteOrm and rebuilds it when it is null. It re-reads the app context,
     * runs Config.initialize again, and then uses the same configuration as initDB. It does not
     * run the constructor's version check, and it returns null if opening fails.
     */
    public LiteOrm getmLiteOrm() {
        if (mLiteOrm == null) {
            Log.e(TAG, "getmLiteOrm: mLiteOrm = null");
            context = BrilevexApp.getContext();
            initialize(context);

            Log.d(TAG, "initDB: ");
            if (context == null) {
                context = BrilevexApp.getContext();
            }
            if (mLiteOrm == null) {
                OrmConfig = new DataBaseConfig(context, Config.PATH_DA);
                OrmConfig.debugged = true; // open the log
                // Because the database version follows the app version code, installing a higher
                // code makes SQLite call onUpdate below.
                OrmConfig.dbVersion = Config.APP_VERSION_Code; // set database version
                OrmConfig.onUpdateListener = new SQLiteHelper.OnUpdateListener() {
                    @Override
                    public void onUpdate(SQLiteDatabase db, int oldVersion, int newverion) {
                        Log.d(TAG, "onUpdate: oldVersion =" + oldVersion + ",newVersion =" + newverion);
                        // Only upgrades clear data. Each table is emptied in its own try, so a
                        // missing table does not stop the rest.
                        if (newverion > oldVersion) {
                            try {
                                db.delete("M1UserInfo", null, null);
                            } catch (Exception e) {
                                Log.e(TAG, "try to delete db exception  M1UserInfo Exception =" + e);
                                e.printStackTrace();
                            }
                            try {
                                db.delete("AtomUserInfo", null, null);
                            } catch (Exception e) {
                                Log.e(TAG, "try to delete db exception  AtomUserInfo Exception =" + e);
                                e.printStackTrace();
                            }
                            try {
                                db.delete("KyUserInfo", null, null);
                            } catch (Exception e) {
                                Log.e(TAG, "try to delete db exception  KyUserInfo Exception =" + e);
                                e.printStackTrace();
                            }
                            try {
                                db.delete("Atom2UserInfo", null, null);
                            } catch (Exception e) {
                                Log.e(TAG, "try to delete db exception  KyUserInfo Exception =" + e);
                                e.printStackTrace();
                            }
                        }
                    }
                };
                try {
                    // On failure mLiteOrm stays null, and callers get null back.
                    mLiteOrm = LiteOrm.newCascadeInstance(OrmConfig);
                    Log.e(TAG, "initDB: mLiteOrm 初始化完成");
                } catch (Exception e) {
                    Log.e(TAG, "initDB: LiteOrm.newCascadeInstance(OrmConfig) =null e =" + e);
                }
            }
        }
        return mLiteOrm;
    }


    /**
     * Returns the version from the first AppInfoModel row. With no row, it inserts one holding the
     * current version code and still returns 0, which makes the constructor treat the run as an
     * upgrade. It also returns 0 when the database is not open.
     */
    private int getDBAppVersion(Context context) {
        Log.d(TAG, "getDBAppVersion: ");
        if (mLiteOrm == null) {
            Log.e(TAG, "getDBAppVersion: mLiteOrm = null");
            return 0;
        }
        ArrayList<AppInfoModel> modes = mLiteOrm.query(AppInfoModel.class);
        if (modes == null || modes.isEmpty()) {
            AppInfoModel modelInfo = AppInfoModel.create();
            modelInfo.version = AppUtils.getVersionCode(context);
            mLiteOrm.insert(modelInfo);
            return 0;
        }
        return modes.get(0).version;
    }

    /**
     * Writes the version into the first AppInfoModel row, or inserts a new row when none exists;
     * the update after an insert writes the same value again.
     */
    private void setDBAppVersion(int version) {
        Log.d(TAG, "setDBAppVersion: ");
        if (mLiteOrm == null) {
            Log.e(TAG, "setDBAppVersion: mLiteOrm = null");
            return;
        }
        AppInfoModel modelInfo;
        ArrayList<AppInfoModel> modes = mLiteOrm.query(AppInfoModel.class);
        if (modes == null || modes.isEmpty()) {
            modelInfo = AppInfoModel.create();
            modelInfo.version = version;
            mLiteOrm.insert(modelInfo);
        } else {
            modelInfo = modes.get(0);
        }
        modelInfo.version = version;
        mLiteOrm.update(modelInfo);
    }


    /**
     * Does nothing if mLiteOrm is already set, so only the first construction, or one after
     * release, opens the database.
     */
    private void initDB() {
        Log.d(TAG, "initDB: ");
        if (context == null) {
            context = BrilevexApp.getContext();
        }
        if (mLiteOrm == null) {
            OrmConfig = new DataBaseConfig(context, Config.PATH_DA);
            OrmConfig.debugged = true; // open the log
            OrmConfig.dbVersion = Config.APP_VERSION_Code; // set database version
            OrmConfig.onUpdateListener = new SQLiteHelper.OnUpdateListener() {
                @Override
                public void onUpdate(SQLiteDatabase db, int oldVersion, int newverion) {
                    Log.d(TAG, "onUpdate: oldVersion =" + oldVersion + ",newVersion =" + newverion);
                    if (newverion > oldVersion) {
                        try {
                            db.delete("M1UserInfo", null, null);
                        } catch (Exception e) {
                            Log.e(TAG, "try to delete db exception  M1UserInfo Exception =" + e);
                            e.printStackTrace();
                        }
                        try {
                            db.delete("AtomUserInfo", null, null);
                        } catch (Exception e) {
                            Log.e(TAG, "try to delete db exception  AtomUserInfo Exception =" + e);
                            e.printStackTrace();
                        }
                        try {
                            db.delete("KyUserInfo", null, null);
                        } catch (Exception e) {
                            Log.e(TAG, "try to delete db exception  KyUserInfo Exception =" + e);
                            e.printStackTrace();
                        }
                        try {
                            db.delete("Atom2UserInfo", null, null);
                        } catch (Exception e) {
                            Log.e(TAG, "try to delete db exception  KyUserInfo Exception =" + e);
                            e.printStackTrace();
                        }
                    }
                }
            };
            try {
                mLiteOrm = LiteOrm.newCascadeInstance(OrmConfig);
                Log.e(TAG, "initDB: mLiteOrm 初始化完成");
            } catch (Exception e) {
                Log.e(TAG, "initDB: LiteOrm.newCascadeInstance(OrmConfig) =null e =" + e);
            }
        }
    }


    public static class Config {
        public static int APP_VERSION_Code;
        public static String PHONE_MODEL;
        public static String M1_PATH_VIDEO;
        public static String M1_PATH_PANORAMA_TAMP;
        private static String PATH_DA = FileUtil.getBrilevexFile() + "/brilevex.db";
        public static int displayWidth = 0;
        public static int displayHeight = 0;
        /**
         * Starts at -1 and is not assigned in this class.
         */
        public static int ORIENTATION = -1;
        public static String SYSTEM_LANGUAGE;


        /**
         * Common.context must already be set, because getSystemService is called on it and a null
         * context throws NullPointerException.
         */
        public static void initialize() {
            Log.d(TAG, "Config initialize: ");
            // Recomputed so the path follows FileUtil.getBrilevexFile() at initialize time, not at
            // class load.
            PATH_DA = FileUtil.getBrilevexFile() + "/brilevex.db";
            M1_PATH_VIDEO = FileUtil.getBrilevexFile() + "/";
            M1_PATH_PANORAMA_TAMP = FileUtil.getBrilevexFile() + "/panorama_tamp/";
            PHONE_MODEL = Build.MODEL;
            APP_VERSION_Code = AppUtils.getVersionCode(Common.context);

            SYSTEM_LANGUAGE = Locale.getDefault().getLanguage();
            // Depends on the two paths set just above; before that they are null, and new
            // File(null) throws.
            initFile();
            // Sets these counters in AppUtils and NetworkUtil back to zero on every initialize.
            AppUtils.checkNum = 0;
            AppUtils.checkKyNum = 0;
            NetworkUtil.downloadNum = 0;
            NetworkUtil.downKyloadNum = 0;
            //获取手机分辨率大小
            WindowManager wm = (WindowManager) Common.context.getSystemService(Context.WINDOW_SERVICE);
            // Pixel size of the default display, read once here and not updated elsewhere in this
            // class.
            displayWidth = wm.getDefaultDisplay().getWidth();
            displayHeight = wm.getDefaultDisplay().getHeight();
        }


        /**
         * mkdirs also creates missing parent directories and leaves existing directories as they
         * are.
         */
        public static void initFile() {
            Log.d(TAG, "initFile: ");
            File file = new File(M1_PATH_VIDEO);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(M1_PATH_PANORAMA_TAMP);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

}
