/*
 * Checks that self-platform mall orders can be shipped to their receipt address, adding an error
 * for each supplier whose freight schemes do not cover it. validate first collects goods ids of
 * self-platform order lines across the batch and returns when there are none. It then works
 * through each self-platform order on its own. It groups the order's goods numbers by supplier and
 * resolves the address long number with getAddressLongnumber. It then asks checkShippingArea which
 * of those suppliers cannot ship there.
 */
package kd.scm.mal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalFeeHandleHelper;

public class MalSaleableValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        // These paths are added to the loaded properties so that validate and getAddressLongnumber
        // can read the platform, the receipt and each line's goods number.
        set.add("receipt.address.longnumber");
        set.add("goods.number");
        set.add("platform");
        set.add("receipt");
        return set;
    }

    @Override
    public void validate() {
        // Filled only from self-platform orders; it serves solely to return early when the batch
        // has no such order lines.
        List<Long> goodsList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject malOrderDyn = dataEntity.getDataEntity();
            DynamicObjectCollection entryCol =
                    malOrderDyn.getDynamicObjectCollection("entryentity");
            // The platform match ignores case; a null platform never matches, so that order is
            // skipped here and below.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal()
                    .equalsIgnoreCase(malOrderDyn.getString("platform"))) {
                for (DynamicObject entry : entryCol) {
                    goodsList.add(entry.getLong("goods_id"));
                }
            }
        }

        if (goodsList.isEmpty()) {
            return;
        }

        // Only the self-platform orders of the batch are checked.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // Built fresh per order, so a message lists only the goods numbers of its own order.
            Map<Long, List<String>> supplierIdToSkuListMap = new HashMap<>();
            DynamicObject malOrderDyn = dataEntity.getDataEntity();
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equalsIgnoreCase(malOrderDyn.getString("platform"))) {
                continue;
            }
            DynamicObjectCollection entryCol =
                    malOrderDyn.getDynamicObjectCollection("entryentity");
            // Empty when the receipt or its division is missing; checkShippingArea then matches
            // against an empty long number.
            String addressLongnumber = this.getAddressLongnumber(malOrderDyn);
            for (DynamicObject entry : entryCol) {
                long supplierId = entry.getLong("supplier_id");
                // Groups lines by supplier while keeping line order and duplicates, e.g. lines (7,
                // A), (8, C), (7, B) give 7 to [A, B] and 8 to [C].
                List<String> skuList = supplierIdToSkuListMap.getOrDefault(supplierId,
                        new ArrayList<>());
                skuList.add(entry.getString("goods.number"));
                supplierIdToSkuListMap.put(supplierId, skuList);
            }

            List<Long> unSaleableSupplierIdList =
                    this.checkShippingArea(supplierIdToSkuListMap.keySet(), addressLongnumber);
            // Each unsaleable supplier adds one message naming all of its goods numbers on this order.
            for (Long unSaleableSupplierId : unSaleableSupplierIdList) {
                this.addErrorMessage(dataEntity,
                                     ResManager.loadKDString("您所选择的部分商品在当前区域不可售，商品编码为{0}，请联系商家或管理员。",
                                                             "MalSaleableValidator_0",
                                                             "scm-mal-opplugin", new Object[] {
                                                                     StringUtils.join(
                                                                             supplierIdToSkuListMap.get(
                                                                                     unSaleableSupplierId)
                                                                                     .toArray(),
                                                                             ",") }));
            }
        }
    }

    /**
     * Reads the receipt's address value as an administrative division id and loads that division
     * from cache. It returns the division's long number, or an empty string when the receipt is
     * not an object or no division is found. Long.valueOf throws if the address value is not
     * numeric.
     */
    private String getAddressLongnumber(DynamicObject malOrderDyn) {
        Object receiptDynObj = malOrderDyn.get("receipt");
        if (receiptDynObj instanceof DynamicObject) {
            DynamicObject receiptDyn = (DynamicObject) receiptDynObj;
            DynamicObject admindivisionDyn =
                    BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(receiptDyn.getString("address")),
                                                                  "bd_admindivision");
            if (admindivisionDyn != null) {
                return admindivisionDyn.getString("longnumber");
            }
        }
        return "";
    }

    /**
     * Returns, once each, the supplier ids none of whose freight scheme rows cover the address; only
     * suppliers that have a non-national scheme row can appear.
     */
    private List<Long> checkShippingArea(Set<Long> supplierIds, String addressLongnumber) {
        List<Long> unSaleableSupplierIdList = new ArrayList<>();
        Set<Long> saleableSupplierIdSet = new HashSet<>();
        QFilter freightFilter = new QFilter("supplier.id", "in", supplierIds);
        String freightFields =
                "supplier.id,supplier.number,national,entryentity.longnumber";
        // Try-with-resources closes the data set even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                                                          "ent_freightscheme", freightFields,
                                                          new QFilter[] { freightFilter }, null)) {
            for (Row row : ds) {
                // A national scheme makes the supplier saleable everywhere, whatever its other
                // rows say.
                if (row.getBoolean("national")) {
                    saleableSupplierIdSet.add(row.getLong("supplier.id"));
                    continue;
                }
                String entryLongNum = row.getString("entryentity.longnumber");
                // A row with a blank region counts as not covering the address; a row covers it only
                // when the common part of the two long numbers is longer than 3.
                if (StringUtils.isBlank(entryLongNum)
                        || MalFeeHandleHelper.maxLenOfLCString(addressLongnumber,
                                                               entryLongNum) <= 3) {
                    // The contains check keeps each supplier id once, though a scheme with several
                    // region rows yields several rows.
                    if (!unSaleableSupplierIdList.contains(row.getLong("supplier.id"))) {
                        unSaleableSupplierIdList.add(row.getLong("supplier.id"));
                    }
                } else {
                    saleableSupplierIdSet.add(row.getLong("supplier.id"));
                }
            }
        }
        // A supplier with at least one covering or national row wins over its non-covering rows.
        // For example, supplier 5 with one matching and one non-matching region ends up saleable.
        // A supplier with no scheme rows at all is never returned.
        unSaleableSupplierIdList.removeAll(saleableSupplierIdSet);
        return unSaleableSupplierIdList;
    }
}
