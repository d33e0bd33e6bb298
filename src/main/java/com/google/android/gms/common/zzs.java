/*
 * Rebuilds a zzr from a SafeParcel-encoded Parcel. It reads the object header to find where the
 * object ends, then loops over tagged fields and dispatches on field ids 1 to 5 into a boolean, a
 * string, two ints and a long. Fields missing from the parcel keep their starting values: false,
 * null, 0, 0 and -1. ensureAtEnd then checks that reading stopped exactly at the object's end.
 */
package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzs implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
        long longField = -1;
        String stringField = null;
        int secondIntField = 0;
        int firstIntField = 0;
        boolean booleanField = false;
        while (parcel.dataPosition() < objectEnd) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                booleanField = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 2) {
                stringField = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                firstIntField = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 4) {
                secondIntField = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 5) {
                longField = SafeParcelReader.readLong(parcel, header);
            } else {
                // Skips any unknown id by the length in its header, so a parcel that carries extra
                // fields still parses.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, objectEnd);
        // The constructor takes field 3 before field 4, the reverse of the order the locals are
        // declared in.
        return new zzr(booleanField, stringField, firstIntField, secondIntField, longField);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzr[size];
    }
}
