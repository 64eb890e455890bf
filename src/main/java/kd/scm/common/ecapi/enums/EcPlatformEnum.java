/*
 * Maps each e-commerce platform's stored code, a string from "1" to "9", to its display name, and
 * resolves a code back to its constant.
 */
package kd.scm.common.ecapi.enums;

/**
 * 电商平台
 */
public enum EcPlatformEnum {

    ECPLATFORM_SELF("1", "自营"),
    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_XY("4", "协议"),
    ECPLATFORM_JDPRO("5", "京东Pro"),
    ECPLATFORM_CG("6", "采购网"),
    ECPLATFORM_DL("7", "DL"),
    ECPLATFORM_XFS("8", "XFS"),
    ECPLATFORM_ZKH("9", "震坤行");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in order; a null or unknown code matches none and yields null, so
     * callers must check the result.
     */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
