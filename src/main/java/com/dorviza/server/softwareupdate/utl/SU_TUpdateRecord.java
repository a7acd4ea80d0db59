/*
 * Loads the build-information class straight from the bgtypes.jar in a given folder and reads its
 * version, build number, product tree name and build date and time by reflection. The build date
 * and the current time are each formatted twice, once in the default time zone and once in GMT,
 * and combined as "local [GMT]". The results are held in a record that only exposes getters.
 */
package com.dorviza.server.softwareupdate.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SU_TUpdateRecord
{
    public static SU_TUpdateRecord get(File inFolder) throws ParseException, MalformedURLException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    {
        // Builds a jar URL that points at the class entry inside the jar, e.g.
        // "jar:file:/.../bgtypes.jar!/com/ralletor/bg/core/server/bgtypes/BG_TBuildInfo.class".
        URL lURL = URI.create("jar:" + new File(inFolder, "bgtypes.jar").getAbsoluteFile().toURI().toString() + "!/" + BG_TBuildInfo.class.getName().replace(".", "/") + ".class").toURL();

        // A new loader defines the class from the jar's bytes, so the values read below come from
        // the jar in inFolder and not from the copy already on this program's class path.
        Class<?> lBGBuildInfo = new ExternalClassLoader(ExternalClassLoader.class.getClassLoader()).loadClass(lURL, BG_TBuildInfo.class.getName());

        // Each getter is looked up by name with no parameters, and its result is cast to String.
        String lMajorVersion = (String)lBGBuildInfo.getMethod("GetMajorVersion").invoke(lBGBuildInfo);
        String lBuildNumber = (String)lBGBuildInfo.getMethod("GetBuildNumber").invoke(lBGBuildInfo);
        String lProductTreeName = ((String)lBGBuildInfo.getMethod("GetProductTreeName").invoke(lBGBuildInfo)).toLowerCase();
        // Date and time are joined with one space so that the single pattern below can parse them
        // together.
        String lDateString = (String)lBGBuildInfo.getMethod("GetDate").invoke(lBGBuildInfo) + " " + (String)lBGBuildInfo.getMethod("GetTime").invoke(lBGBuildInfo);

        Calendar lCalendar = Calendar.getInstance();
        // Locale.ENGLISH makes English month abbreviations parse whatever the default locale is.
        SimpleDateFormat lDateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH);
        lCalendar.setTime(lDateFormat.parse(lDateString));

        String lLocalBuildDate = getDateString(lCalendar);

        // Changing the time zone keeps the same instant, but get() then returns GMT fields, so one
        // moment is rendered twice.
        lCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lGMTBuildDate = getDateString(lCalendar);

        // A fresh Calendar holds the current time, which is recorded as the install date.
        lCalendar = Calendar.getInstance();
        String lLocalInstallDate = getDateString(lCalendar);

        lCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lGMTInstallDate = getDateString(lCalendar);

        String lBuildDate = lLocalBuildDate + " [" + lGMTBuildDate + "]";
        String lInstallDate = lLocalInstallDate + " [" + lGMTInstallDate + "]";

        return new SU_TUpdateRecord(lBuildNumber, lBuildDate, lInstallDate, lMajorVersion, lProductTreeName);
    }


    public SU_TUpdateRecord(String inBuildNumber, String inBuildDate, String inInstallDate, String kMajorVersion, String inProductTreeName)
    {
        super();
        iBuildNumber = inBuildNumber;
        iBuildDate = inBuildDate;
        iInstallDate = inInstallDate;
        iMajorVersion = kMajorVersion;
        iProductTreeName = inProductTreeName;
    }


    public String getBuildNumber() { return iBuildNumber; }
    public String getBuildDate() { return iBuildDate; }
    public String getInstallDate() { return iInstallDate; }
    public String getMajorVersion() { return iMajorVersion; }
    public String getProductTreeName() { return iProductTreeName; }


    /** Data of TUpdateRecord */
    private String iBuildNumber;
    private String iBuildDate;
    private String iInstallDate;
    private String iMajorVersion;
    private String iProductTreeName;


    // =================================================================================================

    private static class ExternalClassLoader extends ClassLoader
    {
        public ExternalClassLoader(ClassLoader inParent)
        {
            super(inParent);
        }


        public Class<?> loadClass(URL inURL, String inName)
        {
            Class<?> oClass = null;

            try
            {
                // Reads the whole class entry into memory one byte at a time.
                InputStream lInputStream = inURL.openConnection().getInputStream();
                ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
                int lByte = lInputStream.read();
                while (lByte != -1)
                {
                    lOutputStream.write(lByte);
                    lByte = lInputStream.read();
                }
                lInputStream.close();
                byte[] lBytes = lOutputStream.toByteArray();
                // The name must match the class named in the bytes, or defineClass throws. On an
                // IOException, null is returned.
                oClass = defineClass(inName, lBytes, 0, lBytes.length);
            }
            catch (IOException lException)
            {
                lException.printStackTrace();
            }

            return oClass;
        }
    }


    private static String getDateString(Calendar inCalendar)
    {
        int lYear = inCalendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to get 1 to 12.
        int lMonth = inCalendar.get(Calendar.MONTH) + 1;
        int lDay = inCalendar.get(Calendar.DAY_OF_MONTH);

        int lHours = inCalendar.get(Calendar.HOUR_OF_DAY);
        int lMinutes = inCalendar.get(Calendar.MINUTE);
        int lSeconds = inCalendar.get(Calendar.SECOND);

        StringBuilder lOutput = new StringBuilder();

        // Pads each field below 10 to two digits, giving dd/MM/yyyy HH:mm:ss. For example, hour 7,
        // minute 4 and second 9 become "07:04:09".
        lOutput.append(lDay < 10 ? "0" + lDay : lDay).append("/");
        lOutput.append(lMonth < 10 ? "0" + lMonth : lMonth).append("/");
        lOutput.append(lYear).append(" ");
        lOutput.append(lHours < 10 ? "0" + lHours : lHours).append(":");
        lOutput.append(lMinutes < 10 ? "0" + lMinutes : lMinutes).append(":");
        lOutput.append(lSeconds < 10 ? "0" + lSeconds : lSeconds);

        return lOutput.toString();
    }
}
