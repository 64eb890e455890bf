// Stand-in for the host platform's link node: a row and the target rows pushed from it.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode {

    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
