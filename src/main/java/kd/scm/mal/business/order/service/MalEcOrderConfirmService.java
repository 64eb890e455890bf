/*
 * Marks audited mall orders as received and reports the others. Orders are loaded by id; only
 * bills in AUDIT status get cfmstatus "C" and are saved together, while each other bill adds a
 * message naming its billno to the result, without stopping the rest.
 */
package kd.scm.mal.business.order.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.mal.business.order.entity.MalEcOrderConfirmResult;

/**
 * 商城订单确认收货
 */
public class MalEcOrderConfirmService {

    /** 确认状态：已收货 */
    private static final String CFMSTATUS_RECEIVED = "C";

    public MalEcOrderConfirmResult confirmReceived(List<Object> orderIds) {
        MalEcOrderConfirmResult result = new MalEcOrderConfirmResult();
        // Ids with no matching order are neither saved nor reported.
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", "id,billno,billstatus,cfmstatus",
                new QFilter[]{new QFilter("id", "in", orderIds)});
        List<DynamicObject> received = new ArrayList<>(malOrders.length);
        for (DynamicObject malOrder : malOrders) {
            if (BillStatusEnum.AUDIT.getVal().equals(malOrder.getString("billstatus"))) {
                malOrder.set("cfmstatus", CFMSTATUS_RECEIVED);
                received.add(malOrder);
            } else {
                result.addErrorMsg(ResManager.loadKDString("商城订单{0}未审核，不能确认收货。",
                        "MalEcOrderConfirmService_0", "scm-mal-business", malOrder.getString("billno")));
            }
        }
        // Saved once after the loop; when no order is audited, the array is empty.
        SaveServiceHelper.save(received.toArray(new DynamicObject[0]));
        return result;
    }
}
