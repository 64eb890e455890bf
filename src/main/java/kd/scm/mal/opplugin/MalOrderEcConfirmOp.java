/*
 * Refreshes cached external-platform order states and then confirms receipt for mall orders, after
 * the operation's transaction. onPreparePropertys makes sure the fields the confirm step reads are
 * loaded. afterExecuteOperationTransaction gathers the primary keys, re-queries the audited
 * non-SELF orders and groups their rows by platform value. It hands each group to its per-platform
 * update method and only then calls MalEcOrderConfirmService.confirmReceived. Each update method
 * asks a platform API for current states and writes them to that platform's order records. A
 * non-blank error message from the confirm service is raised as a KDBizException.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.apiconnector.api.parser.CgApiParser;
import kd.scm.common.helper.apiconnector.api.parser.DlApiParser;
import kd.scm.common.helper.apiconnector.api.parser.JdApiParser;
import kd.scm.common.helper.apiconnector.api.parser.SnApiParser;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.entity.MalEcOrderConfirmResult;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;

/**
 * 商城订单收货
 */
public class MalOrderEcConfirmOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalOrderEcConfirmOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added to the event's own list are loaded onto the data entities the operation
        // passes on, so adding here widens what is loaded.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("jdorderstatus");
        filds.add("jdorderid");
        filds.add("platform");
        filds.add("billno");
        filds.add("billstatus");
        filds.add("entryentity.erpbillnumber");
        filds.add("entryentity.erpbillstatus");
        filds.add("entryentity.erplogstatus");
        filds.add("asyncstatus");
        filds.add("entryentity.erpsourceentryid");
        filds.add("entryentity.qty");

        // ecorderid and orderstatus are loaded only when MalOrderUtil.getDefaultMalVersion()
        // returns true.
        if (MalOrderUtil.getDefaultMalVersion()) {
            filds.add("ecorderid");
            filds.add("orderstatus");
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        log.info("电商确认收货并更新电商状态");
        // Sized to the entity count; holds one primary key per selected order, in entity order.
        List<Object> malOrderIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            malOrderIds.add(dynamicObject.getPkValue());
        }

        // Runs before confirmReceived so the per-platform order records hold the latest remote
        // state when receipt is confirmed; it re-queries by key rather than reading the in-memory
        // entities.
        updateEcStatus(malOrderIds.toArray());

        //订单确认收货
        MalEcOrderConfirmResult malEcOrderConfirmResult =
                MalBusinessFactory.serviceOf(MalEcOrderConfirmService.class)
                        .confirmReceived(malOrderIds);
        // Only a non-blank error message fails the operation; a blank or whitespace-only message
        // counts as success.
        if (StringUtils.isNotBlank(malEcOrderConfirmResult.getErrorMsg())) {
            throw new KDBizException(malEcOrderConfirmResult.getErrorMsg());
        }
    }

    private void updateEcStatus(Object[] ids) {
        // Maps platform value to that platform's rows; it is empty when no selected order is
        // audited or all are on the SELF platform, and then no remote call is made.
        Map<String, DynamicObjectCollection> malOrdersMap = querySelectedMalOrderByPks(ids);
        if (malOrdersMap.isEmpty()) {
            return;
        }
        // 查询京东订单
        updateJdStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_JD.getVal()), EcPlatformEnum.ECPLATFORM_JD.getVal());
        updateJdStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()), EcPlatformEnum.ECPLATFORM_JDPRO.getVal());
        // 查询苏宁订单
        updateSnStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_SUNING.getVal()));
        // 查询协议订单
        updateXyStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_XY.getVal()));
        //查询采购网订单
        updateCgStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_CG.getVal()));
        //DL平台订单
        updateDlStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_DL.getVal()));
        // XFS平台订单
        updateXfsStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_XFS.getVal()));
        //震坤行订单
        updateZkhStatus(malOrdersMap.get(EcPlatformEnum.ECPLATFORM_ZKH.getVal()));
    }

    /**
     * 更新震坤行订单状态
     */
    private void updateZkhStatus(DynamicObjectCollection malOrders) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }
        //Key:订单号,Value:订单状态
        Map<String, String> orderIdStateMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            // "order" is the entry-level alias from the query, so an order with several entries
            // contributes one row, and one remote call, per entry; a repeated id just overwrites
            // the same map key.
            String ecOrderPkId = malOrder.getString("order");
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_ZKH.getVal(), ecOrderPkId);
            // The detail response is a map keyed by platform value; only payloads carrying a
            // non-null state are kept, stored as text.
            Map<String, Object> data = (Map<String, Object>) EcGroupApiUtil.getEcOrderDetail(pOrderId
                    , EcPlatformEnum.ECPLATFORM_ZKH.getVal()).get(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(pOrderId, String.valueOf(data.get("state")));
            }
        }
        // Loads only the local records whose orderid got a state back and sets just their state
        // field before saving them in one call. Example: rows for ids A and B where only A returns
        // a state give a filter on {A}, so B's record is left untouched.
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        //获取订单信息，并做更新
        DynamicObject[] zkhOrders = BusinessDataServiceHelper
                .load("pbd_order_zkh", "id,orderid,orderstate,submitstate,state", new QFilter[]{filter});
        for (DynamicObject zkhOrder : zkhOrders) {
            String orderId = zkhOrder.getString("orderid");
            zkhOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(zkhOrders);

    }

    /**
     * 更新XFS平台订单状态
     */
    private void updateXfsStatus(DynamicObjectCollection malOrders) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }
        //Key:订单号,Value:订单状态
        Map<String, String> orderIdStateMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            String ecOrderPkId = malOrder.getString("order");
            // Same flow as updateZkhStatus, but against ECPLATFORM_XFS and pbd_order_xfs, with the
            // key taken from the entry-level "order" alias.
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_XFS.getVal(), ecOrderPkId);
            Map<String, Object> data = (Map<String, Object>) EcGroupApiUtil.getEcOrderDetail(pOrderId
                    , EcPlatformEnum.ECPLATFORM_XFS.getVal()).get(EcPlatformEnum.ECPLATFORM_XFS.getVal());
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(pOrderId, String.valueOf(data.get("state")));
            }
        }
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        //获取订单信息，并做更新
        DynamicObject[] xfsOrders = BusinessDataServiceHelper
                .load("pbd_order_xfs", "id,orderid,orderstate,submitstate,state", new QFilter[]{filter});
        for (DynamicObject xfsOrder : xfsOrders) {
            String orderId = xfsOrder.getString("orderid");
            xfsOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(xfsOrders);
    }

    /**
     * 更新京东订单状态
     */
    private void updateJdStatus(DynamicObjectCollection malOrders, String source) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }

        //Key:订单状态,Value:订单编号
        Map<String, Set<String>> stateOrderIdSetMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            String orderPk = malOrder.getString("order");
            // Rows with a blank entry order or the value "0" are skipped, so entries without a
            // linked order cause no remote call.
            if (StringUtils.isNotBlank(orderPk) && !"0".equals(orderPk)) {
                // The entry order pk becomes a sub-order id, which serves both as the API argument
                // and as the id stored in the state groups.
                String orderId = MalNewOrderUtils.getSubOrderId(source, orderPk);
                Map<String, Object> data = EcApiUtil.JdChildOrder(orderId, source);
                // Only a response whose success value reads "true", ignoring case, is used; any
                // other response drops that row without notice.
                if (null != data && null != data.get("success") && data.get("success").toString().equalsIgnoreCase("true")) {
                    Map<String, Object> detail = (Map<String, Object>) data.get("result");
                    if (null != detail && null != detail.get("state")) {
                        String state = detail.get("state").toString();
                        // Groups ids by state so updateJdOrderStatus runs once per distinct state.
                        // Example: sub-orders S1 and S2 in state A and S3 in state B give
                        // {A=[S1,S2], B=[S3]} and two calls.
                        Set<String> orderIdSet = stateOrderIdSetMap.get(detail.get("state").toString());
                        if (orderIdSet == null) {
                            orderIdSet = new HashSet<>(malOrders.size());
                        }
                        orderIdSet.add(orderId);
                        stateOrderIdSetMap.put(state, orderIdSet);
                    }
                }
            }
        }
        log.info("@@updateJdStatus.stateOrderIdSetMap:" + stateOrderIdSetMap);
        //获取订单信息，并做更新
        stateOrderIdSetMap.forEach((state, orderIdSet) ->
                JdApiParser.updateJdOrderStatus("jdstate", orderIdSet, state)
        );
    }

    /**
     * 更新苏宁订单状态
     */
    private void updateSnStatus(DynamicObjectCollection malOrders) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }
        for (DynamicObject malOrder : malOrders) {
            // Reads the header alias pOrder (ecorderid) rather than the entry order, yet loops
            // over entry rows, so an order with several entries is fetched and written once per
            // entry.
            String pOrderPkId = malOrder.getString("pOrder");
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), pOrderPkId);
            Map<String, String> orderIdStatusMap = EcApiUtil.getSnOrderStatusMap(pOrderId);
            // Unlike most other platforms here, each status map is written as soon as it is
            // fetched rather than after the loop.
            SnApiParser.updateSnOrderStatus(orderIdStatusMap);
        }
    }

    /**
     * 更新协议订单状态
     */
    private void updateXyStatus(DynamicObjectCollection malOrders) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }
        //Key:订单号,Value:订单状态
        Map<String, String> orderIdStateMap = new HashMap<>(malOrders.size() * 2);
        Map<String, String> orderIdSubmitStateMap = new HashMap<>(malOrders.size() * 2);
        Map<String, String> orderIdOrderStateMap = new HashMap<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            String pOrderPkId = malOrder.getString("pOrder");
            String pOrderId = MalNewOrderUtils.getOrderId(EcPlatformEnum.ECPLATFORM_XY.getVal(), pOrderPkId);
            Map<String, Object> data = EcApiUtil.getXyOrderDetail(pOrderId);
            if (null != data && null != data.get("state")) {
                orderIdStateMap.put(pOrderId, String.valueOf(data.get("state")));
                orderIdOrderStateMap.put(pOrderId, String.valueOf(data.get("orderState")));
                orderIdSubmitStateMap.put(pOrderId, String.valueOf(data.get("submitState")));
            }
        }
        QFilter filter = new QFilter("orderid", "in", orderIdStateMap.keySet());
        //获取订单信息，并做更新
        DynamicObject[] xyOrders = BusinessDataServiceHelper.load("pbd_order_xy", "id,orderid,orderstate,submitstate,state", new QFilter[]{filter});
        // Each loaded record takes submitstate, orderstate and state from the maps under its
        // orderid, then all records are saved in one call.
        for (DynamicObject xyOrder : xyOrders) {
            String orderId = xyOrder.getString("orderid");
            xyOrder.set("submitstate", orderIdSubmitStateMap.get(orderId));
            xyOrder.set("orderstate", orderIdOrderStateMap.get(orderId));
            xyOrder.set("state", orderIdStateMap.get(orderId));
        }
        SaveServiceHelper.save(xyOrders);
    }

    private void updateDlStatus(DynamicObjectCollection malOrders) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }
        // Collects distinct header pks; the entry rows of one order collapse to one key here, so
        // each order is looked up once.
        Set<Long> pOrderPkSet = new HashSet<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            pOrderPkSet.add(malOrder.getLong("pOrder"));
        }
        //获取订单信息，依次获取订单的状态
        DynamicObject[] dlDyos = DlApiParser.getDlOrderByPks(pOrderPkSet);
        for (DynamicObject dyo : dlDyos) {
            String orderId = dyo.getString("orderid");
            // The status response nests two levels, first by platform value and then by orderid;
            // state is written only when both levels yield a value, yet every loaded record is
            // saved.
            Map<String, Object> orderIdStatusMap = (Map<String, Object>) EcGroupApiUtil.getEcOrderStatusMap(orderId, EcPlatformEnum.ECPLATFORM_DL.getVal()).get(EcPlatformEnum.ECPLATFORM_DL.getVal());
            if (null != orderIdStatusMap && null != orderIdStatusMap.get(orderId)) {
                dyo.set("state", String.valueOf(orderIdStatusMap.get(orderId)));
            }
        }
        SaveServiceHelper.save(dlDyos);
    }

    /**
     * 采购网订单状态更新到商城订单
     */
    private void updateCgStatus(DynamicObjectCollection malOrders) {
        if (null == malOrders || malOrders.isEmpty()) {
            return;
        }

        // Collects distinct header pks, then maps them to porderid values through pbd_order_cg.
        Set<Long> pOrderPkSet = new HashSet<>(malOrders.size() * 2);
        for (DynamicObject malOrder : malOrders) {
            pOrderPkSet.add(malOrder.getLong("pOrder"));
        }
        DynamicObjectCollection cgOrders = QueryServiceHelper.query("pbd_order_cg", "porderid", new QFilter[]{
                new QFilter("id", "in", pOrderPkSet)});
        Set<String> pOrderSet = new HashSet<>(malOrders.size() * 2);
        for (DynamicObject cgOrder : cgOrders) {
            pOrderSet.add(cgOrder.getString("porderid"));
        }

        // One batched remote call covers all collected ids, and its result goes whole to
        // CgApiParser.updateCgOrderState.
        Map<String, String> orderIdStateMap = EcApiUtil.batchGetCgOrderStatusMap(pOrderSet);
        CgApiParser.updateCgOrderState(orderIdStateMap);
    }

    /**
     * 根据订单pk查询商城订单
     */
    private Map<String, DynamicObjectCollection> querySelectedMalOrderByPks(Object[] ids) {
        // Keeps only the given pks that are audited and not on the SELF platform.
        QFilter filter = new QFilter("id", "in", ids)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getVal())
                .and("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        return querySelectMalOrderByFilter(filter);
    }

    /**
     * 根据外部筛选条件查询符合条件的商城订单
     */
    private Map<String, DynamicObjectCollection> querySelectMalOrderByFilter(QFilter filter) {
        Map<String, DynamicObjectCollection> res = new HashMap<>(16);
        QFilter[] filters = new QFilter[]{filter};
        // Selecting an entry field returns one row per entry, and the aliases pOrder and order are
        // the names the update methods read. Example: an audited order with three entries on one
        // platform adds three rows to that platform's collection.
        String selectProperties = "id,billno,platform,ecorderid pOrder,entryentity.order order";
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", selectProperties, filters);
        for (DynamicObject malOrder : malOrders) {
            String platform = malOrder.getString("platform");
            // Repeats the SELF exclusion of the query filter, so rows from any other filter are
            // grouped the same way.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malOrder.getString("platform"))) {
                DynamicObjectCollection col = res.get(platform);
                // Collections are created lazily per platform value and put back into the map
                // after each add.
                if (col == null) {
                    col = new DynamicObjectCollection();
                }
                col.add(malOrder);
                res.put(platform, col);
            }
        }
        return res;
    }
}
