// Stand-in for the host platform's in-transaction event.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /**
     * Empty in this stub, so nothing is cancelled; the platform cancels the operation.
     */
    public void setCancelOperation(boolean cancelOperation) {
    }
}
