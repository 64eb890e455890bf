/*
 * Checks the mal_placeorder_makeorder event from the compare_price JSON. It must create one
 * mal_compareprice bill per compared goods, listing candidate goods, and write each bill's id and
 * a result code back onto the mal_order rows. With autocompare turned off, or with the operating
 * user removed from the event payload, it must write no bills and leave the rows' fields empty.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class MalPlaceOrderMakeOrderEventTest {

    private static String example() throws Exception {
        return Files.readString(Path.of("example/compare_price.json"));
    }

    private static List<DynamicObject> orderRows() {
        return QueryServiceHelper.query("mal_order",
                "entryentity.goods goods,entryentity.compareid compareid,entryentity.compareresult compareresult", null);
    }

    @Test
    void orderedGoodsAreComparedWithTheirOnSaleSameGoods() throws Exception {
        // The event's result is the first output line and must report handled.
        assertEquals(List.of("event mal_placeorder_makeorder: handled"), Runner.run(example()).subList(0, 1));
        Map<Long, DynamicObject> bills = new HashMap<>();
        // Indexes bills by goods id, so the size check counts distinct compared goods, here 11 and
        // 21.
        for (DynamicObject bill : BusinessDataServiceHelper.load("mal_compareprice", null, null)) {
            bills.put(bill.getLong("goods"), bill);
        }
        assertEquals(2, bills.size());
        // goods 11: same brand and model, on sale (not 14, off sale; not 23, other model); 11 is the lowest
        StringBuilder rows11 = new StringBuilder();
        for (DynamicObject row : bills.get(11L).getDynamicObjectCollection("entryentity")) {
            rows11.append(row.getLong("goods")).append(row.getBoolean("isadd") ? "+" : "")
                    .append(row.getString("compareresult")).append(' ');
        }
        // Goods 11 is the row marked isadd (+) with result 1, while 12 and 13 are listed with an
        // empty result.
        assertEquals("11+1 12 13 ", rows11.toString());
        List<DynamicObject> rows = orderRows();
        // The first order row points at the bill for goods 11 with result B, the second at the
        // bill for goods 21 with result C.
        assertEquals(bills.get(11L).getString("id"), rows.get(0).getString("compareid"));
        assertEquals("B", rows.get(0).getString("compareresult"));
        assertEquals(bills.get(21L).getString("id"), rows.get(1).getString("compareid"));
        assertEquals("C", rows.get(1).getString("compareresult"));
    }

    @Test
    void nothingIsWrittenWithoutAutoCompareOrUser() throws Exception {
        // Two variants: autocompare set to false, and the opuserId entry removed from a JSON
        // string escaped inside the input.
        String[] inputs = {
            example().replace("\"autocompare\": true", "\"autocompare\": false"),
            example().replace(",\\\"opuserId\\\":7", "") };
        for (String input : inputs) {
            Runner.run(input);
            assertEquals(0, BusinessDataServiceHelper.load("mal_compareprice", null, null).length);
            for (DynamicObject row : orderRows()) {
                // Unset fields read back as empty strings here.
                assertEquals("", row.getString("compareid"));
                assertEquals("", row.getString("compareresult"));
            }
        }
    }
}
