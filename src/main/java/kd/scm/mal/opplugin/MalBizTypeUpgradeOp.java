/*
 * Runs the mall order business-type data upgrade before the upgrade SQL executes, delegating the
 * work to BizTypeUpgradeUtil with the database key. The progress text it collects goes into the
 * returned result's log and error info, and any exception is rethrown as a business error.
 */
package kd.scm.mal.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.mal.opplugin.util.BizTypeUpgradeUtil;

/**
 * 商城订单业务类型数据升级插件
 */
public class MalBizTypeUpgradeOp implements IUpgradeService {

    private static Log logger = LogFactory.getLog(MalBizTypeUpgradeOp.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The warning level is set first and stays the same for both success and failure.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行商城订单升级。", "MalBizTypeUpgradeOp_0", "scm-mal-opplugin"));
            // The builder collects the utility's progress messages, and the boolean result decides
            // success.
            boolean upgradeResult = BizTypeUpgradeUtil.upgrade(dbKey, pProcessInfo, null);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // On failure, the error info holds only the progress text gathered up to this
                // point.
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Replaces the start message with the progress text followed by the completion note.
            result.setLog(
                    pProcessInfo.append(ResManager.loadKDString("商城订单数据升级完毕。", "MalBizTypeUpgradeOp_1", "scm-mal-opplugin"))
                            .toString());
            return result;
        } catch (Exception e) {
            // The error info holds the progress text plus the exception message, and the error is
            // thrown instead of the result being returned.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("商城订单数据升级执行异常。", "MalBizTypeUpgradeOp_2", "scm-mal-opplugin");
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

}
