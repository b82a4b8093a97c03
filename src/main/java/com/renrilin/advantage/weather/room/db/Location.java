/*
 * Plain holder for a named place, its two levels of parent names and a latitude/longitude pair
 * kept in one two-element array.
 */
package com.renrilin.advantage.weather.room.db;

public class Location {

    private String parent;
    private String subParent;
    private String name;
    /**
     * Index 0 holds latitude and index 1 longitude; getLatLng hands out this same array, so writes
     * to it change the location.
     */
    private double[] latLng = new double[2];

    public Location(String parent,String subParent, String name, double lat, double lng) {
        this.parent = parent;
        this.subParent = subParent;
        this.name = name;
        this.latLng[0] = lat;
        this.latLng[1] = lng;
    }

    public double[] getLatLng() {
        return latLng;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getSubParent() {
        return subParent;
    }

    public void setLatLng(double[] latLng) {
        this.latLng = latLng;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setSubParent(String subParent) {
        this.subParent = subParent;
    }

}
