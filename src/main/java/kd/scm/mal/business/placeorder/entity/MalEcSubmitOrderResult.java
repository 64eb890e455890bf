/*
 * Holds what a platform returned for a placed order: its order id, three state values and a price
 * list per sku.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A platform's answer to an order placed on it: its order id and states, and each sku's price.
 */
public class MalEcSubmitOrderResult {

    private String ecOrderId;
    private String state;
    private String orderState;
    private String submitState;
    /**
     * The list starts empty and is filled after construction through the getter, which hands out
     * this live list; submitEcOrder adds one entry per sku in the platform's answer.
     */
    private final List<MalEcSubmitOrderResultSku> malEcSubmitOrderResultSkuList = new ArrayList<>();

    public MalEcSubmitOrderResult(String ecOrderId, String state, String orderState, String submitState) {
        this.ecOrderId = ecOrderId;
        this.state = state;
        this.orderState = orderState;
        this.submitState = submitState;
    }

    public String getEcOrderId() {
        return ecOrderId;
    }

    public String getState() {
        return state;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getSubmitState() {
        return submitState;
    }

    public List<MalEcSubmitOrderResultSku> getMalEcSubmitOrderResultSkuList() {
        return malEcSubmitOrderResultSkuList;
    }
}
