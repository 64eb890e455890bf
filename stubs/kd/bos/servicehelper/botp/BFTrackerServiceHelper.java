// Stand-in for the host platform's link tracker: finds stored target rows whose srcbillentryid points at the source rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {

    /**
     * entityNumber, entryKey, billIds and option are ignored in this stub; any stored row whose
     * srcbillentryid is in entryIds counts, unlike the platform, which follows its recorded links.
     */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        List<Long> sourceRows = Arrays.asList(entryIds);
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            for (DynamicObject bill : Store.all(entity)) {
                for (Object value : bill.getValues().values()) {
                    if (!(value instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        long src = row.getLong("srcbillentryid");
                        if (sourceRows.contains(src)) {
                            nodes.computeIfAbsent(src, k -> new BFRowLinkDownNode()).getTNodes()
                                .put(new BFRowId(bill.getLong("id"), row.getLong("id")), new BFRowLinkDownNode());
                        }
                    }
                }
            }
        }
        return new ArrayList<>(nodes.values());
    }
}
