// Stand-in for the host platform's operation option: named text variables.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    protected final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOptionPrivate();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
