/*
 * Maps one observation record both ways: Gson fills the fields from JSON by the SerializedName
 * keys, and Room stores them as a row whose columns carry the same names, so a JSON key and its
 * column are renamed together. Rows are keyed by station name plus full local date-time, so no two
 * rows share that pair. Every field other than the two keys is boxed or a String, so a value
 * missing from the JSON stays null and is stored as NULL.
 */
package com.renrilin.advantage.observation.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One observation row of the weather service's "observations.data" list, stored as a row of
 * WeatherDataItem_table (one row per station name and time).
 */
@Entity(tableName = "WeatherDataItem_table", primaryKeys = {"name", "local_date_time_full"})
public class ObservationEntry {
    // One half of the composite primary key; Room requires primary-key columns to be NonNull, so
    // the table declares it NOT NULL. Expose only matters when the Gson instance is built to
    // require it, and every field here carries one.
    @Expose
    @SerializedName("local_date_time_full")
    @ColumnInfo(name = "local_date_time_full")
    @NonNull
    private String localDateTimeFull;
    // The other half of the key: two entries with the same name and local_date_time_full map to
    // the same row.
    @Expose
    @SerializedName("name")
    @ColumnInfo(name = "name")
    @NonNull
    private String name;
    // Boxed like the other numbers here, so a value absent from the JSON is kept as null rather
    // than turned into 0.
    @Expose
    @SerializedName("sort_order")
    @ColumnInfo(name = "sort_order")
    private Integer sortOrder;
    @Expose
    @SerializedName("wmo")
    @ColumnInfo(name = "wmo")
    private Integer wmo;
    @Expose
    @SerializedName("history_product")
    @ColumnInfo(name = "history_product")
    private String historyProduct;
    @Expose
    @SerializedName("local_date_time")
    @ColumnInfo(name = "local_date_time")
    private String localDateTime;
    @Expose
    @SerializedName("aifstime_utc")
    @ColumnInfo(name = "aifstime_utc")
    private String aifstimeUtc;
    // A nullable Double rather than double, for the same reason.
    @Expose
    @SerializedName("lat")
    @ColumnInfo(name = "lat")
    private Double lat;
    @Expose
    @SerializedName("lon")
    @ColumnInfo(name = "lon")
    private Double lon;
    @Expose
    @SerializedName("cloud")
    @ColumnInfo(name = "cloud")
    private String cloud;
    @Expose
    @SerializedName("cloud_type")
    @ColumnInfo(name = "cloud_type")
    private String cloudType;
    @Expose
    @SerializedName("gust_kt")
    @ColumnInfo(name = "gust_kt")
    private Integer gustKt;
    @Expose
    @SerializedName("press_tend")
    @ColumnInfo(name = "press_tend")
    private String pressTend;
    @Expose
    @SerializedName("rain_trace")
    @ColumnInfo(name = "rain_trace")
    private String rainTrace;
    @Expose
    @SerializedName("sea_state")
    @ColumnInfo(name = "sea_state")
    private String seaState;
    @Expose
    @SerializedName("swell_dir_worded")
    @ColumnInfo(name = "swell_dir_worded")
    private String swellDirWorded;
    // Held as a String; Gson's String handling also accepts a JSON number here and keeps its text,
    // so the column holds text either way.
    @Expose
    @SerializedName("vis_km")
    @ColumnInfo(name = "vis_km")
    private String visKm;
    @Expose
    @SerializedName("weather")
    @ColumnInfo(name = "weather")
    private String weather;
    @Expose
    @SerializedName("wind_dir")
    @ColumnInfo(name = "wind_dir")
    private String windDir;
    @Expose
    @SerializedName("wind_spd_kt")
    @ColumnInfo(name = "wind_spd_kt")
    private Integer windSpdKt;

    // Room reads and writes the private fields through these getter and setter pairs, matched to
    // the fields by name; a private field without its matching pair cannot be mapped.
    public String getLocalDateTimeFull() {
        return localDateTimeFull;
    }

    public void setLocalDateTimeFull(String localDateTimeFull) {
        this.localDateTimeFull = localDateTimeFull;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getWmo() {
        return wmo;
    }

    public void setWmo(Integer wmo) {
        this.wmo = wmo;
    }

    public String getHistoryProduct() {
        return historyProduct;
    }

    public void setHistoryProduct(String historyProduct) {
        this.historyProduct = historyProduct;
    }

    public String getLocalDateTime() {
        return localDateTime;
    }

    public void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }

    public String getAifstimeUtc() {
        return aifstimeUtc;
    }

    public void setAifstimeUtc(String aifstimeUtc) {
        this.aifstimeUtc = aifstimeUtc;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public Integer getGustKt() {
        return gustKt;
    }

    public void setGustKt(Integer gustKt) {
        this.gustKt = gustKt;
    }

    public String getPressTend() {
        return pressTend;
    }

    public void setPressTend(String pressTend) {
        this.pressTend = pressTend;
    }

    public String getRainTrace() {
        return rainTrace;
    }

    public void setRainTrace(String rainTrace) {
        this.rainTrace = rainTrace;
    }

    public String getSeaState() {
        return seaState;
    }

    public void setSeaState(String seaState) {
        this.seaState = seaState;
    }

    public String getSwellDirWorded() {
        return swellDirWorded;
    }

    public void setSwellDirWorded(String swellDirWorded) {
        this.swellDirWorded = swellDirWorded;
    }

    public String getVisKm() {
        return visKm;
    }

    public void setVisKm(String visKm) {
        this.visKm = visKm;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getWindDir() {
        return windDir;
    }

    public void setWindDir(String windDir) {
        this.windDir = windDir;
    }

    public Integer getWindSpdKt() {
        return windSpdKt;
    }

    public void setWindSpdKt(Integer windSpdKt) {
        this.windSpdKt = windSpdKt;
    }
}
