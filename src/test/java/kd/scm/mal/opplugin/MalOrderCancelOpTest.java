/*
 * Drives the mal_order cancel operation through Runner with JSON seeds and checks what it writes
 * back. That covers lock and inventory quantities in pmm_prodmanage, plan quantities in mal_plan,
 * row and bill statuses on the order, and cancel status on linked pur_order rows. It also covers
 * the cancelled flag in ec_order, the pbd_jdorder state and a workflow instance. Each test seeds
 * data, runs one or more cancel steps, then reloads records by primary key through two helpers and
 * compares them with strings. The option entryIds, a JSON array inside a string, turns a
 * whole-order cancel into a cancel of the named rows.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;

class MalOrderCancelOpTest {

    /**
     * Loads the record by primary key and returns one field as text, so quantities compare as
     * strings such as "0" or "33".
     */
    private static String field(long pk, String entity, String key) {
        return BusinessDataServiceHelper.loadSingle(pk, entity).getString(key);
    }

    /**
     * Joins one field of every row in the named entry, each value followed by a comma. Two rows
     * give a string like "F,F,", and empty values leave bare commas.
     */
    private static String rows(long pk, String entity, String entry, String key) {
        StringBuilder values = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(pk, entity).getDynamicObjectCollection(entry)) {
            values.append(row.getString(key)).append(',');
        }
        return values.toString();
    }

    @Test
    void cancelSubmittedSelfOperatedOrder() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_cancel_self.json")));

        assertEquals("operate cancel mal_order: success", lines.get(0));
        // Cancelling releases the goods locks, so 501 drops to 0 and 502 keeps 1, both from the
        // lockqty values in the order_cancel_self JSON.
        assertEquals("0", field(501L, "pmm_prodmanage", "lockqty"));
        assertEquals("1", field(502L, "pmm_prodmanage", "lockqty"));
        assertEquals("F,F,", rows(10L, "mal_order", "entryentity", "entrystatus"));
        // Every row is cancelled (F) and the whole bill moves to status Z.
        assertEquals("Z", field(10L, "mal_order", "billstatus"));
        // Plan rows get the cancelled quantities back, as the batch case below traces with its
        // numbers.
        assertEquals("10,5,", rows(800L, "mal_plan", "entryentity", "qty"));
        // Cancelling this submitted order also abandons workflow instance 900.
        assertEquals("abandoned", field(900L, "wf_processinstance", "state"));
    }

    @Test
    void batchCancelCancelsEveryOrderAndSkipsRowsCancelledBefore() {
        // Order 10 is audited (C) with row 101 already cancelled (F), while order 11 is only
        // submitted (B). Both go through one cancel step.
        List<String> lines = Runner.run("""
            { "data": {
                "pmm_prodmanage": [ { "id": 501, "inventoryqty": 50 }, { "id": 502, "inventoryqty": 30 },
                                    { "id": 503, "lockqty": 4 } ],
                "mal_plan": [ { "id": 800, "entryentity": [
                  { "id": 801, "erpsourceentryid": "7001", "qty": 8, "joinqty": 2 },
                  { "id": 802, "erpsourceentryid": "7002", "qty": 2, "joinqty": 3 },
                  { "id": 803, "erpsourceentryid": "7003", "qty": 0, "joinqty": 4 } ] } ],
                "mal_order": [
                  { "id": 10, "billstatus": "C", "platform": "1", "entryentity": [
                    { "id": 101, "goods": { "id": 501 }, "qty": 2, "erpsourceentryid": "7001", "entrystatus": "F" },
                    { "id": 102, "goods": { "id": 502 }, "qty": 3, "erpsourceentryid": "7002", "entrystatus": "A" } ] },
                  { "id": 11, "billstatus": "B", "platform": "1", "entryentity": [
                    { "id": 111, "goods": { "id": 503 }, "qty": 4, "erpsourceentryid": "7003", "entrystatus": "A" } ] } ] },
              "steps": [ { "operate": "cancel", "entity": "mal_order", "ids": [ 10, 11 ] } ] }
            """);

        assertEquals("operate cancel mal_order: success", lines.get(0));
        // Row 101 was cancelled before, so goods 501 keeps inventory 50. Row 102 of the audited
        // order puts its 3 back: 30 + 3 = 33.
        assertEquals("50", field(501L, "pmm_prodmanage", "inventoryqty"));
        assertEquals("33", field(502L, "pmm_prodmanage", "inventoryqty"));
        // Order 11 is only submitted, so its 4 comes off lockqty instead of going to inventory: 4
        // - 4 = 0.
        assertEquals("0", field(503L, "pmm_prodmanage", "lockqty"));
        // Plan rows gain each live row's quantity: 8 stays 8 for the skipped row, 2 + 3 = 5, and 0
        // + 4 = 4.
        assertEquals("8,5,4,", rows(800L, "mal_plan", "entryentity", "qty"));
        assertEquals("Z", field(11L, "mal_order", "billstatus"));
        assertEquals("F,", rows(11L, "mal_order", "entryentity", "entrystatus"));
    }

    @Test
    void auditedPartCancelTakesTheRowsOfTheSameErpBill() {
        // Only row 101 is named in entryIds. Rows 101 and 102 share erpbillnumber PO-1, while row
        // 103 belongs to PO-2.
        List<String> lines = Runner.run("""
            { "data": {
                "pur_order": [ { "id": 40, "materialentry": [ { "id": 41, "srcbillentryid": "101" },
                  { "id": 42, "srcbillentryid": "102" }, { "id": 43, "srcbillentryid": "103" } ] } ],
                "mal_plan": [ { "id": 800, "entryentity": [ { "id": 801, "erpsourceentryid": "7001", "qty": 0, "joinqty": 1 },
                  { "id": 802, "erpsourceentryid": "7002", "qty": 0, "joinqty": 2 },
                  { "id": 803, "erpsourceentryid": "7003", "qty": 0, "joinqty": 3 } ] } ],
                "mal_order": [ { "id": 10, "billstatus": "C", "platform": "1", "entryentity": [
                  { "id": 101, "goods": { "id": 501 }, "qty": 1, "erpsourceentryid": "7001",
                    "erpbillnumber": "PO-1", "erpbillstatus": "A", "erplogstatus": "A" },
                  { "id": 102, "goods": { "id": 502 }, "qty": 2, "erpsourceentryid": "7002",
                    "erpbillnumber": "PO-1", "erpbillstatus": "A", "erplogstatus": "A" },
                  { "id": 103, "goods": { "id": 503 }, "qty": 3, "erpsourceentryid": "7003",
                    "erpbillnumber": "PO-2", "erpbillstatus": "A", "erplogstatus": "A" } ] } ] },
              "steps": [ { "operate": "cancel", "entity": "mal_order", "ids": [ 10 ],
                           "option": { "entryIds": "[\\"101\\"]" } } ] }
            """);

        assertEquals("operate cancel mal_order: success", lines.get(0));
        // Row 102 is cancelled with 101 because they share PO-1. Row 103 keeps its unset status,
        // and after this part cancel the bill stays C.
        assertEquals("F,F,,", rows(10L, "mal_order", "entryentity", "entrystatus"));
        assertEquals("C", field(10L, "mal_order", "billstatus"));
        // The pur_order rows whose srcbillentryid points at 101 and 102 get cancelstatus B. Row
        // 43, pointing at 103, is left alone.
        assertEquals("B,B,,", rows(40L, "pur_order", "materialentry", "cancelstatus"));
        String canceled = BillStatusEnum.CANCELED.getVal();
        // The two cancelled rows take the CANCELED value of BillStatusEnum as erpbillstatus, while
        // row 103 keeps A.
        assertEquals(canceled + "," + canceled + ",A,", rows(10L, "mal_order", "entryentity", "erpbillstatus"));
        // erplogstatus is cleared on the cancelled rows only.
        assertEquals(",,A,", rows(10L, "mal_order", "entryentity", "erplogstatus"));
        // Each cancelled row's quantity returns to its plan row (0 + 1 and 0 + 2), while plan row
        // 803 stays 0.
        assertEquals("1,2,0,", rows(800L, "mal_plan", "entryentity", "qty"));
    }

    @Test
    void cancelJdOrderOnThePlatformThenAgainWhenAlreadyCancelled() throws Exception {
        // The same input runs twice. The second run flips the ec_order cancelled flag to true in
        // the input text before running.
        String input = Files.readString(Path.of("example/order_cancel_jd.json"));
        List<String> lines = Runner.run(input);

        assertEquals("operate cancel mal_order: success", lines.get(0));
        // After the first run, platform order 700 is cancelled and the pbd_jdorder state is 0. The
        // order's orderstatus takes the CANCEL value of JDOrderStatusEnum, and the rows and bill
        // are cancelled as for a self-operated order.
        assertTrue(BusinessDataServiceHelper.loadSingle(700L, "ec_order").getBoolean("cancelled"));
        assertEquals("0", field(600L, "pbd_jdorder", "jdorderstate"));
        assertEquals(JDOrderStatusEnum.CANCEL.getVal(), field(20L, "mal_order", "orderstatus"));
        assertEquals("F,F,", rows(20L, "mal_order", "entryentity", "entrystatus"));
        assertEquals("Z", field(20L, "mal_order", "billstatus"));

        lines = Runner.run(input.replace("\"cancelled\": false", "\"cancelled\": true"));

        // A platform order already marked cancelled makes the cancel step fail with an error.
        assertEquals("operate cancel mal_order: failed: 京东取消订单失败，请联系管理员。", lines.get(0));
        // After the failure the pbd_jdorder state reads 1, the rows read A and the bill reads B,
        // so no change from the failed cancel is kept.
        assertEquals("1", field(600L, "pbd_jdorder", "jdorderstate"));
        assertEquals("A,A,", rows(20L, "mal_order", "entryentity", "entrystatus"));
        assertEquals("B", field(20L, "mal_order", "billstatus"));
    }

    @Test
    void jdPartCancelCancelsOnlyTheSelectedChildOrderOnThePlatform() {
        // Order 25 has two rows, each tied to its own child pbd_jdorder (601 and 602). Their
        // numbers match the child ec_order records 701 and 702 under parent 8100.
        List<String> lines = Runner.run("""
            { "data": {
                "ec_order": [ { "id": 700, "platform": "2", "orderid": "8100", "cancelled": false },
                              { "id": 701, "platform": "2", "orderid": "8101", "parentid": "8100", "cancelled": false },
                              { "id": 702, "platform": "2", "orderid": "8102", "parentid": "8100", "cancelled": false } ],
                "pbd_jdorder": [ { "id": 600, "number": "8100", "jdorderstate": "1" },
                                 { "id": 601, "number": "8101", "jdorderstate": "1", "parent": 600 },
                                 { "id": 602, "number": "8102", "jdorderstate": "1", "parent": 600 } ],
                "mal_order": [ { "id": 25, "billno": "MO-25", "billstatus": "B", "platform": "2", "ecorderid": 600,
                  "entryentity": [ { "id": 251, "qty": 1, "entrystatus": "A", "order": { "id": 601 } },
                                   { "id": 252, "qty": 1, "entrystatus": "A", "order": { "id": 602 } } ] } ] },
              "steps": [ { "operate": "cancel", "entity": "mal_order", "ids": [ 25 ],
                           "option": { "entryIds": "[\\"251\\"]" } } ] }
            """);

        assertEquals("operate cancel mal_order: success", lines.get(0));
        // Only ec_order 701, whose orderid matches row 251's child order, is cancelled. Record 702
        // and row 252 stay as they were.
        assertTrue(BusinessDataServiceHelper.loadSingle(701L, "ec_order").getBoolean("cancelled"));
        assertFalse(BusinessDataServiceHelper.loadSingle(702L, "ec_order").getBoolean("cancelled"));
        assertEquals("F,A,", rows(25L, "mal_order", "entryentity", "entrystatus"));
    }

    @Test
    void legacyJdOrderCancelsThroughJdAndChildOrderIsRefused() {
        // defaultmalversion is N here. Order 30 carries the jdorderid field, while order 40's
        // ecorderid points at child pbd_jdorder 601.
        List<String> lines = Runner.run("""
            { "data": {
                "pur_updateparamconfig": [ { "id": 1, "paramkey": "defaultmalversion", "paramvalue": "N" } ],
                "ec_order": [ { "id": 700, "platform": "2", "orderid": "9001" } ],
                "pbd_jdorder": [ { "id": 600, "number": "9001", "jdorderstate": "1" },
                                 { "id": 601, "number": "9002", "jdorderstate": "1", "parent": 600 } ],
                "mal_order": [
                  { "id": 30, "billstatus": "B", "platform": "2", "jdorderid": "9001", "jdorderstatus": "确认" },
                  { "id": 40, "billno": "MO-40", "billstatus": "B", "platform": "2", "ecorderid": 601 } ] },
              "steps": [ { "operate": "cancel", "entity": "mal_order", "ids": [ 30 ] },
                         { "operate": "cancel", "entity": "mal_order", "ids": [ 40 ] } ] }
            """);

        assertEquals("operate cancel mal_order: success", lines.get(0));
        assertTrue(BusinessDataServiceHelper.loadSingle(700L, "ec_order").getBoolean("cancelled"));
        // The jdorderstatus field takes the name of JDOrderStatusEnum.CANCEL, whereas orderstatus
        // elsewhere takes its value.
        assertEquals(JDOrderStatusEnum.CANCEL.getName(), field(30L, "mal_order", "jdorderstatus"));
        assertEquals("0", field(600L, "pbd_jdorder", "jdorderstate"));
        // Order 40 is refused because its ecorderid refers to a pbd_jdorder that has a parent, and
        // its bill status stays B.
        assertEquals("operate cancel mal_order: failed: 订单MO-40是子订单，不可操作。", lines.get(1));
        assertEquals("B", field(40L, "mal_order", "billstatus"));
    }
}
