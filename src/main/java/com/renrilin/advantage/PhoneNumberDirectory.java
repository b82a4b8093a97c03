/*
 * Holds a fixed lookup from short string keys to phone numbers, built once from an embedded text
 * table. Each line of the table is "key,number". The constructor parses the table into a map,
 * removing spaces and parentheses from the numbers. getInstance creates the single instance on
 * first use and returns it after that. getPhoneNumber then answers lookups from that map,
 * returning an empty string whenever there is no usable number.
 */
package com.renrilin.advantage;

import java.util.HashMap;

public class PhoneNumberDirectory {

    /**
     * Filled in lazily by getInstance. Being volatile, a thread that reads a non-null value also
     * sees the map that the constructor filled.
     */
    private static volatile PhoneNumberDirectory instance = null;

    /**
     * Maps each key to a number with its formatting removed, or to "" for keys listed without a
     * number. It is only written in the constructor and only read by getPhoneNumber.
     */
    private HashMap<String, String> phoneNumbers = new HashMap<>();

    private PhoneNumberDirectory() {
        // A line whose number is "-" still creates a key, but that key maps to "". The line
        // ",(08)5550 0167 " has an empty key, so the loop below skips it. Trailing spaces on some
        // numbers are removed by the same cleanup that removes the inner spaces.
        String numbersString = "1727,-\n" +
                "4253,07 5550 0101\n" +
                "1515,07 5550 0102\n" +
                "1357,07 5550 0103\n" +
                "4040,0491 570 104\n" +
                "4050,011 555 0105\n" +
                "3478,(08)5550 0106\n" +
                "4068,(03) 5550 0107\n" +
                "7282,(02) 5550 0108\n" +
                "1234,1300 555 109\n"+
                "9876,-\n" +
                "4062,1300 555 110\n" +
                "0695,-\n" +
                "4004,0491 570 111\n" +
                "3467,(08) 5550 0112\n" +
                "4130,02 5550 0113\n" +
                "4132,1300 555 114\n" +
                "2398,(08)5550 0115\n" +
                "1122,(08)5550 0116\n" +
                "4150,1300 555 117\n" +
                "0753,07 5550 0118\n" +
                "1888,07 5550 0119\n" +
                "1876,07 5550 0119\n" +
                "2244,(08) 5550 0120\n" +
                "9022,(08) 5550 0121\n" +
                "4122,07 5550 0122\n" +
                "3993,(08)5550 0123\n" +
                "4138,0491 570 124\n" +
                "4092,1300 555 125\n" +
                "0123,1300 555 126\n" +
                "4154,1800 555 127\n" +
                "5012,07 5550 0128\n" +
                "1965,07 5550 0129\n" +
                "4000,1300 555 130\n" +
                "2345,(08)5550 0131\n" +
                "4070,1300 555 132\n" +
                "2781,-\n" +
                "1919,07 5550 0133\n" +
                "4044,(07) 5550 0134\n" +
                "4803,1300 555 135\n" +
                "5493,0491 570 136\n" +
                "2648,07 5550 0137\n" +
                "1221,-\n" +
                "4140,08 5550 0138\n" +
                "0258,-\n" +
                "1963,07 5550 0139\n" +
                "4022,(08) 5550 0140\n" +
                "4054,0491 570 141\n" +
                "9286,(07) 5550 0142\n" +
                "4160,07 5550 0143\n" +
                "2569,13 55 44\n" +
                "4094,1300 555 145\n" +
                "3971,07 5550 0146\n" +
                "4036,1300 555 147\n" +
                "4124,07 5550 0148\n" +
                "1962,1300 555 149\n" +
                "4008,011 555 0150\n" +
                "4096,(03) 5550 0151\n" +
                "0990,(08) 5550 0152\n" +
                "5328,07 5550 0153\n" +
                "4098,1300 555 125\n" +
                "8462,(08)5550 0154\n" +
                "5989,(08)5550 0155\n" +
                "3146,0491 570 156\n" +
                "0575,(08)5550 0157\n" +
                "4100,1300 555 158\n" +
                "4058,1300 555 159\n" +
                "4156,0491 570 160\n" +
                "4072,1300 555 161\n" +
                "3000,0491 570 162\n" +
                "1868,(08)5550 0163\n" +
                "4158,03 5550 0164\n" +
                "9339,1300 555 165\n" +
                "3646,(08)5550 0166 \n" +
                ",(08)5550 0167 \n" +
                "1188,(07) 5550 0168\n" +
                "4128,07 5550 0169\n" +
                "1966,0491 570 170\n" +
                "4042,-\n" +
                "4074,1300 555 171\n" +
                "4142,08 5550 0172\n" +
                "4056,(08) 5550 0173\n" +
                "4376,-\n" +
                "4012,011 555 0174\n" +
                "6842,07 5550 0175\n" +
                "0744,(08)5550 0176\n" +
                "4102,(03) 5550 0177\n" +
                "4076,(03) 5550 0178\n" +
                "4104,(03) 5550 0179\n" +
                "4162,03 5550 0180\n" +
                "6247,07 5550 0181\n" +
                "4106,(03) 5550 0182\n" +
                "1414,0491 570 183\n" +
                "4016,051 555 0184\n" +
                "3275,(07) 5550 0185\n"+
                "0880,1800 555 186\n"+
                "9752,07 5550 0187\n"+
                "2234,(07) 5550 0188\n"+
                "8246,(08)5550 0189\n"+
                "4652,07 5550 0190\n"+
                "1441,07 5550 0191\n"+
                "1331,1300 555 192\n"+
                "4146,0491 570 193\n"+
                "4046,(02) 5550 0194\n"+
                "4020,011 555 0195\n"+
                "4078,(03) 5550 0196\n"+
                "2839,-\n"+
                "4108,(03) 5550 0197\n"+
                "2929,(08) 5550 0198\n"+
                "4080,(03) 5550 0199\n"+
                "4134,012 555 0200\n"+
                "8524,07 5550 0201\n"+
                "8888,-\n"+
                "4110,(03) 5550 0202\n"+
                "4112,1300 555 203\n"+
                "4038,(07) 5550 0204\n"+
                "4028,(07) 5550 0205\n"+
                "7530,0491 570 206\n"+
                "4030,(07) 5550 0207\n"+
                "1666,(07) 5550 0208\n"+
                "8342,1300 555 209\n"+
                "4114,(03) 5550 0210\n"+
                "5528,02 5550 0211\n"+
                "4126,1300 555 212\n"+
                "4116,1300 555 213\n"+
                "1959,0491 570 214\n"+
                "4144,1300 555 215\n"+
                "0387,07 5550 0216\n"+
                "1881,(08) 5550 0217\n"+
                "6587,(08) 5550 0218\n"+
                "4118,(02) 5550 0219\n"+
                "1969,07 5550 0220\n"+
                "4082,0491 570 221\n"+
                "4148,0491 570 222\n"+
                "1964,07 5550 0223\n"+
                "4060,(07) 5550 0224\n"+
                "4024,031 555 0225\n"+
                "1961,1300 555 226\n"+
                "4818,1300 555 227\n"+
                "4136,010 555 0228\n"+
                "4088,-\n"+
                "3568,(07) 5550 0229\n"+
                "2525,1300 555 230\n"+
                "3030,(08)5550 0231\n"+
                "2157,07 55500232\n"+
                "7548,(08) 5550 0120\n"+
                "0888,07 5550 0233\n"+
                "1968,1300 555 234\n"+
                "4512,(08)5550 0235\n"+
                "7913,(08)5550 0236\n"+
                "1960,1800 555 237\n"+
                "2468,(08)5550 0238\n"+
                "4090,0491 570 239\n"+
                "8754,(07) 5550 0240\n"+
                "4164,02 5550 0241\n"+
                "2457,1300 555 242\n"+
                "4120,1300 555 243\n"+
                "4066,02 5550 0244\n"+
                "7386,(07) 5550 0245\n"+
                "4775,(08)5550 0246\n"+
                "4084,(03) 5550 0247\n"+
                "9731,07 5550 0248\n"+
                "1585,(08)5550 0249\n"+
                "4152,1300 555 250\n"+
                "7856,07 5550 0251\n"+
                "5294,(08)5550 0252\n"+
                "5162,07 5550 0253\n"+
                "4048,021 555 0254\n"+
                "7193,07 5550 0255\n"+
                "4032,(07) 5550 0256\n"+
                "4064,08 5550 0257\n"+
                "9625,0491 570 258\n"+
                "9162,07 5550 0259\n"+
                "3883,(08)5550 0260\n"+
                "4052,(02) 5550 0261\n"+
                "6798,(08)5550 0262\n"+
                "4086,(03) 5550 0263";

        // Splitting on one or more newlines means blank lines produce no entries. The last line
        // has no trailing newline, but it is still returned as its own element.
        String[] lines = numbersString.split("[\\n]+");

        for (String line : lines) {
            // Each line is split at its comma into the key and the number. If a key appeared on
            // more than one line, put would keep the number from the later line.
            String[] fields = line.split(",");

            // Skip lines without a key.
            if (!fields[0].isEmpty()) {
                // An empty number or a dash is stored as a blank entry.
                if (fields[1].isEmpty() || fields[1].equals("-")) {
                    phoneNumbers.put(fields[0], "");
                } else {
                    // Just remove any formatting symbols from the phone number.
                    phoneNumbers.put(fields[0], fields[1].replaceAll("[ ()]", ""));
                }
            }
        }
    }

    /**
     * Builds the directory only on the first call, which parses the whole table once; later calls
     * return the same object.
     */
    public static PhoneNumberDirectory getInstance() {
        if (instance == null) {
            instance = new PhoneNumberDirectory();
        }

        return instance;
    }

    /**
     * Null and empty keys skip the map entirely. Examples: "4253" maps from "07 5550 0101" to
     * "0755500101", "3478" maps from "(08)5550 0106" to "0855500106", "1727" gives "" because its
     * number is "-", and a key not in the table gives "" too.
     */
    public String getPhoneNumber(String postCode) {
        if (postCode != null && !postCode.isEmpty()) {
            String result = phoneNumbers.get(postCode);
            if (result != null) {
                return result;
            }
        }

        // Unknown or missing code: return an empty string
        return "";
    }
}
