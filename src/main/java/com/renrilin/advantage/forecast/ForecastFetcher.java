/*
 * Fetches a forecast for a Location. downloadAreaData starts a background thread that picks a feed
 * by the location's parent, copies that feed's XML file from an FTP path into app storage, and
 * then calls parseAreaData on the same file. Parsing turns the XML into JSON, keeps each area
 * whose "aac" equals the location's sub-parent and that has a forecast period, and hands it to the
 * callback as a ForecastArea. Download and parse find the file only through its name, which both
 * build from the feed's product id. findNearestArea picks the closest Location by great-circle
 * distance and makes no network call.
 */
package com.renrilin.advantage.forecast;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.renrilin.advantage.forecast.model.ForecastArea;
import com.renrilin.advantage.can.ForecastFileStorage;
import com.renrilin.advantage.weather.room.db.Location;

import com.google.gson.Gson;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastFetcher {
    private static String logTag = "d";

    /**
     * Reads the file that downloadAreaData just wrote, so it must run after the download's streams
     * are closed. Any parse or read failure is turned into a single onError call.
     */
    private static void parseAreaData(final Context context, final Location location, final ForecastCallback forecastCallback) {
        String subIdw = location.getSubParent();
        FeedSource feedSource = findFeedSourceByParent(location.getParent());
        // Must resolve to the same path that downloadAreaData writes: storage dir plus product id
        // plus ".xml".
        File fileSource = new File(ForecastFileStorage.storageDir(context), feedSource.getProductId() + ".xml");
        Log.d(logTag,"requestAreaData fileSource: " + fileSource.getAbsolutePath().toString());
        try {
            String thisInput = readFileText(fileSource.getAbsolutePath());
            XmlToJson.Builder converter = new XmlToJson.Builder(thisInput);
            JSONObject json = converter.build().toJson();
            JSONObject product =  json.getJSONObject("product");
            JSONObject forecast = product.getJSONObject("forecast");
            // getJSONArray throws JSONException when "area" is missing or is not an array, and
            // that reaches onError.
            JSONArray areas = forecast.getJSONArray("area");
            int numAreas = areas.length();
            if (areas != null) {
                for (int i = 0; i < numAreas; i++) {
                    // Areas without a "forecast-period" element are skipped even when their "aac"
                    // matches.
                    if (!areas.getJSONObject(i).isNull("forecast-period")) {
                        if(areas.getJSONObject(i).getString("aac").equals(subIdw)){
                            // onDataReady fires once per matching area, so it can run several
                            // times, or not at all, in which case no callback is made.
                            forecastCallback.onDataReady(new Gson().fromJson(areas.getJSONObject(i).toString(), ForecastArea.class));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            forecastCallback.onError(e.getLocalizedMessage());
            e.printStackTrace();
        }catch (Exception e) {
            forecastCallback.onError(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file as text, with each line ended by "\n" as readStream builds it.
     */
    private static String readFileText(String filename) throws IOException {
        File file = new File(filename);
        InputStream is = new FileInputStream(file);
        String text = readStream(is);
        is.close();
        return text;
    }

    /**
     * parentId 1000 searches every location, 1001 only the nearby ones; any other value leaves the
     * list empty and returns null.
     */
    public static Location findNearestArea(double latitude, double longitude, int parentId) {
        /*
         * Returns the location closest to a lat,lng
         * by finding the nearest entry in a flat list.
         */
        List<Location> locations = new ArrayList<>();

        if (parentId == 1000) {
           locations = LocationRepository.getLocations();
        }

        else if (parentId == 1001) {
            locations = LocationRepository.getNearbyLocations();
        }

        Location closest = null;
        // Starting at 9999 km means a location farther away than that is never picked, and null is
        // returned if none is closer.
        double closestDistance = 9999;

        double currentDistance;
        for (Location item : locations) {
            currentDistance = distanceKm(item.getLatLng()[0], item.getLatLng()[1], latitude, longitude);
            // Strict less-than keeps the first of two equally distant locations.
            if (currentDistance < closestDistance) {
                closest = item;
                closestDistance = currentDistance;
            }
        }
        return closest;
    }

    /**
     * All work runs on a new thread, so both callbacks are invoked on that thread, not the
     * caller's.
     */
    protected static void downloadAreaData(final Context context, final Location location, final ForecastFetcher.ForecastCallback forecastCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrafficStats.setThreadStatsTag(10000); // Set arbitrary thread-specific tag to retain network stats.
                try {
                    FeedSource feedSource = findFeedSourceByParent(location.getParent());
                    // The download path must match the one parseAreaData reads.
                    File fileOutput = new File(ForecastFileStorage.storageDir(context) + "/" + feedSource.getProductId() + ".xml");

                    // results unused; the file is always downloaded again
                    new Date().getTime();
                    fileOutput.lastModified();
                    Log.d(logTag, "requestAreaData using new data.");
                    // With no feed matching the location's parent, the default product id
                    // "IDW14199" is used here.
                    URL urlPath = new URL("ftp://ftp.bom.gov.au/anon/gen/fwo/" + feedSource.getProductId() + ".xml");
                    Log.d(logTag, "requestAreaData URL: " + urlPath.getPath().toString());
                    // Try-with-resources closes all three streams, flushing the file, before
                    // parseAreaData opens it.
                    try (InputStream in = urlPath.openStream();
                         DataInputStream dis = new DataInputStream(in);
                         FileOutputStream fos = new FileOutputStream(fileOutput)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at end of stream, which ends the loop; each chunk writes
                        // only the bytes actually read.
                        while ((length = dis.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    } catch (IOException e) {
                        // Removes a partly written file before rethrowing, so the outer handler
                        // reports the failure through onError.
                        fileOutput.delete();
                        throw e;
                    }
                    Log.d(logTag, "requestAreaData fileOutput: " + fileOutput.getAbsolutePath().toString());

                    // Reached only after a complete download, since any IOException above skips
                    // it.
                    parseAreaData(context, location, forecastCallback);

                } catch (MalformedURLException e) {
                    forecastCallback.onError(e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.e("SYNC getUpdate", "io error", e);
                    forecastCallback.onError(e.getLocalizedMessage());
                }  catch (SecurityException e){
                    forecastCallback.onError(e.getLocalizedMessage());
                }catch (Exception e){
                    Log.e("SYNC getUpdate", "security error", e);
                    forecastCallback.onError(e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Haversine distance on a sphere of radius 6371 km. Example: two points one degree of latitude
     * apart on the same meridian give dLat about 0.017453 rad, a about 0.0000762, c about
     * 0.017453, so about 111.2 km.
     */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double earthRadiusKm = 6371;

        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);

        double sinDlat = Math.sin(dLat / 2);
        double sinDlng = Math.sin(dLng / 2);

        double a = Math.pow(sinDlat, 2) + Math.pow(sinDlng, 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return earthRadiusKm * c;
    }

    /**
     * Scans every feed source and keeps the last whose state equals parent. With no match,
     * including a null parent, it returns a new FeedSource with the default product id and state.
     */
    private static FeedSource findFeedSourceByParent(String parent) {
        FeedSource result = new FeedSource();
        // find the feed source whose state matches the location parent
        for (FeedSource item : LocationRepository.getFeedSources()) {
            if (item.getState().equals(parent)) { // String compare
                result = item;
            }
        }

        return result;
    }

    /**
     * Appends "\n" after every line, including the last, and decodes with the platform default
     * charset. Closing the reader also closes the passed stream.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            response.append(line).append("\n");
        }

        bufferedReader.close();
        return response.toString();
    }

    /**
     * Result channel for the fetch. onDataReady may fire repeatedly, and onError once per failure.
     */
    protected interface ForecastCallback {
        void onDataReady(ForecastArea forecastArea);
        void onError(String errorMessage);
    }

}
