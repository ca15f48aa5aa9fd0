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
    public String firmwareVersion = "";
    public String valueFirst = "";
    public String valueSecond = "";
    public String valueThird = "";
    public String locationName = "";
    public String counter = "";
    public String protocolVersion = "";
    public String payload = "";
    public boolean hasValidFields = false;

    public Telegram() {
    }

    public Telegram(Telegram other) {
        name = other.name;
        targetId = other.targetId;
        isCompatible = other.isCompatible;
        groupCode = other.groupCode;
        serviceInformation = other.serviceInformation;
        firmwareVersion = other.firmwareVersion;
        valueFirst = other.valueFirst;
        valueSecond = other.valueSecond;
        valueThird = other.valueThird;
        locationName = other.locationName;
        counter = other.counter;
        protocolVersion = other.protocolVersion;
        payload = other.payload;
        hasValidFields = other.hasValidFields;
    }

    /**
     * Reads the record that starts at start in the blob stream.
     */
    public static Telegram parse(byte[] stream, int start) {
        Telegram t = new Telegram();
        t.name = field(stream, start + 11, 10, Charset.forName("Windows-1252"));
        t.targetId = field(stream, start + 22, 15, StandardCharsets.ISO_8859_1);
        t.isCompatible = field(stream, start + 37, 2, StandardCharsets.ISO_8859_1).equals("92");
        t.groupCode = field(stream, start + 43, 15, StandardCharsets.ISO_8859_1);
        t.serviceInformation = field(stream, start + 58, 15, StandardCharsets.ISO_8859_1);
        String[] servInfo = field(stream, start + 73, 81, StandardCharsets.ISO_8859_1).split(";", -1);
        t.hasValidFields = servInfo.length == 6;
        for (String part : servInfo) {
            t.hasValidFields &= !part.trim().isEmpty();
        }
        if (servInfo.length == 6) {
            t.firmwareVersion = servInfo[0].trim();
            t.valueFirst = servInfo[1].trim();
            t.valueSecond = servInfo[2].trim();
            t.valueThird = servInfo[3].trim();
            t.locationName = servInfo[4].trim();
            t.counter = servInfo[5].trim();
        }
        t.protocolVersion = field(stream, start + 154, 6, StandardCharsets.ISO_8859_1);
        t.payload = field(stream, start + 164, 15, StandardCharsets.ISO_8859_1);
        return t;
    }

    private static String field(byte[] stream, int offset, int length, Charset charset) {
        return new String(stream, offset, length, charset).trim();
    }

    protected Telegram(Parcel in) {
        name = in.readString();
        targetId = in.readString();
        isCompatible = in.readInt() != 0;
        groupCode = in.readString();
        serviceInformation = in.readString();
        firmwareVersion = in.readString();
        valueFirst = in.readString();
        valueSecond = in.readString();
        valueThird = in.readString();
        locationName = in.readString();
        counter = in.readString();
        protocolVersion = in.readString();
        payload = in.readString();
        hasValidFields = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(targetId);
        dest.writeInt(isCompatible ? 1 : 0);
        dest.writeString(groupCode);
        dest.writeString(serviceInformation);
        dest.writeString(firmwareVersion);
        dest.writeString(valueFirst);
        dest.writeString(valueSecond);
        dest.writeString(valueThird);
        dest.writeString(locationName);
        dest.writeString(counter);
        dest.writeString(protocolVersion);
        dest.writeString(payload);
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
