/*
 * Product source codes; the self-operated source reuses the self platform code "1", so both
 * compare equal.
 */
package kd.scm.common.enums;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商品来源
 */
public enum ProductSourceEnum {

    PRODUCTSOURCE_SELF(EcPlatformEnum.ECPLATFORM_SELF.getVal());

    private final String val;

    ProductSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
