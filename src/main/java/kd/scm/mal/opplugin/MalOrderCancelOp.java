/*
 * Cancels mall orders, in whole or by selected rows, then records the result on the order, its
 * entry rows and the linked records. beginOperationTransaction snapshots which rows were already
 * cancelled and sends each order down a self-platform or e-commerce path. The self-platform path
 * releases stock, updates purchase orders and sets row, header and ERP statuses. The e-commerce
 * path also calls the platform's cancel API and marks the platform order records cancelled. After
 * the transaction, afterExecuteOperationTransaction uses the snapshot to give the cancelled
 * quantities back to mall plans as negative amounts, then ends any running workflow on each order.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.opplugin.validator.MalOrderValidator;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

import net.sf.json.JSONObject;

/**
 * Operation plugin whose hooks share one piece of state, cancelEntryIdMap.
 * beginOperationTransaction fills it, and afterExecuteOperationTransaction reads it, so the second
 * hook depends on the first having run for the same data entities.
 */
public class MalOrderCancelOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalOrderCancelOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field added here is read later through getString, getLong or getBigDecimal on the
        // loaded entities. A field left off this list would not be loaded for the operation, so
        // the reads below would see empty values.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("jdorderstatus");
        filds.add("jdorderid");
        filds.add("platform");
        filds.add("billno");
        filds.add("billstatus");
        filds.add("auditdate");
        filds.add("entryentity.erpbillnumber");
        filds.add("entryentity.erpbillstatus");
        filds.add("entryentity.erplogstatus");
        filds.add("entryentity.goods");
        filds.add("entryentity.order");
        filds.add("asyncstatus");
        filds.add("entryentity.erpsourceentryid");
        filds.add("entryentity.qty");
        filds.add("entryentity.entrystatus");
        // ecorderid and orderstatus are only read on the default-version paths, such as
        // handleEcOrder and isPartCancelOrder, so they are only requested when that version is on.
        if (MalOrderUtil.getDefaultMalVersion()) {
            filds.add("ecorderid");
            filds.add("orderstatus");
        }
    }

    // 将电商平台订单状态置为取消
    protected void setEcOrderStatus(String source, String ecOrderId) {
        // 暂存单据
        DynamicObject[] dyos = null;

        // Platforms other than ECPLATFORM_JD and ECPLATFORM_JDPRO keep their order in the entity
        // named by MalNewOrderUtils.getPlatformId, keyed by a numeric id. ecOrderId must therefore
        // parse as a long here, or Long.parseLong throws.
        if (!source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                && !EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {
            // 非京东电商
            QFilter filter = new QFilter("id", "=", Long.parseLong(ecOrderId));
            String orderMark = MalNewOrderUtils.getPlatformId(source);
            dyos = BusinessDataServiceHelper.load(orderMark, "orderid,orderstate,state", new QFilter[] {filter});
            // Each platform gets its own cancelled value. An ECPLATFORM_XFS order matches two of
            // these checks, so it gets both orderstate "0" and state "90". A platform that matches
            // none of the checks is loaded and saved with no change.
            for (DynamicObject bill : dyos) {
                if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
                    bill.set("orderstate", "5");
                }
                if (EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)
                        || EcPlatformEnum.ECPLATFORM_CG.getVal().equalsIgnoreCase(source)
                        || EcPlatformEnum.ECPLATFORM_DL.getVal().equalsIgnoreCase(source)
                        || EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)
                        || EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(source)) {
                    bill.set("orderstate", "0");
                }
                if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)) {
                    bill.set("state", "90");
                }
            }
        } else {
            // 京东
            QFilter filter =
                    MalOrderUtil.getDefaultMalVersion() ? new QFilter("id", "=", Long.parseLong(ecOrderId))
                            : new QFilter("number", "=", ecOrderId);
            dyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,jdorderstate", new QFilter[] {filter});
            if (null != dyos) {
                for (DynamicObject bill : dyos) {
                    bill.set("jdorderstate", JDOrderStatusEnum.CANCEL.getVal());
                }
            }
        }
        // One save covers every record loaded by either branch. The log line after it is written
        // even when nothing matched the filter.
        if (null != dyos) {
            // 保存单据
            SaveServiceHelper.save(dyos);
        }
        log.info("@@@MalOrderCancelOp.setEcOrderStatus设置电商状态成功");
    }

    /*** parentID,cancelentryIds*/
    private Map<Long, Set<Long>> cancelEntryIdMap = new HashMap<>(16);

    /**
     * 开启事务
     * 
     * @param e BeginOperationTransactionArgs
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjs = e.getDataEntities();
        // 记录操作前已取消的订单行
        for (DynamicObject info : dynamicObjs) {
            // The snapshot is taken before any cancel logic runs, because the steps that follow
            // set entrystatus to "F" on the entities in memory, which would hide which rows were
            // cancelled earlier.
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            Set<Long> entryIds = new HashSet<>(16);
            for (DynamicObject row : entryCol) {
                if ("F".equals(row.getString("entrystatus"))) {
                    entryIds.add(row.getLong("id"));
                }
            }
            cancelEntryIdMap.put(info.getLong("id"), entryIds);
        }
        // Each data entity is cancelled on the path that its own platform decides.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // All entities are processed first and then saved in one call, so a failure on any order
        // stops the whole batch before the save.
        try {
            for (DynamicObject malOrder : dynamicObjs) {
                String platform = malOrder.getString("platform");
                if (StringUtils.equals(platform, EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                    // 自营订单
                    cancelMalOrder4Self(malOrder);
                } else {
                    // 电商订单
                    cancelMalOrder4Ec(platform, defaultMalVersion, malOrder);
                }
            }
            // 保存订单
            SaveServiceHelper.save(dynamicObjs);
        } catch (Exception exception) {
            log.error("@@beginOperationTransaction取消订单失败--->" + ExceptionUtil.getStackTrace(exception));
            // The operation is marked cancelled and then a KDBizException is always thrown. A
            // workflow withdraw error shows the workflow's own message, any other KDException
            // reuses its message text, and any other exception gets a generic failure message.
            e.setCancelOperation(true);
            if (exception instanceof KDException) {
                if (((KDException)exception).getErrorCode().getCode().equalsIgnoreCase("bos.wf.withdrawError")) {
                    throw new KDBizException(
                        MessageFormat
                            .format(
                                ResManager.loadKDString("单据对应的采购订单已被处理，取消订单失败，失败原因：{0}请联系对应单据节点处理人。", "MalOrderCancelOp_2",
                                    "scm-mal-opplugin", new Object[0]),
                                ((KDException)exception).getErrorCode().getMessage()));
                } else {
                    // This call is reached only for a KDException without the withdraw code. The
                    // exception's own message is passed as the text to load, so that message is
                    // what the user sees.
                    throw new KDBizException(ResManager.loadKDString(exception.getMessage(), "MalOrderCancelOp_2",
                        "MalOrderCancelOp_5", new Object[0]));
                }
            }
            throw new KDBizException(ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1",
                "scm-mal-opplugin", new Object[0]));
        }
    }

    /*** 返回需要取消的MalOrder 行id列表*/
    private List<String> getPartEntryIds(DynamicObject malOrder) {
        // Reads the "entryIds" option variable, a JSON list of entry row ids chosen for
        // cancellation. An empty or missing value yields an empty list, which callers read as
        // "cancel all".
        OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
        Map<String, String> paramMap = operation.getVariables();
        // 取消订单传参entryIds指的是行id
        String entrIdListStr = paramMap.get("entryIds");
        List<String> entrIdList = new ArrayList<>(16);
        if (!StringUtils.isEmpty(entrIdListStr)) {
            entrIdList = (List<String>)SerializationUtils.fromJsonString(entrIdListStr, List.class);
        }

        // 收集选中行关联的ERP单号，同一ERP单号下的行需要一并取消
        DynamicObjectCollection entryCol = malOrder.getDynamicObjectCollection("entryentity");
        Set<String> cancelBillnos = new HashSet<>(16);
        for (DynamicObject row : entryCol) {
            // Selected rows with erpbillstatus "A" or "B" pull in every row that shares their ERP
            // bill number. For example, if row 101 (PO1, "A") is selected and row 102 also carries
            // PO1, the result is [101, 101, 102]. The duplicate id is harmless, because callers
            // only use contains and size.
            if (entrIdList.contains(row.getString("id"))) {
                // 只处理ERP单据状态为A或B的行
                String erpbillstatus = row.getString("erpbillstatus");
                if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
                    cancelBillnos.add(row.getString("erpbillnumber"));
                }
            }
        }
        // 扫描全部商城订单行，将关联同一ERP单号的行id添加到id列表中
        for (DynamicObject row : entryCol) {
            String entryId = row.getString("id");
            String erpbillnumber = row.getString("erpbillnumber");
            if (cancelBillnos.contains(erpbillnumber)) {
                entrIdList.add(entryId);
            }
        }
        // The list is rebuilt from the option and the entity rows on every call, so each caller
        // sees the same selection.
        return entrIdList;

    }

    /**
     * 取消电商订单，设置相关信息
     * 
     */
    private void handleEcOrder(String platform, boolean defaultMalVersion, DynamicObject dataEntity) {
        // In the default version, cancelMalOrder first calls the platform, or returns early when
        // "ismsg" is set, and may throw before any local status changes. The part-or-full decision
        // is then made again here to choose between updating only child orders and cancelling the
        // whole order.
        if (defaultMalVersion) {
            cancelMalOrder(dataEntity);
            // 部分取消时只处理选中的子订单，表头状态不变
            if (isPartCancelOrder(platform, dataEntity)) {
                setEcOrderStatusByPartCancel(dataEntity);
            } else {
                setEcOrderStatus(platform, dataEntity.getString("ecorderid_id"));
                // A full cancel marks the platform order record cancelled, then sets orderstatus,
                // every row's entrystatus to "F" and billstatus to "Z" on the mall order. These
                // stay in memory until beginOperationTransaction saves them.
                dataEntity.set("orderstatus", JDOrderStatusEnum.CANCEL.getVal());
                // 全部订单行置为取消
                DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entryCol) {
                    row.set("entrystatus", "F");
                }
                dataEntity.set("billstatus", "Z");
            }
        } else {
            // 保留原版逻辑
            dataEntity.set("jdorderstatus", JDOrderStatusEnum.CANCEL.getName());
            cancelJdOrder(dataEntity);
            setEcOrderStatus(platform, dataEntity.getString("jdorderid"));
        }
    }

    /**
     * Marks a selected row "F" only if it has a linked child order (order.id). Selected rows
     * without one keep their status.
     */
    private void setEcOrderStatusByPartCancel(DynamicObject dataEntity) {
        String source = dataEntity.getString("platform");
        List<String> partEntryIds = getPartEntryIds(dataEntity);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> childOrderIds = new HashSet<>(16);
        // 取消选中行并收集其子订单
        for (DynamicObject row : entryCol) {
            String ecOrderId = row.getString("order.id");
            if (StringUtils.isEmpty(ecOrderId) || !partEntryIds.contains(row.getString("id"))) {
                continue;
            }
            childOrderIds.add(Long.parseLong(ecOrderId));
            row.set("entrystatus", "F");
        }
        // Only ECPLATFORM_JD and ECPLATFORM_JDPRO child orders live in pbd_jdorder, so other
        // platforms only get the row status change above.
        if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {
            // 京东
            QFilter filter = new QFilter("id", "in", childOrderIds);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder", "number,jdorderstate", new QFilter[] {filter});
            for (DynamicObject bill : dyos) {
                bill.set("jdorderstate", JDOrderStatusEnum.CANCEL.getVal());
            }
            if (dyos.length > 0) {
                // 保存单据
                SaveServiceHelper.save(dyos);
            }
        }
    }

    // 获取未取消的订单行
    private List<String> getMalOrderEntryIds(DynamicObject dataEntity) {
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        List<String> needCancelEntryIds = new ArrayList<>(16);
        for (DynamicObject row : entryCol) {
            if (!row.getString("entrystatus").equals("F")) {
                needCancelEntryIds.add(row.getString("id"));
            }
        }
        return needCancelEntryIds;
    }

    /**
     * 电商取消订单处理 部分取消的逻辑支撑
     * 
     * @param platform 平台
     * @param defaultMalVersion 是否默认商城版本
     * @param dataEntity 商城订单
     */
    protected void cancelMalOrder4Ec(String platform, boolean defaultMalVersion, DynamicObject dataEntity) {
        // The status is read from the database, not the in-memory entity, so it shows the order as
        // it was before this operation.
        String billStatus = getBillStatus(dataEntity);
        // A submitted order is cancelled the same way as an audited order that has no purchase
        // order yet. Both go through handleEcOrder.
        if (StringUtils.equalsIgnoreCase(billStatus, BillStatusEnum.SUBMIT.getVal())) {
            // 如果未审核
            handleEcOrder(platform, defaultMalVersion, dataEntity);
        }
        if (StringUtils.equalsIgnoreCase(billStatus, BillStatusEnum.AUDIT.getVal())) {
            // Looks up purchase orders by the ERP bill numbers on the rows. A null or empty result
            // means nothing was pushed to purchasing, so only the platform side needs cancelling.
            DynamicObject[] purOrders = getPurOrderInfo(dataEntity);
            // 如果采购订单未生成，按电商订单取消
            if (null == purOrders || purOrders.length == 0) {
                handleEcOrder(platform, defaultMalVersion, dataEntity);
                return;
            }
            OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
            Map<String, String> paramMap = operation.getVariables();
            // 取消订单传参entryIds指的是行id
            String entrIdListStr = paramMap.get("entryIds");
            List<String> entrIdList = new ArrayList<>(16);
            Collection<String> srcEntryIds = new ArrayList<>();
            // With no "entryIds" option, every row id of the order is sent to the purchase order
            // service, which makes it a full cancel on the purchasing side.
            if (!StringUtils.isEmpty(entrIdListStr)) {
                entrIdList = (List<String>)SerializationUtils.fromJsonString(entrIdListStr, List.class);
                srcEntryIds.addAll(entrIdList);
            } else {
                DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entryCols) {
                    srcEntryIds.add(row.getString("id"));
                }
            }
            if (srcEntryIds.size() > 0) {
                log.info("cancelMalOrder4Ec_srcEntryIds=" + SerializationUtils.toJsonString(srcEntryIds));
                // 修改采购订单状态
                DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService",
                    "cancelOrderUpdateStatus", new Object[] {srcEntryIds});
            }
            // Rows are not changed on this path, so the header becomes "Z" only when every row
            // already held "F" in memory.
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            boolean isAllCancel = true;
            for (DynamicObject row : entryCol) {
                if (!"F".equals(row.getString("entrystatus"))) {
                    isAllCancel = false;
                    break;
                }
            }
            if (isAllCancel) {
                dataEntity.set("billstatus", "Z");
            }
        }
    }

    /**
     * The order of steps matters. Stock is released first, while rows still carry their old
     * entrystatus, because cancelGoodsLockInventory skips rows already marked "F". Row statuses
     * must also be set before setMalOrderBillStatus, which decides "Z" from them.
     */
    protected void cancelMalOrder4Self(DynamicObject dataEntity) {
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        String billStatus = getBillStatus(dataEntity);
        // 取消占用商城库存
        cancelGoodsLockInventory(dataEntity, billStatus, defaultMalVersion);
        if (StringUtils.equalsIgnoreCase(billStatus, BillStatusEnum.AUDIT.getVal())) {
            setPurorderStatus(dataEntity, defaultMalVersion);
            log.info("@@@MalOrderCancelOp.cancelMalOrder4Self设置商城订单物流状态成功");
            setMalOrderEntryStatus(dataEntity, defaultMalVersion);
            setMalOrderBillStatus(dataEntity, defaultMalVersion);
            log.info("@@@MalOrderCancelOp.cancelMalOrder4Self设置协同订单状态成功");
            setMalOrderLogisticStatus(dataEntity, defaultMalVersion);
        } else {
            // 未审核，全部取消
            dataEntity.set("billstatus", "Z");
            DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCols) {
                row.set("entrystatus", "F");
            }
        }
    }

    /**
     * A part cancel sends only the selected ids plus rows sharing their ERP bill; otherwise all
     * row ids are sent. The service is only called when at least one id is collected.
     */
    private void setPurorderStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        List<String> partEntryIds = getPartEntryIds(dataEntity);
        String source = dataEntity.getString("platform");
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        Collection<String> srcEntryIds = new ArrayList<>();
        if (defaultMalVersion && isPartCancelOrder(source, dataEntity)) {
            // 部分取消添加部分
            srcEntryIds.addAll(partEntryIds);
        } else {
            for (DynamicObject row : entryCols) {
                srcEntryIds.add(row.getString("id"));
            }
        }
        if (srcEntryIds.size() > 0) {
            //修改采购订单状态
            log.info("srcEntryIds=" + SerializationUtils.toJsonString(srcEntryIds));
            DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService",
                "cancelOrderUpdateStatus", new Object[] {srcEntryIds});
        }
    }

    private void setMalOrderBillStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        String source = dataEntity.getString("platform");
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        // isPart is true when any row is still not "F". The header becomes "Z" only when none are
        // left. For example, rows [F, F] give "Z", while rows [F, A] keep the current billstatus.
        if (defaultMalVersion && isPartCancelOrder(source, dataEntity)) {
            // 部分取消，要检测是否仍有未取消的行
            boolean isPart = false;
            for (DynamicObject row : entryCols) {
                if (!row.getString("entrystatus").equals("F")) {
                    isPart = true;
                }
            }
            if (!isPart) {
                // 取消全部
                dataEntity.set("billstatus", "Z");
            }
        } else {
            dataEntity.set("billstatus", "Z");
        }
    }

    private void setMalOrderEntryStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        List<String> partEntryIds = getPartEntryIds(dataEntity);
        String source = dataEntity.getString("platform");
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        // On a part cancel the selected rows are marked, including rows pulled in by a shared ERP
        // bill number; otherwise every row is marked "F".
        if (defaultMalVersion && isPartCancelOrder(source, dataEntity)) {
            for (DynamicObject row : entryCols) {
                if (partEntryIds.contains(row.getString("id"))) {
                    row.set("entrystatus", "F");
                }
            }
        } else {
            for (DynamicObject row : entryCols) {
                row.set("entrystatus", "F");
            }
        }
    }

    // 查询单据当前的状态
    private String getBillStatus(DynamicObject dataEntity) {
        // Queries by the entity's own type name and id, so the result is the last saved billstatus
        // and not any value set earlier in this operation.
        DynamicObject dyo = QueryServiceHelper.queryOne(dataEntity.getDataEntityType().getName(), "billstatus",
            new QFilter[] {new QFilter("id", "=", dataEntity.getLong("id"))});
        return dyo.getString("billstatus");
    }

    /**
     * 根据订单取消占用商城库存
     *
     * @param dynamicObject
     */
    private void cancelGoodsLockInventory(DynamicObject dynamicObject, String billStatus, boolean malVersion) {
        // Stock handling only runs in the default version. One cancel request is built for the
        // whole order, with one SKU per row that qualifies.
        if (malVersion) {
            GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();
            List<GoodsInventoryHandleOrder> orderList = new ArrayList<>();
            GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
            goodsInventoryHandleOrder.setOperationName("cancel");
            goodsInventoryHandleOrder.setEntityName("mal_order");
            goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
            goodsInventoryHandleOrder.setAuditDate(dynamicObject.getDate("auditdate"));
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
            //部分取消
            List<String> entrIdList = getPartEntryIds(dynamicObject);
            // The skip condition groups as (selection present and row not selected) or (row
            // already "F"). So a row cancelled earlier is never sent, even if it is selected.
            for (DynamicObject entry : dynamicObjectCollection) {
                // An empty selection means every row not yet cancelled is sent with its full qty.
                if (entrIdList.size() > 0 && !entrIdList.contains(entry.getString("id"))
                        || "F".equals(entry.getString("entrystatus"))) {
                    continue;
                }
                long goodsId = entry.getLong("goods_id");
                GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
                sku.setGoodsId(goodsId);
                // Every row that qualifies must have goods loaded, because goods.number is read
                // without a null check.
                sku.setGoodsNumber(entry.getDynamicObject("goods").getString("number"));
                sku.setQty(entry.getBigDecimal("qty"));
                skuList.add(sku);
            }
            goodsInventoryHandleOrder.setSkuList(skuList);
            orderList.add(goodsInventoryHandleOrder);
            goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(orderList);
            if (!orderList.isEmpty()) {
                // A submitted order cancels its stock lock, and an audited order adds the quantity
                // back to current stock. Any other status leaves inventory untouched.
                if (BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
                    DispatchServiceHelper.invokeBizService("scm", "pmm",
                        "IPmmGoodsInventoryService", "cancelGoodsLockInventoryQty",
                        new Object[] {goodsInventoryHandleParam});
                } else if (BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
                    // 已审核的取消释放商城库存
                    DispatchServiceHelper.invokeBizService("scm", "pmm",
                        "IPmmGoodsInventoryService", "addGoodsCurrentInventoryQty",
                        new Object[] {goodsInventoryHandleParam});
                }

            }
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 子订单不可操作
        e.addValidator(new MalOrderValidator());
    }

    public void handleCancelMalOrder(DynamicObject dataEntity) {}

    private void setMalOrderLogisticStatus(DynamicObject dataEntity, boolean defaultMalVersion) {
        DynamicObjectCollection entryDyoCol = dataEntity.getDynamicObjectCollection("entryentity");
        // The first loop collects ERP bill numbers still used by rows that stay active: rows
        // outside the selection and not "F". A bill number in that set must not be cancelled.
        boolean isPartCancelOrder = isPartCancelOrder(dataEntity.getString("platform"), dataEntity);
        List<String> entrIdList = getPartEntryIds(dataEntity);
        // 先考虑部分取消
        Set<String> erpNos = new HashSet<>(16);
        for (DynamicObject entryDyo : entryDyoCol) {
            if (StringUtils.isNotEmpty(entryDyo.getString("erpbillnumber"))) {
                if (defaultMalVersion && entrIdList.size() > 0 && !entrIdList.contains(entryDyo.getString("id"))
                        && !"F".equals(entryDyo.getString("entrystatus"))) {
                    // 未取消且不在本次取消范围的行所关联的ERP单号
                    erpNos.add(entryDyo.getString("erpbillnumber"));
                }
            }
        }
        // 需要置为已取消的ERP单号
        Set<String> cancelErpNos = new HashSet<>(16);
        for (DynamicObject entryDyo : entryDyoCol) {
            if (StringUtils.isNotEmpty(entryDyo.getString("erpbillnumber"))) {
                // Groups as (not default) or (not part) or (empty selection) or (selected and bill
                // not in erpNos), so a full cancel marks every non-blank ERP number. Example of a
                // part cancel: row 1 (PO1, selected), row 2 (PO2, active, not selected), row 3
                // (PO2, selected, status outside A/B). This gives erpNos {PO2} and cancelErpNos
                // {PO1}, so only row 1 is set to CANCELED.
                if (!defaultMalVersion || !isPartCancelOrder || entrIdList.size() <= 0
                        || entrIdList.contains(entryDyo.getString("id"))
                                && !erpNos.contains(entryDyo.getString("erpbillnumber"))) {
                    cancelErpNos.add(entryDyo.getString("erpbillnumber"));
                }
            }
        }
        //设置行上的值
        for (DynamicObject entryDyo : entryDyoCol) {

            if (StringUtils.isNotEmpty(entryDyo.getString("erpbillnumber"))
                    && cancelErpNos.size() > 0
                    && cancelErpNos.contains((entryDyo.getString("erpbillnumber")))) {
                // The row's logistics status is cleared together with setting erpbillstatus to
                // CANCELED.
                entryDyo.set("erpbillstatus", BillStatusEnum.CANCELED.getVal());
                entryDyo.set("erplogstatus", "");
            }
        }
    }

    /**
     * 强制终止流程
     * 
     * @param orderId
     */
    private void abandonWorkflow(String orderId) {
        // Does nothing unless the business key has a running process with an instance id.
        if (WorkflowServiceHelper.inProcess(orderId)) {
            Long procInstId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(orderId);
            if (null != procInstId) {
                // 终止流程重试3次
                for (int i = 0; i < 3; i++) {
                    try {
                        WorkflowServiceHelper.abandon(procInstId);
                        log.info("终止流程成功：" + orderId);
                        return;
                    } catch (KDException e) {
                        String msg = ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "MalOrderCancelOp_3", "scm-mal-opplugin",
                            new Object[0]);
                        // On the "still moving" message it waits 2 seconds and tries once more
                        // inside the catch; if that retry throws KDException, the loop tries again.
                        if (msg.equals(e.getMessage())) {
                            try {
                                Thread.sleep(2000);
                                WorkflowServiceHelper.abandon(procInstId);
                                log.info("终止流程成功：" + orderId);
                                return;
                            } catch (InterruptedException | KDException retryException) {
                                log.warn("当前执行实例正在流转，无法强制终止,等待2s异常");
                            }
                        } else {
                            log.error("终止服务流程异常：" + ExceptionUtil.getStackTrace(e));
                            return;
                        }
                    }
                }
            }
        }
    }

    public void cancelJdOrder(DynamicObject dataEntity) {
        String jdOrderId = dataEntity.getString("jdorderid");
        // A blank jdorderid skips the platform call completely, and the caller still goes on to
        // update local records.
        if (StringUtils.isNotBlank(jdOrderId)) {
            String enterpriseId = RequestContext.getOrCreate().getTenantId();
            Long adminOrgId = RequestContext.getOrCreate().getOrgId();
            // The access token is looked up from the current request's org id and tenant id.
            String token = JDAccessTokenUtil.getAccessTokenByOrgID(String.valueOf(adminOrgId), enterpriseId);
            String reason = ResManager.loadKDString("同意取消", "MalOrderCancelOp_4", "scm-mal-opplugin", new Object[0]);
            String data = "token=" + token + "" + "&jdOrderId=" + jdOrderId + "&cancelReason=" + reason;
            String json = JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/order/cancel", data);
            log.info("@@@cancalJdOrder:" + json);
            JSONObject node = JSONObject.fromObject(json);
            // A response whose "success" flag is false throws, which stops the whole batch in
            // beginOperationTransaction.
            if (!node.getBoolean("success")) {
                log.error("@@@cancalJdOrder:" + json);
                throw new KDBizException(ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1",
                    "scm-mal-opplugin", new Object[0]));
            } else {
                log.info("取消京东订单 " + jdOrderId + "成功！");
            }
        }
    }

    private DynamicObject[] getPurOrderInfo(DynamicObject dataEntity) {
        // Collects the distinct, non-blank ERP bill numbers from the rows and loads the matching
        // pur_order records by billno.
        Set<String> noSet = new HashSet<>();
        DynamicObjectCollection entryDyoCol = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyo : entryDyoCol) {
            String purOrderNo = entryDyo.getString("erpbillnumber");
            if (StringUtils.isNotBlank(purOrderNo)) {
                noSet.add(purOrderNo);
            }
        }
        QFilter filter = new QFilter("billno", "in", noSet);
        return BusinessDataServiceHelper.load("pur_order",
            "id,billstatus,billno,materialentry.qty,cfmstatus", new QFilter[] {filter});
    }

    /*
     * 部分取消
     */
    private boolean isPartCancelOrder(String source, DynamicObject malOrder) {
        // 参数ispartcancel为N时不允许部分取消
        boolean isallcancelFlag = QueryServiceHelper.exists("pur_updateparamconfig",
            new QFilter[] {new QFilter("paramkey", "=", "ispartcancel")
                .and(new QFilter("paramvalue", "=", "N"))});
        // 未启用CQ配置时，按照全部取消走
        if (!ApiConfigUtil.hasCQScmConfig() && isallcancelFlag) {
            return false;
        }
        // 逻辑：如果获取的部分取消数据为0，则是全部取消
        List<String> partEntryIds = getPartEntryIds(malOrder);
        // With an empty selection the cancel is full.
        if (partEntryIds.size() == 0) {
            return false;
        }
        DynamicObjectCollection entryCol = malOrder.getDynamicObjectCollection("entryentity");
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
            // 京东组合订单
            Set<String> childrenOrderIds = new HashSet<>(16);
            for (DynamicObject row : entryCol) {
                if (partEntryIds.contains(row.getString("id")) && null != row.get("order")) {
                    childrenOrderIds.add(row.getString("order.id"));
                }
            }
            // For an ECPLATFORM_JD or ECPLATFORM_JDPRO order with a header ecorderid, the answer
            // depends only on child orders. Any active row whose child order was not selected
            // makes it partial. This returns before the ERP-bill check below.
            if (null != malOrder.get("ecorderid")) {
                for (DynamicObject row : entryCol) {
                    String orderId = row.getString("order.id");
                    // 已经是取消的跳过，扫描非取消的订单是否都在子订单中,非子订单的只要存在都认为是部分取消
                    if (!row.getString("entrystatus").equals("F")
                            && !childrenOrderIds.contains(orderId)) {
                        return true;
                    }
                }
                return false;
            }
        }

        // Platforms other than ECPLATFORM_SELF, ECPLATFORM_JD and ECPLATFORM_JDPRO skip every
        // remaining check and return false, so for them any selection is a full cancel.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)
                || EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
            // 组合单处理，只要有一个未取消的行不在取消的ERP单号中即为部分取消
            Set<String> cancelBillnos = new HashSet<>(16);
            for (DynamicObject row : entryCol) {
                if (partEntryIds.contains(row.getString("id"))) {
                    // 只处理ERP单据状态为A或B的行
                    String erpbillstatus = row.getString("erpbillstatus");
                    if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
                        cancelBillnos.add(row.getString("erpbillnumber"));
                    }
                }
            }
            // Example: rows 1 (PO1, "A"), 2 (PO1) and 3 (PO2), all active, with row 1 selected.
            // This gives cancelBillnos {PO1}. Row 3 is active and its PO2 is not in the set, so
            // the result is true.
            for (DynamicObject row : entryCol) {
                String erpbillnumber = row.getString("erpbillnumber");
                if (!row.getString("entrystatus").equals("F")
                        && !cancelBillnos.contains(erpbillnumber)) {
                    return true;
                }
            }
        }
        // For ECPLATFORM_SELF, any active row that was not selected, after the ERP-bill expansion,
        // also makes the cancel partial.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            // 内部订单存在未选中且未取消的行即为部分取消
            for (DynamicObject row : entryCol) {
                if (!row.getString("entrystatus").equals("F")
                        && !partEntryIds.contains(row.getString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * 取消原订单，需要分类处理部分取消和全部取消
     */
    private void cancelMalOrder(DynamicObject malOrder) {

        String source = malOrder.getString("platform");
        // 判断是否部分取消
        if (isPartCancelOrder(source, malOrder)) {
            doPartCancelMalOrder(source, malOrder);
        } else {
            OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
            Map<String, String> paramMap = operation.getVariables();
            // 带ismsg参数时不调用电商接口
            String ismsg = paramMap.get("ismsg");
            // When the "ismsg" option has any value, the platform is not called at all. Only local
            // status changes follow.
            if (!StringUtils.isEmpty(ismsg)) {
                return;
            }
            // ecorderid_id must be set on this path, because toString is called on it directly.
            // MalNewOrderUtils.getOrderId turns it into the platform's order id.
            String orderPkId = malOrder.get("ecorderid_id").toString();
            String parentOrderId = MalNewOrderUtils.getOrderId(source, orderPkId);
            // 调用电商接口取消订单
            Map<String, String> request = new HashMap<>();
            request.put(source, parentOrderId);
            Map<String, Boolean> data = EcGroupApiUtil.cancelEcOrder(request);
            // The request and the result are keyed by platform value. A missing or false result
            // throws, with the platform name put in front of the failure message.
            if (null == data || !data.get(source)) {
                String msg =
                        ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1", "scm-mal-opplugin", new Object[0]);
                throw new KDBizException(EcPlatformEnum.fromVal(source).getName() + msg);
            } else {
                log.info(EcPlatformEnum.fromVal(source).getName() + "取消订单 " + parentOrderId + "成功！");
            }
        }
    }

    private void doPartCancelMalOrder(String source, DynamicObject malOrder) {
        List<String> partEntryIds = getPartEntryIds(malOrder);
        DynamicObjectCollection entryCol = malOrder.getDynamicObjectCollection("entryentity");
        Set<Long> childOrderIds = new HashSet<>(16);
        // 收集选中行的子订单
        for (DynamicObject row : entryCol) {
            String ecOrderId = row.getString("order.id");
            // Rows that were not selected, and rows without a linked child order, add nothing.
            // Child order ids must be numeric to parse.
            if (StringUtils.isEmpty(ecOrderId) || !partEntryIds.contains(row.getString("id"))) {
                continue;
            }
            childOrderIds.add(Long.parseLong(ecOrderId));
        }
        OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
        Map<String, String> paramMap = operation.getVariables();
        String ismsg = paramMap.get("ismsg");
        // As in the full cancel, the platform is called per child order only when "ismsg" is absent;
        // one failure stops the loop and throws.
        if (childOrderIds.size() > 0 && StringUtils.isEmpty(ismsg)) {
            // 京东
            QFilter qFilter = new QFilter("id", "in", childOrderIds);
            // Child orders are looked up in pbd_jdorder whatever the platform, and each non-blank
            // number is cancelled on the platform in its own call.
            DynamicObjectCollection jdOrders = QueryServiceHelper.query("pbd_jdorder", "number", qFilter.toArray());
            StringBuilder logStr = new StringBuilder();
            for (DynamicObject jdOrder : jdOrders) {
                String ecOrderId = jdOrder.getString("number");
                if (StringUtils.isEmpty(ecOrderId)) {
                    continue;
                }
                Map<String, String> request = new HashMap<>();
                request.put(source, ecOrderId);
                Map<String, Boolean> data = EcGroupApiUtil.cancelEcOrder(request);
                if (null == data || !data.get(source)) {
                    String msg = ResManager.loadKDString("取消订单失败，请联系管理员。", "MalOrderCancelOp_1", "scm-mal-opplugin",
                        new Object[0]);
                    throw new KDBizException(EcPlatformEnum.fromVal(source).getName() + msg);
                } else {
                    logStr.append(EcPlatformEnum.fromVal(source).getName()).append("cancel order ").append(ecOrderId)
                        .append("success！").append(System.lineSeparator());
                }
            }
            log.info(logStr.toString());
        }

    }

    /**
     * 后置处理
     * 
     * @param e AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 将取消行的数量取负数，回写到商城计划
        Map<String, BigDecimal> erpSourceEntryIdQtyMap = new HashMap<>();
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        OperateOptionPrivate operation = (OperateOptionPrivate)getOption();
        Map<String, String> paramMap = operation.getVariables();
        //取消关闭传递的参数
        String entrIdListStr = paramMap.get("closeentryIds");
        List<String> closeentryIds = new ArrayList<>(16);
        if (!StringUtils.isEmpty(entrIdListStr)) {
            closeentryIds = (List<String>)SerializationUtils.fromJsonString(entrIdListStr, List.class);
        }
        StringBuilder logStr = new StringBuilder();
        logStr.append("closeentryIds=").append(SerializationUtils.toJsonString(closeentryIds))
            .append(System.lineSeparator());
        logStr.append("cancelEntryIdMap=").append(SerializationUtils.toJsonString(cancelEntryIdMap))
            .append(System.lineSeparator());
        for (DynamicObject obj : e.getDataEntities()) {
            // billstatus here is the value saved during the transaction, so "Z" means the whole
            // order was cancelled.
            String billstatus = obj.getString("billstatus");
            List<String> partEntryIds = getPartEntryIds(obj);
            logStr.append("partEntryIds=").append(SerializationUtils.toJsonString(partEntryIds))
                .append(System.lineSeparator());
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
            // entryIds comes from the snapshot made in beginOperationTransaction for this order
            // id.
            Set<Long> entryIds = cancelEntryIdMap.get(obj.getLong("id"));
            for (DynamicObject entry : entryCol) {
                // Only rows linked to a source entry (erpsourceentryid) can give quantity back.
                // The map stores the negated qty, so a row with qty 5 and source "E1" gives E1 →
                // -5.
                if (StringUtils.isNotEmpty(entry.getString("erpsourceentryid"))) {

                    // A default-version order whose header did not reach "Z" was a part cancel, so
                    // only the selected rows and the rows cancelled with them give back quantity.
                    if (defaultMalVersion && !"Z".equals(billstatus)) {
                        // 部分取消
                        if (partEntryIds.contains(entry.getString("id"))
                                || "F".equals(entry.getString("entrystatus")) && !entryIds.contains(entry.getLong("id"))) {
                            erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"),
                                entry.getBigDecimal("qty").negate());
                        }
                        continue;
                    }
                    // 操作前已存在取消的行
                    if (entryIds.size() > 0) {
                        if (entryIds.contains(entry.getLong("id"))) {
                            continue;
                        }
                        if (partEntryIds.size() > 0 && (partEntryIds.contains(entry.getString("id"))
                                || "F".equals(entry.getString("entrystatus")))) {
                            erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"),
                                entry.getBigDecimal("qty").negate());
                        }
                        //增加取消关闭判断
                        if (partEntryIds.size() == 0
                                && (closeentryIds.size() == 0 || closeentryIds.contains(entry.getString("id")))) {
                            erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"),
                                entry.getBigDecimal("qty").negate());
                        }
                    } else {
                        // When no row was cancelled beforehand, a full cancel returns the quantity
                        // of every row that has a source entry.
                        erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"),
                            entry.getBigDecimal("qty").negate());
                    }

                }
            }

        }
        logStr.append("erpSourceEntryIdQtyMap=").append(SerializationUtils.toJsonString(erpSourceEntryIdQtyMap));
        log.info(logStr.toString());
        // The plan write-back runs before workflows are abandoned, and for all orders at once.
        writeBackMalPlan(erpSourceEntryIdQtyMap);
        for (DynamicObject obj : e.getDataEntities()) {
            abandonWorkflow(obj.getString("id"));
        }
    }

    /**
     * 回写计划
     */
    private void writeBackMalPlan(Map<String, BigDecimal> erpSourceEntryIdQtyMap) {
        // An empty map means no row had a source entry to update, so the plan service is not
        // called.
        if (erpSourceEntryIdQtyMap.isEmpty()) {
            return;
        }
        MalPlan.batchUpdateJoinQtyAndQty(erpSourceEntryIdQtyMap);
    }
}
