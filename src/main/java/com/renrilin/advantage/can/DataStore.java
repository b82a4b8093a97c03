package com.renrilin.advantage.can;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.XmlParser;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.ZoneData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The aircon state exchanged with the companion service as requests and XML replies, beside the
 * CAN frames. Replies are "&lt;iZS10.3&gt;" documents whose tags carry the aircon or zone fields
 * under their JSON names and values (e.g. &lt;state&gt;on&lt;/state&gt;, &lt;setTemp&gt;22.5&lt;/setTemp&gt;).
 */
public class DataStore {
    private static final String TAG = DataStore.class.getSimpleName();
    private static final String[] AIRCON_TAGS = {"name", "state", "mode", "fan", "setTemp", "myZone",
            "noOfZones", "noOfConstants", "freshAirStatus", "airconErrorCode"};
    private static final String[] ZONE_TAGS = {"name", "state", "value", "setTemp", "measuredTemp",
            "type", "error", "rssi"};
    /**
     * Set when an aircon state is sent; cleared when a control board next reports in.
     */
    public static final AtomicBoolean responsePending = new AtomicBoolean(false);
    private static DataStore instance;

    private final Gson gson = new Gson();
    private final XmlParser xmlParser = new XmlParser();

    private DataStore() {
    }

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Tells the service an aircon's new state, as the setAircon request the app sends for a
     * user's change, keyed by the aircon's uid.
     */
    public void sendAirconState(Context context, AirconData ad) {
        if (context == null || ad == null || ad.info.uid == null) {
            return;
        }
        JsonObject aircons = new JsonObject();
        aircons.add(ad.info.uid, AirconData.gsonForSendingExternally.toJsonTree(ad));
        Intent intent = new Intent("com.renrilin.advantage.MESSAGE_TO_CB");
        intent.putExtra("com.renrilin.advantage.MESSAGE_TO_CB", "setAircon?json=" + aircons);
        context.sendBroadcast(intent);
        responsePending.set(true);
    }

    /**
     * Applies an XML reply to the master data: getSystemData to the aircon, getZoneData?zone=N to
     * zone N. Other replies carry nothing this store keeps.
     */
    public void handleXml(Context context, MasterData md, String request, byte[] data) {
        AirconData ad = xmlAircon(context, md, data);
        boolean changed = false;
        try {
            if (request.startsWith("getSystemData")) {
                AirconInfo info = gson.fromJson(readTags(data, AIRCON_TAGS), AirconInfo.class);
                changed = ad.info.update(info, null);
            } else if (request.startsWith("getZoneData?zone=")) {
                int number = Integer.parseInt(request.substring("getZoneData?zone=".length()));
                ZoneData zone = gson.fromJson(readTags(data, ZONE_TAGS), ZoneData.class);
                changed = ad.getOrMakeDataZone(ZoneData.getZoneKey(number)).update(zone, null);
            } else {
                Log.d(TAG, "Nothing stored from " + request);
            }
        } catch (JsonParseException | IllegalArgumentException e) {
            AppUtils.logException(e, "XML reply to " + request);
            return;
        }
        if (changed) {
            SystemUpdater.getInstance(context).saveAircon(context, ad.info.uid, ad);
            ActivityNotifier.getInstance(context).notifyChange(md, "xml " + request);
        }
    }

    /**
     * The aircon an XML reply describes: the first stored one, or one made for the unit's mac.
     */
    private AirconData xmlAircon(Context context, MasterData md, byte[] data) {
        if (!md.aircons.isEmpty()) {
            return md.aircons.get(md.aircons.firstKey());
        }
        String uid = xmlParser.hasTag(data, "mac".getBytes()) ? xmlParser.getString(data, "mac".getBytes()) : "00000";
        AirconData ad = SystemUpdater.getInstance(context).createAircon(context, uid);
        md.aircons.put(uid, ad);
        return ad;
    }

    private JsonObject readTags(byte[] data, String[] tags) {
        JsonObject fields = new JsonObject();
        for (String tag : tags) {
            if (xmlParser.hasTag(data, tag.getBytes())) {
                fields.addProperty(tag, xmlParser.getString(data, tag.getBytes()).trim());
            }
        }
        return fields;
    }
}
