// Stand-in for the LANDI SDK's EMV request helper (the SDK is not served by any registry).
package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.utils.BinaryData;

import java.util.ArrayList;
import java.util.List;

/** Lists travel as a count followed by each item's binary form. */
public class EmvRequestExecutor {
    public static <T extends BinaryData> List<T> getList(Parcel in, Class<T> type) {
        List<T> list = new ArrayList<T>();
        getList(in, type, list);
        return list;
    }

    public static <T extends BinaryData> void getList(Parcel in, Class<T> type, List<T> out) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            try {
                T item = type.getDeclaredConstructor().newInstance();
                item.fromBinary(in.createByteArray());
                out.add(item);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
        }
    }

    /** The counterpart of getList, used by the service side. */
    public static void putList(Parcel out, List<? extends BinaryData> list) {
        out.writeInt(list.size());
        for (BinaryData item : list) {
            out.writeByteArray(item.toBinary());
        }
    }
}
