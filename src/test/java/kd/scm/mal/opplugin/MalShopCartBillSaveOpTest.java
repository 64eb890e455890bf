/*
 * Saves mal_shopcart bills through Runner and checks what is left in bec_event. A scripted save
 * read from a JSON file must report success and leave exactly one pm_ecgoods.pricemonitor event
 * whose JSON source lists goodsIds. An inline save of two bills, with goodsource 1 and 2, must
 * leave no event at all.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.servicehelper.QueryServiceHelper;
import net.sf.json.JSONObject;

class MalShopCartBillSaveOpTest {

    @Test
    void platformGoodsRaiseOnePriceMonitorEvent() throws Exception {
        List<String> out = Runner.run(Files.readString(Path.of("example/shopcart_save.json")));
        assertEquals("operate save mal_shopcart: success", out.get(0));
        DynamicObjectCollection events = QueryServiceHelper.query("bec_event", "number,source", null);
        assertEquals(1, events.size());
        assertEquals("pmm_ecgoods.pricemonitor", events.get(0).getString("number"));
        // List.of equals any List with equal elements in the same order, so goodsIds must hold 501
        // then 502.
        assertEquals(List.of(501, 502), JSONObject.fromObject(events.get(0).getString("source")).getJSONArray("goodsIds"));
    }

    @Test
    void selfOperatedGoodsRaiseNoEvent() {
        Runner.run("{\"steps\": [{\"operate\": \"save\", \"entity\": \"mal_shopcart\", \"bills\": ["
            + "{\"goods\": 503, \"goodsource\": \"1\"}, {\"goodsource\": \"2\"}]}]}");
        assertTrue(QueryServiceHelper.query("bec_event", "number", null).isEmpty());
    }
}
