/*
 * Cancels a mal_order from the order_cancel_event JSON and checks rowterminatestatus on the
 * pm_purorderbill rows, keyed by the order row each was pushed from. Rewriting paramvalue Y to N
 * in that JSON must leave every row untouched.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.QueryServiceHelper;

class MalOrderCancelEventTest {

    /**
     * Builds srcbillentryid=rowterminatestatus pairs, each followed by a comma, in query order. An
     * empty status shows as nothing after the equals sign, as in 103=.
     */
    private static String terminateStatusBySourceRow() {
        StringBuilder values = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("pm_purorderbill",
            "billentry.srcbillentryid,billentry.rowterminatestatus", null)) {
            values.append(row.getString("billentry.srcbillentryid")).append('=')
                .append(row.getString("billentry.rowterminatestatus")).append(',');
        }
        return values.toString();
    }

    @Test
    void cancelEventTerminatesPurchaseRowsPushedFromCancelledRows() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_cancel_event.json")));

        // The cancel step's result is the second output line, not the first.
        assertEquals("operate cancel mal_order: success", lines.get(1));
        // Purchase rows pushed from order rows 101 and 102 end with status B, while the row from
        // 103 keeps an empty status.
        assertEquals("101=B,102=B,103=,", terminateStatusBySourceRow());
    }

    @Test
    void withoutCqSettingNothingChanges() throws Exception {
        // Rewrites the setting's value from Y to N; the cancel still succeeds, but no purchase row
        // is terminated.
        List<String> lines = Runner.run(Files.readString(Path.of("example/order_cancel_event.json"))
            .replace("\"paramvalue\": \"Y\"", "\"paramvalue\": \"N\""));

        assertEquals("operate cancel mal_order: success", lines.get(1));
        assertEquals("101=,102=,103=,", terminateStatusBySourceRow());
    }
}
