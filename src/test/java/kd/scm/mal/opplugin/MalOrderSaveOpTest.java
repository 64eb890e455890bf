/*
 * Covers the mal_order save operation. It checks the fields filled in on a save from
 * order_save_legacy, the bill type on a default self-operated save, and the rules that refuse a
 * save: minimum order quantity, goods status, saleable area, platform licence and row limit. It
 * also runs MalSaleableValidator on its own and places a platform 2 order, checking the price and
 * totals written back. SEED holds the shared reference data and is spliced into a JSON data block.
 * Two tests run it alone to load it, then call the validator or MalOrderSaveOp directly.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.opplugin.validator.MalSaleableValidator;

class MalOrderSaveOpTest {

    /**
     * Goods 501 has minorderqty 5 and 502 has status B. Scheme 61 for supplier 802 lists no area
     * under 44.4403, while scheme 62 for supplier 803 does, which covers delivery address
     * 44.4403.440305.
     */
    private static final String SEED = """
        "bd_admindivision": [ { "id": 440305, "longnumber": "44.4403.440305" } ],
        "ent_freightscheme": [ { "id": 61, "supplier": { "id": 802 }, "national": false,
          "entryentity": [ { "longnumber": "45.4501" }, { "longnumber": "46.4601" } ] },
          { "id": 62, "supplier": { "id": 803 }, "national": false,
          "entryentity": [ { "longnumber": "45.4501" }, { "longnumber": "44.4403" } ] } ],
        "ec_price": [ { "id": 71, "platform": "2", "sku": "JD-601", "price": 99.00, "taxrate": 13 } ],
        "pmm_prodmanage": [
          { "id": 501, "number": "G-501", "status": "A", "platform": "1", "minorderqty": 5, "inventoryqty": 50 },
          { "id": 502, "number": "G-502", "status": "B", "platform": "1", "inventoryqty": 50 },
          { "id": 503, "number": "G-503", "status": "A", "platform": "1", "inventoryqty": 50 },
          { "id": 601, "number": "JD-601", "status": "A", "platform": "2" } ]
        """;

    /**
     * Finds the saved order by billno and returns the first match; an empty result throws rather
     * than returning null.
     */
    private static DynamicObject order(String billno) {
        return BusinessDataServiceHelper.load("mal_order", "id", new QFilter("billno", "=", billno).toArray())[0];
    }

    @Test
    void legacySaveSetsBizTypeReferencesAndKeepsGoodsMaterial() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_save_legacy.json")));

        assertEquals("operate save mal_order: success", lines.get(0));
        DynamicObject order = order("MO-1");
        // The save fills businesstype 3, the fixed billtype id and the receipt's full address. The
        // second row keeps goods number G-502, and a pmm_matmapping record ties goods 502 to
        // material 9002.
        assertEquals(3L, order.getLong("businesstype_id"));
        assertEquals(1317361223599179776L, order.getLong("billtype_id"));
        assertEquals("广东省深圳市南山区科技园路1号", order.getString("receipt.wholeaddress"));
        assertEquals("G-502", order.getDynamicObjectCollection("entryentity").get(1).getString("goods.number"));
        assertTrue(QueryServiceHelper.exists("pmm_matmapping",
                new QFilter("goods", "=", 502L).and("material", "=", 9002L).toArray()));
    }

    @Test
    void defaultSelfOrderSavesWithItsBillType() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_save_default.json")));

        assertEquals("operate save mal_order: success", lines.get(0));
        assertEquals("mal_order_BT_S", order("MO-2").getString("billtype.number"));
    }

    @Test
    void defaultVersionRules() {
        // Template for one Runner input; the two %s slots take the data block and the comma-joined
        // steps.
        String row = "{ \"user\": 7, \"data\": { %s }, \"steps\": [ %s ] }";
        // Each save step holds one order with a single row of quantity 2 for the given platform,
        // goods and supplier, delivered to address 440305.
        String save = """
            { "operate": "save", "entity": "mal_order", "bills": [ { "platform": "%s",
              "receipt": { "id": 11, "address": { "id": 440305 } },
              "entryentity": [ { "goods": { "id": %d, "number": "%s" }, "supplier": { "id": %d }, "qty": 2 } ] } ] }
            """;
        List<String> lines = Runner.run(row.formatted(SEED, String.join(",",
                save.formatted("1", 501, "G-501", 801), save.formatted("1", 502, "G-502", 801),
                save.formatted("1", 503, "G-503", 802), save.formatted("2", 601, "JD-601", 801),
                save.formatted("1", 503, "G-503", 803))));

        // Step results in order: 501 falls below its minimum of 5, 502 is refused for its status,
        // and 503 from supplier 802 isn't saleable at 440305. The platform 2 goods fail the
        // licence check, and 503 from supplier 803 saves.
        assertEquals("operate save mal_order: failed: 商品G-501的购买数量2小于起订量5。", lines.get(0));
        assertEquals("operate save mal_order: failed: 商品G-502已下架，不能下单。", lines.get(1));
        assertEquals("operate save mal_order: failed: 您所选择的部分商品在当前区域不可售，商品编码为G-503，请联系商家或管理员。",
                lines.get(2));
        assertEquals("operate save mal_order: failed: 电商平台京东未获得许可，不能下单。", lines.get(3));
        assertEquals("operate save mal_order: success", lines.get(4));
        // Only the last save stored an order, so a refused save leaves no record behind.
        assertEquals(1, QueryServiceHelper.query("mal_order", "id", null).size());

        // A second run adds orderrowlimit 0, so even a one-row order exceeds the limit (1 > 0).
        lines = Runner.run(row.formatted(SEED + ", \"pur_updateparamconfig\": [ { \"id\": 1, \"paramkey\": \"orderrowlimit\","
                + " \"paramvalue\": \"0\" } ]", save.formatted("1", 503, "G-503", 801)));
        assertEquals("operate save mal_order: failed: 订单行数1超过每单允许的最大行数0。", lines.get(0));
    }

    @Test
    void saleableAreaIsCheckedOnSelfOrdersOnly() {
        // Runs the seed with no steps only to load its records before the orders are built in
        // memory.
        Runner.run("{ \"data\": { " + SEED + " } }");
        ExtendedDataEntity[] orders = new ExtendedDataEntity[2];
        // Order 0 is platform 1 with goods 501 and supplier 801. Order 1 is platform 2 with
        // supplier 802, whose scheme has no area at 440305.
        for (int i = 0; i < orders.length; i++) {
            DynamicObject order = new DynamicObject("mal_order");
            order.set("platform", i == 0 ? "1" : "2");
            DynamicObject receipt = new DynamicObject("mal_address");
            receipt.set("address", 440305L);
            order.set("receipt", receipt);
            DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
            row.set("goods", BusinessDataServiceHelper.loadSingle(i == 0 ? 501L : 601L, "pmm_prodmanage"));
            row.set("supplier", i == 0 ? 801L : 802L);
            orders[i] = new ExtendedDataEntity(order);
        }
        MalSaleableValidator validator = new MalSaleableValidator();
        validator.initialize(orders);

        validator.validate();

        // No errors are expected: supplier 801 has no freight scheme in SEED, and the supplier 802
        // row belongs to a platform 2 order.
        assertTrue(validator.getErrors().isEmpty());
    }

    @Test
    void jdOrderBehindLicenceIsPlacedOnPlatform() {
        Runner.run("{ \"data\": { " + SEED + " } }");
        // Built in memory and handed straight to beforeExecuteOperationTransaction rather than
        // saved through Runner.
        DynamicObject order = new DynamicObject("mal_order");
        order.set("platform", "2");
        DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", 601L);
        row.set("qty", new BigDecimal("2"));
        row.set("taxprice", new BigDecimal("90"));
        row.set("taxrate", new BigDecimal("13"));

        new MalOrderSaveOp().beforeExecuteOperationTransaction(
                new BeforeOperationArgs(List.of(new ExtendedDataEntity(order))));

        // The one ec_order placed on the platform supplies jdorderid. A pbd_jdorder numbered with
        // that id becomes the order's ecorderid and the row's order.
        DynamicObject ecOrder = QueryServiceHelper.queryOne("ec_order", "orderid", null);
        assertEquals(ecOrder.getString("orderid"), order.getString("jdorderid"));
        DynamicObject localOrder = BusinessDataServiceHelper.loadSingle(order.getLong("ecorderid_id"), "pbd_jdorder");
        assertEquals(order.getString("jdorderid"), localOrder.getString("number"));
        assertEquals(localOrder.getPkValue(), row.get("order_id"));
        assertEquals("1", order.getString("orderstatus"));
        // taxprice 90 is replaced by the ec_price of 99 for JD-601. Totals then follow: 2 × 99 =
        // 198.00, 198 / 1.13 = 175.22 after rounding to two places, and tax 198.00 − 175.22 =
        // 22.78.
        assertEquals(0, new BigDecimal("99").compareTo(row.getBigDecimal("taxprice")));
        assertEquals(new BigDecimal("198.00"), order.getBigDecimal("totalallamount"));
        assertEquals(new BigDecimal("175.22"), order.getBigDecimal("totalamount"));
        assertEquals(new BigDecimal("22.78"), order.getBigDecimal("totaltax"));
    }
}
