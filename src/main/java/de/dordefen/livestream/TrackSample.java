package de.dordefen.livestream;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parcelable sample. writeToParcel and the Parcel constructor must keep the same field order and
 * types.
 */
public class TrackSample implements Parcelable {
    public String name = null;
    /**
     * Doubles start as NaN so that an unset value can be told apart from a real 0.
     */
    public double score = Double.NaN;
    public String dateText = "";
    public Date date = null;
    public String category = "";
    public BrakeMode mode = BrakeMode.INCORRECT;
    public int count = -1;
    public long durationMillis = -999;
    public String code = "";
    public String title = "";
    public String tag = "";
    public Bounds outerBounds = new Bounds();
    public Bounds innerBounds = new Bounds();
    public double speedMin = Double.NaN;
    public double speedMax = Double.NaN;
    public double pressure = Double.NaN, temperature = Double.NaN;
    public double voltage = Double.NaN, current = Double.NaN, power = Double.NaN, energy = Double.NaN;
    public double torque = Double.NaN, rpm = Double.NaN;
    public double ratioA = Double.NaN, ratioB = Double.NaN;
    public String summary = null;
    public double weight = Double.NaN;
    public boolean active = false, enabled = false, locked = false;
    public String comment = "";
    public Date createdAt = null;

    public static class Bounds {
        public double brakeForce, speed, slip, wheelWeight;
    }

    public enum BrakeMode {
        BRAKE,
        BRAKE_PLATE,
        INCORRECT
    }

    public TrackSample() {
        // A new Bounds starts at 0. Both boxes are reset to NaN here so that they read as unset.
        innerBounds.brakeForce = innerBounds.speed = innerBounds.slip = innerBounds.wheelWeight = Double.NaN;
        outerBounds.brakeForce = outerBounds.speed = outerBounds.slip = outerBounds.wheelWeight = Double.NaN;
    }

    public TrackSample(Parcel in) {
        name = in.readString();
        score = in.readDouble();
        dateText = in.readString();
        // The date was written as milliseconds, with 0 standing for null, so 0 reads back as null.
        // The same holds for createdAt.
        long millis = in.readLong();
        date = (millis != 0) ? new Date(millis) : null;
        category = in.readString();
        // The mode is sent as its ordinal, so reordering the BrakeMode constants changes which
        // mode is read here.
        mode = BrakeMode.values()[in.readInt()];
        count = in.readInt();
        durationMillis = in.readLong();
        code = in.readString();
        title = in.readString();
        tag = in.readString();
        outerBounds = new Bounds();
        outerBounds.brakeForce = in.readDouble();
        outerBounds.speed = in.readDouble();
        outerBounds.slip = in.readDouble();
        outerBounds.wheelWeight = in.readDouble();
        innerBounds = new Bounds();
        innerBounds.brakeForce = in.readDouble();
        innerBounds.speed = in.readDouble();
        innerBounds.slip = in.readDouble();
        innerBounds.wheelWeight = in.readDouble();
        speedMin = in.readDouble();
        speedMax = in.readDouble();
        pressure = in.readDouble();
        temperature = in.readDouble();
        voltage = in.readDouble();
        current = in.readDouble();
        power = in.readDouble();
        energy = in.readDouble();
        torque = in.readDouble();
        rpm = in.readDouble();
        ratioA = in.readDouble();
        ratioB = in.readDouble();
        summary = in.readString();
        weight = in.readDouble();
        // Booleans are sent as ints, and any nonzero value reads back as true.
        active = in.readInt() != 0;
        enabled = in.readInt() != 0;
        locked = in.readInt() != 0;
        comment = in.readString();
        millis = in.readLong();
        createdAt = (millis != 0) ? new Date(millis) : null;
    }

    /**
     * A null argument clears both fields. Text that cannot be parsed sets date to null but leaves
     * dateText at its previous value. Parsing is lenient and uses the default time zone.
     */
    void setDateText(String dateText) {
        if( dateText == null ) {
            date = null;
            this.dateText = null;
            return;
        }
        try {
            this.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(dateText);    // "2014-10-15T09:28:01.111"
            this.dateText = dateText;
        } catch (ParseException ex) {
            this.date = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(score);
        dest.writeString(dateText);
        // A null date is written as 0 milliseconds.
        dest.writeLong((date != null) ? date.getTime() : 0);
        dest.writeString(category);
        dest.writeInt(mode.ordinal());
        dest.writeInt(count);
        dest.writeLong(durationMillis);
        dest.writeString(code);
        dest.writeString(title);
        dest.writeString(tag);
        dest.writeDouble(outerBounds.brakeForce);
        dest.writeDouble(outerBounds.speed);
        dest.writeDouble(outerBounds.slip);
        dest.writeDouble(outerBounds.wheelWeight);
        dest.writeDouble(innerBounds.brakeForce);
        dest.writeDouble(innerBounds.speed);
        dest.writeDouble(innerBounds.slip);
        dest.writeDouble(innerBounds.wheelWeight);
        dest.writeDouble(speedMin);
        dest.writeDouble(speedMax);
        dest.writeDouble(pressure);
        dest.writeDouble(temperature);
        dest.writeDouble(voltage);
        dest.writeDouble(current);
        dest.writeDouble(power);
        dest.writeDouble(energy);
        dest.writeDouble(torque);
        dest.writeDouble(rpm);
        dest.writeDouble(ratioA);
        dest.writeDouble(ratioB);
        dest.writeString(summary);
        dest.writeDouble(weight);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeString(comment);
        dest.writeLong((createdAt != null) ? createdAt.getTime() : 0);
    }

    public static final Parcelable.Creator<TrackSample> CREATOR = new Parcelable.Creator() {
        @Override
        public TrackSample createFromParcel(Parcel in) {
            return new TrackSample(in);
        }

        @Override
        public TrackSample[] newArray(int size) {
            return new TrackSample[size];
        }
    };
}
