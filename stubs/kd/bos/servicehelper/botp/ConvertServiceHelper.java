// Stand-in for the host platform's push (BOTP): one target bill per source bill, one billentry row per source entry
// row, then the conversion plug-in that plugins.properties names (convert.<source>.<target>), then the save.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.host.Plugins;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    public static List<DynamicObject> push(String source, String target, Object[] ids) {
        List<DynamicObject> targets = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject src = Store.find(source, id);
            DynamicObject bill = new DynamicObject(target);
            for (DynamicObject srcRow : src.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
                // Fields are copied by fixed names here, while the platform's push maps them by
                // the conversion rule.
                row.set("srcbillid", src.getLong("id"));
                row.set("srcbillentryid", srcRow.getLong("id"));
                row.set("goods", srcRow.get("goods"));
                row.set("material", srcRow.get("material"));
                row.set("qty", srcRow.getBigDecimal("qty"));
            }
            targets.add(bill);
        }
        MainEntityType type = new MainEntityType(target);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(targets.toArray(new DynamicObject[0]), type);
        for (AbstractConvertPlugIn plugin : Plugins.<AbstractConvertPlugIn>create("convert." + source + "." + target)) {
            plugin.setTgtMainType(type);
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (ExtendedDataEntity entity : set.FindByEntityKey(target)) {
            result.add(entity.getDataEntity());
        }
        SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
        return result;
    }
}
