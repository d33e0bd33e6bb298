/*
 * Round-trips zzr through a Parcel and reads it back with zzs. It then builds a parcel by hand
 * with SafeParcelWriter to pin how unknown and missing fields are read.
 */
package com.google.android.gms.common;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZzsTest {
    private static zzr read(Parcel parcel) {
        // Rewinds to the start so the same parcel can be read more than once.
        parcel.setDataPosition(0);
        return (zzr) new zzs().createFromParcel(parcel);
    }

    private static List<Object> fields(zzr r) {
        return List.of(r.zza(), r.zzb(), r.zzd(), r.zze(), r.zzc());
    }

    @Test
    public void readsWhatBasementWroteSkippingUnknownFieldsAndDefaultingTheLong() {
        zzr written = new zzr(true, "com.lornevo.viewer", 1, 2, 42L);
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        assertEquals(fields(written), fields(read(parcel)));
        assertEquals(42L, read(parcel).zzc());

        Parcel partial = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(partial);
        SafeParcelWriter.writeBoolean(partial, 1, true);
        SafeParcelWriter.writeString(partial, 2, "pkg", false);
        // Field 9 sits between known fields and is skipped; field 3 after it is still read, and
        // the two values never written come back as 0 and -1L.
        SafeParcelWriter.writeInt(partial, 9, 77);
        SafeParcelWriter.writeInt(partial, 3, 1);
        SafeParcelWriter.finishObjectHeader(partial, header);
        zzr back = read(partial);
        assertEquals(fields(new zzr(true, "pkg", 1, 0, -1L)), fields(back));
        assertEquals(-1L, back.zzc());

        // newArray gives an array of the requested length with element type zzr.
        assertEquals(3, new zzs().newArray(3).length);
        assertEquals(zzr[].class, new zzs().newArray(3).getClass());
    }
}
