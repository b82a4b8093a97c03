package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.state.MasterStore;

/**
 * Static accessors over the zones held by MasterStore. Every method locks the MasterStore class
 * monitor, so nested calls such as decrementZone into toggleZoneOpen rely on Java monitors being
 * reentrant.
 */
public class ZoneHelper
{
  private static final String TAG = "o";

  /**
   * Flips a zone between open and close and pushes the new state to the store. A null state is not
   * treated as closed, so it becomes close. A missing zone is left alone.
   */
  static void toggleZoneOpen(Context paramContext, Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      MasterStore localMasterStore = MasterStore.getInstance();
      ZoneData localZoneData = localMasterStore.getZone(paramInteger.intValue());
      if (localZoneData != null)
      {
        if ((localZoneData.state != null) && (!localZoneData.state.equals(OpenCloseState.open)))
          localZoneData.state = OpenCloseState.open;
        else
          localZoneData.state = OpenCloseState.close;
        localMasterStore.setZoneState(paramContext, paramInteger, localZoneData.state);
      }
      return;
    }
  }

  /**
   * A motion config of 1 becomes 2, and any other value becomes 1.
   */
  static void toggleMotionCfg(Context paramContext, Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      MasterStore localMasterStore = MasterStore.getInstance();
      if (!getMotionCfg(paramInteger).equals(Integer.valueOf(1)))
      {
        localMasterStore.setZoneMotionConfig(paramContext, paramInteger, Integer.valueOf(1));
        return;
      }
      localMasterStore.setZoneMotionConfig(paramContext, paramInteger, Integer.valueOf(2));
      return;
    }
  }

  /**
   * Returns false when the zone is missing or its state is null.
   */
  static boolean isZoneOpen(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      ZoneData localZoneData = MasterStore.getInstance().getZone(paramInteger.intValue());
      if ((localZoneData != null) && (localZoneData.state != null))
        return localZoneData.state.equals(OpenCloseState.open);
      return false;
    }
  }

  /**
   * Looks the zone up by ZoneData.getZoneKey and expects an entry to exist. Only a null field
   * falls back to the default, and the getters below follow the same rule.
   */
  public static Integer getMaxDamper(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).maxDamper != null)
        return localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).maxDamper;
      return ZoneData.DEFAULT_MAXDAMPER;
    }
  }

  public static Integer getMinDamper(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).minDamper != null)
        return localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).minDamper;
      return ZoneData.DEFAULT_MINDAMPER;
    }
  }

  public static Integer getMotionCfg(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      String str2 = ZoneData.getZoneKey(paramInteger);
      Integer localInteger1 = localAirconData.zones.get(str2).motion;
      if (localInteger1 != null)
        return localInteger1;
      return ZoneData.DEFAULT_SETMOTIONCFG;
    }
  }

  public static String getZoneName(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      ZoneData localZoneData = MasterStore.getInstance().getZone(paramInteger.intValue());
      if ((localZoneData != null) && (localZoneData.name != null))
        return localZoneData.name;
      return "";
    }
  }

  /**
   * A null value reads as 0.
   */
  static Integer getZoneValue(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).value != null)
        return localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).value;
      return Integer.valueOf(0);
    }
  }

  public static Integer getRssi(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).rssi != null)
        return localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).rssi;
      return Integer.valueOf(0);
    }
  }

  public static String getSensorUid(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      String str2 = ZoneData.getZoneKey(paramInteger);
      return localAirconData.zones.get(str2).sensorUid;
    }
  }

  /**
   * Returns the whole-degree part of the stored float, so 22.5 becomes 22.
   */
  public static Integer getSetTemp(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).setTemp != null)
        return Integer.valueOf(localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).setTemp.intValue());
      return Integer.valueOf(ZoneData.DEFAULT_SETTEMP.intValue());
    }
  }

  /**
   * Tests bit 0 (mask 1) of the error field, while hasErrorBit1 tests mask 2. An error of 3 sets
   * both bits and an error of 2 sets only the second. A null error gives false.
   */
  public static Boolean hasErrorBit0(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      Integer localInteger = localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).error;
      if (localInteger != null)
        return Boolean.valueOf((localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).error.intValue() & 1) != 0);
      return Boolean.valueOf(false);
    }
  }

  /**
   * Maps the stored type to the two kinds handled by incrementZone and decrementZone. A type of 0
   * or null gives 1 (percentage value) and any other number gives 2 (set temperature).
   */
  public static Integer getZoneType(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      String str2 = ZoneData.getZoneKey(paramInteger);
      Integer localInteger1 = localAirconData.zones.get(str2).type;
      if (localInteger1 != null)
      {
        if (localInteger1.equals(Integer.valueOf(0)))
          return Integer.valueOf(1);
        return Integer.valueOf(2);
      }
      return Integer.valueOf(1);
    }
  }

  /**
   * Returns true when there is no aircon data at all or no entry for this zone's key.
   */
  public static Boolean isZoneMissing(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData == null)
        return Boolean.valueOf(true);
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)) != null)
        return Boolean.valueOf(false);
      return Boolean.valueOf(true);
    }
  }

  // Takes the displayed value (last character is a unit) and steps it down
  static int decrementZone(Context paramContext, Integer paramInteger, String paramString)
  {
    // Returned when the zone is missing. It is also the lowest set temperature.
    Integer localInteger1 = Integer.valueOf(16);
    synchronized (MasterStore.class)
    {
      MasterStore localMasterStore = MasterStore.getInstance();
      ZoneData localZoneData = localMasterStore.getZone(paramInteger.intValue());
      if (localZoneData != null)
      {
        Integer localInteger3;
        try
        {
          // Drops the trailing unit character before parsing, so "30%" gives 30.
          localInteger3 = Integer.valueOf(Integer.parseInt(paramString.substring(0, -1 + paramString.length())));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          Log.d(TAG, "NumberFormatException", localNumberFormatException);
          AppUtils.logException(localNumberFormatException);
          // An unparsable number returns 0 and leaves the zone unchanged.
          return 0;
        }
        if (getZoneType(paramInteger).equals(Integer.valueOf(2)))
        {
          Log.d(TAG, "DBG temp--");
          // Steps down one degree with a floor of 16, so 22 gives 21 and 16 stays 16.
          Integer localInteger5 = Integer.valueOf(localInteger3.intValue() - 1);
          if (localInteger5.intValue() >= 16)
            localInteger1 = localInteger5;
          localZoneData.setTemp = Float.valueOf(localInteger1.floatValue());
          localMasterStore.setZoneSetTemp(paramContext, paramInteger, localZoneData.setTemp);
        }
        else if (getZoneType(paramInteger).equals(Integer.valueOf(1)))
        {
          Log.d(TAG, "DBG value--");
          // Steps down five points with a floor of 0, so 30 gives 25 and 3 gives 0.
          localInteger1 = Integer.valueOf(Math.max(0, localInteger3.intValue() - 5));
          localZoneData.value = localInteger1;
          // Reaching 0 toggles the zone's open state instead of sending a value of 0.
          if (localInteger1.equals(Integer.valueOf(0)))
            toggleZoneOpen(paramContext, paramInteger);
          else
            localMasterStore.setZoneValue(paramContext, null, paramInteger, localZoneData.value);
        }
        else
        {
          localInteger1 = localInteger3;
        }
      }
    }
    // This is the new value for the caller to display.
    return localInteger1.intValue();
  }

  // Takes the displayed value (last character is a unit) and steps it up
  static int incrementZone(Context paramContext, Integer paramInteger, String paramString)
  {
    // Returned when the zone is missing. It is also the highest set temperature.
    Integer localInteger1 = Integer.valueOf(32);
    synchronized (MasterStore.class)
    {
      MasterStore localMasterStore = MasterStore.getInstance();
      ZoneData localZoneData = localMasterStore.getZone(paramInteger.intValue());
      if (localZoneData != null)
      {
        Integer localInteger3;
        try
        {
          localInteger3 = Integer.valueOf(Integer.parseInt(paramString.substring(0, -1 + paramString.length())));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          Log.d(TAG, "NumberFormatException", localNumberFormatException);
          AppUtils.logException(localNumberFormatException);
          return 0;
        }
        if (getZoneType(paramInteger).equals(Integer.valueOf(2)))
        {
          Log.d(TAG, "DBG temp++");
          // Steps up one degree with a ceiling of 32, so 22 gives 23 and 32 stays 32.
          Integer localInteger5 = Integer.valueOf(localInteger3.intValue() + 1);
          if (localInteger5.intValue() <= 32)
            localInteger1 = localInteger5;
          localZoneData.setTemp = Float.valueOf(localInteger1.floatValue());
          localMasterStore.setZoneSetTemp(paramContext, paramInteger, localZoneData.setTemp);
        }
        else if (getZoneType(paramInteger).equals(Integer.valueOf(1)))
        {
          Log.d(TAG, "DBG value++");
          // Steps up five points with a cap of 100, so 30 gives 35 and 98 gives 100.
          localInteger1 = Integer.valueOf(Math.min(100, localInteger3.intValue() + 5));
          localZoneData.value = localInteger1;
          localMasterStore.setZoneValue(paramContext, null, paramInteger, localInteger1);
        }
        else
        {
          localInteger1 = localInteger3;
        }
      }
    }
    return localInteger1.intValue();
  }

  public static Boolean hasErrorBit1(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      Integer localInteger = localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).error;
      if (localInteger != null)
        return Boolean.valueOf((localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).error.intValue() & 2) != 0);
      return Boolean.valueOf(false);
    }
  }

  public static Float getMeasuredTemp(Integer paramInteger)
  {
    synchronized (MasterStore.class)
    {
      AirconData localAirconData = MasterStore.getInstance().getSelectedAircon();
      if (localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).measuredTemp != null)
        return localAirconData.zones.get(ZoneData.getZoneKey(paramInteger)).measuredTemp;
      return Float.valueOf(0.0F);
    }
  }
}
