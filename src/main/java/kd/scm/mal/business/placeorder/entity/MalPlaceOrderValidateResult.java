/*
 * Holds validation messages in a live list that callers append to; empty means the check passed.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

public class MalPlaceOrderValidateResult {

    private final List<String> errorInfos = new ArrayList<>();

    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
