/*
 * Holds one parsed measurement sample: numeric values, a parsed date, a brake mode, and left and
 * right readings grouped in Bounds. Unset numbers are NaN and unset dates are null, so an unset
 * value stays distinct from a reported 0. The sample is rebuilt from a Parcel through CREATOR,
 * which needs the constructor to read fields in exactly the order writeToParcel writes them.
 * setDateText keeps the text and the parsed Date in step.
 */
package de.dordefen.livestream;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackSample implements Parcelable {
    public String livestreamVersion = null;
    public double livestreamVersionNumber = Double.NaN;
    public String dateText = "";
    public Date date = null;
    public String type = "";
    public BrakeMode mode = BrakeMode.INCORRECT;
    /**
     * Integer fields cannot hold NaN, so axle starts at -1 and packetNo at -999 until they are
     * assigned.
     */
    public int axle = -1;
    public long packetNo = -999;
    public String manufacturer = "";
    public String model = "";
    public String version = "";
    public Bounds left = new Bounds();
    public Bounds right = new Bounds();
    public double pedalForce = Double.NaN;
    public double axleWeight = Double.NaN;
    public double pressurePm = Double.NaN, pressurePz = Double.NaN;
    public double pressurePz2 = Double.NaN, pressurePz3 = Double.NaN, pressurePz4 = Double.NaN, pressurePz5 = Double.NaN;
    public double pressurePz6 = Double.NaN, pressurePz7 = Double.NaN;
    public double pressurePz8 = Double.NaN, pressurePz9 = Double.NaN;
    public String errorText = null;
    public double errorValue = Double.NaN;
    /**
     * These flags start false. Apart from the Parcel constructor, nothing in this class sets them.
     */
    public boolean parsed = false, valid = false, valuesFinite = false;
    public String comment = "";
    public Date createdAt = null;

    /**
     * Groups the four per-side readings so left and right share one shape. Both sides go to the
     * parcel in the same field order.
     */
    public static class Bounds {
        public double brakeForce, speed, slip, wheelWeight;
    }

    /**
     * The mode travels through the parcel by ordinal. Inserting or reordering constants therefore
     * changes which mode an already written ordinal maps to.
     */
    public enum BrakeMode {
        BRAKE,
        BRAKE_PLATE,
        INCORRECT
    }

    public TrackSample() {
        // A new Bounds starts at 0. Both sides are reset to NaN here so that they read as unset.
        right.brakeForce = right.speed = right.slip = right.wheelWeight = Double.NaN;
        left.brakeForce = left.speed = left.slip = left.wheelWeight = Double.NaN;
    }

    public TrackSample(Parcel in) {
        livestreamVersion = in.readString();
        livestreamVersionNumber = in.readDouble();
        dateText = in.readString();
        // The date was written as milliseconds, with 0 standing for null, so 0 reads back as null.
        // The same holds for createdAt.
        long millis = in.readLong();
        date = (millis != 0) ? new Date(millis) : null;
        type = in.readString();
        // An ordinal outside the range of constants throws ArrayIndexOutOfBoundsException here.
        mode = BrakeMode.values()[in.readInt()];
        axle = in.readInt();
        packetNo = in.readLong();
        manufacturer = in.readString();
        model = in.readString();
        version = in.readString();
        // Fresh Bounds objects replace the ones created by the field initializers. Their values
        // come straight from the parcel, NaN included.
        left = new Bounds();
        left.brakeForce = in.readDouble();
        left.speed = in.readDouble();
        left.slip = in.readDouble();
        left.wheelWeight = in.readDouble();
        right = new Bounds();
        right.brakeForce = in.readDouble();
        right.speed = in.readDouble();
        right.slip = in.readDouble();
        right.wheelWeight = in.readDouble();
        pedalForce = in.readDouble();
        axleWeight = in.readDouble();
        pressurePm = in.readDouble();
        pressurePz = in.readDouble();
        pressurePz2 = in.readDouble();
        pressurePz3 = in.readDouble();
        pressurePz4 = in.readDouble();
        pressurePz5 = in.readDouble();
        pressurePz6 = in.readDouble();
        pressurePz7 = in.readDouble();
        pressurePz8 = in.readDouble();
        pressurePz9 = in.readDouble();
        errorText = in.readString();
        errorValue = in.readDouble();
        parsed = in.readInt() != 0;
        valid = in.readInt() != 0;
        valuesFinite = in.readInt() != 0;
        comment = in.readString();
        millis = in.readLong();
        createdAt = (millis != 0) ? new Date(millis) : null;
    }

    /**
     * A null argument clears both fields, and text that parses sets both. Text that does not parse
     * sets date to null and leaves dateText as it was. For example, "later" after a valid time
     * leaves the old text next to a null date.
     */
    void setDateText(String dateText) {
        if( dateText == null ) {
            date = null;
            this.dateText = null;
            return;
        }
        try {
            // Parsing uses the device's default time zone. parse(String) may stop before the end
            // of the text, so extra characters after the milliseconds do not cause a failure.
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

    /**
     * Doubles are written as raw values, so NaN round-trips unchanged, while dates become epoch
     * milliseconds. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(livestreamVersion);
        dest.writeDouble(livestreamVersionNumber);
        dest.writeString(dateText);
        dest.writeLong((date != null) ? date.getTime() : 0);
        dest.writeString(type);
        // The ordinal pairs with BrakeMode.values()[...] in the Parcel constructor.
        dest.writeInt(mode.ordinal());
        dest.writeInt(axle);
        dest.writeLong(packetNo);
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(version);
        dest.writeDouble(left.brakeForce);
        dest.writeDouble(left.speed);
        dest.writeDouble(left.slip);
        dest.writeDouble(left.wheelWeight);
        dest.writeDouble(right.brakeForce);
        dest.writeDouble(right.speed);
        dest.writeDouble(right.slip);
        dest.writeDouble(right.wheelWeight);
        dest.writeDouble(pedalForce);
        dest.writeDouble(axleWeight);
        dest.writeDouble(pressurePm);
        dest.writeDouble(pressurePz);
        dest.writeDouble(pressurePz2);
        dest.writeDouble(pressurePz3);
        dest.writeDouble(pressurePz4);
        dest.writeDouble(pressurePz5);
        dest.writeDouble(pressurePz6);
        dest.writeDouble(pressurePz7);
        dest.writeDouble(pressurePz8);
        dest.writeDouble(pressurePz9);
        dest.writeString(errorText);
        dest.writeDouble(errorValue);
        dest.writeInt(parsed ? 1 : 0);
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(valuesFinite ? 1 : 0);
        dest.writeString(comment);
        dest.writeLong((createdAt != null) ? createdAt.getTime() : 0);
    }

    /**
     * Android looks up this static field by name when unparceling. createFromParcel hands the work
     * to the Parcel constructor.
     */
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
