// Stand-in for the host platform's operation service: runs the plug-ins that plugins.properties names for the
// entity's operation, its validators, its own step, stores the bills and raises the entity event.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Plugins;
import kd.bos.host.Store;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = pk instanceof DynamicObject ? (DynamicObject) pk : Store.find(entity, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        List<AbstractOperationServicePlugIn> plugins = Plugins.create(entity + "." + opKey);
        plugins.forEach(p -> p.setOption(opt));
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(bills.toArray(new DynamicObject[0]));
            plugins.forEach(p -> p.onAddValidators(addValidators));
            List<ExtendedDataEntity> valid = new ArrayList<>();
            bills.forEach(b -> valid.add(new ExtendedDataEntity(b)));
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.initialize(valid.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
                    valid.remove(error.getKey());
                    result.getAllErrorOrValidateInfo().addAll(error.getValue());
                    result.setSuccess(false);
                }
            }
            if (valid.isEmpty()) {
                result.setSuccess(false);
                result.setMessage(String.join("; ", result.getAllErrorOrValidateInfo()));
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            DynamicObject[] data = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(data);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                // Only submit, audit and rowterminate change the bills here. Other keys, such as
                // delete, just save the bills unchanged, while the platform carries out the
                // operation.
                ownStep(opKey, data, opt);
                SaveServiceHelper.save(data);
            } catch (RuntimeException e) {
                Store.restore(snapshot);
                throw e;
            }
            AfterOperationArgs after = new AfterOperationArgs(data, valid);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            List<String> keys = new ArrayList<>();
            for (DynamicObject obj : data) {
                keys.add(String.valueOf(obj.getPkValue()));
            }
            EventServiceHelper.raise(new EntityEvent(entity + "." + opKey, keys));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            ReturnOperationArgs ret = new ReturnOperationArgs();
            plugins.forEach(p -> p.onReturnOperation(ret));
        }
        if (!result.isSuccess() && result.getMessage().isEmpty()) {
            result.setMessage(String.join("; ", result.getAllErrorOrValidateInfo()));
        }
        return result;
    }

    private static void ownStep(String opKey, DynamicObject[] data, OperateOption opt) {
        for (DynamicObject bill : data) {
            if ("submit".equals(opKey)) {
                bill.set("billstatus", "B");
            } else if ("audit".equals(opKey)) {
                bill.set("billstatus", "C");
            } else if ("rowterminate".equals(opKey)) {
                for (Object obj : JSONArray.fromObject(opt.getVariableValue("bos_listselectedrowcollection"))) {
                    JSONObject sel = (JSONObject) obj;
                    if (!DynamicObject.sameValue(sel.get("primaryKeyValue"), bill.getPkValue())) {
                        continue;
                    }
                    for (DynamicObject row : bill.getDynamicObjectCollection(sel.getString("entryEntityKey"))) {
                        if (DynamicObject.sameValue(row.getPkValue(), sel.get("entryPrimaryKeyValue"))) {
                            row.set("rowterminatestatus", "B");
                        }
                    }
                }
            }
        }
    }
}
