/*
 * Reads the row limit once per validate call from pur_updateparamconfig and adds an error to each
 * bill whose entry rows exceed it. A missing or blank setting skips the check for the whole batch.
 */
package kd.scm.mal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An order may hold no more rows than the setting "orderrowlimit" allows; no setting, no limit.
 */
public class MalOrderRowLimitValidator extends AbstractValidator {

    @Override
    public void validate() {
        DynamicObject param = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue",
                new QFilter("paramkey", "=", "orderrowlimit").toArray());
        if (param == null || StringUtils.isBlank(param.getString("paramvalue"))) {
            return;
        }
        // Non-numeric text such as "10 rows" makes parseInt throw NumberFormatException, which
        // leaves validate before any bill is checked.
        int limit = Integer.parseInt(param.getString("paramvalue").trim());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            int rows = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").size();
            // Equal counts are allowed: a limit of 50 accepts 50 rows and rejects 51.
            if (rows > limit) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("订单行数{0}超过每单允许的最大行数{1}。",
                        "MalOrderRowLimitValidator_0", "scm-mal-opplugin", String.valueOf(rows), String.valueOf(limit)));
            }
        }
    }
}
