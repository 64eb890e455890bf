// Stand-in for the host platform's workflow service: process instances kept in the store (wf_processinstance).
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkflowServiceHelper {

    private static DynamicObject running(String businessKey) {
        DynamicObject[] found = BusinessDataServiceHelper.load("wf_processinstance", "businesskey,state",
            new QFilter[] {new QFilter("businesskey", "=", businessKey).and("state", "=", "running")});
        return found.length == 0 ? null : found[0];
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey) != null;
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        DynamicObject process = running(businessKey);
        return process == null ? null : process.getLong("id");
    }

    public static void abandon(Long processInstanceId) {
        DynamicObject process = Store.find("wf_processinstance", processInstanceId);
        process.set("state", "abandoned");
        Store.save(process);
    }
}
