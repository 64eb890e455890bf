// Stand-in for the host platform's after-transaction event.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {

    private final DynamicObject[] dataEntities;

    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(DynamicObject[] dataEntities, List<ExtendedDataEntity> selectedRows) {
        this.dataEntities = dataEntities;
        this.selectedRows = selectedRows;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
