/*
 * Loads local DL order bills, pbd_order_dl, by primary key with their order id and state, without
 * saving anything.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * DL订单
 */
public class DlApiParser {

    public static DynamicObject[] getDlOrderByPks(Set<Long> pks) {
        return BusinessDataServiceHelper.load("pbd_order_dl", "id,orderid,state",
            new QFilter[] {new QFilter("id", "in", pks)});
    }
}
