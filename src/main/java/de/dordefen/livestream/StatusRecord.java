/*
 * Holds one measurement record as text fields that package code fills through setters and reads
 * back through getters. Every measurement is kept as a String, not a number. The class implements
 * Android's Parcelable so a record can travel in a Bundle or Intent. writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. setTimestamp turns a text time into a Date and falls back to the current time
 * when the text does not parse.
 */
package de.dordefen.livestream;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StatusRecord implements Parcelable {
    /**
     * Each field starts with a default. Strings start empty, so a getter returns "" rather than
     * null on a record that was never filled. A record built from a Parcel instead holds whatever
     * strings were written, and a written null comes back as null.
     */
    private long recordId = 0;
    private String type = "";
    private int axle = 0;
    private int packetNo = 0;
    private String leftWheelWeight = "";
    private String rightWheelWeight = "";
    private String axleWeight = "";
    private String leftBrakeForce = "";
    private String rightBrakeForce = "";
    private String pedalForce = "";
    private String pressurePz = "";
    private String pressurePm = "";
    private String leftSlip = "";
    private String rightSlip = "";
    private String leftSpeed = "";
    private String rightSpeed = "";
    private String manufacturer = "";
    private String model = "";
    private String version = "";
    private boolean flagged = false;
    /**
     * The extra pressure channels are separate fields rather than an array. Each one has its own
     * setter, its own getter and a fixed slot in the parcel order.
     */
    private String pressurePz2 = "", pressurePz3 = "", pressurePz4 = "", pressurePz5 = "";
    private String pressurePz6 = "";
    private String pressurePz7 = "", pressurePz8 = "", pressurePz9 = "";
    /**
     * Only setTimestamp assigns this field; neither writeToParcel nor the Parcel constructor
     * carries it.
     */
    private Date timestamp;

    public StatusRecord() {
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Parcel data carries no
     * field names, so adding, removing or reordering a field on one side only shifts every later
     * value into the wrong field.
     */
    public StatusRecord(Parcel in) {
        recordId = in.readLong();
        type = in.readString();
        axle = in.readInt();
        packetNo = in.readInt();
        leftWheelWeight = in.readString();
        rightWheelWeight = in.readString();
        axleWeight = in.readString();
        leftBrakeForce = in.readString();
        rightBrakeForce = in.readString();
        pedalForce = in.readString();
        pressurePz = in.readString();
        pressurePm = in.readString();
        leftSlip = in.readString();
        rightSlip = in.readString();
        leftSpeed = in.readString();
        rightSpeed = in.readString();
        manufacturer = in.readString();
        model = in.readString();
        version = in.readString();
        // The flag travels as an int. writeToParcel writes 1 or 0, and only 1 restores true.
        flagged = (in.readInt() == 1);
        pressurePz2 = in.readString();
        pressurePz3 = in.readString();
        pressurePz4 = in.readString();
        pressurePz5 = in.readString();
        pressurePz6 = in.readString();
        pressurePz7 = in.readString();
        pressurePz8 = in.readString();
        pressurePz9 = in.readString();
    }

    String getLeftWheelWeight() { return leftWheelWeight; }
    String getRightWheelWeight() { return rightWheelWeight; }

    void setAxle(int s) {
        axle = s;
    }
    void setAxleWeight(String s) {
        axleWeight = s;
    }
    void setLeftBrakeForce(String s) {
        leftBrakeForce = s;
    }
    void setRightBrakeForce(String s) {
        rightBrakeForce = s;
    }
    void setManufacturer(String s) {
        manufacturer = s;
    }
    void setModel(String s) {
        model = s;
    }
    void setPacketNo(int l) {
        packetNo = l;
    }
    void setPedalForce(String s) {
        pedalForce = s;
    }
    void setPressurePm(String s) {
        pressurePm = s;
    }
    void setPressurePz(String s) {
        pressurePz = s;
    }
    void setPressurePz2(String a) {
        this.pressurePz2 = a;
    }
    void setPressurePz3(String b) {
        this.pressurePz3 = b;
    }
    void setPressurePz4(String c) {
        this.pressurePz4 = c;
    }
    void setPressurePz5(String d) { this.pressurePz5 = d; }
    void setPressurePz6(String e) {
        this.pressurePz6 = e;
    }
    void setPressurePz7(String n) {
        this.pressurePz7 = n;
    }
    void setPressurePz8(String n) {
        this.pressurePz8 = n;
    }
    void setPressurePz9(String n) {
        this.pressurePz9 = n;
    }
    void setLeftSlip(String leftSlip) {
        this.leftSlip = leftSlip;
    }
    void setRightSlip(String rightSlip) {
        this.rightSlip = rightSlip;
    }
    void setLeftSpeed(String leftSpeed) {
        this.leftSpeed = leftSpeed;
    }
    void setRightSpeed(String ts) { this.rightSpeed = ts; }
    /**
     * Accepts local date and time with milliseconds and no zone, read in the device's default time
     * zone.
     */
    void setTimestamp(String ts) {
        try {
            // A new formatter is built on each call, so calls share no formatter state.
            // DateFormat.parse reads from the start of the text and may stop before its end, so
            // "2014-10-15T09:28:01.111Z" still parses and the trailing Z is ignored. The formatter
            // is lenient by default, so month 13 rolls over into January of the next year instead
            // of failing.
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(ts);    // "2014-10-15T09:28:01.111"
        } catch (ParseException ex) {
            // Text that fails to parse, such as "abc", replaces any earlier value with the time of
            // this call.
            this.timestamp = Calendar.getInstance().getTime();
        }
    }
    void setType(String l) { this.type = l; }
    void setVersion(String dn) {
        version = dn;
    }
    void setLeftWheelWeight(String rc) { this.leftWheelWeight = rc; }
    void setRightWheelWeight(String rn) { this.rightWheelWeight = rn; }

    int getAxle() {
        return axle;
    }
    String getAxleWeight() {
        return axleWeight;
    }
    String getLeftBrakeForce() {
        return leftBrakeForce;
    }
    String getRightBrakeForce() {
        return rightBrakeForce;
    }
    String getManufacturer() { return manufacturer; }
    String getModel() {
        return model;
    }
    int getPacketNo() {
        return packetNo;
    }
    String getPedalForce() {
        return pedalForce;
    }
    String getPressurePm() {
        return pressurePm;
    }

    String getPressurePz() {
        return pressurePz;
    }
    String getPressurePz2() {
        return pressurePz2;
    }
    String getPressurePz3() {
        return pressurePz3;
    }
    String getPressurePz4() {
        return pressurePz4;
    }
    String getPressurePz5() {
        return pressurePz5;
    }
    String getPressurePz6() {
        return pressurePz6;
    }
    String getPressurePz7() {
        return pressurePz7;
    }
    String getPressurePz8() {
        return pressurePz8;
    }
    String getPressurePz9() {
        return pressurePz9;
    }
    String getLeftSlip() {
        return leftSlip;
    }
    String getRightSlip() {
        return rightSlip;
    }
    String getLeftSpeed() {
        return leftSpeed;
    }
    /**
     * Returns 0 because the parcel holds only primitives and strings, and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back. The flags argument
     * is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(recordId);
        dest.writeString(type);
        dest.writeInt(axle);
        dest.writeInt(packetNo);
        dest.writeString(leftWheelWeight);
        dest.writeString(rightWheelWeight);
        dest.writeString(axleWeight);
        dest.writeString(leftBrakeForce);
        dest.writeString(rightBrakeForce);
        dest.writeString(pedalForce);
        dest.writeString(pressurePz);
        dest.writeString(pressurePm);
        dest.writeString(leftSlip);
        dest.writeString(rightSlip);
        dest.writeString(leftSpeed);
        dest.writeString(rightSpeed);
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(version);
        dest.writeInt(flagged ? 1 : 0);
        dest.writeString(pressurePz2);
        dest.writeString(pressurePz3);
        dest.writeString(pressurePz4);
        dest.writeString(pressurePz5);
        dest.writeString(pressurePz6);
        dest.writeString(pressurePz7);
        dest.writeString(pressurePz8);
        dest.writeString(pressurePz9);
    }

    String getRightSpeed() {
        return rightSpeed;
    }
    Date getTimestamp() {
        return timestamp;
    }

    String getVersion() {
        return version;
    }

    /**
     * Android looks up this static field by name to rebuild records from a parcel. newArray only
     * allocates an array of the requested size, filled with nulls.
     */
    public static final Parcelable.Creator<StatusRecord> CREATOR = new Parcelable.Creator() {
        @Override
        public StatusRecord createFromParcel(Parcel in) {
            return new StatusRecord(in);
        }

        @Override
        public StatusRecord[] newArray(int size) {
            return new StatusRecord[size];
        }
    };
}
