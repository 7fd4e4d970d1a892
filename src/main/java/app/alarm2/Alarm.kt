/*
 * Alarm holds one alarm's settings and writes them field by field into an Android Parcel.
 * AlarmCreator, exposed as CREATOR, must read them back in exactly this order.
 */
package app.alarm2

import android.os.Parcel
import android.os.Parcelable

data class Alarm(
        var id: String = System.currentTimeMillis().toString(),
        var radio: String = "",
        var name: String,
        var hour: Int = 6,
        var minute: Int = 0,
        var alarmDate: Long? = null,
        var isRepeated: Boolean = true,
        var daysActive: String = "1111100") : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(radio)
        out.writeString(name)
        out.writeInt(hour)
        out.writeInt(minute)
        // A null alarmDate is written as a 0 flag with no long after it; otherwise a 1 flag comes
        // before the value.
        if (alarmDate == null) out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(alarmDate!!)
        }
        out.writeInt(if (isRepeated) 1 else 0)
        out.writeString(daysActive)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Alarm> = AlarmCreator()
    }
}
