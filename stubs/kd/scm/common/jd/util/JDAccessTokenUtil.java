// Stands in for JD's sign-in: a plain access token for the tenant and organization.
package kd.scm.common.jd.util;

public class JDAccessTokenUtil {

    public static String getAccessTokenByOrgID(String orgId, String tenantId) {
        return "token_" + tenantId + "_" + orgId;
    }
}
