/*
 * Returns a new implementation for a known service interface on each call. Any other type throws
 * IllegalArgumentException.
 */
package kd.scm.mal.domain.service;

/**
 * 领域服务工厂
 */
public class DomainServiceFactory {

    public static Object serviceOf(Class<?> type) {
        if (IMalCompareService.class.equals(type)) {
            return new MalCompareService();
        }
        throw new IllegalArgumentException(type.getName());
    }
}
