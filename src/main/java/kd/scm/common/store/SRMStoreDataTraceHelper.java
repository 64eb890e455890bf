/*
 * Saves the given data entities in one call, skipping the save when the array is null or empty.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    public static void updateStoreData(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        SaveServiceHelper.save(dataEntities);
    }
}
