/*
 * Static helpers that read and change one zone of the currently selected aircon held in the
 * MasterStore singleton. Every method locks on MasterStore.class, so its reads and in-place writes
 * cannot interleave with other code that locks the same class. Readers look the zone up by key in
 * the selected aircon's zones map and fall back to a default when a field is null. Writers change
 * the ZoneData object first and then pass the new value to a MasterStore setter along with the
 * Context. decrementZone and incrementZone parse the on-screen text and use getZoneType to choose
 * between temperature stepping and percentage stepping. They return the new number for the caller
 * to display.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.state.MasterStore;

public class ZoneHelper
{
  private static final String TAG = "o";

  /**
   * Flips the stored open/close state. A zone that is open becomes closed. A null state also
   * becomes closed, and any other non-null state becomes open. The result is written to the
   * ZoneData and then handed to the store. A missing zone is ignored.
   */
  static void toggleZoneOpen(Context context, Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      MasterStore masterStore = MasterStore.getInstance();
      ZoneData zone = masterStore.getZone(zoneNumber.intValue());
      if (zone != null)
      {
        if ((zone.state != null) && (!zone.state.equals(OpenCloseState.open)))
          zone.state = OpenCloseState.open;
        else
          zone.state = OpenCloseState.close;
        masterStore.setZoneState(context, zoneNumber, zone.state);
      }
      return;
    }
  }

  /**
   * Swaps the motion setting between 1 and 2. A stored 1 becomes 2, and anything else, including
   * the default returned for a null value, becomes 1. getMotionCfg takes the same class lock
   * again, which is allowed because Java monitors are reentrant.
   */
  static void toggleMotionCfg(Context context, Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      MasterStore masterStore = MasterStore.getInstance();
      if (!getMotionCfg(zoneNumber).equals(Integer.valueOf(1)))
      {
        masterStore.setZoneMotionConfig(context, zoneNumber, Integer.valueOf(1));
        return;
      }
      masterStore.setZoneMotionConfig(context, zoneNumber, Integer.valueOf(2));
      return;
    }
  }

  /**
   * Returns false when the zone or its state is absent, so an unknown zone reads as closed.
   */
  static boolean isZoneOpen(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      ZoneData zone = MasterStore.getInstance().getZone(zoneNumber.intValue());
      if ((zone != null) && (zone.state != null))
        return zone.state.equals(OpenCloseState.open);
      return false;
    }
  }

  /**
   * Returns the zone's maxDamper, or ZoneData.DEFAULT_MAXDAMPER when that field is null.
   */
  public static Integer getMaxDamper(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).maxDamper != null)
        return aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).maxDamper;
      return ZoneData.DEFAULT_MAXDAMPER;
    }
  }

  /**
   * Returns the zone's minDamper, or ZoneData.DEFAULT_MINDAMPER when that field is null.
   */
  public static Integer getMinDamper(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).minDamper != null)
        return aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).minDamper;
      return ZoneData.DEFAULT_MINDAMPER;
    }
  }

  public static Integer getMotionCfg(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      String zoneKey = ZoneData.getZoneKey(zoneNumber);
      Integer motion = aircon.zones.get(zoneKey).motion;
      if (motion != null)
        return motion;
      return ZoneData.DEFAULT_SETMOTIONCFG;
    }
  }

  /**
   * Gives an empty string when there is no zone or no name, so callers never receive null.
   */
  public static String getZoneName(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      ZoneData zone = MasterStore.getInstance().getZone(zoneNumber.intValue());
      if ((zone != null) && (zone.name != null))
        return zone.name;
      return "";
    }
  }

  /**
   * A null value reads as 0.
   */
  static Integer getZoneValue(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).value != null)
        return aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).value;
      return Integer.valueOf(0);
    }
  }

  public static Integer getRssi(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).rssi != null)
        return aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).rssi;
      return Integer.valueOf(0);
    }
  }

  /**
   * Unlike the other getters, this has no default and returns null when the zone has no sensor
   * UID.
   */
  public static String getSensorUid(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      String zoneKey = ZoneData.getZoneKey(zoneNumber);
      return aircon.zones.get(zoneKey).sensorUid;
    }
  }

  /**
   * setTemp is held as a Float and truncated through intValue, so a stored 22.5 returns 22.
   */
  public static Integer getSetTemp(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).setTemp != null)
        return Integer.valueOf(aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).setTemp.intValue());
      return Integer.valueOf(ZoneData.DEFAULT_SETTEMP.intValue());
    }
  }

  /**
   * Tests the lowest bit of the error field. For example, error 3 gives true and error 2 gives
   * false; a null error gives false.
   */
  public static Boolean hasErrorBit0(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      Integer error = aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).error;
      if (error != null)
        return Boolean.valueOf((aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).error.intValue() & 1) != 0);
      return Boolean.valueOf(false);
    }
  }

  /**
   * Maps the raw type to the mode used by the step methods. Raw 0 or null gives 1 (percentage
   * stepping), and any other raw value gives 2 (temperature stepping).
   */
  public static Integer getZoneType(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      String zoneKey = ZoneData.getZoneKey(zoneNumber);
      Integer type = aircon.zones.get(zoneKey).type;
      if (type != null)
      {
        if (type.equals(Integer.valueOf(0)))
          return Integer.valueOf(1);
        return Integer.valueOf(2);
      }
      return Integer.valueOf(1);
    }
  }

  /**
   * The only getter that tolerates a missing selected aircon, which it reports as a missing zone.
   */
  public static Boolean isZoneMissing(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon == null)
        return Boolean.valueOf(true);
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)) != null)
        return Boolean.valueOf(false);
      return Boolean.valueOf(true);
    }
  }

  // Takes the displayed value (last character is a unit) and steps it down
  static int decrementZone(Context context, Integer zoneNumber, String displayedValue)
  {
    // 16 is the lowest set temperature. It is kept when stepping down would pass it, and it is
    // also the value returned when the zone does not exist.
    Integer newValue = Integer.valueOf(16);
    synchronized (MasterStore.class)
    {
      MasterStore masterStore = MasterStore.getInstance();
      ZoneData zone = masterStore.getZone(zoneNumber.intValue());
      if (zone != null)
      {
        Integer currentValue;
        try
        {
          // Drops the last character, the unit, before parsing. For example, "45%" parses as 45.
          // The text must hold at least one character for substring to succeed.
          currentValue = Integer.valueOf(Integer.parseInt(displayedValue.substring(0, -1 + displayedValue.length())));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          Log.d(TAG, "NumberFormatException", localNumberFormatException);
          AppUtils.logException(localNumberFormatException);
          // Unparseable text returns 0 and leaves the store untouched.
          return 0;
        }
        if (getZoneType(zoneNumber).equals(Integer.valueOf(2)))
        {
          Log.d(TAG, "DBG temp--");
          Integer steppedTemp = Integer.valueOf(currentValue.intValue() - 1);
          // Steps down by one degree and keeps 16 as the floor. For example, "22°" gives 21, and
          // "16°" gives 15, which is rejected, so 16 is used.
          if (steppedTemp.intValue() >= 16)
            newValue = steppedTemp;
          zone.setTemp = Float.valueOf(newValue.floatValue());
          masterStore.setZoneSetTemp(context, zoneNumber, zone.setTemp);
        }
        else if (getZoneType(zoneNumber).equals(Integer.valueOf(1)))
        {
          Log.d(TAG, "DBG value--");
          // Steps down by 5 and clamps at 0. For example, "45%" gives 40, and "3%" gives 0.
          newValue = Integer.valueOf(Math.max(0, currentValue.intValue() - 5));
          zone.value = newValue;
          // Reaching 0 toggles the open state instead of sending the value. toggleZoneOpen
          // re-enters the lock held here.
          if (newValue.equals(Integer.valueOf(0)))
            toggleZoneOpen(context, zoneNumber);
          else
            masterStore.setZoneValue(context, null, zoneNumber, zone.value);
        }
        else
        {
          newValue = currentValue;
        }
      }
    }
    return newValue.intValue();
  }

  // Takes the displayed value (last character is a unit) and steps it up
  static int incrementZone(Context context, Integer zoneNumber, String displayedValue)
  {
    // 32 is the highest set temperature and is also the value returned for a missing zone.
    Integer newValue = Integer.valueOf(32);
    synchronized (MasterStore.class)
    {
      MasterStore masterStore = MasterStore.getInstance();
      ZoneData zone = masterStore.getZone(zoneNumber.intValue());
      if (zone != null)
      {
        Integer currentValue;
        try
        {
          currentValue = Integer.valueOf(Integer.parseInt(displayedValue.substring(0, -1 + displayedValue.length())));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          Log.d(TAG, "NumberFormatException", localNumberFormatException);
          AppUtils.logException(localNumberFormatException);
          return 0;
        }
        if (getZoneType(zoneNumber).equals(Integer.valueOf(2)))
        {
          Log.d(TAG, "DBG temp++");
          Integer steppedTemp = Integer.valueOf(currentValue.intValue() + 1);
          // Steps up by one degree and keeps 32 as the ceiling. For example, "31°" gives 32, and
          // "32°" gives 33, which is rejected, so 32 is used.
          if (steppedTemp.intValue() <= 32)
            newValue = steppedTemp;
          zone.setTemp = Float.valueOf(newValue.floatValue());
          masterStore.setZoneSetTemp(context, zoneNumber, zone.setTemp);
        }
        else if (getZoneType(zoneNumber).equals(Integer.valueOf(1)))
        {
          Log.d(TAG, "DBG value++");
          // Steps up by 5 and caps at 100. For example, "98%" gives 100. Unlike decrementZone,
          // reaching the limit does not toggle the zone.
          newValue = Integer.valueOf(Math.min(100, currentValue.intValue() + 5));
          zone.value = newValue;
          masterStore.setZoneValue(context, null, zoneNumber, newValue);
        }
        else
        {
          newValue = currentValue;
        }
      }
    }
    return newValue.intValue();
  }

  /**
   * Tests bit value 2 of the error field. For example, error 2 gives true and error 1 gives false;
   * a null error gives false.
   */
  public static Boolean hasErrorBit1(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      Integer error = aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).error;
      if (error != null)
        return Boolean.valueOf((aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).error.intValue() & 2) != 0);
      return Boolean.valueOf(false);
    }
  }

  /**
   * A missing measured temperature reads as 0.0.
   */
  public static Float getMeasuredTemp(Integer zoneNumber)
  {
    synchronized (MasterStore.class)
    {
      AirconData aircon = MasterStore.getInstance().getSelectedAircon();
      if (aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).measuredTemp != null)
        return aircon.zones.get(ZoneData.getZoneKey(zoneNumber)).measuredTemp;
      return Float.valueOf(0.0F);
    }
  }
}
