// Stands in for the pmm app's goods-to-material mapping service: pmm_matmapping {goods, material}
// in the store.
package kd.scm.pmm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmmMatMappingService {

    public void syncProdMaterialMapping(Map<Long, Long> goodsMaterialMap) {
        Map<Long, DynamicObject> mappings = new HashMap<>(goodsMaterialMap.size());
        for (DynamicObject mapping : BusinessDataServiceHelper.load("pmm_matmapping", "goods,material",
            new QFilter("goods", "in", new ArrayList<>(goodsMaterialMap.keySet())).toArray())) {
            mappings.put(mapping.getLong("goods"), mapping);
        }
        List<DynamicObject> changed = new ArrayList<>(goodsMaterialMap.size());
        goodsMaterialMap.forEach((goodsId, materialId) -> {
            DynamicObject mapping = mappings.get(goodsId);
            if (mapping == null) {
                mapping = BusinessDataServiceHelper.newDynamicObject("pmm_matmapping");
                mapping.set("goods", goodsId);
            }
            mapping.set("material", materialId);
            changed.add(mapping);
        });
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
