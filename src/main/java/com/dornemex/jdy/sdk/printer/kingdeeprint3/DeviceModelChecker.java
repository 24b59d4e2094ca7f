/*
 * Answers whether the running device is one of a set of models by comparing Build.MODEL, ignoring
 * case, with fixed names. Each model has a result field and a Checked flag. The first query sets
 * the flag and stores the comparison, and later queries return the stored value, so each name is
 * compared at most once per singleton. isAecrOrApos and isSpecialModel group the private checks,
 * and isAclas is public on its own. The K1/K2 fields are package-private so that PrinterDispatcher
 * can fill and read them with the same flag scheme.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint3;

import android.os.Build;

/**
 * 按 Build.MODEL 判断设备型号，判断结果缓存
 */
public final class DeviceModelChecker {
    /**
     * Result fields; each is meaningful only after its matching Checked flag is true, and reads
     * false before that.
     */
    private boolean aecrC10;
    private boolean aposA9;
    private boolean aposA8;
    private boolean aposA7;
    private boolean aecrC7;
    private boolean aecrC7Lite;
    private boolean aecrC9;
    private boolean aecrC5Lite;
    private boolean aecrC5Pro;
    private boolean s2;
    private boolean s2Cc;
    private boolean t1Host;
    private boolean t2;
    private boolean v2Pro;
    private boolean p2Pro;
    private boolean aclas;

    /**
     * Not private: PrinterDispatcher sets and reads these directly, using k1Checked and k2Checked
     * as their flags.
     */
    boolean k1Model;
    boolean k2Model;
    boolean k1Checked;
    boolean k2Checked;

    private boolean aecrC10Checked;
    private boolean aposA9Checked;
    private boolean aposA8Checked;
    private boolean aposA7Checked;
    private boolean aecrC7Checked;
    private boolean aecrC7LiteChecked;
    private boolean aecrC9Checked;
    private boolean aecrC5LiteChecked;
    private boolean aecrC5ProChecked;
    private boolean s2Checked;
    private boolean s2CcChecked;
    private boolean t1HostChecked;
    private boolean t2Checked;
    private boolean v2ProChecked;
    private boolean p2ProChecked;
    private boolean aclasChecked;

    /**
     * Private, so getInstance is the only way to obtain the shared cache.
     */
    private DeviceModelChecker() {}

    private static DeviceModelChecker instance;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized DeviceModelChecker getInstance() {
        if(instance == null) {
            instance = new DeviceModelChecker();
        }

        return instance;
    }

    /**
     * The || chain stops at the first match, so models after it are not compared and their flags
     * stay unset.
     */
    public final boolean isAecrOrApos() {
        return isAecrC10() || isAposA8() || isAposA9() || isAposA7() || isAecrC7() || isAecrC7Lite() || isAecrC9() || isAecrC5Lite() || isAecrC5Pro();
    }

    /**
     * This pattern is shared by every isX method: the flag is set before the comparison, and the
     * stored result is returned on every call.
     */
    private boolean isAecrC10() {
        if(!aecrC10Checked) {
            aecrC10Checked = true;
            aecrC10 = "AECR C10".equalsIgnoreCase(Build.MODEL);
        }
        return aecrC10;
    }

    private boolean isAecrC7() {
        if(!aecrC7Checked) {
            aecrC7Checked = true;
            aecrC7 = "AECR C7".equalsIgnoreCase(Build.MODEL);
        }
        return aecrC7;
    }

    private boolean isAposA8() {
        if(!aposA8Checked) {
            aposA8Checked = true;
            aposA8 = "APOS A8".equalsIgnoreCase(Build.MODEL);
        }
        return aposA8;
    }

    private boolean isAposA9() {
        if(!aposA9Checked) {
            aposA9Checked = true;
            aposA9 = "APOS A9".equalsIgnoreCase(Build.MODEL);
        }
        return aposA9;
    }

    private boolean isAposA7() {
        if(!aposA7Checked) {
            aposA7Checked = true;
            aposA7 = "APOS A7".equalsIgnoreCase(Build.MODEL);
        }
        return aposA7;
    }

    private boolean isAecrC7Lite() {
        if(!aecrC7LiteChecked) {
            aecrC7LiteChecked = true;
            aecrC7Lite = "AECR C7 LITE".equalsIgnoreCase(Build.MODEL);
        }
        return aecrC7Lite;
    }

    private boolean isAecrC9() {
        if(!aecrC9Checked) {
            aecrC9Checked = true;
            aecrC9 = "AECR C9".equalsIgnoreCase(Build.MODEL);
        }
        return aecrC9;
    }

    private boolean isAecrC5Lite() {
        if(!aecrC5LiteChecked) {
            aecrC5LiteChecked = true;
            aecrC5Lite = "AECR C5 LITE".equalsIgnoreCase(Build.MODEL);
        }
        return aecrC5Lite;
    }

    private boolean isAecrC5Pro() {
        if(!aecrC5ProChecked) {
            aecrC5ProChecked = true;
            // Only case is ignored, so the underscore must match exactly: "aecr_c5 pro" matches,
            // while "AECR C5 PRO" does not.
            aecrC5Pro = "AECR_C5 PRO".equalsIgnoreCase(Build.MODEL);
        }
        return aecrC5Pro;
    }

    private boolean isS2() {
        if(!s2Checked) {
            s2Checked = true;
            s2 = "S2".equalsIgnoreCase(Build.MODEL);
        }
        return s2;
    }

    private boolean isS2Cc() {
        if(!s2CcChecked) {
            s2CcChecked = true;
            s2Cc = "S2_CC".equalsIgnoreCase(Build.MODEL);
        }
        return s2Cc;
    }

    private boolean isT1Host() {
        if(!t1HostChecked) {
            t1HostChecked = true;
            t1Host = "t1host".equalsIgnoreCase(Build.MODEL);
        }
        return t1Host;
    }

    private boolean isT2() {
        if(!t2Checked) {
            t2Checked = true;
            t2 = "T2".equalsIgnoreCase(Build.MODEL);
        }
        return t2;
    }

    private boolean isV2Pro() {
        if(!v2ProChecked) {
            v2ProChecked = true;
            v2Pro = "V2_PRO".equalsIgnoreCase(Build.MODEL);
        }
        return v2Pro;
    }

    private boolean isP2Pro() {
        if(!p2ProChecked) {
            p2ProChecked = true;
            p2Pro = "P2_PRO".equalsIgnoreCase(Build.MODEL);
        }
        return p2Pro;
    }

    /**
     * Static, so it fetches the singleton for each check; it is true only for these six names.
     */
    public static boolean isSpecialModel() {
        return getInstance().isS2() || getInstance().isS2Cc() || getInstance().isT1Host() || getInstance().isT2() || getInstance().isV2Pro() || getInstance().isP2Pro();
    }

    public final boolean isAclas() {
        if(!aclasChecked) {
            aclasChecked = true;
            aclas = "aclas".equalsIgnoreCase(Build.MODEL);
        }
        return aclas;
    }
}
