/*
 * Cancels after-sale return requests and writes the result back to the mall order and the purchase
 * order. The framework calls onPreparePropertys to load the listed fields and onAddValidators to
 * register MalReqCancelValidator. It then calls beforeExecuteOperationTransaction for the bills
 * that passed validation. For each bill from an external platform, the platform's after-sale
 * service is asked to cancel the request. JD and JDPRO use a batch call by service and order
 * numbers and then mark the cancelled service bills; other platforms cancel through the linked
 * mall order. Each bill not stopped earlier is then written back and given confirm status E, and
 * one trace is logged at the end.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.AfterSaleUtil;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.opplugin.validator.MalReqCancelValidator;

/**
 * 取消售后申请，并反写商城订单和采购订单
 *
 */
public class MalRreturnReqCancelOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(MalRreturnReqCancelOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are the fields read later by the cancel step and the write-back: service and
        // order numbers from aftersaleentry, and order, goods number and return type from
        // entryentity.
        e.getFieldKeys().add("jdserviceid");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("jdchildorderid");
        e.getFieldKeys().add("aftersaleentry");
        e.getFieldKeys().add("aftersaleentry.afservicebill");
        e.getFieldKeys().add("aftersaleentry.afservicebill.id");
        e.getFieldKeys().add("aftersaleentry.afservicebill.number");
        e.getFieldKeys().add("aftersaleentry.afservicebill.orderid");
        e.getFieldKeys().add("entryentity");
    	e.getFieldKeys().add("entryentity.ecorder");
    	e.getFieldKeys().add("entryentity.goods");
    	e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("entryentity.returntype");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        // One builder serves all bills and is logged only once after the loop, so it holds the
        // trace of every processed bill.
        StringBuilder logString = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : objs) {
            // Declared per bill: each bill sends and writes back only its own service and order numbers.
            List<String> serviceIDlist = new ArrayList<>();
            // Holds only the current bill, because the write-back helper takes a collection.
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            // The capacity is the bill count, used only as a size hint; the list is filled from
            // this bill's after-sale entries.
            List<String> ecOrders = new ArrayList<>(objs.size());
            DynamicObject obj = extendedDataEntity.getDataEntity();
            dynamicObjectCollection.add(obj);

            String source = obj.getString("platform");
            // Self-operated bills skip the platform cancel and go straight to write-back and the
            // status change.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                // 取服务单号、商城订单ID
                DynamicObjectCollection ecAfterSaleEntryCol = obj.getDynamicObjectCollection("aftersaleentry");
                // 取商城订单分录
                DynamicObjectCollection entryentityCol = obj.getDynamicObjectCollection("entryentity");

                for (DynamicObject ecAfterSaleEntry : ecAfterSaleEntryCol) {
                	//售后服务单号和商城订单号
                    serviceIDlist.add(ecAfterSaleEntry.getString("afservicebill.number"));
                    ecOrders.add(ecAfterSaleEntry.getString("afservicebill.orderid"));
                }

                // If no service is returned for the platform, the remote cancel is skipped, but
                // the bill is still written back and marked E below.
                IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(obj.getString("platform"));
                if(null != afterSaleService){
                    if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)||EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
                        // Order ids and service numbers are parallel lists built from the same
                        // entries, so index i of each belongs to the same service bill.
                        List<Long> successCancelServIds = afterSaleService.cancelAfterSale(ecOrders, serviceIDlist);
                        logString.append("successCancelServIds:").append(successCancelServIds).append(System.lineSeparator());
                        // An empty result cancels the whole operation and returns at once: later
                        // bills in the batch are neither cancelled nor written back, and the trace
                        // gathered so far is not logged.
                        if (successCancelServIds.isEmpty()) {
                            e.setCancel(true);
                            e.setCancelMessage(ResManager.loadKDString("取消售后申请失败，请联系管理员。" , "MalRreturnReqCancelOp_0", "scm-mal-opplugin", new Object[0]));
                            return;
                        }

                        // Service bill numbers are strings while the service returns Longs, so
                        // each id is converted, e.g. 10086L becomes "10086", before filtering by
                        // number.
                        Set<String> successCancelServIdSet = new HashSet<>(successCancelServIds.size());
                        successCancelServIds.forEach(id -> successCancelServIdSet.add(String.valueOf(id)));
                        QFilter numberFilter = new QFilter("number", "in", successCancelServIdSet);
                        // Only the ids the platform confirmed are updated; a service bill it did
                        // not cancel keeps its step and status.
                        DynamicObject[] afsBills = BusinessDataServiceHelper.load("pbd_eafservicebill",
                                "afsservicestep,cancelstatus", new QFilter[]{numberFilter});
                        for (DynamicObject afsBill : afsBills) {
                            afsBill.set("afsservicestep", ResManager.loadKDString("取消", "MalRreturnReqCancelOp_1", "scm-mal-opplugin", new Object[0]));
                            afsBill.set("cancelstatus", "0");
                        }
                        SaveServiceHelper.save(afsBills);
					} else {
						// 非京东平台
						// 根据返回换货申请单，查找商城订单
				        DynamicObject returnreqDyn = QueryServiceHelper.queryOne("mal_returnreq",
				                "entryentity.ecorder",
				                new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
				        // queryOne yields a single row, so only one entry's mall order is used
				        // even when the request has several entries.
				        String ecOrderPk = returnreqDyn.getString("entryentity.ecorder");
				        //正常订单
				        DynamicObject ecOrderDyn = null;
				        // An empty value or "0" means no mall order is linked, which leaves
				        // ecOrderDyn null and sends the bill to the log branch.
				        if(StringUtils.isNotEmpty(ecOrderPk) && !"0".equals(ecOrderPk)) {
				        	ecOrderDyn = MalPlaceOrderUtils.getOrderDyn(ecOrderPk,source);
				        }
				        if (ecOrderDyn != null) {
				        	// 订单ID、（商品SKU）
				        	Map<String, String> orderItemIdSkuIdMap = new HashMap<String,String>();
				        	// The map holds a single pair, the mall order's orderid mapped to the
				        	// goods number of the first return entry; other entries are not sent.
				        	orderItemIdSkuIdMap.put(ecOrderDyn.getString("orderid"), entryentityCol.get(0).getString("goods.number"));
 				        	// 传入售后服务单号
				        	afterSaleService.cancelAfterSale(orderItemIdSkuIdMap, 
				        			ecOrderDyn.getString("porderid"), 
				        			entryentityCol.get(0).getString("returntype"),
				        			ecAfterSaleEntryCol.get(0).getString("afservicebill.number"));
				        }else {
				        	// Nothing is cancelled remotely here; the missing order key is only
				        	// logged, and the bill is still written back and marked E.
				        	logString.append(ResManager.loadKDString("@@电商订单ecOrderDyn为空。",
					 					"MalRreturnReqCancelOp_3", "scm-mal-opplugin", new Object[0]))
				            .append(ecOrderPk).append("\n");
				        }
					 }
                }
                // Recorded for every external bill, including those whose platform service was
                // null.
                logString.append("ecOrder：").append(ecOrders).append(",serviceIDlist:").append(serviceIDlist);
            }

            // 回写商城订单 & 采购订单
            AfterSaleUtil.writeBackMalOrderAndPurOrder(dynamicObjectCollection);

            // 取消
            obj.set("cfmstatus", "E");
        }
        // Written once for the whole batch, and only when no JD cancel came back empty.
        log.info(logString.toString());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MalReqCancelValidator());
    }
}
