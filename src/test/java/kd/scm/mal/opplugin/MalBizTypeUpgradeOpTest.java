/*
 * Runs the business-type upgrade from the biztype_upgrade JSON through Runner. It then checks the
 * log line the upgrade reports and reads back, through QueryServiceHelper, the businesstype each
 * mal_order ends up with.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.servicehelper.QueryServiceHelper;

class MalBizTypeUpgradeOpTest {

    @Test
    void untypedOrdersGetTheirRowsPurchaseType() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/biztype_upgrade.json")));
        assertEquals("upgrade MalBizTypeUpgradeOp: success; log: 已设置2张商城订单的业务类型。商城订单数据升级完毕。", lines.get(0));
        StringBuilder types = new StringBuilder();
        QueryServiceHelper.query("mal_order", "id,businesstype", null)
                .forEach(order -> types.append(order.getLong("id")).append('=').append(order.getLong("businesstype")).append(' '));
        // Each id=type pair is followed by a space, so the expected string ends in a space too.
        assertEquals("1=901 2=902 3=903 ", types.toString());
    }
}
