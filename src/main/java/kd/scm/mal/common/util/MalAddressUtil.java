/*
 * Resolves administrative divisions and JD region codes for mall addresses. getJdAdrNumFromApi
 * sends a text address to the JD address API and joins the returned province, city, county and
 * optional town ids with SEPARATOR. validateJdAddress parses a full name the same way and compares
 * only its county id with the third part of an existing code. isNoId treats blank and "0" ids as
 * absent.
 */
package kd.scm.mal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;
import net.sf.json.JSONObject;

/**
 * 商城地址工具
 */
public class MalAddressUtil {

    private static final String SEPARATOR = "_";

    /**
     * 行政区划（fullname, level, longnumber）
     */
    public static DynamicObject getAdmindivisionById(String id) {
        // A blank id or "0" returns null before Long.valueOf runs; any other non-numeric text
        // makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isBlank(id) || "0".equals(id.trim())) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_admindivision", "id,fullname,level,longnumber",
            new QFilter("id", "=", Long.valueOf(id.trim())).toArray());
    }

    /**
     * 京东地址编码：省_市_区[_镇]，京东识别不到省市区时为空
     */
    public static String getJdAdrNumFromApi(String address, boolean throwOnFail) {
        JSONObject region = JSONObject.fromObject(JdApiUtil.getAddressJonString(address));
        String provinceId = region.optString("provinceId");
        String cityId = region.optString("cityId");
        String countyId = region.optString("countyId");
        // optString gives an empty string for a missing key. If any of the three parts is missing
        // or "0", the result is "" rather than a partial code.
        if (isNoId(provinceId) || isNoId(cityId) || isNoId(countyId)) {
            return "";
        }
        String jdAdrNum = provinceId + SEPARATOR + cityId + SEPARATOR + countyId;
        String townId = region.optString("townId");
        // With province 19, city 1607, county 3155 and no town, the result is "19_1607_3155"; town
        // 62001 makes it "19_1607_3155_62001".
        return isNoId(townId) ? jdAdrNum : jdAdrNum + SEPARATOR + townId;
    }

    /**
     * 京东地址编码中的区（county）是否为省市区所指的区
     */
    public static boolean validateJdAddress(String fullName, String jdAdrNum) {
        if (jdAdrNum == null || jdAdrNum.isEmpty()) {
            return false;
        }
        String[] ids = jdAdrNum.split(SEPARATOR);
        // A code such as "19_1607" has no county part to compare.
        if (ids.length < 3) {
            return false;
        }
        String countyId = JSONObject.fromObject(JdApiUtil.getAddressJonString(fullName)).optString("countyId");
        return !isNoId(countyId) && countyId.equals(ids[2]);
    }

    private static boolean isNoId(String id) {
        return id == null || id.isEmpty() || "0".equals(id);
    }
}
