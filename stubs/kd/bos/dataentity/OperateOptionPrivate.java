// Stand-in for the host platform's operation option with its variables exposed.
package kd.bos.dataentity;

import java.util.Map;

public class OperateOptionPrivate extends OperateOption {

    public Map<String, String> getVariables() {
        return variables;
    }
}
