/*
 * Tests the mal_order submit operation. A self-operated order moves to billstatus B, locks its
 * goods quantities in pmm_prodmanage and updates qty and joinqty in mal_plan. A platform 2 order
 * locks nothing, and orders missing a receipt address or a deporg are refused with one message
 * each.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MalOrderSubmitOpTest {

    private static DynamicObject load(long pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * Formats each plan row as qty/joinqty followed by a comma, so two rows read like "8/2,2/3,".
     */
    private static String planRows() {
        StringBuilder values = new StringBuilder();
        for (DynamicObject row : load(800L, "mal_plan").getDynamicObjectCollection("entryentity")) {
            values.append(row.getString("qty")).append('/').append(row.getString("joinqty")).append(',');
        }
        return values.toString();
    }

    @Test
    void submitLocksSelfOperatedGoodsAndMovesPlanQty() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_submit.json")));

        assertEquals("operate submit mal_order: success", lines.get(0));
        assertEquals("B", load(10L, "mal_order").getString("billstatus"));
        // Goods 501 and 502 end with the quantities locked by the submitted rows.
        assertEquals("2", load(501L, "pmm_prodmanage").getString("lockqty"));
        assertEquals("4", load(502L, "pmm_prodmanage").getString("lockqty"));
        assertEquals("8/2,2/3,", planRows());
    }

    @Test
    void platformOrderLocksNothingAndOrdersWithoutAddressOrDeporgAreRefused() {
        // Order 20 is on platform 2. In the second step, order 30 has a null receipt and order 40
        // has no deporg, and both are submitted together.
        List<String> lines = Runner.run("""
            { "data": {
                "pmm_prodmanage": [ { "id": 501, "number": "100501", "lockqty": 0 } ],
                "mal_order": [
                  { "id": 20, "billno": "MO-20", "billstatus": "A", "platform": "2", "deporg": 1,
                    "receipt": { "id": 300, "address": { "id": 440305 } },
                    "entryentity": [ { "id": 201, "goods": { "id": 501, "number": "100501" }, "qty": 2 } ] },
                  { "id": 30, "billno": "MO-30", "billstatus": "A", "platform": "1", "deporg": 1, "receipt": null,
                    "entryentity": [ { "id": 301, "goods": { "id": 501, "number": "100501" }, "qty": 1 } ] },
                  { "id": 40, "billno": "MO-40", "billstatus": "A", "platform": "1",
                    "receipt": { "id": 300, "address": { "id": 440305 } },
                    "entryentity": [ { "id": 401, "goods": { "id": 501, "number": "100501" }, "qty": 1 } ] } ] },
              "steps": [ { "operate": "submit", "entity": "mal_order", "ids": [ 20 ] },
                         { "operate": "submit", "entity": "mal_order", "ids": [ 30, 40 ] } ] }
            """);

        assertEquals("operate submit mal_order: success", lines.get(0));
        assertEquals("B", load(20L, "mal_order").getString("billstatus"));
        // The platform 2 order leaves the lockqty of goods 501 at 0.
        assertEquals("0", load(501L, "pmm_prodmanage").getString("lockqty"));
        // The two refusals join into one result line separated by "; ", and neither order leaves
        // status A.
        assertEquals("operate submit mal_order: failed: 订单MO-30没有收货地址，不能提交。; 订单MO-40没有需求部门，不能提交。",
            lines.get(1));
        assertEquals("A", load(30L, "mal_order").getString("billstatus"));
        assertEquals("A", load(40L, "mal_order").getString("billstatus"));
    }
}
