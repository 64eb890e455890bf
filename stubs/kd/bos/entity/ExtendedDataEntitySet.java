// Stand-in for the host platform's set of converted bills by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    /**
     * Bills only; the platform also registers entry rows under their entry keys.
     */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            list.add(new ExtendedDataEntity(obj));
        }
        entities.put(type.getName(), list);
    }
}
