/*
 * Central constants for the app: server endpoints that take a cmd query parameter, static help and
 * guide pages, numeric product IDs kept as strings, Bluetooth device-name prefixes, and local
 * firmware paths under the app folder. The class has no methods, and callers only read its fields.
 * Several values overlap, so comparisons against them need care.
 */
package com.brilevex.common.utils;

/**
 * Shared constants. The file-system paths below are built from FileUtil.getBrilevexFile() once, when
 * this class is first loaded, and do not follow later changes to that location.
 */
public class UrlUtils {
    public final static String FOLDER_PREFIX = "Brilevex";
    public final static String PATH_PREFIX = "brilevex";
    public final static String M1_FIRMWARE_STORE_ADDRESS = FileUtil.getBrilevexFile() + "/fireware/sp_firmware.bin";
    /**
     * Every other Bluetooth prefix here begins with this one, so a startsWith test against it
     * matches all device families. To tell the families apart, a name must be checked against the
     * longer prefixes first.
     */
    public final static String M1_BLUETOOTHH_PREFIX = "SP:";
    public final static String CHECK_LATEST_APP_VERSION = "https://service.vendor.example/app/user/auth.do?cmd=queryappversion";
    public final static String QUERY_ROM_VERSION = "https://service.vendor.example/app/user/auth.do?cmd=queryromversion";
    public final static String M1_QUICK_START = "https://service.vendor.example/app/static/quickstart.html";
    public final static String M1_PRIVACY = "https://service.vendor.example/app/static/privacy.html";
    public final static String APP_PRODUCT_ID = "96";
    public final static String M1_PRODUCT_ID = "8";
    public final static String ATOM_PRODUCT_ID = "28";
    /**
     * Has the same value, 9, as KY_M_PRODUCT_ID, so comparing against either gives the same
     * answer.
     */
    public final static String KY_PRODUCT_ID = "9";
    public final static String KYLIN_BLUETOOTHH_PREFIX = "SP:ky";
    /**
     * This is also a prefix of ATOM2_BLUETOOTHH_PREFIX, so a name beginning SP:ATOM2 matches both.
     * Check the ATOM2 prefix first.
     */
    public final static String ATOM_BLUETOOTHH_PREFIX = "SP:ATOM";
    public final static String ATOM_HELP = "https://service.vendor.example/app/static/help.html";
    /**
     * Ends with a slash, unlike Atom2_FirmWareDir, so a file name can be appended to it directly.
     * ATOM_FIRMWARE_STORE_ADDRESS lies inside this directory.
     */
    public final static String ATOM_FILEABSOLUTEPATH = FileUtil.getBrilevexFile()+"/m2/";
    public final static String ATOM_FIRMWARE_STORE_ADDRESS = FileUtil.getBrilevexFile() + "/m2/sp_firmware.zip";
    public final static String KY_FIRMWARE_STORE_ADDRESS = FileUtil.getBrilevexFile() + "/kylin/sp_firmware.zip";
    public static final String ATOM_QUICK_START = "https://service.vendor.example/app/static/atomguide.html";
    public final static String KY_GUIDE = "https://service.vendor.example/app/static/kylinguide.html";
    public final static String KY_FILEABSOLUTEPATH = FileUtil.getBrilevexFile()+"/kylin/";
    public final static String ATOM_FIREWARE_NAME = "ATOM/";
    public final static String KYLINPRO_BLUETOOTHH_PREFIX = "SP:kp";
    /**
     * Holds only the opening anchor, with a leading space and the same address as
     * ATOM_QUICK_START. The link text and the closing anchor have to be appended.
     */
    public final static String ATOM_ATOMGUIDE_1 =  " <a href=\"https://service.vendor.example/app/static/atomguide.html\">";
    public final static String KY_M_PRODUCT_ID = "9";
    public final static String KY_PRO_PRODUCT_ID = "99";
    public final static String KY_A_PRODUCT_ID = "8998";
    public final static String KY_B_PRODUCT_ID = "8999";
    public final static String ATOM_QUERYMESSAGE = "https://service.vendor.example/app/user/auth.do?cmd=querymessage";
    public final static String ATOM_QUERYROM_CURRENT_TIME = "https://service.vendor.example/app/user/auth.do?cmd=querytime";

    public final static String ATOM2_BLUETOOTHH_PREFIX = "SP:ATOM2";
    public final static String ATOM2_PRODUCT_ID = "29";
    public final static String ATOM2_QUICK_START = "https://service.vendor.example/app/static/atom2guide.html";
    /**
     * Has no trailing slash, so a separator is needed before a file name is appended.
     * Atom2_FIRMWARELOCAL_ADDRESS sits inside this directory.
     */
    public final static String Atom2_FirmWareDir = FileUtil.getBrilevexFile()+"/atom2";
    public final static String Atom2_FIRMWARELOCAL_ADDRESS=FileUtil.getBrilevexFile() + "/atom2/firmware.bin";
    public final static String ATOM2_WIDECAMERA_INFO = "https://service.vendor.example/app/user/auth.do?cmd=queryphoneparam";
}
