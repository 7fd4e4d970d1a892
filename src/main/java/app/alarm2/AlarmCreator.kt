/*
 * Rebuilds an Alarm from a Parcel and allocates arrays for reading many alarms at once.
 */
package app.alarm2

import android.os.Parcel
import android.os.Parcelable

internal class AlarmCreator : Parcelable.Creator<Alarm> {
    override fun createFromParcel(parcel: Parcel): Alarm {
        // The arguments are positional and follow the write order; a zero flag gives a null
        // alarmDate and skips reading a long.
        return Alarm(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt()==0) null else parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readString()!!
        )
    }

    override fun newArray(size: Int): Array<Alarm?> {
        return arrayOfNulls(size)
    }
}
