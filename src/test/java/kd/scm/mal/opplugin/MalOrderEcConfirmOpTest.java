/*
 * Exercises the mal_order confirm operation, which sets cfmstatus to C and refuses orders that are
 * not audited. The cases cover the order_confirm JSON, with the state fields of its pbd_jdorder
 * and pbd_order_xy records checked afterwards. They also cover a self-operated order, a
 * submitted-only order, and a platform 7 order whose pbd_order_dl state is left as it was.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MalOrderEcConfirmOpTest {

    private static String field(long pk, String entity, String key) {
        return BusinessDataServiceHelper.loadSingle(pk, entity).getString(key);
    }

    @Test
    void refreshesPlatformStatesThenConfirms() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_confirm.json")));

        assertEquals("operate confirm mal_order: success", lines.get(0));
        // State fields on pbd_jdorder 101 and 102 and on pbd_order_xy 200 are checked after
        // confirm has run, alongside cfmstatus C on both orders.
        assertEquals("5", field(101L, "pbd_jdorder", "jdstate"));
        assertEquals("7", field(102L, "pbd_jdorder", "jdstate"));
        assertEquals("4", field(200L, "pbd_order_xy", "state"));
        assertEquals("3", field(200L, "pbd_order_xy", "orderstate"));
        assertEquals("1", field(200L, "pbd_order_xy", "submitstate"));
        assertEquals("C", field(10L, "mal_order", "cfmstatus"));
        assertEquals("C", field(20L, "mal_order", "cfmstatus"));
    }

    @Test
    void selfOperatedAndNotAuditedOrders() {
        // Two steps in one run: order 30 is audited on platform 1, while order 40 is only
        // submitted on platform 2.
        List<String> lines = Runner.run("""
            { "user": 7, "org": 1,
              "data": { "mal_order": [
                { "id": 30, "billno": "MO-30", "billstatus": "C", "cfmstatus": "A", "platform": "1",
                  "entryentity": [ { "id": 31, "qty": 1 } ] },
                { "id": 40, "billno": "MO-40", "billstatus": "B", "cfmstatus": "A", "platform": "2",
                  "entryentity": [ { "id": 41, "qty": 1 } ] } ] },
              "steps": [ { "operate": "confirm", "entity": "mal_order", "ids": [ 30 ] },
                         { "operate": "confirm", "entity": "mal_order", "ids": [ 40 ] } ] }
            """);

        assertEquals("operate confirm mal_order: success", lines.get(0));
        assertEquals("C", field(30L, "mal_order", "cfmstatus"));
        // Order 40 has billstatus B, so confirm fails with the not-audited message naming MO-40,
        // and cfmstatus stays A.
        assertEquals("operate confirm mal_order: failed: 商城订单MO-40未审核，不能确认收货。", lines.get(1));
        assertEquals("A", field(40L, "mal_order", "cfmstatus"));
    }

    @Test
    void dlOrderThePlatformDoesNotAnswerForIsStillConfirmed() {
        // The order's ecorderid and its row's order both point at pbd_order_dl 300.
        List<String> lines = Runner.run("""
            { "data": {
                "pbd_order_dl": [ { "id": 300, "orderid": "D300", "state": "1" } ],
                "mal_order": [ { "id": 50, "billno": "MO-50", "billstatus": "C", "cfmstatus": "A", "platform": "7",
                  "ecorderid": { "id": 300 }, "entryentity": [ { "id": 51, "qty": 1, "order": { "id": 300 } } ] } ] },
              "steps": [ { "operate": "confirm", "entity": "mal_order", "ids": [ 50 ] } ] }
            """);

        assertEquals("operate confirm mal_order: success", lines.get(0));
        // pbd_order_dl keeps state 1, yet the order is still confirmed.
        assertEquals("1", field(300L, "pbd_order_dl", "state"));
        assertEquals("C", field(50L, "mal_order", "cfmstatus"));
    }
}
