/*
 * Keeps app settings in Android shared preferences and caches some of them in memory. Static
 * helpers read and write single typed values in the default preferences. A lazily created
 * singleton parses JSON-backed data (pinned group lists, click counters, aircon backups) with Gson
 * and keeps the parsed collections in instance fields until reset() discards the instance.
 * saveLastViewedFragment records which fragment tag the user is on, and resolveStartFragment later
 * reads that tag back under the MasterStore lock and redirects it to a fragment the current system
 * can show. Favourite scenes live in their own preferences file as one comma-separated string,
 * cached in a static field.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrilin.advantage.appstab.pager.PagerPositionStore;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.state.MasterStore;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stores and retrieves app settings in shared preferences.
 * This is a singleton class
 */
@SuppressWarnings("WeakerAccess")
public class AppSettings {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String logTag = "i0";

    // singleton
    private static volatile AppSettings instance = null;

    // for caching from shared preferences
    private static String favouriteScenes;
    /**
     * Last fragment tags recorded by saveLastViewedFragment, kept only in memory. An empty string
     * means nothing was recorded since process start or reset(), and the getters below then return
     * their own defaults.
     */
    private static String lastThingsFragment = "";
    private static String lastLightsFragment = "";
    private static String lastAirconFragment = "";
    private static String lastSetupFragment = "";
    /**
     * Setup sub-screen tag. Saving any of the three setup fragments clears it back to empty.
     */
    private static String setupMemberFragment = "";

    /**
     * Gson type tokens keep the generic element types that a plain class literal loses to erasure,
     * so parsed values come back as String lists and String-to-Integer maps.
     */
    private final Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();
    private final Type clickMapType = new TypeToken<HashMap<String, Integer>>(){}.getType();
    /**
     * Parsed caches, null until first read. Each is loaded once from its JSON key and then changed
     * in place, and every change writes the whole collection back as one JSON document.
     */
    private ArrayList<String> pinnedGroups;
    private HashMap<String,Integer> lightClicks;
    private ArrayList<String> pinnedThingGroups;
    private HashMap<String,Integer> thingClicks;
    private Gson gson;

    /**
     * private construction for singleton
     */
    private AppSettings() {
        gson = new Gson();
    }

    /**
     * Drops the singleton and clears the static caches so the next reads go back to preferences.
     * References already held by callers keep the old instance and its parsed caches.
     */
    public static void reset() {
        instance = null;
        lastThingsFragment = "";
        lastLightsFragment = "";
        lastAirconFragment = "";
        lastSetupFragment = "";
        setupMemberFragment = "";
        favouriteScenes = null;
    }

    /**
     * Double-checked locking. The fast path skips the lock once the instance exists, and the
     * second null check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static AppSettings getInstance() {
        if (instance != null) return instance;
        synchronized (AppSettings.class) {

            if (instance == null) {
                instance = new AppSettings();
            }
        }
        return instance;
    }

    /**
     * Returns 0 when the one-time pre-loading screen state was never set.
     */
    static int getPreLoadingScreenState(Context context) {
        return getIntegerPref(context, "OneTimeShowPreLoadingScreenKey", 0);
    }

    static void setPreLoadingScreenState(Context context, int state) {
        setIntegerPref(context, "OneTimeShowPreLoadingScreenKey", state);
    }

    /**
     * Works out which fragment the user sees when they start the app.
     * @param context provides access to shared preferences
     * @return fragment tag
     */
    public static String resolveStartFragment(Context context) {

        // readFragmentPref falls back to FragmentThingsSummary when nothing has been saved yet, so
        // a first start is routed by the things-summary rules below.
        String fragmentName = readFragmentPref(context, "LastViewedFragment");

        // The apps tab skips every system check below, and its pager is reset to position 0 before
        // returning.
        if(fragmentName.equals("FRAGMENT_TAG_APPS_TAB_PACKAGE")){
            // standard Apps fragment
            PagerPositionStore.savePagerPosition(context,PagerPositionStore.TAG,0);
            return "FRAGMENT_TAG_APPS_TAB_PACKAGE";
        }
        // The same class lock is taken in saveLastViewedFragment when it reads drawThingsTab. The
        // rules below are ordered and the first match wins, so reordering them changes the result.
        synchronized (MasterStore.class) {

            MasterStore masterStore = MasterStore.getInstance();
            // Each Boolean flag is null-checked before unboxing, so a missing flag never satisfies
            // a rule. For example, hasAircons null with both tabs false skips the next rule.
            String zoneType = masterStore.getSysType();

            // does this system have any functions?
            if (masterStore.masterData.system.hasAircons != null
                    && !masterStore.masterData.system.hasAircons
                    && masterStore.masterData.system.drawLightsTab != null
                    && !masterStore.masterData.system.drawLightsTab
                    && masterStore.masterData.system.drawThingsTab != null
                    && !masterStore.masterData.system.drawThingsTab) {
                // Reached only when all three flags are present and false.
                return "FragmentPostLoading";
            }

            // with both tabs drawn, a saved lights summary goes to the things summary
            if (masterStore.masterData.system.drawLightsTab != null
                    && masterStore.masterData.system.drawThingsTab != null
                    && masterStore.masterData.system.drawLightsTab
                    && masterStore.masterData.system.drawThingsTab
                    && fragmentName.equals("FragmentLightsSummary")) {
                // Example: with both tabs true, a saved FragmentLightsSummary becomes
                // FragmentThingsSummary, while a saved FragmentLights falls through and may come
                // back unchanged from specificAircon.
                return "FragmentThingsSummary";
            }
            // if lights is disabled, any saved lights fragment would be overridden
            if (masterStore.masterData.system.drawLightsTab != null
                    && !masterStore.masterData.system.drawLightsTab
                    && fragmentName.contains("FragmentLights")) {
                // Fallback order when lights is hidden: the things summary if the things tab is
                // drawn; otherwise the multi-aircon list if there is more than one aircon and
                // AppUtils.isProductGroupOne() is false; otherwise a zones or aircon screen chosen
                // by system type.
                if (masterStore.masterData.system.drawThingsTab != null
                        && masterStore.masterData.system.drawThingsTab) {
                    return "FragmentThingsSummary";
                } else if (masterStore.masterData.system.hasAircons != null
                        && masterStore.masterData.system.hasAircons
                        && masterStore.masterData.aircons.size() > 1
                        && !AppUtils.isProductGroupOne()) {
                    return "FragmentMultipleAircon";
                }
                // Also reached when hasAircons is null or false, since neither earlier branch then
                // matches.
                if (zoneType != null && zoneType.equals("zone10e")) {
                    return "FragmentZones";
                }
                return "FragmentAircon";
            }
            // if things is disabled, any saved things fragment would be overridden
            if (masterStore.masterData.system.drawThingsTab != null
                    && !masterStore.masterData.system.drawThingsTab
                    && fragmentName.contains("FragmentThings")) {
                // a lights only system
                if (masterStore.masterData.system.hasAircons != null
                        && !masterStore.masterData.system.hasAircons) {
                    // hasAircons being explicitly false means there is no aircon screen to show,
                    // so the lights summary is used.
                    return "FragmentLightsSummary";
                } else if (masterStore.masterData.system.hasAircons != null
                        && masterStore.masterData.system.hasAircons
                        && masterStore.masterData.aircons.size() > 1) {
                    return "FragmentMultipleAircon";
                }
                if (zoneType != null && zoneType.equals("zone10e")) {
                    return "FragmentZones";
                }
                return "FragmentAircon";
            }
            // myair5 shows scenes on the things tab
            if (masterStore.masterData.system.drawThingsTab != null
                    && masterStore.masterData.system.drawThingsTab
                    && (fragmentName.equals("FragmentPrograms")
                    || fragmentName.equals("FragmentLightsScenes"))
                    && ActivityMain.getAppPackageName().contains("myair5")) {
                // Saved programs or lights-scenes tags map to the things scenes screen only when
                // the things tab is drawn and the package name contains the checked substring.
                return "FragmentThingsScenes";
            }
            // myair5 shows monitors on the things tab
            if (masterStore.masterData.system.drawThingsTab != null
                    && masterStore.masterData.system.drawThingsTab
                    && (fragmentName.equals("FragmentAirconMonitors")
                    || fragmentName.equals("FragmentLightsMonitors"))
                    && ActivityMain.getAppPackageName().contains("myair5")) {
                // Same condition as the scenes rule above, applied to the aircon and lights
                // monitor tags.
                return "FragmentThingsMonitors";
            }
            // if there are no things, redirect things fragments to the things summary
            if (masterStore.masterData.system.drawThingsTab != null
                    && masterStore.masterData.system.drawThingsTab
                    && ((masterStore.masterData.system.hasThings != null
                        && !masterStore.masterData.system.hasThings)
                    || masterStore.masterData.myThings.things.size() == 0)
                    && (fragmentName.equals("FragmentThings")
                    || fragmentName.equals("FragmentThingsSetup"))) {
                // Either hasThings being false or an empty things list sends a saved things list
                // or things setup tag to the summary. The list size is read even when hasThings is
                // null.
                return "FragmentThingsSummary";
            }
            // no aircons and no lights or things fragment saved, go to a summary
            if (masterStore.masterData.system.hasAircons != null
                    && !masterStore.masterData.system.hasAircons
                    && !fragmentName.contains("FragmentLights")
                    && !fragmentName.contains("FragmentThings")) {
                // Example: hasAircons false, saved FragmentAircon and things tab drawn gives
                // FragmentThingsSummary. With the things tab false or null it gives
                // FragmentLightsSummary.
                if (masterStore.masterData.system.drawThingsTab != null
                        && masterStore.masterData.system.drawThingsTab) {
                    return "FragmentThingsSummary";
                } else {
                    return "FragmentLightsSummary";
                }
            }
            // Every other case keeps the saved tag, and only aircon tags are adjusted by
            // specificAircon.
            return specificAircon(fragmentName, zoneType);
        }
    }

    /**
     * zone10e systems show the zones fragment instead of an aircon fragment
     * @param fragmentName saved fragment tag
     * @param zoneType system type
     * @return fragment tag to show
     */
    private static String specificAircon(String fragmentName, String zoneType) {
        // contains matches every tag beginning with FragmentAircon, including
        // FragmentAirconMonitors and FragmentAirconsSetup, so for this system type all of them
        // become FragmentZones.
        if (zoneType != null && zoneType.equals("zone10e")
                && fragmentName.contains("FragmentAircon")) {
            return "FragmentZones";
        }
        return fragmentName;
    }

    public static String getFavouriteScenes(Context context) {
        // Loaded once from its own preferences file and then served from the static cache.
        // saveFavouriteScenes keeps the cache in step with writes, and reset() forces a reload.
        // When nothing is stored, the default list s1,s2 is returned.
        if (favouriteScenes == null) {

            SharedPreferences preference = context.getSharedPreferences("ScenesFavouritesActivity",
                    Context.MODE_PRIVATE);
            favouriteScenes = preference.getString("ScenesFav", "s1,s2");
        }
        Log.d(logTag, "scenes favs "+favouriteScenes);
        return favouriteScenes;
    }

    static void saveLastAirconKey(Context context, String key) {
        // Null or empty keys are ignored, so the previously saved key stays.
        if (key != null && !key.isEmpty()) setStringPref(context, "LastAirconKey", key);
    }

    private static void setLastSetupFragment(String fragmentName) {
        lastSetupFragment = fragmentName;
    }

    public static String getLastSetupFragment() {
        return lastSetupFragment;
    }


    /**
     * Falls back to FragmentLights when nothing was recorded since start or reset(). The things
     * and aircon getters below follow the same pattern, each with its own default.
     */
    public static String getLastLightsFragment() {
        if (AppSettings.lastLightsFragment.isEmpty())
            return "FragmentLights";
        return AppSettings.lastLightsFragment;
    }

    public static String getLastThingsFragment() {
        if (AppSettings.lastThingsFragment.isEmpty())
            return "FragmentThingsSummary";
        return AppSettings.lastThingsFragment;
    }

    public static String getLastAirconFragment() {
        if (AppSettings.lastAirconFragment.isEmpty())
            return "FragmentAircon";
        return AppSettings.lastAirconFragment;
    }

    /**
     * Empty when no setup member screen has been recorded, or after a setup fragment was saved.
     */
    public static String getSetupMemberFragment() {
        return setupMemberFragment;
    }

    static String getLastAirconKey(Context context) {
        // Returns an empty string when no aircon key was ever saved.
        return getStringPref(context,"LastAirconKey", "");
    }

    /**
     * Lazily parses the stored click map on the first call. An empty string gives an empty map,
     * and unparsable JSON is logged and replaced by an empty map, so later calls never re-read
     * preferences. A key that is not present counts as 0.
     */
    public int getLightClickCount(Context context, String json) {
        if (lightClicks == null) {
            String jsonLightClicks = getStoredJson(context, "LightsActivity");
            if (jsonLightClicks.isEmpty()) {
                lightClicks = new HashMap<>();
            }
            else {
                try {
                    lightClicks = gson.fromJson(jsonLightClicks, clickMapType);
                }
                catch (JsonSyntaxException e) {
                    AppUtils.logException(e, "Failed to parse lightClick json from preference");
                    lightClicks = new HashMap<>();
                }
            }
        }

        // The parameter is the map key, the same key incrementLightClick passes when it counts a
        // click.
        if (lightClicks.containsKey(json)) return lightClicks.get(json);
        return 0;
    }
    /**
     * Same lazy load as getLightClickCount, but using the ThingsActivity key and its own map.
     */
    public int getThingClickCount(Context context, String json) {
       if (thingClicks == null) {
            String savedJson = getStoredJson(context, "ThingsActivity");
            if (savedJson.isEmpty()) {
                thingClicks = new HashMap<>();
            }
            else {
                try {
                    thingClicks = gson.fromJson(savedJson, clickMapType);
                }
                catch (JsonSyntaxException e) {
                    AppUtils.logException(e, "Failed to parse thingClick json from preference");
                    thingClicks = new HashMap<>();
                }
            }
        }

        if (thingClicks.containsKey(json)) return thingClicks.get(json);
        return 0;
    }

    /**
     *
     * @return false if the scene could not be added because there are too many favourites
     */
    public static boolean toggleFavouriteScene(Context context, String storedScene) {
        // Returns true both when a scene is removed and when it is added. Returns false only when
        // adding would go past LightStore.MAX_NO_OF_FAVOURITE_SCENES, and in that case nothing is
        // saved.
        String completeSavedScenes = AppSettings.getFavouriteScenes(context);

        // hold the complete saved scenes in a list
        List<String> savedFavouriteScenes = Arrays.asList(completeSavedScenes.split("\\s*,\\s*"));
        // FLAW - want a blank list but splitting an empty string above returns a list with one empty string
        ArrayList<String> favourites = new ArrayList<>();

        // Empty entries are dropped so an empty stored string gives zero favourites. The split
        // pattern also trims spaces around each comma, so a stored "s1 , s2" yields s1 and s2.
        for (String scene : savedFavouriteScenes) {
            if (!scene.isEmpty())
                favourites.add(scene);
        }

        // remove(Object) deletes only the first match. This method only adds a scene when it is
        // absent, so it never creates duplicates itself.
        if (favourites.contains(storedScene)) {
            // remove from favourites
            favourites.remove(storedScene);

            StringBuilder builder = new StringBuilder();
            // Removing the last favourite leaves the builder empty, so the trim is skipped and an
            // empty string is saved. Removing s2 from s1,s2 saves "s1".
            boolean atLeastIteration=false;
            for (String scene : favourites) {
                builder.append(scene).append(",");
                atLeastIteration = true;
            }
            // remove last comma
            if(atLeastIteration){
                builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            }
            saveFavouriteScenes(context,builder.toString());
        }
        else {
            // The cap is checked before adding, so with a cap of N the list can reach N entries
            // but not N+1.
            if(favourites.size() >= LightStore.MAX_NO_OF_FAVOURITE_SCENES ){
                // too many favourites already
                return false;
            }
            favourites.add(storedScene);
            // The list always has at least the scene just added, so trimming the final comma is
            // valid. Adding s3 to s1,s2 saves s1,s2,s3.
            StringBuilder builder = new StringBuilder();
            for (String scene : favourites) {
                builder.append(scene).append(",");
            }
            // remove last comma
            builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            saveFavouriteScenes(context,builder.toString());
        }
        return true;
    }

    /**
     * Writes with apply() and updates the static cache at once, so getFavouriteScenes returns the
     * new value even before the disk write finishes.
     */
    private static void saveFavouriteScenes(Context context, String savedFavourites) {
        SharedPreferences pref = context.getSharedPreferences("ScenesFavouritesActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ScenesFav", savedFavourites);
        editor.apply();
        // cache
        favouriteScenes = savedFavourites;
    }


    public static boolean isSceneFavourite(Context context, String sceneToCheck) {

        boolean isFavourite = false;
        String completeList = AppSettings.getFavouriteScenes(context);

        // Uses the same split and empty-entry filter as toggleFavouriteScene so both agree on
        // membership. An empty stored value makes every scene a non-favourite.
        List<String> list = Arrays.asList(completeList.split("\\s*,\\s*"));
        // FLAW - want a blank list but splitting an empty string above returns a list with one empty string
        ArrayList<String> favouriteScenes = new ArrayList<>();

        for (String scene : list) {
            if (!scene.isEmpty())
                favouriteScenes.add(scene);
        }

        if (favouriteScenes.contains(sceneToCheck))
            isFavourite = true;

        return isFavourite;
    }

    /**
     * Records the tag in its in-memory slot and persists what resolveStartFragment reads on the
     * next start. Setup screens are never persisted themselves; they map to their main screen so
     * that a start does not open setup directly.
     */
    static void saveLastViewedFragment(Context context, String fragmentTag) {

        // A switch on a null String throws NullPointerException, so callers must pass a tag.
        switch (fragmentTag) {
            case "FRAGMENT_TAG_APPS_TAB_PACKAGE":
                // standard apps fragment
                setStringPref(context,"LastViewedFragment","FRAGMENT_TAG_APPS_TAB_PACKAGE");
                break;
            case "FragmentLightsSummary":
            case "FragmentLights":
            case "FragmentLightsScenes":
            case "FragmentLightsMonitors":
            case "FragmentLightsSetup":
                Log.d(logTag, "Saving light fragment " + fragmentTag);
                lastLightsFragment = fragmentTag;
                // Lights setup is persisted as FragmentLights when the things tab is drawn,
                // otherwise as FragmentLightsSummary. resolveStartFragment in turn converts a
                // saved FragmentLightsSummary to FragmentThingsSummary when both tabs are drawn.
                if (fragmentTag.equals("FragmentLightsSetup")) {
                    synchronized (MasterStore.class) {
                        if (MasterStore.getInstance().masterData.system.drawThingsTab) {
                            // store as the main fragment we can return to from setup
                            setStringPref(context, "LastViewedFragment",
                                    "FragmentLights");
                        } else {
                            setStringPref(context, "LastViewedFragment",
                                    "FragmentLightsSummary");
                        }
                    }
                    // Saving any setup screen records it as the last setup fragment and clears the
                    // member screen, so getSetupMemberFragment then returns empty.
                    setLastSetupFragment(fragmentTag);
                    setupMemberFragment = "";
                }
                else {
                    setStringPref(context, "LastViewedFragment", fragmentTag);
                }
                break;
            case "FragmentThingsMonitors":
            case "FragmentThingsScenes":
            case "FragmentThingsSummary":
            case "FragmentThings":
            case "FragmentThingsSetup":
                Log.d(logTag, "Saving thing fragment " + fragmentTag);
                lastThingsFragment = fragmentTag;
                if (fragmentTag.equals("FragmentThingsSetup")) {
                    // Things setup is persisted as the things summary, which is also the start
                    // default.
                    setStringPref(context, "LastViewedFragment",
                            "FragmentThingsSummary");
                    setLastSetupFragment(fragmentTag);
                    setupMemberFragment = "";
                }
                else {
                    setStringPref(context,"LastViewedFragment",fragmentTag);
                }
                break;
            case "FragmentAircon":
            case "FragmentZones":
            case "FragmentPrograms":
            case "FragmentAirconsSetup":
            case "FragmentProgramSetTime":
            case "FragmentAirconMonitors":
            case "FragmentMultipleAircon":
                Log.d(logTag, "Saving aircon fragment " + fragmentTag);
                lastAirconFragment = fragmentTag;
                if (fragmentTag.equals("FragmentAirconsSetup")) {
                    // Aircon setup is persisted as FragmentAircon, which specificAircon may later
                    // turn into FragmentZones.
                    setStringPref(context,"LastViewedFragment","FragmentAircon");
                    setLastSetupFragment(fragmentTag);
                    setupMemberFragment = "";
                }
                else {
                    setStringPref(context,"LastViewedFragment",fragmentTag);
                }
                break;
            case "FragmentLightsWizard":
            case "FragmentThingsRename":
            case "FragmentThingsGroupsRename":
            case "FragmentLightsGroupsRename":
            case "FragmentAdvanced":
            case "FragmentAdvancedSetup":
            case "FragmentRemoteAccess":
            case "FragmentZoneSetup":
                // not saved as the last viewed fragment, only kept as the setup member fragment
                Log.d(logTag, "Saving setup member fragment" + fragmentTag);
                // These tags leave both the persisted last-viewed tag and lastSetupFragment
                // untouched.
                setupMemberFragment = fragmentTag;
                break;
            default:
                // Unknown tags change nothing, so a new fragment must get a case here to be
                // restored at start.
                Log.d(logTag, "Not saving fragment " + fragmentTag);
                break;
        }
    }

    private static String readFragmentPref(Context context, String key) {
        // An absent key yields FragmentThingsSummary, which resolveStartFragment treats like a
        // saved summary.
        return getStringPref(context, key, "FragmentThingsSummary");
    }

    static boolean isAppStartWithLights(Context context) {

        // Each start-with flag defaults to false until set.
        return getBooleanPref(context,"AppStartWithLightsSetting", false);
    }

    static void setAppStartWithLights(Context context, boolean appStartWithLights) {
        setBooleanPref(context, "AppStartWithLightsSetting", appStartWithLights);
    }

    static boolean isAppStartWithThings(Context context) {
        return getBooleanPref(context,"AppStartWithThingsSetting", false);
    }

    static void setAppStartWithThings(Context context, boolean appStartWithThings) {
        setBooleanPref(context, "AppStartWithThingsSetting", appStartWithThings);
    }

    static boolean isMirrorModeEnabled(Context context) {
        return getBooleanPref(context,"MirrorModeEnabledKey", false);
    }

    static void setMirrorModeEnabled(Context context, boolean mirrorModeEnabled) {
        setBooleanPref(context, "MirrorModeEnabledKey", mirrorModeEnabled);
        // Runs after the write; apply() updates the in-memory preferences immediately, so a
        // re-read after this reset sees the new value.
        HardwareDetector.resetCache();
    }


    /**
     * True when the system data must not be kept in SystemDataCache (useDevice checks it before
     * storing).
     */
    static boolean isDataCacheDisabled(Context context) {
        return getBooleanPref(context, "DataCacheDisabledKey", false);
    }

    static boolean isGoogleHomeEnabled(Context context) {
        // Defaults to true, as does the remote flag below, so both are on until explicitly turned
        // off.
        return getBooleanPref(context,"GoogleHomeEnabledKey", true);
    }

    static void setGoogleHomeEnabled(Context context, boolean googleHomeEnabled) {
        setBooleanPref(context, "GoogleHomeEnabledKey", googleHomeEnabled);
    }

    static boolean isAppStartWithAircon(Context context) {

        return getBooleanPref(context,"AppStartWithAirconSetting", false);
    }

    public static void setAppStartWithAircon(Context context, boolean appStartWithAircon) {
        setBooleanPref(context, "AppStartWithAirconSetting", appStartWithAircon);
    }

    static boolean isRemoteEnabled(Context context) {
        return getBooleanPref(context,"RemoteEnabled", true);
    }

    static void setRemoteEnabled(Context context, boolean remoteEnabled) {
        setBooleanPref(context, "RemoteEnabled", remoteEnabled);
    }

    public static boolean isQuietNightModeCancelled(Context context, String systemId) {
        // The system id is appended to the key so each system keeps its own flag. A null id
        // becomes the text "null" in the key.
        return getBooleanPref(context,"QuietNightModeHasBeenCancelledKey" + systemId, false);
    }

    public void setQuietNightModeCancelled(Context context, String systemId, boolean result) {
        setBooleanPref(context, "QuietNightModeHasBeenCancelledKey" + systemId, result);
    }

    static int getDemoModeState(Context context) {

        int demoMode;
        // The default depends on which substring the package name contains, tested in this order.
        // A stored value always wins over the default.
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            // default will be 8 for Myair5 unless user has changed to a different mode
            demoMode = getIntegerPref(context, "DemoModeState", 8);
        }
        else if (ActivityMain.getAppPackageName().contains("zone10")) {
            // default will be 6 for Zone10e unless user has changed to a different mode
            demoMode = getIntegerPref(context, "DemoModeState", 6);
        }
        else {
            // default will be 5 otherwise unless user has changed
            demoMode = getIntegerPref(context, "DemoModeState", 5);
        }

        Log.d(logTag, "Demo Mode "+demoMode);
        return demoMode;
    }

    static void setDemoModeState(Context context, int demoModeState) {

        setIntegerPref(context, "DemoModeState", demoModeState);
    }

    public static long getNextFilterCleanReminder(Context context) {

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences
                (context);
        // Returns 0 when no reminder has been stored.
        return preference.getLong("NextFilterCleanReminderDateInMillisKey", 0L);
    }

    public static void setNextFilterCleanReminder(Context context, long next) {

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences
                (context);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("NextFilterCleanReminderDateInMillisKey", next);
        editor.apply();
    }

    static void setTspUpdatePopupState(Context context, int result) {
        setIntegerPref(context,"ShowTspNeedUpdatePopupKey", result);
    }

    public void saveJson(Context context, String jsonKey, String json) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // A null json removes the key rather than storing null, so getStoredJson then returns an
        // empty string.
        if (json == null) {
            pref.edit().remove(jsonKey).apply();
            Log.v(logTag, "Deleted json - " + jsonKey);
        }
        else {
            pref.edit().putString(jsonKey, json).apply();
            Log.v(logTag, "Saved json - " + json);
        }
    }

    public String getStoredJson(Context context, String jsonKey) {

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key gives an empty string, which the click loaders treat as an empty map.
        String json = preference.getString(jsonKey, "");
        Log.v(logTag, "Got json - " + json);
        return json;
    }

    public boolean isThingGroupPinned(Context context, String groupId) {
        // getPinnedList returns null when nothing is stored or parsing fails, hence the second
        // check that installs an empty list. Either way the list stays cached until reset().
        if (pinnedThingGroups == null) pinnedThingGroups = getPinnedList(context,"ThingGroupsPinned");
        if (pinnedThingGroups == null) pinnedThingGroups = new ArrayList<>();
        return pinnedThingGroups.contains(groupId);
    }

    public boolean isGroupPinned(Context context, String groupId) {
        // Same lazy load as isThingGroupPinned, using the GroupsPinned key.
        if (pinnedGroups == null) pinnedGroups = getPinnedList(context,"GroupsPinned");
        if (pinnedGroups == null) pinnedGroups = new ArrayList<>();
        return pinnedGroups.contains(groupId);
    }

    public void toggleGroupPinned(Context context, String groupId) {
        // Reads the current state and writes the opposite through updatePinnedGroup, which also
        // persists the whole list.
        updatePinnedGroup(context, groupId, !isGroupPinned(context, groupId));
    }

    public void toggleThingGroupPinned(Context context, String groupId) {
        updatePinnedThingGroup(context, groupId, !isThingGroupPinned(context, groupId));
    }
    public void incrementLightClick(Context context, String controllerSerial) {
        // getLightClickCount guarantees lightClicks is loaded before it is touched here. Each
        // click re-serialises and saves the entire map; a key seen twice goes from 2 to 3.
        int count = getLightClickCount(context, controllerSerial);
        if (lightClicks.containsKey(controllerSerial)) count = lightClicks.get(controllerSerial);
        lightClicks.put(controllerSerial, ++count);
        saveJson(context, "LightsActivity", gson.toJson(lightClicks));
    }


    public void incrementThingClick(Context context, String thingClicked) {
        // Same flow as incrementLightClick, using the things map and its ThingsActivity key.
        int count = getThingClickCount(context, thingClicked);
        if (thingClicks.containsKey(thingClicked)) count = thingClicks.get(thingClicked);
        thingClicks.put(thingClicked, ++count);
        saveJson(context, "ThingsActivity", gson.toJson(thingClicks));
    }

    private void updatePinnedGroup(Context context, String groupId, boolean pin) {
        if (pin) {
            // isGroupPinned is called first on both paths and loads pinnedGroups if needed, so the
            // list is non-null before add or remove. The list is saved even when nothing changed.
            if(!isGroupPinned(context,groupId)){
                pinnedGroups.add(groupId);
            }
        }
        else {
            if (isGroupPinned(context,groupId)) pinnedGroups.remove(groupId);
        }
        String json = gson.toJson(pinnedGroups);
        saveJson(context, "GroupsPinned", json);
    }

    private void updatePinnedThingGroup(Context context, String groupId, boolean pin) {
        if (pin) {
            // Same pattern as updatePinnedGroup, using the thing group list and its
            // ThingGroupsPinned key.
            if(!isThingGroupPinned(context,groupId)){
                pinnedThingGroups.add(groupId);
            }
        }
        else {
            if (isThingGroupPinned(context,groupId)) pinnedThingGroups.remove(groupId);
        }
        String json = gson.toJson(pinnedThingGroups);
        saveJson(context, "ThingGroupsPinned", json);
    }

    public ArrayList<String> getPinnedList(Context context, String key) {
        String jsonGroupsPinned = getStoredJson(context, key);
        ArrayList<String> pinnedList = null;
        try {
            // Gson returns null for an empty string, so an absent key yields null. Malformed JSON
            // is logged and also yields null, so callers must handle null.
            pinnedList = gson.fromJson(jsonGroupsPinned,stringListType);
        }
        catch (JsonSyntaxException e ) {
            AppUtils.logException(e,"Failed to parse json string from preference - key: "+key);
        }
        return pinnedList;
    }

    public static void setBackupHasRun(Context context, boolean value) {
        setBooleanPref(context, "backupHasRun", value);
    }

    static boolean hasBackupRun(Context context) {
        return getBooleanPref(context, "backupHasRun", false);
    }
    public void saveAirconBackup(Context context, String originalAirconKey, AirconData conBeforeAutoMode) {
        // get preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The aircon key suffix keeps one backup per aircon, and loadAirconBackup reads it back
        // with the same suffix.
        String key = "DataAirconsBackupBeforeAutoModeKey" + originalAirconKey;

        // A null aircon deletes the backup. Otherwise it is serialised and stored through
        // saveJson.
        if(conBeforeAutoMode == null) {
            // delete
            pref.edit().remove(key).apply();
            Log.v(logTag, "Deleted from shared preferences: " + key);
        }
        else{
            String jsonData = gson.toJson(conBeforeAutoMode);
            saveJson(context, key, jsonData);
        }
    }

    public AirconData loadAirconBackup(Context context, String systemKey) {
        AirconData backupAircon = null;
        String key = "DataAirconsBackupBeforeAutoModeKey" + systemKey;
        String jsonAirconData = getStoredJson(context, key);
        try {
            // Yields null when no backup is stored (empty string) or when the stored JSON cannot
            // be parsed.
            backupAircon = gson.fromJson(jsonAirconData, AirconData.class);
        }
        catch (JsonSyntaxException e) {
            AppUtils.logException(e);
        }
        return backupAircon;
    }

    public static void setOperationMode(Context context, int operationMode) {
        setIntegerPref(context, "VamsOperationModeKey", operationMode);
    }

    public static int getOperationMode(Context context) {

        // Defaults to 1 when the operation mode was never set.
        return getIntegerPref(context, "VamsOperationModeKey",
                1);
    }

    private static String getStringPref(Context context, String key, String defaultValue){
        // All typed helpers use the default shared preferences; only favourite scenes use a
        // separate file.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getString(key,defaultValue);
    }

    private static void setStringPref(Context context, String key, String value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate read through the getters already sees the new value.
        editor.apply();
    }

    private static int getIntegerPref(Context context,String key, int defaultValue){
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getInt(key,defaultValue);
    }

    private static void setIntegerPref(Context context,String key, int value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static boolean getBooleanPref(Context context,String key, boolean defaultValue)
    {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getBoolean(key, defaultValue);
    }

    private static void setBooleanPref(Context context,String key, boolean value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

}
