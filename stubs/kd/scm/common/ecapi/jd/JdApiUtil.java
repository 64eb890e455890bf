// Stands in for JD's address service: resolves an address text against JD's regions kept in the
// store (ec_jdregion).
package kd.scm.common.ecapi.jd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import net.sf.json.JSONObject;

public class JdApiUtil {

    public static String getAddressJonString(String address) {
        DynamicObject province = findRegion(address, 1, null, false);
        DynamicObject city = province == null ? null : findRegion(address, 2, province, false);
        DynamicObject county = city == null ? null : findRegion(address, 3, city, true);
        DynamicObject town = county == null ? null : findRegion(address, 4, county, false);
        JSONObject json = new JSONObject();
        json.put("provinceId", idOf(province));
        json.put("cityId", idOf(city));
        json.put("countyId", idOf(county));
        json.put("townId", idOf(town));
        json.put("province", nameOf(province));
        json.put("city", nameOf(city));
        json.put("county", nameOf(county));
        json.put("town", nameOf(town));
        return json.toString();
    }

    private static DynamicObject findRegion(String address, int level, DynamicObject parent, boolean namedLast) {
        QFilter filter = new QFilter("level", "=", level);
        if (parent != null) {
            filter.and("parent", "=", parent.getLong("id"));
        }
        DynamicObjectCollection regions = QueryServiceHelper.query("ec_jdregion", "id,name,level,parent",
            filter.toArray());
        DynamicObject found = null;
        int foundAt = -1;
        for (DynamicObject region : regions) {
            String name = region.getString("name");
            if (name.isEmpty()) {
                continue;
            }
            int at = namedLast ? address.lastIndexOf(name) : address.indexOf(name);
            if (at >= 0 && (found == null || (namedLast ? at > foundAt : at < foundAt))) {
                found = region;
                foundAt = at;
            }
        }
        return found;
    }

    private static long idOf(DynamicObject region) {
        return region == null ? 0L : region.getLong("id");
    }

    private static String nameOf(DynamicObject region) {
        return region == null ? "" : region.getString("name");
    }
}
