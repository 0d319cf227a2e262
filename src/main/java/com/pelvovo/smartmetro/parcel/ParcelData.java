/*
 * Carries an int type, a text label and a string-keyed map between components as a Parcelable.
 */
package com.pelvovo.smartmetro.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelData implements Parcelable {
    public int type;
    public String label;
    public HashMap<String, Object> data = new HashMap<>();

    public ParcelData() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: int, then string, then map.
     * Changing one order without the other misreads the data.
     */
    private ParcelData(Parcel in) {
        type = in.readInt();
        label = in.readString();
        data = in.readHashMap(HashMap.class.getClassLoader());
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(label);
        dest.writeMap(data);
    }

    public static final Creator<ParcelData> CREATOR = new Creator<ParcelData>() {
        @Override
        public ParcelData createFromParcel(Parcel source) {
            return new ParcelData(source);
        }

        @Override
        public ParcelData[] newArray(int size) {
            return new ParcelData[size];
        }
    };
}
