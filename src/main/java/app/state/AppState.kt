/*
 * Defines the closed set of UI states the coordinator moves through, each Parcelable so it can be
 * written to a Parcel and restored. Every stateless state is a singleton object that writes one
 * marker int. Its CREATOR reads that int back and returns the same instance, so equality checks
 * against the objects still hold after restoring. Failure is the only state carrying data: it
 * writes its error's enum name and rebuilds the error from that name on read.
 */
package app.state

import android.os.Parcel
import android.os.Parcelable
import app.init.SessionError

/**
 * Encapsulates the possible UI states.
 *
 */
sealed class AppState : Parcelable {

  object Idle : AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Idle> = object : Parcelable.Creator<Idle> {
      override fun createFromParcel(parcel: Parcel): Idle {
        // Consumes the marker written by writeToParcel so the read position matches what was
        // written; its value is not checked.
        parcel.readInt()
        return Idle
      }
      override fun newArray(size: Int): Array<Idle?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
      // The int 1 is only a marker for the creator to consume; it carries no data.
      out.writeInt(1)
    }
  }

  object Connecting: AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Connecting> = object : Parcelable.Creator<Connecting> {
      override fun createFromParcel(parcel: Parcel): Connecting {
        parcel.readInt()
        return Connecting
      }
      override fun newArray(size: Int): Array<Connecting?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(1)
    }
  }

  object Streaming: AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Streaming> = object : Parcelable.Creator<Streaming> {
      override fun createFromParcel(parcel: Parcel): Streaming {
        parcel.readInt()
        return Streaming
      }
      override fun newArray(size: Int): Array<Streaming?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(1)
    }

  }



  /**
   * The coordinator sets Stopped two seconds after streaming starts.
   */
  object Stopped: AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Stopped> = object : Parcelable.Creator<Stopped> {
      override fun createFromParcel(parcel: Parcel): Stopped {
        parcel.readInt()
        return Stopped
      }
      override fun newArray(size: Int): Array<Stopped?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(1)
    }
  }

  object Disconnected: AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Disconnected> = object : Parcelable.Creator<Disconnected> {
      override fun createFromParcel(parcel: Parcel): Disconnected {
        parcel.readInt()
        return Disconnected
      }
      override fun newArray(size: Int): Array<Disconnected?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(1)
    }
  }

  object Waiting: AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Waiting> = object : Parcelable.Creator<Waiting> {
      override fun createFromParcel(parcel: Parcel): Waiting {
        parcel.readInt()
        return Waiting
      }
      override fun newArray(size: Int): Array<Waiting?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(1)
    }
  }

  /**
   * Set when the session reports DISCONNECTED, whereas DISCONNECTING maps to Waiting.
   */
  object Reconnecting: AppState() {
    @JvmField val CREATOR: Parcelable.Creator<Reconnecting> = object : Parcelable.Creator<Reconnecting> {
      override fun createFromParcel(parcel: Parcel): Reconnecting {
        parcel.readInt()
        return Reconnecting
      }
      override fun newArray(size: Int): Array<Reconnecting?> = arrayOfNulls(size)
    }
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeInt(1)
    }
  }

  /**
   * As a data class, two Failures holding the same error are equal.
   */
  data class Failure(val error: SessionError) : AppState() {

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<Failure> = object : Parcelable.Creator<Failure> {
        // Rebuilds the error by enum name; valueOf throws if the string names no SessionError
        // constant.
        override fun createFromParcel(parcel: Parcel): Failure = Failure(SessionError.valueOf(parcel.readString()))
        override fun newArray(size: Int): Array<Failure?> = arrayOfNulls(size)
      }
    }

    /**
     * Prints as Error(error=...) instead of the data-class default Failure(...).
     */
    override fun toString(): String = "Error(error=$error)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      // Writes the enum name rather than its ordinal, so a parcel reads back as long as
      // SessionError has a constant with that name.
      out.writeString(error.name)
    }

  }
}
