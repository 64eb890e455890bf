/*
 * Runs two upgrade jobs through Runner scripts read from JSON files. The first output line holds
 * the job's result and message, and the later lines hold table rows prefixed by names such as mal,
 * sch_schedule or sys. The cost-project job must give rows 11 and 12 of order 1 cost project 501
 * and leave rows 21 and 31 as they are. The timer-task job runs twice, the second time with (1,
 * '2', '1') rewritten to (1, '2', '2'), and may disable schedules only on the first run.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class UpgradeJobsTest {

    @Test
    void costProjectCopiedOntoRowsStillAtZero() throws Exception {
        List<String> out = Runner.run(Files.readString(Path.of("example/costproject_upgrade.json")));
        assertTrue(out.get(0).startsWith("upgrade MalOrderEntryCostProjectUpgradeOp: success"), out.get(0));
        // The message reports a count of 2 to update, 1 page, and batch 1 upgraded successfully.
        assertTrue(out.get(0).contains("需更新商品订单总的数为2。 商品更新总页数为1。 执行第1批次数据升级成功。"), out.get(0));
        assertEquals(List.of("mal {\"fentryid\":11,\"fid\":1,\"fentrycostprojectid\":501}",
            "mal {\"fentryid\":12,\"fid\":1,\"fentrycostprojectid\":501}",
            "mal {\"fentryid\":21,\"fid\":2,\"fentrycostprojectid\":0}",
            "mal {\"fentryid\":31,\"fid\":3,\"fentrycostprojectid\":777}"), out.subList(1, 5));
    }

    @Test
    void jdTimerTasksDisabledOnlyWhenJdIsNotOpened() throws Exception {
        String input = Files.readString(Path.of("example/timertask_upgrade.json"));
        List<String> out = Runner.run(input);
        assertTrue(out.get(0).startsWith("upgrade MalTimerTaskUpgradeOp: success"), out.get(0));
        assertEquals(4, out.stream().filter(l -> l.startsWith("sch_schedule") && l.endsWith("\"status\":\"0\"}")).count());
        assertEquals(4, out.stream().filter(l -> l.startsWith("sys") && l.endsWith("\"fstatus\":\"0\"}")).count());
        assertTrue(out.contains("sys {\"fid\":5,\"fnumber\":\"pur_OtherTask_SKDP_S\",\"fstatus\":\"1\"}"));

        out = Runner.run(input.replace("(1, '2', '1')", "(1, '2', '2')"));
        assertTrue(out.get(0).contains("当前租户使用京东商城，无需禁用。"), out.get(0));
        assertEquals(0, out.stream().filter(l -> l.contains("\"status\":\"0\"") || l.contains("\"fstatus\":\"0\"")).count());
    }
}
