/*
 * Order status codes with display names, "1" new, "2" confirmed and "0" cancelled, which
 * EmalStatusUtil maps platform statuses onto.
 */
package kd.scm.common.enums;

/**
 * 电商订单状态
 */
public enum JDOrderStatusEnum {

    CREATE("1", "新建"),
    CONFIRM("2", "确认"),
    CANCEL("0", "取消");

    private final String val;
    private final String name;

    JDOrderStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
