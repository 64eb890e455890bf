/*
 * Checks each bill's platform with LicenseServiceHelper and adds an error naming the platform when
 * it is not licensed.
 */
package kd.scm.mal.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.license.LicenseServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * An order on an e-commerce platform needs that platform's licence; a self-operated order has none to
 * check.
 */
public class MalLicenseValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            String platform = dataEntity.getDataEntity().getString("platform");
            // The self-operated check comes first, so those bills never reach the licence service.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)
                    || LicenseServiceHelper.checkEcPlatform(platform)) {
                continue;
            }
            // When fromVal returns null, the raw platform value names the platform in the message.
            EcPlatformEnum platformEnum = EcPlatformEnum.fromVal(platform);
            this.addErrorMessage(dataEntity, ResManager.loadKDString("电商平台{0}未获得许可，不能下单。",
                    "MalLicenseValidator_0", "scm-mal-opplugin",
                    platformEnum == null ? platform : platformEnum.getName()));
        }
    }
}
