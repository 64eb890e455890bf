/*
 * Pushes mal_order bills to pm_purorderbill through a Runner script read from a JSON file and
 * expects one bill to be made. It then loads the purchase order and checks its billstatus and the
 * contract reference on each of its first four billentry rows.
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

class MalToPurOrderConvertPluginTest {

    @Test
    void pushFillsDefaultsAndContractReferences() throws Exception {
        List<String> out = Runner.run(Files.readString(Path.of("example/order_to_purorder.json")));
        assertEquals("push mal_order -> pm_purorderbill: 1 bills", out.get(0));
        DynamicObject bill = BusinessDataServiceHelper.load("pm_purorderbill", "billentry", null)[0];
        assertEquals("A", bill.getString("billstatus"));
        List<DynamicObject> rows = bill.getDynamicObjectCollection("billentry");
        // protocol row named: bill, number, row and row number
        assertEquals("3001|CON-3001|3102|2", contract(rows.get(0)));
        // protocol without its row: bill and number only
        assertEquals("3001|CON-3001|0|", contract(rows.get(1)));
        // protocol of another source, and no protocol: nothing
        assertEquals("0||0|", contract(rows.get(2)));
        assertEquals("0||0|", contract(rows.get(3)));
    }

    /**
     * Joins conbillid, conbillnumber, conbillentryid and conbillrownum with bars, so one string
     * compares all four. Unset numbers read 0 and unset text reads empty, so a row with no
     * contract gives 0||0|.
     */
    private static String contract(DynamicObject row) {
        return row.getLong("conbillid") + "|" + row.getString("conbillnumber") + "|" + row.getLong("conbillentryid") + "|"
            + row.getString("conbillrownum");
    }
}
