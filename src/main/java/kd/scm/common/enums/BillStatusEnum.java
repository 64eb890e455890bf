/*
 * Codes of bill statuses; AUDIT's "C" is what the order confirm service checks for.
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    SUBMIT("B"),
    AUDIT("C"),
    CANCELED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
