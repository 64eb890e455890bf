/*
 * Tests the cancel operation on mal_returnreq. Each request is cancelled on its platform where it
 * has a service there, and its cfmstatus is set to E. Its quantity is written back by clearing
 * returnqty on the linked pur_order row and on the mal_order row that row came from. The
 * returnreq_cancel JSON holds two platform 2 requests, and RULES covers a platform 2 request with
 * no held service, a platform 4 request, a self-operated one and one already cancelled.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MalRreturnReqCancelOpTest {

    /**
     * Requests 3 to 6 point through poentryid at pur_order rows 303 to 306, whose srcbillentryid
     * leads to mal_order rows 403 to 406; every row starts with returnqty 1.
     */
    private static final String RULES = """
        { "data": {
            "mal_returnreq": [
              { "id": 3, "platform": "2", "cfmstatus": "B", "poentryid": 303, "qty": 1,
                "aftersaleentry": [ { "afservicebill": { "id": 53, "number": "9003", "orderid": "J300" } } ] },
              { "id": 4, "platform": "4", "cfmstatus": "B", "poentryid": 304, "qty": 1,
                "aftersaleentry": [ { "afservicebill": { "id": 54, "number": "XS1", "orderid": "X1" } } ],
                "entryentity": [ { "ecorder": 71, "goods": { "id": 93, "number": "SKU-X" }, "returntype": "10" } ] },
              { "id": 5, "platform": "1", "cfmstatus": "B", "poentryid": 305, "qty": 1 },
              { "id": 6, "platform": "1", "cfmstatus": "E", "poentryid": 306, "qty": 1 } ],
            "pbd_order_xy": [ { "id": 71, "orderid": "X1", "porderid": "" } ],
            "ec_afsservice": [ { "id": 64, "platform": "4", "serviceid": "XS1", "orderid": "X1", "cancelled": false } ],
            "pur_order": [ { "id": 300, "materialentry": [
              { "id": 303, "srcbillentryid": 403, "returnqty": 1 }, { "id": 304, "srcbillentryid": 404, "returnqty": 1 },
              { "id": 305, "srcbillentryid": 405, "returnqty": 1 }, { "id": 306, "srcbillentryid": 406, "returnqty": 1 } ] } ],
            "mal_order": [ { "id": 400, "entryentity": [ { "id": 403, "returnqty": 1 }, { "id": 404, "returnqty": 1 },
              { "id": 405, "returnqty": 1 }, { "id": 406, "returnqty": 1 } ] } ] },
          "steps": [
            { "operate": "cancel", "entity": "mal_returnreq", "ids": [ 3 ] },
            { "operate": "cancel", "entity": "mal_returnreq", "ids": [ 4 ] },
            { "operate": "cancel", "entity": "mal_returnreq", "ids": [ 5 ] },
            { "operate": "cancel", "entity": "mal_returnreq", "ids": [ 6 ] } ] }
        """;

    @Test
    void twoJdRequestsEachCancelAndWriteBackTheirOwn() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/returnreq_cancel.json")));
        assertEquals("operate cancel mal_returnreq: success", lines.get(0));
        // Both requests end cancelled (E). Each after-sale service bill gets the cancel step and
        // cancelstatus 0, both platform services are flagged cancelled, and every written-back
        // returnqty drops to 0.
        assertEquals(List.of("E", "E"), values("mal_returnreq", "cfmstatus"));
        assertEquals(List.of("取消", "取消"), values("pbd_eafservicebill", "afsservicestep"));
        assertEquals(List.of("0", "0"), values("pbd_eafservicebill", "cancelstatus"));
        assertEquals(List.of("true", "true"), values("ec_afsservice", "cancelled"));
        assertEquals(List.of("0", "0"), values("pur_order", "materialentry.returnqty"));
        assertEquals(List.of("0", "0"), values("mal_order", "entryentity.returnqty"));
    }

    @Test
    void rules() {
        List<String> lines = Runner.run(RULES);
        // JD services the platform doesn't hold: the operation is cancelled, nothing written back
        assertEquals("operate cancel mal_returnreq: failed: 取消售后申请失败，请联系管理员。", lines.get(0));
        // XY: cancelled on the platform through its order; self-operated: written back only
        assertEquals("operate cancel mal_returnreq: success", lines.get(1));
        assertEquals("operate cancel mal_returnreq: success", lines.get(2));
        // ec_afsservice holds only the platform 4 service XS1, which ends up cancelled.
        assertEquals(List.of("true"), values("ec_afsservice", "cancelled"));
        // already cancelled: refused by the validator
        assertTrue(lines.get(3).startsWith("operate cancel mal_returnreq: failed: ")
            && lines.get(3).contains("售后申请已取消，不能重复取消。"), lines.get(3));
        // Only requests 4 and 5 change. Request 3 fails and request 6 was already E, so rows
        // 303/403 and 306/406 keep returnqty 1.
        assertEquals(List.of("B", "E", "E", "E"), values("mal_returnreq", "cfmstatus"));
        assertEquals(List.of("1", "0", "0", "1"), values("pur_order", "materialentry.returnqty"));
        assertEquals(List.of("1", "0", "0", "1"), values("mal_order", "entryentity.returnqty"));
    }

    /**
     * Reads the field from every record in query order. BigDecimal values are stripped of trailing
     * zeros and printed plainly, so 1.00 reads "1" and 0 reads "0".
     */
    private static List<String> values(String entity, String field) {
        return QueryServiceHelper.query(entity, field, new QFilter[0]).stream()
            .map(row -> row.get(field) instanceof BigDecimal ? row.getBigDecimal(field).stripTrailingZeros().toPlainString()
                : row.getString(field)).toList();
    }
}
