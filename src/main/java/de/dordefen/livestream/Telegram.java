/*
 * Holds one DLOC entry, read by parse from fixed byte offsets of a 180-byte record, and carries it
 * between Android components as a Parcelable. parse cuts out each field, trims it and splits the
 * ServInfo field into its six parts. The Parcel constructor and writeToParcel must keep the same
 * field order for the data to survive the trip. The copy constructor yields an independent entry,
 * since all fields are Strings or booleans.
 */
package de.dordefen.livestream;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One DLOC of the NetMan's list: a 180-byte record of the blob stream. The ServInfo field holds
 * guideline;manufacturer;model;software;service;maxRate. Unset fields are "".
 */
public class Telegram implements Parcelable {
    public String name = "";
    public String targetId = "";
    public boolean isCompatible = false;
    public String groupCode = "";
    public String serviceInformation = "";
    public String guidelineVersion = "";
    public String manufacturer = "";
    public String model = "";
    public String softwareVersion = "";
    public String service = "";
    public String maxRate = "";
    public String protocolVersion = "";
    public String description = "";
    public boolean hasValidFields = false;

    public Telegram() {
    }

    public Telegram(Telegram other) {
        name = other.name;
        targetId = other.targetId;
        isCompatible = other.isCompatible;
        groupCode = other.groupCode;
        serviceInformation = other.serviceInformation;
        guidelineVersion = other.guidelineVersion;
        manufacturer = other.manufacturer;
        model = other.model;
        softwareVersion = other.softwareVersion;
        service = other.service;
        maxRate = other.maxRate;
        protocolVersion = other.protocolVersion;
        description = other.description;
        hasValidFields = other.hasValidFields;
    }

    /**
     * Reads the record that starts at start in the blob stream.
     */
    public static Telegram parse(byte[] stream, int start) {
        // Needs at least start + 179 bytes, or new String throws IndexOutOfBoundsException; bytes
        // 0 to 10, 21, 39 to 42, 160 to 163 and 179 of the record are not read.
        Telegram t = new Telegram();
        t.name = field(stream, start + 11, 10, Charset.forName("Windows-1252"));
        t.targetId = field(stream, start + 22, 15, StandardCharsets.ISO_8859_1);
        // Only the exact code 92 counts; "91" or an empty field gives false.
        t.isCompatible = field(stream, start + 37, 2, StandardCharsets.ISO_8859_1).equals("92");
        t.groupCode = field(stream, start + 43, 15, StandardCharsets.ISO_8859_1);
        t.serviceInformation = field(stream, start + 58, 15, StandardCharsets.ISO_8859_1);
        // The limit -1 keeps trailing empty parts: "a;b;c;d;e;" gives six parts with a blank last
        // one, while an empty field gives a single empty part.
        String[] servInfo = field(stream, start + 73, 81, StandardCharsets.ISO_8859_1).split(";", -1);
        t.hasValidFields = servInfo.length == 6;
        for (String part : servInfo) {
            t.hasValidFields &= !part.trim().isEmpty();
        }
        // Fields are set whenever there are six parts, even if some are blank, so hasValidFields
        // can be false while they hold values; with any other count they stay "".
        if (servInfo.length == 6) {
            t.guidelineVersion = servInfo[0].trim();
            t.manufacturer = servInfo[1].trim();
            t.model = servInfo[2].trim();
            t.softwareVersion = servInfo[3].trim();
            t.service = servInfo[4].trim();
            t.maxRate = servInfo[5].trim();
        }
        t.protocolVersion = field(stream, start + 154, 6, StandardCharsets.ISO_8859_1);
        t.description = field(stream, start + 164, 15, StandardCharsets.ISO_8859_1);
        return t;
    }

    private static String field(byte[] stream, int offset, int length, Charset charset) {
        // trim drops the space padding and also other control bytes at the ends, such as a
        // trailing linefeed.
        return new String(stream, offset, length, charset).trim();
    }

    /**
     * Must read in exactly the order writeToParcel writes; the booleans travel as ints, with any
     * nonzero value meaning true.
     */
    protected Telegram(Parcel in) {
        name = in.readString();
        targetId = in.readString();
        isCompatible = in.readInt() != 0;
        groupCode = in.readString();
        serviceInformation = in.readString();
        guidelineVersion = in.readString();
        manufacturer = in.readString();
        model = in.readString();
        softwareVersion = in.readString();
        service = in.readString();
        maxRate = in.readString();
        protocolVersion = in.readString();
        description = in.readString();
        hasValidFields = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(targetId);
        dest.writeInt(isCompatible ? 1 : 0);
        dest.writeString(groupCode);
        dest.writeString(serviceInformation);
        dest.writeString(guidelineVersion);
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(softwareVersion);
        dest.writeString(service);
        dest.writeString(maxRate);
        dest.writeString(protocolVersion);
        dest.writeString(description);
        dest.writeInt(hasValidFields ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Telegram> CREATOR = new Parcelable.Creator<Telegram>() {
        @Override
        public Telegram createFromParcel(Parcel in) {
            return new Telegram(in);
        }

        @Override
        public Telegram[] newArray(int size) {
            return new Telegram[size];
        }
    };
}
