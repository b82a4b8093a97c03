package com.renrilin.advantage.forecast;

import com.renrilin.advantage.weather.room.db.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The weather service's observation stations and forecast feeds. A Location's parent is the
 * observation product id and its subParent the station's WMO number, as the observation fetch
 * (fwo/{parent}/{parent}.{subParent}.json) uses them.
 */
public class LocationRepository {

    // Capital-city stations, one per state and territory.
    private static final List<Location> LOCATIONS = Arrays.asList(
            new Location("IDN60901", "94768", "Sydney", -33.86, 151.21),
            new Location("IDV60901", "95936", "Melbourne", -37.83, 144.98),
            new Location("IDQ60901", "94576", "Brisbane", -27.48, 153.04),
            new Location("IDW60901", "94608", "Perth", -31.92, 115.87),
            new Location("IDS60901", "94648", "Adelaide", -34.93, 138.58),
            new Location("IDT60901", "94970", "Hobart", -42.89, 147.33),
            new Location("IDD60901", "94120", "Darwin", -12.42, 130.89),
            new Location("IDN60903", "94926", "Canberra", -35.30, 149.20));

    // State forecast files (précis), one per state.
    private static final List<FeedSource> FEED_SOURCES = Arrays.asList(
            new FeedSource("IDN11060", "NSW", "94768"),
            new FeedSource("IDV10753", "VIC", "95936"),
            new FeedSource("IDQ11295", "QLD", "94576"),
            new FeedSource("IDW14199", "WA", "94608"),
            new FeedSource("IDS10044", "SA", "94648"),
            new FeedSource("IDT16710", "TAS", "94970"),
            new FeedSource("IDD10207", "NT", "94120"));

    /**
     * The stations whose observations are fetched when the weather database opens.
     */
    public static List<Location> getLocations() {
        return new ArrayList<>(LOCATIONS);
    }

    /**
     * The stations a position is matched against to find its nearest one.
     */
    public static List<Location> getNearbyLocations() {
        return new ArrayList<>(LOCATIONS);
    }

    public static List<FeedSource> getFeedSources() {
        return new ArrayList<>(FEED_SOURCES);
    }
}
