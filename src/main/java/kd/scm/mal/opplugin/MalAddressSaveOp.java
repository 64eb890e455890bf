/*
 * Fills in derived fields when mall addresses are saved and keeps each user to a single default
 * address. Inside the save transaction, each address gets a whole-address text built from its
 * administrative division's full name and its map address. When JD is among the opened mall
 * numbers, a JD address number is also looked up and stored, and a division that does not match it
 * can stop the save. After the transaction, if more than one of the current user's addresses is
 * marked default, the extras are cleared and the loaded default rows are written back.
 */
package kd.scm.mal.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.util.MalAddressUtil;

/**
 * 商城地址保存
 */
public class MalAddressSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Failed JD address-number lookups do not stop the save; their stack traces are gathered and
     * logged here once per batch.
     */
    private static final Log log = LogFactory.getLog(MalAddressSaveOp.class.getName());

    /**
     * Loads the fields the later hooks read and set, so they are present on the operation's data
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("address");
        e.getFieldKeys().add("mapaddress");
        e.getFieldKeys().add("jdaddressnum");
        e.getFieldKeys().add("wholeaddress");
        e.getFieldKeys().add("default");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * Fields set here are written by the same save transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 查询地址数据包
        Set<Long> admindivisionIdSet = new HashSet<>(16);
        // The set drops repeated division ids, so each division is loaded only once.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            admindivisionIdSet.add(dynamicObject.getLong("address"));
        }
        // 判断是否有店铺授权京东商城
        boolean hasJdToken = isHasJdToken();
        // The map is keyed by division id and is read by handleWholeAddress for every row.
        Map<Object, DynamicObject> admindivisionDynMap = BusinessDataServiceHelper.loadFromCache(
            admindivisionIdSet.toArray(new Object[0]), "bd_admindivision");
        StringBuilder logStr = new StringBuilder();
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            // The whole address is filled for every row, whether or not JD is opened.
            handleWholeAddress(admindivisionDynMap, dynamicObject);
            // 有京东token时才处理京东地址编码
            if (hasJdToken) {
                // The division is loaded again here because its level and full name decide whether
                // a JD lookup makes sense.
                DynamicObject admindivisionDyn = MalAddressUtil.getAdmindivisionById(dynamicObject.getString("address"));
                // 行政区划级别不足二级时跳过
                if (admindivisionDyn == null || admindivisionDyn.getInt("level") < 2) {
                    continue;
                }
                String fullName = admindivisionDyn.getString("fullname");
                // For a full name "F" and a map address "M", this gives "F_M", the same text that
                // handleWholeAddress stores.
                String address = fullName + "_" + dynamicObject.getString("mapaddress");
                String jdAdrNum = "";
                // If the call throws, jdAdrNum stays an empty string and the row still goes on to
                // validation and assignment.
                try {
                    jdAdrNum = MalAddressUtil.getJdAdrNumFromApi(address, false);
                } catch (Exception exception) {
                    logStr.append(ExceptionUtil.getStackTrace(exception));
                }
                // 校验省市区与京东地址编码中的省市区是否对应
                if (!MalOrderUtil.getDefaultMalVersion() && !MalAddressUtil.validateJdAddress(fullName, jdAdrNum)) {
                    // The message shows the JD address data returned for the combined address
                    // string.
                    String jdAdminAdr = JdApiUtil.getAddressJonString(address);
                    String errmsg = MessageFormat.format(
                        "校验京东地址有误：省市区“{0}”与京东地址编码“{1}”不匹配,请保证省市区的区与京东地址编码中的区（county）一致。",
                        fullName, jdAdminAdr);
                    throw new KDBizException(ResManager.loadKDString(errmsg, "MalAddressSaveOp_0",
                        "scm-mal-opplugin", new Object[0]));
                }
                // Stored even when the lookup failed and the value is empty.
                dynamicObject.set("jdaddressnum", jdAdrNum);
            }
        }
        if (logStr.length() > 0) {
            log.error(logStr.toString());
        }
    }

    /**
     * 是否有京东平台的token
     * @return boolean
     */
    private boolean isHasJdToken() {
        // A null list is treated the same as a list without JD.
        List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();
        if (openedMalNos == null) {
            return false;
        }
        return openedMalNos.contains(EcPlatformEnum.ECPLATFORM_JD.getVal());
    }

    /**
     * 处理完整地址
     */
    private void handleWholeAddress(Map<Object, DynamicObject> admindivisionDynMap, DynamicObject dynamicObject) {
        String mapaddress = dynamicObject.getString("mapaddress");
        // The lookup uses the division id, which matches how the map was built in
        // beginOperationTransaction.
        DynamicObject admindivisionDyn = admindivisionDynMap.get(dynamicObject.getLong("address"));
        String fullName = admindivisionDyn.getString("fullname");
        dynamicObject.set("wholeaddress", fullName + "_" + mapaddress);
    }

    /**
     * 处理默认值，若设置当前保存的地址为默认地址，
     * 将用户当前的上一条默认地址改为非默认
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 当前用户的默认地址
        QFilter filter = new QFilter("creator.id", "=", RequestContext.get().getCurrUserId())
            .and("default", "=", true);
        Map<Object, DynamicObject> defaultAddressDynMap = BusinessDataServiceHelper.loadFromCache(
            "mal_address", "default,number", new QFilter[] {filter });
        // 只有一个则默认
        if (defaultAddressDynMap.size() > 1) {
            for (ExtendedDataEntity extendedDataEntity : e.getSelectedRows()) {
                boolean isDefault = extendedDataEntity.getDataEntity().getBoolean("default");
                // 当前保存的地址若为默认地址，将其他的地址设置为非默认
                if (isDefault) {
                    for (DynamicObject addressDyn : defaultAddressDynMap.values()) {
                        // Only the row whose primary key equals the saved bill's keeps true; for
                        // example, with defaults {1, 2} and row 2 saved, row 1 becomes false and
                        // row 2 stays true.
                        addressDyn.set("default", addressDyn.getPkValue().equals(extendedDataEntity.getBillPkId()));
                    }
                    // Stops at the first selected row that is marked default.
                    break;
                } else {
                    List<DynamicObject> tempList = new ArrayList<>(defaultAddressDynMap.values());
                    // Keeps the first entry in the map's iteration order and clears the rest; with
                    // three defaults, indexes 1 and 2 are set to false.
                    for (int i = 1; i < defaultAddressDynMap.size(); i++) {
                        tempList.get(i).set("default", Boolean.FALSE);
                    }
                }
            }
            // 保存修改后的默认地址
            SRMStoreDataTraceHelper.updateStoreData(defaultAddressDynMap.values().toArray(new DynamicObject[0]));
        }

    }

}
