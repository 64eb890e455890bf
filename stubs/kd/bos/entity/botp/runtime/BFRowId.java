// Stand-in for the host platform's link-row id: a bill id and an entry row id.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long billId;

    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
