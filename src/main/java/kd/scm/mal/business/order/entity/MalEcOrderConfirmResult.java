/*
 * Collects error messages from confirming receipt; messages are appended with no separator, and an
 * empty string means none.
 */
package kd.scm.mal.business.order.entity;

/**
 * 商城订单确认收货结果
 */
public class MalEcOrderConfirmResult {

    private final StringBuilder errorMsg = new StringBuilder();

    public void addErrorMsg(String msg) {
        errorMsg.append(msg);
    }

    public String getErrorMsg() {
        return errorMsg.toString();
    }
}
