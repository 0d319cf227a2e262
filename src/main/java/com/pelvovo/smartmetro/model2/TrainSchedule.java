/*
 * Prepares one train line's map for display. The constructor seeds "--" arrival placeholders and
 * labels the first and last departure times, and updateArrival rewrites the arrival fields. The
 * map passed in is modified and kept, and the no-argument constructor leaves data null.
 */
package com.pelvovo.smartmetro.model2;

import java.util.HashMap;

public class TrainSchedule {
    private HashMap<String, Object> data;

    public TrainSchedule() {

    }

    public TrainSchedule(HashMap<String, Object> data) {
        data.put("arrivedTime", "--");
        data.put("arrivedStation", "--");
        if (data.get("StartTime")!=null)
                data.put("StartTime", "首班 "+data.get("StartTime").toString());
        if (data.get("EndTime")!=null)
                data.put("EndTime", "末班 "+data.get("EndTime").toString());
        this.data = data;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void updateArrival(String time, String arrivedStation) {
        // Integer.valueOf throws NumberFormatException for null or non-numeric text. A negative
        // value resets both fields to "--".
        if (Integer.valueOf(time) < 0) {
            data.put("arrivedTime", "--");
            data.put("arrivedStation", "--");
        }
        else {
            // Integer division plus 1 turns the value into whole minutes: "150" gives 2+1 = 3, "0"
            // gives 1, and "120" gives 3.
            data.put("arrivedTime", (Integer.valueOf(time) / 60 + 1) + "分钟");
            data.put("arrivedStation", arrivedStation + "站");
        }
    }
}
