/*
 * Creates service instances by reflection, one new instance per call, wrapping any reflective
 * failure in an IllegalStateException named after the class.
 */
package kd.scm.mal.business.factory;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商城业务服务工厂
 */
public class MalBusinessFactory {

    public static <T> T serviceOf(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName(), e);
        }
    }

    /**
     * 按电商平台取服务，自营平台没有电商服务
     */
    public static <T> T serviceOf(Class<T> type, String platform) {
        // Self-operated ("1") gets no service; any other value, null included, goes to the type's
        // constructor taking one String, such as MalEcSubmitOrderService(String).
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            return null;
        }
        try {
            return type.getDeclaredConstructor(String.class).newInstance(platform);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName(), e);
        }
    }
}
