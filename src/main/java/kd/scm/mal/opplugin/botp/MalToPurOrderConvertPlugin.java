/*
 * After a conversion whose target bills have billentry rows traced back to mal_order entries,
 * fills default values on the target bills through a remote service and then copies contract
 * references onto the rows. afterConvert gathers the target bills and the non-zero source entry
 * ids, hands the bills to the batchSetPODefValue service, re-parses the returned list into the
 * event's entity set, and passes that list to setContract. setContract reads each mall entry's
 * protocol link, resolves it against pmm_protocol rows whose prosource is "2" through
 * underscore-joined string keys, and writes conbillid, conbillentryid, conbillrownum and
 * conbillnumber on the matching rows.
 */
package kd.scm.mal.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalToPurOrderConvertPlugin extends AbstractConvertPlugIn {
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only the data entities of the target main type are taken, and each one wraps one
        // converted bill.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        List<DynamicObject> bills = new ArrayList<>(entitys.length);
        Set<Long> malOrderEntryIds = new HashSet<>(1024);
        for (ExtendedDataEntity entity : entitys) {
            bills.add(entity.getDataEntity());
        }
        for (DynamicObject info : bills) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("billentry");
            for (DynamicObject row : entrys) {
                // A zero srcbillentryid means the row has no source mall entry, so it is left out;
                // the set also keeps a shared source entry only once.
                if (0L != row.getLong("srcbillentryid")) {
                    malOrderEntryIds.add(row.getLong("srcbillentryid"));
                }
            }
        }
        // The list this service returns replaces the local one. It is the list re-parsed below and
        // the list setContract edits, so the contract fields land on the same objects the event
        // keeps.
        bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService(
                "scmc", "pm", "PurOrderService", "batchSetPODefValue", new Object[]{bills});
        if (!ObjectUtils.isEmpty(bills)) {
            // Re-parsing puts the returned bills into the event's target entity set, so later
            // stages of the conversion see them instead of the originals.
            e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), getTgtMainType());
        }
        // When no row came from a mall entry, both lookups are skipped.
        if (malOrderEntryIds.size() > 0) {
            setContract(malOrderEntryIds, bills);
        }
    }

    private void setContract(Set<Long> malOrderEntryIds, List<DynamicObject> dyos) {
        QFilter qFilter = new QFilter("entryentity.id", "in", malOrderEntryIds);
        String selectors = "entryentity.protocolsourceid,entryentity.protocolsourceentryid,"
                + "entryentity.erpsourcebilltype,entryentity.erpsourceid,entryentity.id,"
                + "entryentity.erpsourceentryid";
        // A query that selects entry fields returns one flat row per matching entry, so each row
        // here stands for one mal_order entry.
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", selectors, qFilter.toArray());
        Set<Long> protocolIds = new HashSet<>(1024);
        for (DynamicObject info : malOrders) {
            // Entries with an empty protocolsourceid have no protocol and take no part in the
            // lookups below.
            if (!info.getString("entryentity.protocolsourceid").isEmpty()) {
                protocolIds.add(info.getLong("entryentity.protocolsourceid"));
            }
        }
        log.info("protocolIds = " + protocolIds);
        // Without any protocol ids, nothing is written to the bills.
        if (protocolIds.size() > 0) {
            qFilter = new QFilter("id", "in", protocolIds);
            DynamicObjectCollection protocols = QueryServiceHelper.query("pmm_protocol",
                    "srcid,entryentity1."
                            + "srcbillentryseq,entryentity1.id,id,"
                            + "billno,prosource,entryentity1.srcbillid,"
                            + "entryentity1.srcbillentryid,srcbillbillno",
                    qFilter.toArray());
            Map<String, String> proId_NoMap = new HashMap<>(1024);
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder keyStrBuilder = new StringBuilder();
            for (DynamicObject info : protocols) {
                // Only protocols with prosource "2" get map entries. Mall entries linked to other
                // protocols end up mapped to null and are skipped when writing.
                if ("2".equals(info.getString("prosource"))) {
                    stringBuilder.setLength(0);
                    keyStrBuilder.setLength(0);
                    Long srcbillid = info.getLong("srcid");
                    String srcbillbillno = info.getString("srcbillbillno");
                    Long srcbillentryid = info.getLong("entryentity1.srcbillentryid");
                    Long entryId = info.getLong("entryentity1.id");
                    int seq = info.getInt("entryentity1.srcbillentryseq");
                    // The key is protocolId_protocolEntryId and the value is
                    // srcid_srcbillentryid_srcbillbillno_seq. For example, protocol 100, entry
                    // 200, srcid 300, source entry 400, number CT01 and seq 2 give "100_200" ->
                    // "300_400_CT01_2".
                    stringBuilder.append(srcbillid).append("_").append(srcbillentryid).append("_")
                            .append(srcbillbillno).append("_").append(seq);
                    keyStrBuilder.append(info.getLong("id")).append("_").append(entryId);
                    proId_NoMap.put(keyStrBuilder.toString(), stringBuilder.toString());
                    stringBuilder.setLength(0);
                    keyStrBuilder.setLength(0);
                    // A second, header-level pair is stored under protocolId_0, for example
                    // "100_0" -> "300_0_CT01_0", for mall entries whose protocolsourceentryid is
                    // 0. Each entry row of one protocol rewrites it with the same value.
                    stringBuilder.append(srcbillid).append("_").append(0L).append("_").append(srcbillbillno).append("_")
                            .append(0);
                    keyStrBuilder.append(info.getLong("id")).append("_").append(0L);
                    proId_NoMap.put(keyStrBuilder.toString(), stringBuilder.toString());
                }
            }
            log.info("proId_NoMap = " + SerializationUtils.toJsonString(proId_NoMap));
            // 商城订单分录与协议来源信息的映射
            Map<Long, String> malOrderEid_ProMap = new HashMap<>(1024);
            for (DynamicObject info : malOrders) {
                if (!info.getString("entryentity.protocolsourceid").isEmpty()) {
                    keyStrBuilder.setLength(0);
                    Long entryId = info.getLong("entryentity.id");
                    Long proId = info.getLong("entryentity.protocolsourceid");
                    Long proEntryId = info.getLong("entryentity.protocolsourceentryid");
                    // The key is built the same way as in proId_NoMap, so a zero protocol entry id
                    // hits the header-level pair; a miss stores null for the entry.
                    keyStrBuilder.append(proId).append("_").append(proEntryId);
                    String proNoStr = proId_NoMap.get(keyStrBuilder.toString());
                    malOrderEid_ProMap.put(entryId, proNoStr);
                }
            }
            log.info("malOrderEid_ProMap = " + SerializationUtils.toJsonString(malOrderEid_ProMap));
            for (DynamicObject dyo : dyos) {
                DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("billentry");
                for (DynamicObject entrydyo : entryCol) {
                    long srcentryid = entrydyo.getLong("srcbillentryid");
                    if (malOrderEid_ProMap.containsKey(srcentryid)) {
                        String key = malOrderEid_ProMap.get(srcentryid);
                        // A null value, meaning no matching prosource "2" protocol, leaves the row
                        // untouched.
                        if (null == key || key.isEmpty()) {
                            continue;
                        }
                        String[] proStrs = key.split("_");
                        entrydyo.set("conbillid", Long.parseLong(proStrs[0]));
                        // The parts are [srcid, source entry id, number, seq]. For a header-level
                        // value part 1 is 0, so only conbillid and conbillnumber are set, and the
                        // row's entry id and row number stay as they were.
                        if (0L != Long.parseLong(proStrs[1]) && !proStrs[1].isEmpty()) {
                            entrydyo.set("conbillentryid", Long.parseLong(proStrs[1]));
                            entrydyo.set("conbillrownum", proStrs[3]);
                        }
                        entrydyo.set("conbillnumber", proStrs[2]);
                    }
                }
            }
        }
    }
}
