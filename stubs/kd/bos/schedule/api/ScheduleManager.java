// Stand-in for the host platform's schedule manager: schedules kept in the store (sch_schedule).
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ScheduleManager {

    public void disableSchedule(String scheduleId) {
        DynamicObject schedule = Store.find("sch_schedule", scheduleId);
        schedule.set("status", "0");
        Store.save(schedule);
    }
}
