/*
 * Runs mall address saves through Runner with JSON input and checks the saved mal_address rows.
 * One test replays a stored example in which the same user saves two default addresses, and
 * expects only the second to stay default. The other fills INPUT with an admission status, a
 * division id and a map address, then checks when a JD code is stored, when a county mismatch
 * fails the save, and when the JD lookup is skipped. Rows are read back sorted by id, so index 0
 * is the earlier save.
 */
package kd.scm.mal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MalAddressSaveOpTest {

    /**
     * Template with three slots in order: the mal_ecadmit openstatus, the address division id, and
     * the map address. It seeds two divisions, defaultmalversion set to N, and a JD region tree
     * where counties 3155 and 3638 both sit under city 1607.
     */
    private static final String INPUT = """
        { "user": 7, "org": 1,
          "data": {
            "bd_admindivision": [
              { "id": 44, "fullname": "广东省", "level": 1, "longnumber": "44" },
              { "id": 440305, "fullname": "广东省_深圳市_南山区", "level": 3, "longnumber": "44.4403.440305" } ],
            "mal_ecadmit": [ { "id": 1, "platform": "2", "openstatus": "%s" } ],
            "pur_updateparamconfig": [ { "id": 1, "paramkey": "defaultmalversion", "paramvalue": "N" } ],
            "ec_jdregion": [
              { "id": 19, "name": "广东省", "level": 1, "parent": 0 },
              { "id": 1607, "name": "深圳市", "level": 2, "parent": 19 },
              { "id": 3155, "name": "南山区", "level": 3, "parent": 1607 },
              { "id": 3638, "name": "福田区", "level": 3, "parent": 1607 } ] },
          "steps": [ { "operate": "save", "entity": "mal_address",
            "bills": [ { "address": { "id": %d }, "mapaddress": "%s", "default": true } ] } ] }
        """;

    @Test
    void twoDefaultSavesBySameUserKeepTheSecondDefault() throws Exception {
        List<String> lines = Runner.run(Files.readString(Path.of("example/address_save.json")));
        assertEquals(List.of("operate save mal_address: success", "operate save mal_address: success"), saveLines(lines));
        List<DynamicObject> rows = addresses();
        assertEquals(2, rows.size());
        assertFalse(rows.get(0).getBoolean("default"));
        assertTrue(rows.get(1).getBoolean("default"));
        assertEquals("广东省_深圳市_南山区_科技园路1号", rows.get(0).getString("wholeaddress"));
        assertEquals("广东省_深圳市_南山区_粤海街道科技南路2号", rows.get(1).getString("wholeaddress"));
        // The first map address yields no town, so its code has three parts. The second also
        // yields town 62001, so its code has four.
        assertEquals("19_1607_3155", rows.get(0).getString("jdaddressnum"));
        assertEquals("19_1607_3155_62001", rows.get(1).getString("jdaddressnum"));
    }

    @Test
    void jdAddressRules() throws Exception {
        // level 1 division, legacy version: no JD code, no check
        assertEquals(List.of("operate save mal_address: success"), run("2", 44, "深圳市南山区科技园"));
        // An empty jdaddressnum means no code was stored for the level 1 division.
        assertEquals("", addresses().get(0).getString("jdaddressnum"));

        // legacy version, map address in another county
        List<String> failed = run("2", 440305, "福田区福华路3号");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).startsWith("operate save mal_address: failed: 校验京东地址有误"), failed.get(0));
        // The message must name both the division full name and the county id the lookup returned.
        assertTrue(failed.get(0).contains("“广东省_深圳市_南山区”") && failed.get(0).contains("3638"), failed.get(0));
        // The previous run saved a row, so this assertion relies on each Runner.run starting from
        // its own seeded data.
        assertTrue(addresses().isEmpty());

        // no JD admission: the same address saves without any JD lookup
        assertEquals(List.of("operate save mal_address: success"), run("1", 440305, "福田区福华路3号"));
        assertEquals("", addresses().get(0).getString("jdaddressnum"));
    }

    private static List<String> run(String openStatus, long division, String mapAddress) throws Exception {
        return saveLines(Runner.run(INPUT.formatted(openStatus, division, mapAddress)));
    }

    private static List<String> saveLines(List<String> lines) {
        // Keeps only the result lines for saves of this entity and drops other Runner output.
        return lines.stream().filter(line -> line.startsWith("operate save mal_address")).toList();
    }

    private static List<DynamicObject> addresses() {
        // Sorting is done in memory by id, because the query applies no order.
        return QueryServiceHelper.query("mal_address", "id,default,wholeaddress,jdaddressnum", new QFilter[0])
            .stream().sorted(Comparator.comparingLong(row -> row.getLong("id"))).toList();
    }
}
