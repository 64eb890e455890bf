// Stands in for JD's HTTPS API: answers the order-cancel path from the platform orders kept in the
// store (ec_order), without a network.
package kd.scm.common.jd.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import net.sf.json.JSONObject;

public class JDHttpsUtil {

    public static String httpsJDPost(String url, String data) {
        JSONObject answer = new JSONObject();
        if (!url.endsWith("/order/cancel")) {
            answer.put("success", false);
            answer.put("resultMessage", "unknown path " + url);
            return answer.toString();
        }
        String jdOrderId = formValues(data).getOrDefault("jdOrderId", "");
        QFilter filter = new QFilter("orderid", "=", jdOrderId).and("platform", "in",
            new String[] {EcPlatformEnum.ECPLATFORM_JD.getVal(), EcPlatformEnum.ECPLATFORM_JDPRO.getVal()});
        DynamicObject order = QueryServiceHelper.queryOne("ec_order", "platform", filter.toArray());
        boolean cancelled = order != null
                && EcGroupApiUtil.cancelEcOrder(Map.of(order.getString("platform"), jdOrderId))
                    .get(order.getString("platform"));
        answer.put("success", cancelled);
        answer.put("resultMessage", cancelled ? "" : "order " + jdOrderId + " can not be cancelled");
        answer.put("result", cancelled);
        return answer.toString();
    }

    private static Map<String, String> formValues(String data) {
        Map<String, String> values = new HashMap<>(8);
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return values;
    }
}
