/*
 * Carries the tech-setup wizard's choices between activities through Android's Parcelable. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * is the hook the framework uses to rebuild the object. Enums and Integer arrays travel as
 * Serializable, nullable boxed values through writeValue/readValue, primitive booleans as 0/1
 * ints, and String arrays through the string-array calls.
 */
package com.renrilin.advantage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the tech-setup wizard collects and sends (passed between its activities as an extra).
 * Zone arrays are indexed by zone number 1..10, constantZones by 1..3; index 0 is unused.
 */
public class CommissioningData implements Parcelable {

    /**
     * Chooses which wizard task the data drives; it travels as a Serializable, so a null value
     * also round-trips.
     */
    public enum OperationType {
        TS_WIZARD,
        TS_ZONE_BALANCING,
        TS_ACTIVATION,
        TS_FRESHAIR_STATE,
        TS_ACTUAL_TEMPERATURE_STATE
    }

    public OperationType operationType;
    public boolean devMode;
    public Boolean demoMode;
    public String ipAddress;
    public String macAddress;
    public String systemType;
    public String dealerPhoneNumber;
    public String dealerLogoNumber;
    public String activationCode1;
    public String activationCode2;
    public AirconData.ActivationCodeStatus activationCodeStatus;
    public AirconData.FreshAirStatus freshAirState;
    public Boolean showMeasuredTemp;
    public Integer numZonesWanted;
    public Integer numConstantZonesWanted;
    public Integer myZoneNumber;
    public Integer systemRFID;
    public boolean zoneNamesLowestFirst;
    public boolean constantZonesLowestFirst;
    /**
     * Four slots so constant zones 1..3 index directly, with slot 0 unused; the eleven-slot zone
     * arrays below work the same way for zones 1..10.
     */
    public Integer[] constantZones = {0, 0, 0, 0};
    public String[] zoneNames = new String[11];
    public Integer[] zoneMinDamper = new Integer[11];
    public Integer[] zoneMaxDamper = new Integer[11];
    public Integer[] rfStrength = new Integer[11];
    public String[] zoneSensorWarning = new String[11];
    public Integer dateYear;
    public Integer dateMonth;
    public Integer dateDay;
    /**
     * A primitive, so it goes through writeInt and defaults to 0, whereas the boxed date fields
     * beside it may be null.
     */
    public int dateDOW;
    public Integer hours;
    public Integer minutes;

    public CommissioningData() {
    }

    /**
     * Each read must match writeToParcel position for position. A field added to only one side, or
     * out of order, makes every later read take the wrong value.
     */
    protected CommissioningData(Parcel in) {
        operationType = (OperationType) in.readSerializable();
        // Primitive booleans are stored as ints, with nonzero read back as true.
        devMode = in.readInt() != 0;
        // readValue with the boxed class's loader gives back either null or the boxed value that
        // writeValue wrote.
        demoMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        ipAddress = in.readString();
        macAddress = in.readString();
        systemType = in.readString();
        dealerPhoneNumber = in.readString();
        dealerLogoNumber = in.readString();
        activationCode1 = in.readString();
        activationCode2 = in.readString();
        activationCodeStatus = (AirconData.ActivationCodeStatus) in.readSerializable();
        freshAirState = (AirconData.FreshAirStatus) in.readSerializable();
        showMeasuredTemp = (Boolean) in.readValue(Boolean.class.getClassLoader());
        numZonesWanted = (Integer) in.readValue(Integer.class.getClassLoader());
        numConstantZonesWanted = (Integer) in.readValue(Integer.class.getClassLoader());
        myZoneNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        systemRFID = (Integer) in.readValue(Integer.class.getClassLoader());
        zoneNamesLowestFirst = in.readInt() != 0;
        constantZonesLowestFirst = in.readInt() != 0;
        // Whole arrays are replaced, so their lengths are whatever was written rather than the
        // initial 4 or 11.
        constantZones = (Integer[]) in.readSerializable();
        zoneNames = in.createStringArray();
        zoneMinDamper = (Integer[]) in.readSerializable();
        zoneMaxDamper = (Integer[]) in.readSerializable();
        rfStrength = (Integer[]) in.readSerializable();
        zoneSensorWarning = in.createStringArray();
        dateYear = (Integer) in.readValue(Integer.class.getClassLoader());
        dateMonth = (Integer) in.readValue(Integer.class.getClassLoader());
        dateDay = (Integer) in.readValue(Integer.class.getClassLoader());
        dateDOW = in.readInt();
        hours = (Integer) in.readValue(Integer.class.getClassLoader());
        minutes = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back.
        dest.writeSerializable(operationType);
        dest.writeInt(devMode ? 1 : 0);
        dest.writeValue(demoMode);
        dest.writeString(ipAddress);
        dest.writeString(macAddress);
        dest.writeString(systemType);
        dest.writeString(dealerPhoneNumber);
        dest.writeString(dealerLogoNumber);
        dest.writeString(activationCode1);
        dest.writeString(activationCode2);
        dest.writeSerializable(activationCodeStatus);
        dest.writeSerializable(freshAirState);
        dest.writeValue(showMeasuredTemp);
        dest.writeValue(numZonesWanted);
        dest.writeValue(numConstantZonesWanted);
        dest.writeValue(myZoneNumber);
        dest.writeValue(systemRFID);
        dest.writeInt(zoneNamesLowestFirst ? 1 : 0);
        dest.writeInt(constantZonesLowestFirst ? 1 : 0);
        dest.writeSerializable(constantZones);
        dest.writeStringArray(zoneNames);
        dest.writeSerializable(zoneMinDamper);
        dest.writeSerializable(zoneMaxDamper);
        dest.writeSerializable(rfStrength);
        dest.writeStringArray(zoneSensorWarning);
        dest.writeValue(dateYear);
        dest.writeValue(dateMonth);
        dest.writeValue(dateDay);
        dest.writeInt(dateDOW);
        dest.writeValue(hours);
        dest.writeValue(minutes);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The framework calls createFromParcel to rebuild an instance, and newArray when it needs an
     * array of them.
     */
    public static final Creator<CommissioningData> CREATOR = new Creator<CommissioningData>() {
        @Override
        public CommissioningData createFromParcel(Parcel in) {
            return new CommissioningData(in);
        }

        @Override
        public CommissioningData[] newArray(int size) {
            return new CommissioningData[size];
        }
    };
}
