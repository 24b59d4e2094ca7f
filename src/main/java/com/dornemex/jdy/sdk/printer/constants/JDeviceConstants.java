package com.dornemex.jdy.sdk.printer.constants;

/**
 * 设备型号常量
 */

public final class JDeviceConstants {

    /**
     * sunmi 设备
     */
    public interface SunmiType {

        /**
         * 商米d2
         */
        String MODEL_SUNMI_D2 = "D2_d";

        /**
         * 商米d2 s
         */
        String MODEL_SUNMI_D2S = "D2s";

        /**
         * 商米d2 alipay版本
         */
        String MODEL_SUNMI_D2_ALIPAY = "D2_LITE-Alipay";

        /**
         * 商米k1
         */
        String MODEL_SUNMI_K1 = "K1";

        /**
         * 商米k2
         */
        String MODEL_SUNMI_K2 = "K2";

        /**
         * 商米p2-pro
         */
        String MODEL_SUNMI_P2_PRO = "P2_PRO";

        /**
         * 商米s2
         */
        String MODEL_SUNMI_S2 = "S2";

        /**
         * 商米s2cc
         */
        String MODEL_SUNMI_S2CC = "S2_CC";

        /**
         * 商米t1
         */
        String MODEL_SUNMI_T1 = "t1host";

        /**
         * 商米t2
         */
        String MODEL_SUNMI_T2 = "T2";

        /**
         * 商米v2-pro
         */
        String MODEL_SUNMI_V2_PRO = "V2_PRO";
    }

    /**
     * 立迪 设备
     */
    public interface LandiType {

        /**
         * 立迪 AECR C10
         */
        String MODEL_AECR_C10 = "AECR C10";

        /**
         * 立迪 AECR C5 LITE
         */
        String MODEL_AECR_C5_LITE = "AECR C5 LITE";

        /**
         * 立迪 AECR C5 PRO
         */
        String MODEL_AECR_C5_PRO = "AECR_C5 PRO";

        /**
         * 立迪 AECR C7
         */
        String MODEL_AECR_C7 = "AECR C7";

        /**
         * 立迪 AECR C7 LITE
         */
        String MODEL_AECR_C7_LITE = "AECR C7 LITE";

        /**
         * 立迪 AECR C9
         */
        String MODEL_AECR_C9 = "AECR C9";

        /**
         * 立迪 APOS A7
         */
        String MODEL_APOS_A7 = "APOS A7";

        /**
         * 立迪 APOS A8
         */
        String MODEL_APOS_A8 = "APOS A8";

        /**
         * 立迪 APOS A9
         */
        String MODEL_APOS_A9 = "APOS A9";

        /**
         * 立迪 P950
         */
        String MODEL_P950 = "P950";

        /**
         * 立迪 P960
         */
        String MODEL_P960 = "P960";

        /**
         * 立迪 P990
         */
        String MODEL_P990 = "P990";

        /**
         * 立迪 P990V2
         */
        String MODEL_P990V2 = "P990V2";

        /**
         * 立迪 W280P
         */
        String MODEL_W280P = "W280P";

        /**
         * 立迪 W280PV2
         */
        String MODEL_W280PV2 = "W280PV2";

        /**
         * 立迪 W280PV3
         */
        String MODEL_W280PV3 = "W280PV3";
    }

    /**
     * 其他 设备
     */
    public interface OtherType {

        /**
         * AK156
         */
        String MODEL_AK156 = "hdx066";

        /**
         * aclas
         */
        String MODEL_ACLAS = "aclas";
    }

}
