/*
 * Handles an entity event on mall orders by row-terminating the pm_purorderbill entries linked
 * downstream from their entries in status "F". handleEvent unwraps the EntityEvent, turns its
 * business keys into order ids and calls writePmByMalOrder. writePmByMalOrder finds the matching
 * order entries, reads their BOTP link nodes, groups the directly linked target entry ids by
 * target bill, and runs the rowterminate operation on those rows. The event id is returned on
 * every path, and an operation failure is only logged.
 */
package kd.scm.mal.opplugin.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;

public class MalOrderCancelEventServicelPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(MalOrderCancelEventServicelPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("mal_order.cancel.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        // Events of any other type are acknowledged without doing any work.
        if (entityEvent == null) {
            logger.info("mal_order.cancel.executePlugin: evt == null");
            return evt.getEventId();
        }
        // When ApiConfigUtil.hasCQScmConfig() is false, the event is acknowledged without writing
        // anything.
        if (!ApiConfigUtil.hasCQScmConfig()) {
            return evt.getEventId();
        }
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        // Business keys are parsed as longs, so a non-numeric key throws NumberFormatException out
        // of the handler.
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        writePmByMalOrder(pkIds);
        return evt.getEventId();
    }

    private void writePmByMalOrder(List<Long> pkIds) {
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // The entry-status filter narrows the query to entries in status "F". The query returns
        // one row per such entry, so an order appears once for each of its matching entries.
        qFilter.and(new QFilter("entryentity.entrystatus", "=", "F"));
        String selectors = "billstatus,id,entryentity.id,entryentity.entrystatus";
        DynamicObjectCollection orders = QueryServiceHelper.query("mal_order", selectors, qFilter.toArray());
        Set<Long> allCancelIds = new HashSet<>(16);
        Set<Long> allCancelEntryIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            long id = order.getLong("id");
            long entryId = order.getLong("entryentity.id");
            allCancelIds.add(id);
            allCancelEntryIds.add(entryId);
        }
        OperateOption option = OperateOption.create();
        // loadLinkDownNodes receives this option with botp_track_only_dirt_link set to true.
        option.setVariableValue("botp_track_only_dirt_link", String.valueOf(true));
        // The bill ids and entry ids go in as two separate arrays built from the two sets.
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper
                .loadLinkDownNodes("mal_order", "entryentity", new ArrayList<>(allCancelIds).toArray(new Long[0]),
                        new ArrayList<>(allCancelEntryIds).toArray(new Long[0]), option);
        Map<Long, Set<Long>> partCancelMap = new HashMap<>(16);
        for (BFRowLinkDownNode bfRow : bfRowLinkDownNodes) {
            // Each target node key carries a downstream bill id and entry id. Grouping by bill
            // means a bill linked from several mall entries ends up with a single set of entry
            // ids.
            Map<BFRowId, BFRowLinkDownNode> tNodes = bfRow.getTNodes();
            for (Map.Entry<BFRowId, BFRowLinkDownNode> tNode : tNodes.entrySet()) {
                Long billId = tNode.getKey().getBillId();
                Set<Long> entryIds = new HashSet<>(16);
                // This get-or-create step keeps the entry ids already gathered for the bill
                // instead of replacing them.
                if (null != partCancelMap.get(billId)) {
                    entryIds = partCancelMap.get(billId);
                }
                entryIds.add(tNode.getKey().getEntryId());
                partCancelMap.put(billId, entryIds);
            }
        }
        // With no downstream rows, no operation runs.
        if (partCancelMap.size() > 0) {
            option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            for (Map.Entry<Long, Set<Long>> map : partCancelMap.entrySet()) {
                Set<Long> entryIds = map.getValue();
                for (Long entryId : entryIds) {
                    // One selected row is made per downstream entry, all under billentry. For
                    // example, bill 5 with entries 7 and 8 yields two rows.
                    ListSelectedRow listSelectedRow = new ListSelectedRow(map.getKey());
                    listSelectedRow.setEntryEntityKey("billentry");
                    listSelectedRow.setEntryPrimaryKeyValue(entryId);
                    listSelectedRows.add(listSelectedRow);
                }
            }
            String listSelectedRowsStr = SerializationUtils.toJsonString(listSelectedRows);
            // The selected rows travel as JSON in bos_listselectedrowcollection and tell
            // rowterminate which entries to act on, while the keys passed below name the bills.
            option.setVariableValue("bos_listselectedrowcollection", listSelectedRowsStr);
            OperationResult operationResult = OperationServiceHelper.executeOperate("rowterminate", "pm_purorderbill",
                    partCancelMap.keySet().toArray(), option);
            // A failed result is only logged, and the handler still returns the event id.
            if (!operationResult.isSuccess()) {
                logger.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
    }
}
