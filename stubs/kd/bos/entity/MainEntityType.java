// Stand-in for the host platform's main entity metadata: only its name.
package kd.bos.entity;

import kd.bos.dataentity.entity.DataEntityType;

public class MainEntityType extends DataEntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
