package de.dordefen.livestream;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Parcelable status record. writeToParcel and the Parcel constructor must list the fields in the
 * same order and with the same types, so a new field must go into both at the same position.
 */
public class StatusRecord implements Parcelable {
    /**
     * Only the Parcel constructor sets this value, because the class has no setter for it.
     */
    private long recordId = 0;
    private String label = "";
    private int status = 0;
    private int level = 0;
    private String routeCode = "";
    private String routeName = "";
    private String stopName = "";
    private String startPoint = "";
    private String endPoint = "";
    private String sourceName = "";
    private String destination = "";
    private String origin = "";
    private String speed = "";
    private String heading = "";
    private String altitude = "";
    private String remark = "";
    private String distance = "";
    private String vehicleName = "";
    private String driverName = "";
    private boolean flagged = false;
    private String codeA = "", codeB = "", codeC = "", codeD = "";
    private String extra = "";
    private String note = "", noteTwo = "", noteThree = "";
    /**
     * The timestamp is not written to the parcel, so it is null in a record rebuilt from one until
     * setTimestamp is called.
     */
    private Date timestamp;

    public StatusRecord() {
    }

    /**
     * Reads in exactly the order written by writeToParcel. Any mismatch shifts every later field.
     */
    public StatusRecord(Parcel in) {
        recordId = in.readLong();
        label = in.readString();
        status = in.readInt();
        level = in.readInt();
        routeCode = in.readString();
        routeName = in.readString();
        stopName = in.readString();
        startPoint = in.readString();
        endPoint = in.readString();
        sourceName = in.readString();
        destination = in.readString();
        origin = in.readString();
        speed = in.readString();
        heading = in.readString();
        altitude = in.readString();
        remark = in.readString();
        distance = in.readString();
        vehicleName = in.readString();
        driverName = in.readString();
        // flagged is sent as an int, with 1 for true and 0 for false. Any other value reads back
        // as false.
        flagged = ((int) in.readInt() == 1);
        codeA = in.readString();
        codeB = in.readString();
        codeC = in.readString();
        codeD = in.readString();
        extra = in.readString();
        note = in.readString();
        noteTwo = in.readString();
        noteThree = in.readString();
    }

    String getRouteCode() { return routeCode; }
    String getRouteName() { return routeName; }

    void setStatus(int s) {
        status = s;
    }
    void setStopName(String s) {
        stopName = s;
    }
    void setStartPoint(String s) {
        startPoint = s;
    }
    void setEndPoint(String s) {
        endPoint = s;
    }
    void setDistance(String s) {
        distance = s;
    }
    void setVehicleName(String s) {
        vehicleName = s;
    }
    void setLevel(int l) {
        level = l;
    }
    void setSourceName(String s) {
        sourceName = s;
    }
    void setOrigin(String s) {
        origin = s;
    }
    void setDestination(String s) {
        destination = s;
    }
    void setCodeA(String a) {
        this.codeA = a;
    }
    void setCodeB(String b) {
        this.codeB = b;
    }
    void setCodeC(String c) {
        this.codeC = c;
    }
    void setCodeD(String d) { this.codeD = d; }
    void setExtra(String e) {
        this.extra = e;
    }
    void setNote(String n) {
        this.note = n;
    }
    void setNoteTwo(String n) {
        this.noteTwo = n;
    }
    void setNoteThree(String n) {
        this.noteThree = n;
    }
    void setSpeed(String speed) {
        this.speed = speed;
    }
    void setHeading(String heading) {
        this.heading = heading;
    }
    void setAltitude(String altitude) {
        this.altitude = altitude;
    }
    void setRemark(String ts) { this.remark = ts; }
    /**
     * Parsing uses the default time zone and is lenient, so out-of-range fields roll over:
     * "2014-10-15T09:28:61.111" becomes 09:29:01.111. Characters after the milliseconds are
     * ignored. Text that cannot be parsed gives the current time, never a null timestamp.
     */
    void setTimestamp(String ts) {
        try {
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(ts);    // "2014-10-15T09:28:01.111"
        } catch (ParseException ex) {
            this.timestamp = Calendar.getInstance().getTime();
        }
    }
    void setLabel(String l) { this.label = l; }
    void setDriverName(String dn) {
        driverName = dn;
    }
    void setRouteCode(String rc) { this.routeCode = rc; }
    void setRouteName(String rn) { this.routeName = rn; }

    int getStatus() {
        return status;
    }
    String getStopName() {
        return stopName;
    }
    String getStartPoint() {
        return startPoint;
    }
    String getEndPoint() {
        return endPoint;
    }
    String getDistance() { return distance; }
    String getVehicleName() {
        return vehicleName;
    }
    int getLevel() {
        return level;
    }
    String getSourceName() {
        return sourceName;
    }
    String getOrigin() {
        return origin;
    }

    String getDestination() {
        return destination;
    }
    String getCodeA() {
        return codeA;
    }
    String getCodeB() {
        return codeB;
    }
    String getCodeC() {
        return codeC;
    }
    String getCodeD() {
        return codeD;
    }
    String getExtra() {
        return extra;
    }
    String getNote() {
        return note;
    }
    String getNoteTwo() {
        return noteTwo;
    }
    String getNoteThree() {
        return noteThree;
    }
    String getSpeed() {
        return speed;
    }
    String getHeading() {
        return heading;
    }
    String getAltitude() {
        return altitude;
    }
    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the layout that the Parcel constructor reads back.
        dest.writeLong(recordId);
        dest.writeString(label);
        dest.writeInt(status);
        dest.writeInt(level);
        dest.writeString(routeCode);
        dest.writeString(routeName);
        dest.writeString(stopName);
        dest.writeString(startPoint);
        dest.writeString(endPoint);
        dest.writeString(sourceName);
        dest.writeString(destination);
        dest.writeString(origin);
        dest.writeString(speed);
        dest.writeString(heading);
        dest.writeString(altitude);
        dest.writeString(remark);
        dest.writeString(distance);
        dest.writeString(vehicleName);
        dest.writeString(driverName);
        dest.writeInt(flagged ? (int) 1 : (int) 0);
        dest.writeString(codeA);
        dest.writeString(codeB);
        dest.writeString(codeC);
        dest.writeString(codeD);
        dest.writeString(extra);
        dest.writeString(note);
        dest.writeString(noteTwo);
        dest.writeString(noteThree);
    }

    String getRemark() {
        return remark;
    }
    Date getTimestamp() {
        return timestamp;
    }

    String getDriverName() {
        return driverName;
    }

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
