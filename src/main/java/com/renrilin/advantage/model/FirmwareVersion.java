/*
 * Holds one module's type and firmware version as Gson reads them, with value equality over both
 * fields: two entries are equal when both strings match, nulls included.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

/** One module's entry in system.versions (keyed by module uid). */
public class FirmwareVersion {
    @SerializedName("moduleType")
    public String moduleType;
    @SerializedName("firmwareVersion")
    public String firmwareVersion;

    @Override
    public boolean equals(Object o) {
        // A null argument or another type is never equal.
        if (!(o instanceof FirmwareVersion)) return false;
        FirmwareVersion v = (FirmwareVersion) o;
        return java.util.Objects.equals(moduleType, v.moduleType) && java.util.Objects.equals(firmwareVersion, v.firmwareVersion);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(moduleType, firmwareVersion);
    }
}
