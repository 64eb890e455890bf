/*
 * Copies each mall order's header cost project onto its entry rows where the entry has none. Every
 * header with a non-zero fcostprojectid is read into memory, split into pages of PAGE_SIZE
 * parameter rows, and each page is sent as one batch update. Progress lines collect in a
 * StringBuilder that becomes the upgrade log or error info.
 */
package kd.scm.mal.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将订单头上的费用项目更新到分录上的费用项目
 */
public class MalOrderEntryCostProjectUpgradeOp implements IUpgradeService {

    private static Log logger = LogFactory.getLog(MalOrderEntryCostProjectUpgradeOp.class);

    /**
     * Maximum number of parameter rows per batch update.
     */
    private static final int PAGE_SIZE = 5000;

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行商城订单分录费用项目升级。", "MalOrderEntryCostProjectUpgradeOp_0", "scm-mal-opplugin", new Object[0]));
            // The result's success flag follows the returned value; any exception is appended to
            // the error info, logged and rethrown as KDBizException so the upgrade step fails.
            boolean upgradeResult = this.upgradeMalOrderEntryCostProject(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append(ResManager.loadKDString("商城订单分录费用项目升级完毕。","MalOrderEntryCostProjectUpgradeOp_1", "scm-mal-opplugin", new Object[0])).toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("商城订单分录费用项目升级执行异常。", "MalOrderEntryCostProjectUpgradeOp_2", "scm-mal-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    private boolean upgradeMalOrderEntryCostProject(String dbKey, StringBuilder pProcessInfo) {
        String sqlStr = "select fid,fcostprojectid from t_mal_order where fcostprojectid != 0";
        DBRoute dbRoute = new DBRoute(dbKey);
        List<Object[]> paramList = new ArrayList<Object[]>();
        try (DataSet ds = DB.queryDataSet("MalOrderEntryCostProjectUpgradeOp.upgradeMalOrderEntryCostProject", dbRoute, sqlStr, null)){
            ds.forEach(row -> {
                Object[] param = new Object[2];
                // Element order must match the placeholders of the update SQL: cost project first,
                // then order id.
                param[0] = row.get("fcostprojectid");
                param[1] = row.get("fid");
                paramList.add(param);
            });
        }
        pProcessInfo.append(String.format(ResManager.loadKDString("需更新商品订单总的数为%s。",
                "MalOrderEntryCostProjectUpgradeOp_3", "scm-mal-opplugin", new Object[0]), paramList.size())).append("\n");
        // Ceiling division. Example: 12001 rows give 2 full pages plus 1, so 3 pages; zero rows
        // give 0 pages and no update.
        int pageCount = paramList.size() / PAGE_SIZE;
        if (paramList.size() % PAGE_SIZE != 0) {
            pageCount++;
        }
        pProcessInfo.append(String.format(ResManager.loadKDString("商品更新总页数为%s。",
                "MalOrderEntryCostProjectUpgradeOp_4", "scm-mal-opplugin", new Object[0]),pageCount)).append("\n");
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Object[]> paramSubList;
            // The last page is cut at the list end: for 12001 rows, page index 2 covers positions
            // 10000 to 12001, which is one row.
            if ((pageIndex + 1) * PAGE_SIZE > paramList.size()) {
                paramSubList = paramList.subList(pageIndex * PAGE_SIZE, paramList.size());
            } else {
                paramSubList = paramList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
            }
            if (!paramSubList.isEmpty()) {
                this.doUpdate(dbRoute, paramSubList);
            }
            pProcessInfo.append(MessageFormat.format(ResManager.loadKDString("执行第{0}批次数据升级成功。",
                    "MalOrderEntryCostProjectUpgradeOp_5", "scm-mal-opplugin", new Object[0]), (pageIndex + 1))).append("\n");
        }
        return true;
    }

    private void doUpdate(DBRoute dbRoute, List<Object[]> paramSubList){
        // The condition fentrycostprojectid = 0 fills only entries with no cost project, so
        // entries already set are kept and a rerun overwrites nothing; fid is matched against the
        // header id passed in each row.
        final String updateSql = "update t_mal_orderentry set fentrycostprojectid = ? where fid = ? and fentrycostprojectid = 0";
        DB.executeBatch(dbRoute, updateSql, paramSubList);
    }

}
