/*
 * Builds the formatters, the status icon provider and the estimate and progress providers that
 * turn a queue entry's property table into text, icons and numbers for a device job list. Each
 * formatter reads one or two named keys from the entry's properties and checks the value's type.
 * When the value is absent or of another kind it falls back to a placeholder such as "--". The
 * estimate and progress code share the same timing keys: an integer seconds value, or a nested map
 * of clock-style time strings that are converted to seconds by measuring from midnight. Each
 * factory call returns a new instance, but all job estimate formatters share one static estimate
 * provider.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TDurationFormat;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IEstimateProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IProgressProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.measure.Unit;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class D_TKongsbergUtilities
{
  public static BG_IFormatter<D_TQueueEntry> createJobNameFormatter()
  {
    // Shows the "Name" property through toString, or "--" when the key is missing.
    return new AttributeFormatter("Name");
  }

  public static BG_IFormatter<D_TQueueEntry> createJobStatusFormatter()
  {
    return new JobStatusFormatter();
  }

  /**
   * Creates a formatter for extended job status that includes StatusInfo
   * for jobs that are not ready for production, when available.
   */
  public static BG_IFormatter<D_TQueueEntry> createExtendedJobStatusFormatter()
  {
    return new ExtendedJobStatusFormatter();
  }

  public static BG_IIconProvider<D_TQueueEntry> createJobStatusIconProvider()
  {
    // Each call builds a new provider, which loads its five status icons again.
    return new JobStatusIconProvider();
  }

  public static BG_IFormatter<D_TQueueEntry> createJobEstimationFormatter()
  {
    return new JobEstimateFormatter();
  }

  public static BG_IFormatter<D_TQueueEntry> createMediaWidthFormatter(int digits, String unit)
  {
    // The text unit is resolved to a Unit; the stored width is taken as millimetres and converted
    // to it.
    Unit from = BG_TMeasureFormatAdapter.toUnit(unit);
    // The factor is the millimetre scale divided by the target scale, and stored values are
    // multiplied by it. For example, a target scale ten times the millimetre scale gives 0.1, so
    // 250 becomes 25; equal scales give 1 and leave values unchanged.
    double factor = Unit.getMillimeterUnit().getScale() / from.getScale();
    // The suffix is a space followed by the unit's symbol, and it is appended after the formatted
    // number.
    String unitStr = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(from);

    return new DecimalNumberFormatter("MediaX", digits, factor, unitStr);
  }

  public static BG_IFormatter<D_TQueueEntry> createMediaHeightFormatter(int digits, String unit)
  {
    Unit from = BG_TMeasureFormatAdapter.toUnit(unit);
    double factor = Unit.getMillimeterUnit().getScale() / from.getScale();
    String unitStr = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(from);

    // Same conversion as the width formatter, applied to the "MediaY" property.
    return new DecimalNumberFormatter("MediaY", digits, factor, unitStr);
  }

  public static BG_IFormatter<D_TQueueEntry> createJobCreationDateFormatter()
  {
    return new JobCreationDateFormatter();
  }

  public static BG_IFormatter<D_TQueueEntry> createMaterialFormatter()
  {
    // "ProductID" is read first, and "MaterialName" only when the first key has no value.
    return new AttributeFormatter(Arrays.asList("ProductID", "MaterialName"));
  }

  public static BG_IFormatter<D_TQueueEntry> createCuttingProfileFormatter()
  {
    // Same primary-then-fallback lookup as the material formatter, here for the cutting profile
    // keys; the preset formatters below follow the same pattern.
    return new AttributeFormatter(Arrays.asList("CuttingProfile", "CuttingProfileName"));
  }

  public static BG_IFormatter<D_TQueueEntry> createToolingPresetFormatter()
  {
    return new AttributeFormatter(Arrays.asList("ToolingPreset", "ToolingPresetName"));
  }

  public static BG_IFormatter<D_TQueueEntry> createOptimisationFormatter()
  {
    return new AttributeFormatter(Arrays.asList("Optimisation", "OptimizationPresetName"));
  }

  public static BG_IFormatter<D_TQueueEntry> createProductionSetupFormatter()
  {
    return new AttributeFormatter(Arrays.asList("ProductionSetup", "ProductionPresetName"));
  }

  public static BG_IFormatter<D_TQueueEntry> createAmountFormatter()
  {
    return new AttributeFormatter("Amount");
  }

  public static BG_IFormatter<D_TQueueEntry> createAmountProducedFormatter()
  {
    // An absent count shows as "0" rather than "--", so a job with nothing produced reads as zero.
    return new AttributeFormatter("AmountProduced", "0");
  }

  public static BG_IFormatter<D_TQueueEntry> createAmountRejectedFormatter()
  {
    // Like the produced count, a missing rejected count shows as "0".
    return new AttributeFormatter("AmountRejected", "0");
  }

  public static D_IEstimateProvider createEstimateProvider()
  {
    return new EstimateProvider();
  }

  public static D_IProgressProvider createProgressProvider()
  {
    return new ProgressProvider();
  }

  // Helper classes
  ///////////////////////////////////////

  private static class JobStatusFormatter implements BG_IFormatter<D_TQueueEntry>
  {
    @Override
    public String getString(D_TQueueEntry element)
    {
      Object value = element.getProperties().get("Status");
      // A missing or non-string status shows "--" instead of a translation.
      if(!(value instanceof String))
      {
        return "--";
      }
      String rawStatus = (String)value;
      // The raw status is appended to a fixed key prefix, so each status value needs its own entry
      // in the translation table.
      String status = Loc.translate("devices.tabjob.state." + rawStatus);
      return status;
    }
  }

  /**
   * Extended job status formatter that includes StatusInfo when available.
   */
  private static class ExtendedJobStatusFormatter implements BG_IFormatter<D_TQueueEntry>
  {
    @Override
    public String getString(D_TQueueEntry element)
    {
      Object value = element.getProperties().get("Status");
      if(!(value instanceof String))
      {
        return "--";
      }
      String rawStatus = (String)value;
      String status = Loc.translate("devices.tabjob.state." + rawStatus);
      
      // Add StatusInfo if available and job is NOT_READY_FOR_PRODUCTION
      if("NOT_READY_FOR_PRODUCTION".equals(rawStatus))
      {
        // A note is added only for the not-ready status and only when StatusInfo is non-empty. For
        // example, a StatusInfo of "no tool" turns the translated status into "<status> (no
        // tool)".
        String statusInfo = (String)element.getProperties().get("StatusInfo");
        if(statusInfo != null && !statusInfo.isEmpty())
        {
          status += " (" + statusInfo + ")";
        }
      }
      return status;
    }
  }

  private static class JobStatusIconProvider implements BG_IIconProvider<D_TQueueEntry>
  {
    /**
     * Keyed by raw status string; a status with no entry, or a non-string status, gives a null
     * icon from getIcon.
     */
    private HashMap<String, Icon> mStatusIcons;

    public JobStatusIconProvider()
    {
      mStatusIcons = new HashMap<>();
      mStatusIcons.put("NOT_READY_FOR_PRODUCTION", BG_TImageIcon.LoadImageFor("status_not_ready_for_production"));
      mStatusIcons.put("READY_FOR_PRODUCTION", BG_TImageIcon.LoadImageFor("status_waiting"));
      mStatusIcons.put("STARTED", BG_TImageIcon.LoadImageFor("status_running"));
      mStatusIcons.put("SUSPENDED", BG_TImageIcon.LoadImageFor("status_suspended"));
      mStatusIcons.put("WAITING_FOR_VERIFICATION", BG_TImageIcon.LoadImageFor("status_waiting_for_verification"));
    }

    @Override
    public Icon getIcon(D_TQueueEntry element)
    {
      Object value = element.getProperties().get("Status");
      if(!(value instanceof String))
        return null;
      String status = (String)value;
      return mStatusIcons.get(status);
    }

    @Override
    public Icon getPrototypeIcon()
    {
      // The not-ready icon serves as this provider's sample icon.
      return mStatusIcons.get("NOT_READY_FOR_PRODUCTION");
    }
  }

  private static class AttributeFormatter implements BG_IFormatter<D_TQueueEntry>
  {
    private String mAttributeName;
    /**
     * Stays null when a single-name constructor is used, which turns off the fallback lookup.
     */
    private String mAltAttributeName;
    /**
     * Returned when neither key has a value; it is "--" unless a constructor sets it.
     */
    private String mNullDefault;

    public AttributeFormatter(String attributeName)
    {
      this(attributeName, "--");
    }

    public AttributeFormatter(String attributeName, String nullDefault)
    {
      mAttributeName = attributeName;
      mNullDefault = nullDefault;
    }

    public AttributeFormatter(List<String> attributes)
    {
      this(attributes, "--");
    }

    public AttributeFormatter(List<String> attributes, String nullDefault)
    {
      // The list must hold at least one name. The second name becomes the fallback, and any
      // further names are ignored.
      mAttributeName = attributes.get(0);
      if (attributes.size() > 1)
        mAltAttributeName = attributes.get(1);
      mNullDefault = nullDefault;
    }

    @Override
    public String getString(D_TQueueEntry element)
    {
      Object value = element.getProperties().get(mAttributeName);
      // The fallback key is tried only when the first lookup returns null, so a present first
      // value always wins, even an empty one.
      if ((value == null) && (mAltAttributeName != null))
        value = element.getProperties().get(mAltAttributeName);
      if(value == null)
      {
        return mNullDefault;
      }
      // Any value type is shown through its own toString text.
      return value.toString();
    }
  }

  private static class DecimalNumberFormatter implements BG_IFormatter<D_TQueueEntry>
  {
    private String mAttributeName;
    private double mScale;
    private String mSuffix;
    /**
     * The format uses the default locale's number style, including its grouping and decimal
     * separators.
     */
    private NumberFormat mNumberFormat;

    public DecimalNumberFormatter(String attributeName, int decimalDigits, double scale, String suffix)
    {
      mAttributeName = attributeName;
      mScale = scale;
      mSuffix = suffix;

      mNumberFormat = DecimalFormat.getInstance();
      // Only the maximum number of fraction digits is set, so trailing zeros are dropped. With two
      // digits, 12.0 prints as "12" and 12.3456 prints as "12.35".
      mNumberFormat.setMaximumFractionDigits(decimalDigits);
    }

    @Override
    public String getString(D_TQueueEntry element)
    {
      Object value = element.getProperties().get(mAttributeName);
      String result = "--";
      // Only Number values are formatted; any other value, or a missing one, yields "--" with no
      // suffix.
      if(value instanceof Number)
      {
        double nr = ((Number)value).doubleValue();
        // The value is scaled before formatting. For example, 250 with a scale of 0.1, one digit
        // and a suffix of " u" gives "25 u".
        result = mNumberFormat.format(nr * mScale);
        if(mSuffix != null)
        {
          result = result + mSuffix;
        }
      }
      return result;
    }
  }

  private static class JobEstimateFormatter implements BG_IFormatter<D_TQueueEntry>
  {
    private BG_TDurationFormat mFormat;
    /**
     * Created once when the class is initialised and shared by every instance of this formatter.
     */
    private static D_IEstimateProvider mEstimateProvider = D_TKongsbergUtilities.createEstimateProvider();

    public JobEstimateFormatter()
    {
      mFormat = BG_TDurationFormat.getInstance();
    }

    @Override
    public String getString(D_TQueueEntry element)
    {
      int estimation = mEstimateProvider.getEstimate(element.getProperties());
      // A negative value means no estimate is known and shows "--"; zero is still formatted as a
      // duration.
      if(estimation >= 0)
        return mFormat.format(estimation);
      return "--";
    }
  }

  private static class JobCreationDateFormatter implements BG_IFormatter<D_TQueueEntry>
  {
    private DateFormat mDateFormat;

    public JobCreationDateFormatter()
    {
      // Short date and short time in the default locale.
      mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    @Override
    public String getString(D_TQueueEntry element)
    {
      Date date = (Date)element.getProperties().get("CreationDate");
      if(date == null)
      {
        return "--";
      }
      return mDateFormat.format(date);
    }
  }

  private static class EstimateProvider implements D_IEstimateProvider
  {
    @Override
    public int getEstimate(Hashtable<String, Object> properties)
    {
      // "EstimatedCuttingTime" takes precedence. Only when it is absent are the nested
      // "ProductionTimes" map and its all-copies estimate consulted.
      Object prop = properties.get("EstimatedCuttingTime");
      if((prop == null) && properties.containsKey("ProductionTimes"))
      {
        @SuppressWarnings("unchecked")
        Map<String, Object> productionTimes = (Map<String, Object>)properties.get("ProductionTimes");
        prop = productionTimes.get("EstimatedTimeAllCopies");
        if (prop instanceof String)
        {
          // The string is read as a time of day and measured from midnight. For example,
          // "01:30:00" gives 5400 seconds.
          LocalTime time = LocalTime.parse((String)prop);
          int seconds = (int)Duration.between(LocalTime.MIN, time).getSeconds();
          // A zero result, such as "00:00", is not returned here. Because the value is then a
          // String and not an Integer, the method ends with -1.
          if (seconds > 0)
            return seconds;
        }
      }

      // Only an Integer is accepted as seconds; any other type, or no value at all, returns -1 for
      // "unknown".
      if (prop instanceof Integer)
      {
        return ((Integer)prop).intValue();
      }
      return -1;
    }
  }

  private static class ProgressProvider implements D_IProgressProvider
  {
    @Override
    public double getProgress(Hashtable<String, Object> properties)
    {
      // The nested time strings are preferred. The CountDown path below is used when they are
      // absent, not both strings, or when the estimate is zero.
      if(properties.containsKey("ProductionTimes"))
      {
        @SuppressWarnings("unchecked")
        Map<String, Object> productionTimes = (Map<String, Object>)properties.get("ProductionTimes");
        Object propEstimate = productionTimes.get("EstimatedTimeAllCopies");
        Object propRemaining = productionTimes.get("RemainingTimeAllCopies");
        if(propEstimate instanceof String && propRemaining instanceof String)
        {
          Duration durationEstimate = Duration.between(LocalTime.MIN, LocalTime.parse((String)propEstimate));
          Duration durationRemaining = Duration.between(LocalTime.MIN, LocalTime.parse((String)propRemaining));
          int estimate = (int)durationEstimate.getSeconds();
          int remaining = (int)durationRemaining.getSeconds();
          if (estimate != 0)
          {
            // Progress is the elapsed share of the estimate. For example, an estimate of
            // "00:10:00" (600 s) and a remaining time of "00:04:00" (240 s) give (600 - 240) / 600
            // = 0.6.
            return(double)(estimate - remaining) / (double)estimate;
          }
        }
      }

      Object countDown = properties.get("CountDown");
      if(countDown instanceof Number)
      {
        // CountDown is the remaining time, compared against "EstimatedCuttingTime" in the same
        // units.
        int remaining = ((Number)countDown).intValue();
        Object propEstimate = properties.get("EstimatedCuttingTime");
        int estimate = 0;
        if (propEstimate instanceof Number)
        {
          estimate = ((Number)propEstimate).intValue();
        }
        // Remaining equal to the estimate means the job has not advanced, so progress is 0; this
        // also covers the case where both are zero.
        if (remaining == estimate)
        {
          return 0;
        }
        if (estimate != 0)
        {
          // For example, an estimate of 300 and a CountDown of 75 give (300 - 75) / 300 = 0.75.
          return(double)(estimate - remaining) / (double)estimate;
        }
      }
      // Reached when neither source gives a usable pair, so unknown progress reads as 0.
      return 0;
    }
  }
}
