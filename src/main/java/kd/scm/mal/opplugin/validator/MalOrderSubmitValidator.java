/*
 * Blocks submitting a mall order that has no receiving address or no demand department. Each
 * missing field adds its own message with the bill number, so one order can get two errors.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MalOrderSubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds billno, the receipt address id and deporg so that validate can read them from the
        // loaded entities.
        Set<String> set = super.preparePropertys();
        set.add("billno");
        set.add("receipt.address.id");
        set.add("deporg");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject malOrder = dataEntity.getDataEntity();
            String billno = malOrder.getString("billno");
            // An address id of 0 counts as no address.
            if (malOrder.getLong("receipt.address.id") == 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("订单{0}没有收货地址，不能提交。",
                        "MalOrderSubmitValidator_0", "scm-mal-opplugin", new Object[] {billno}));
            }
            // The deporg reference is read through its id; 0 counts as empty.
            if (malOrder.getLong("deporg_id") == 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("订单{0}没有需求部门，不能提交。",
                        "MalOrderSubmitValidator_1", "scm-mal-opplugin", new Object[] {billno}));
            }
        }
    }
}
