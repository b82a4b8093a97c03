/*
 * Android helpers for uptime, random hex strings, token format checks, package version and
 * enabled-state lookup, Crashlytics reporting, list reordering, URI decoding and query parsing.
 * The package checks share one status scheme from getVersionCodeOrStatus: the version code when
 * installed and enabled, or -1 to -4 for failed lookups and disabled states. isInstalled,
 * needsUpdate, describeStatus and isRunningOnAaServiceV1 interpret those codes, and parseQuery
 * decodes every piece through decodeUriSafely.
 */
package com.renrilin.advantage.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class CommonFuncs {


    /**
     * Uptime does not count deep sleep, and the integer division truncates, so 1999 ms gives 1.
     */
    public static long uptimeSeconds() {
        long uptimeMillis = SystemClock.uptimeMillis();
        return uptimeMillis / 1000;
    }

    /**
     * Builds the 16 symbols 0-9 and a-f, then fills len slots with randomly picked ones; len 0
     * gives an empty string and a negative len throws NegativeArraySizeException.
     */
    static public String randomHex(int len) {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch) tmp.append(ch);
        for (char ch = 'a'; ch <= 'f'; ++ch) tmp.append(ch);
        char[] symbols = tmp.toString().toCharArray();

        Random random = new Random();

        char[] buf = new char[len];

        for (int i = 0; i < buf.length; ++i)
            buf[i] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }


    static public boolean isValidToken(String tk) {
        if (tk == null || tk.length() != 28) // a token must have exactly 28 characters
            return false;
        // With the length fixed at 28, the pattern requires every character to be an ASCII letter
        // or digit.
        return tk.matches("[A-Za-z0-9]+");
    }


    /**
     * Returns an empty string when the lookup throws, for example for a package that is not
     * installed.
     */
    public String getVersionName(Context ctx, final String packageName) {
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return pinfo.versionName;
        } catch (Exception e2) {
            return "";
        }
    }


    /**
     * The enabled setting is checked first so disabled packages report -2, or -3 when disabled by
     * the user, instead of a version; a throw there gives -4, a failed package info lookup gives
     * -1, otherwise the version code.
     */
    public int getVersionCodeOrStatus(Context ctx, final String packageName) {

        try {
            int result = ctx.getPackageManager().getApplicationEnabledSetting(packageName);
            if (result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                Log.d("CommonFuncs", "package disabled: " + packageName);
                return -2;
            }
            if (result == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                Log.d("CommonFuncs", "package disabled by user: " + packageName);
                return -3;
            }


        } catch (Exception e) {
            Log.d("CommonFuncs", "package not found : " + packageName);
            return -4;
        }

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return pinfo.versionCode;
        } catch (Exception e2) {
            Log.d("CommonFuncs", "package not found : " + packageName);
            return -1;
        }
    }

    static public void reportError(Exception e) {
        reportError(e, "");
    }

    static public void reportError(Exception exception, String errorMessage) {
        logException(exception, errorMessage, false);
    }


    /**
     * Both arguments must be non-null; the message is set as a custom key before recordException
     * so the recorded exception carries it.
     */
    private static void logException(Exception exception, String errorMessage, boolean fatal) {
        if (exception == null) throw new NullPointerException("exception is null");
        if (errorMessage == null) throw new NullPointerException("errorMessage is null");

        final FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        crash.setCustomKey( "errorMessage", errorMessage);
        crash.recordException( exception );
    }



    /**
     * Takes the same null checks and Crashlytics recording path as reportError.
     */
    static public void reportFatalError(Exception e,String msg){
        logException(e, msg, true);
    }


    /**
     * Rotates only the sublist between the two indexes: [A,B,C,D] with from 1, to 3 rotates
     * [B,C,D] left, giving [A,C,D,B]; from 3, to 1 rotates right, giving [A,D,B,C]. Out-of-range
     * indexes make subList throw.
     */
    public void moveElement(List<?> list, int from, int to) {
        if(from == to) return;

        if(from < to) {
            Collections.rotate(list.subList(from, to+1), -1);
        } else {
            Collections.rotate(list.subList(to, from+1), 1);
        }
    }


    /**
     * Disabled packages (-2, -3) still count as installed; only the two lookup failures give
     * false.
     */
    public boolean isInstalled(Context ctx, final String name) {
        int status = getVersionCodeOrStatus(ctx, name);

        if (status == -4 || status == -1) {
            return false; // not determined
        } else {
            return true;
        }
    }

    /**
     * Returns null if decoding throws.
     */
    public String decodeUriSafely(String encoded){
        String result = null;
        try{
            result = Uri.decode(encoded);
        } catch (Exception e){
            Log.d("CommonFuncs", "Error decoding", e);
        }
        if (result != null && result.contains("\ufffd")){
            // a replacement character means the text could not be decoded, so keep the original
            result = encoded;
        }
        return result;
    }

    /**
     * Only positive codes qualify, so missing or disabled packages never need an update; installed
     * 5 with target 7 gives true, target 5 gives false.
     */
    public boolean needsUpdate(Context ctx, final String packageName, final int targetVersion) {
        int status = getVersionCodeOrStatus(ctx, packageName);

        if (status > 0 && targetVersion > status) { // installed and a newer version is available
            Log.d("CommonFuncs", packageName + " needs updating " + status + " " + targetVersion );
            return true;
        }
        Log.d("CommonFuncs", "Does not need updating");
        return false;
    }



    /**
     * -1 and -4 both read as none; any other code, such as a version code, comes back as its
     * decimal text.
     */
    public String describeStatus(int status) {
        switch (status) {
            case -1:
                return "none";
            case -2:
                return "package disabled";
            case -3:
                return "package disabled by user";
            case -4:
                return "none";
            default:
                return String.valueOf(status);
        }
    }


    /**
     * True only when v1 is not disabled, returns a positive code, and v2 returns 0 or less; a
     * throw from the enabled-setting lookup gives false.
     */
    public boolean isRunningOnAaServiceV1(Context ctx) {
        try {

            int status2 = ctx.getPackageManager().getApplicationEnabledSetting("com.renrilin.advantage.aaservice");
            if (status2 == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                Log.d("CommonFuncs", "runningOnAAServiceV1 aaservicev1 disabled");
                return false; // not running on this v1
            }

            int result = getVersionCodeOrStatus(ctx, "com.renrilin.advantage.aaservice");
            // is the v1 installed
            if ( result > 0) {
                result = getVersionCodeOrStatus(ctx, "com.renrilin.advantage.aaservice2");
                if (result <= 0) {
                    return true; // v2 is not installed
                }
            }

        } catch (Exception e) {
            Log.d("CommonFuncs", "runningOnAAServiceV1 no aaservicev1");
        }

        return false;
    }


    /**
     * getIdentifier returns 0 when no drawable named dealer_ plus the name exists; 0 is also
     * returned if the lookup throws.
     */
    public int getDealerLogoId(Context ctx, String name) {
        int logoId = 0;
        String nameToUse = "dealer_" + name;
        try {
            logoId = ctx.getResources().getIdentifier(nameToUse, "drawable", ctx.getPackageName());
        } catch (Exception e) {
            Log.e("CommonFuncs", "getLogoResourceID exception");
        }

        return logoId;
    }


    /**
     * A null query gives an empty map; one starting with json= becomes a single json entry holding
     * the decoded remainder.
     */
    public HashMap<String, String> parseQuery(String query) {

        HashMap<String, String> queries = new HashMap<>();

        if (query == null) return queries;
        if (query.startsWith("json=")) {
            // then  "json=" string is removed and the rest of the string is added as one value
            queries.put("json", decodeUriSafely (query.substring(5, query.length())));
        } else {
            // StringTokenizer skips empty pieces between '&'. Each pair splits at its first '=',
            // keys are decoded and trimmed, values decoded only, and a repeated key overwrites the
            // earlier one: a=1&b&c=x=y gives a:1, b:empty, c:x=y.
            StringTokenizer queryTokenizer = new StringTokenizer(query, "&");
            while (queryTokenizer.hasMoreTokens()) {
                String queryParam = queryTokenizer.nextToken();
                int split = queryParam.indexOf('=');
                if (split >= 0) {
                    String key = decodeUriSafely ( queryParam.substring(0, split) ).trim();
                    String val = decodeUriSafely ( queryParam.substring(split + 1) );
                    queries.put(key, val);
                } else {
                    queries.put(decodeUriSafely (  queryParam ).trim(), "");
                }
            }
        }
        return queries;
    }
}
