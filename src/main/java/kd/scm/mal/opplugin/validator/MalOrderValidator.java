/*
 * Rejects operations on mall orders whose linked platform order bill has a parent. For each bill,
 * isChildOrder queries pbd_jdorder only when the order is on JD or JD Pro and has a linked bill,
 * and treats a non-zero parent as a child. One query runs per qualifying bill.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 子订单不可操作: a JD or JD Pro order whose platform order bill (ecorderid) has a parent bill.
 */
public class MalOrderValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("billno");
        set.add("platform");
        set.add("ecorderid");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject malOrder = dataEntity.getDataEntity();
            if (isChildOrder(malOrder)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("订单{0}是子订单，不可操作。",
                        "MalOrderValidator_0", "scm-mal-opplugin", new Object[] {malOrder.getString("billno")}));
            }
        }
    }

    private boolean isChildOrder(DynamicObject malOrder) {
        String platform = malOrder.getString("platform");
        long ecOrderId = malOrder.getLong("ecorderid_id");
        // Orders on other platforms, or with no linked bill, return false without a query.
        if (ecOrderId == 0L || !(EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform))) {
            return false;
        }
        DynamicObject ecOrder = QueryServiceHelper.queryOne("pbd_jdorder", "parent",
                new QFilter[] {new QFilter("id", "=", ecOrderId)});
        // A linked bill that the query cannot find counts as not a child.
        return ecOrder != null && ecOrder.getLong("parent") != 0L;
    }
}
