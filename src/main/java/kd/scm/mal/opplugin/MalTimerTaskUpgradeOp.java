/*
 * An upgrade step that pauses the schedules listed in taskNumbers unless t_mal_ecadmit has a row
 * with platform '2' and open status '2'. The upgrade framework calls beforeExecuteSqlWithResult,
 * which runs upgrade and turns its boolean and the text gathered in a shared StringBuilder into
 * the UpgradeResult. When no such row exists, upgrade selects the matching schedules in status
 * "1". It disables each one through ScheduleManager and then sets their fstatus to "0" in one
 * batch update.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 如果当前租户未启用京东商城，需暂停京东商城相关定时任务
 */
public class MalTimerTaskUpgradeOp implements IUpgradeService {

    private static Log logger=LogFactory.getLog(MalTimerTaskUpgradeOp.class);

    /**
     * These are the schedule numbers to pause; only those currently in status "1" are selected.
     */
    private static final String[] taskNumbers = new String[]{"mal_AutoReturnTask_SKDP_S","mal_GoodsCopyToFullText_SKDP_S","mal_JdStatusUpdateTask_SKDP_S","pur_JdOrderToReceipt_SKDP_S"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The warning level is set up front and kept on both the success and the failure path.
        result.setEl("warning");
        StringBuilder pProcessInfo =  new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行商城定时任务升级。","MalTimerTaskUpgradeOp_0","scm-mal-opplugin",new Object[0]));
            // pProcessInfo is shared with upgrade, which appends its progress and error text to
            // it.
            boolean upgradeResult = upgrade(dbKey , pProcessInfo);
            if(upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Replaces the start message set above with the accumulated progress text plus the
            // completion message.
            result.setLog((pProcessInfo.append(ResManager.loadKDString("升级商城定时任务完毕。","MalTimerTaskUpgradeOp_1",
                        "scm-mal-opplugin", new Object[0]))).toString());
        } catch (Exception e) {
            // Any exception thrown by upgrade, such as one from the status query or
            // ScheduleManager, lands here; it is logged and rethrown as KDBizException carrying
            // the gathered text, so no result is returned.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级商城定时任务异常。","MalTimerTaskUpgradeOp_2",
                    "scm-mal-opplugin", new Object[0]);
            logger.error(errorInfo,e);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    /**
     * 功能描述：处理数据
     *
     */
    public boolean upgrade(String dbKey , StringBuilder pProcessInfo) {
        //判断是否已开通京东商城权限
        boolean existsFlag = isJdAutoExists();
        //已开通京东商城，无需升级处理
        if(existsFlag){
            pProcessInfo.append(ResManager.loadKDString("当前租户使用京东商城，无需禁用。\n","MalTimerTaskUpgradeOp_3",
                    "scm-mal-opplugin", new Object[0]));
            // Returns success without querying or changing any schedule.
            return true;
        }
        //定义调度任务管理器
        ScheduleManager scheduleManager= ServiceFactory.getService(ScheduleManager.class);
        String updateSql = "update t_sch_schedule set fstatus = ? where fid = ?";
        String selectProperties = "id,number,status";
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", taskNumbers).and(
                new QFilter("status", "=", "1"))};

        DynamicObjectCollection dyoCol = QueryServiceHelper.query("sch_schedule", selectProperties, filters);
        logger.info("待更新的调度计划条数：" + dyoCol.size());
        // None of the listed tasks is in status "1", so the step succeeds without touching
        // anything.
        if(dyoCol.size() <=0 ){
            pProcessInfo.append(ResManager.loadKDString("无待更新的调度计划条数\n","MalTimerTaskUpgradeOp_4",
                            "scm-mal-opplugin", new Object[0]));
            return true;
        }

        List<Object[]> paramList = new ArrayList<>(dyoCol.size());
        for (DynamicObject dyo:dyoCol) {
            // The parameter order matches the two placeholders in updateSql: the new status "0",
            // then the schedule id.
            Object[] objects = new Object[2];
            objects[0] = "0";
            objects[1] = dyo.getString("id");
            paramList.add(objects);
            // Each schedule is disabled through the manager inside this loop, before the SQL batch
            // runs.
            scheduleManager.disableSchedule(dyo.getString("id"));
        }
        // sql执行
        final DBRoute dbRoute = new DBRoute(dbKey);
        // A new transaction keeps the batch separate; on failure it is marked for rollback and
        // upgrade returns false instead of throwing.
        TXHandle handle = TX.requiresNew();
        try{
            DB.executeBatch(dbRoute,updateSql,paramList);
        }catch (Exception e){
            handle.markRollback();
            pProcessInfo.append(e.getMessage());
            logger.error(e.getMessage(), e);
            return false;
        }finally {
            handle.close();
        }
        return true;
    }

    // 判断京东商城是否开通
    private boolean isJdAutoExists() {
        String sql = "select fid,fopenstatus from t_mal_ecadmit where fplatform = '2' and fopenstatus = '2'";
        // The admission check always uses the pur route, not the dbKey passed to the upgrade.
        DBRoute dbRoute = new DBRoute("pur");
        try (DataSet ds = DB.queryDataSet("MalTimerTaskUpgradeOp.beforeExecuteUnEqulesSqlWithResult", dbRoute, sql,
                null)) {
            // Any row means the admission exists, so upgrade skips pausing.
            return !ds.isEmpty();
        }

    }
}
