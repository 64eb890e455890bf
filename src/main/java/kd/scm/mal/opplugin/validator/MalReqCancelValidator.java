/*
 * Reads only cfmstatus and rejects each request whose status is "E". Every other status passes.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 售后申请取消校验：已取消的申请不能再次取消
 */
public class MalReqCancelValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Ensures cfmstatus is loaded on the entities that validate reads.
        Set<String> set = super.preparePropertys();
        set.add("cfmstatus");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if ("E".equals(dataEntity.getDataEntity().getString("cfmstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("售后申请已取消，不能重复取消。",
                        "MalReqCancelValidator_0", "scm-mal-opplugin", new Object[0]));
            }
        }
    }
}
