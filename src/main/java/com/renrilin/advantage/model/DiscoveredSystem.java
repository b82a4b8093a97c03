package com.renrilin.advantage.model;

/** A system seen on the LAN or remotely: its address, name, remote id and app version. */
public class DiscoveredSystem {
    public String ip;
    public String name;
    public String rid;
    public String myAppRev;

    public DiscoveredSystem(String ip, String name, String rid, String myAppRev) {
        this.ip = ip;
        this.name = name;
        this.rid = rid;
        this.myAppRev = myAppRev;
    }

    /** Takes the non-null values of the update; true when one differed. */
    public boolean compareAndUpdate(DiscoveredSystem update) {
        boolean changed = false;
        if (update.ip != null && !update.ip.equals(ip)) {
            ip = update.ip;
            changed = true;
        }
        if (update.name != null && !update.name.equals(name)) {
            name = update.name;
            changed = true;
        }
        if (update.rid != null && !update.rid.equals(rid)) {
            rid = update.rid;
            changed = true;
        }
        if (update.myAppRev != null && !update.myAppRev.equals(myAppRev)) {
            myAppRev = update.myAppRev;
            changed = true;
        }
        return changed;
    }
}
