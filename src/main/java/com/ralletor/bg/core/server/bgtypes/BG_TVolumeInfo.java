/*
 * Holds the type, load state, capacity, free space, name, serial and file system of one volume,
 * and moves them through a binary form and a text form. BG_Pack and BG_UnPack write and read the
 * seven fields in one fixed order, so the two must change together. BG_WriteTo prints text that
 * BG_ReadFrom parses back: a type word, a state word, available/size, then the three strings only
 * for a loaded volume. A new object reads as an unknown, ejected volume with zero sizes and empty
 * strings.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * Contains information from ONE volume (= harddisk).
 *
 */
public class BG_TVolumeInfo implements BG_IPackable, BG_IHumanReadable
{
// Constants:
    // device-type
    public static final int DeviceType_Unknown          = 0;
    public static final int DeviceType_Fixed            = 1;    // a "normal" fixed disk drive
    public static final int DeviceType_Removable        = 2;    // e.g. a floppy disk or jazz
    public static final int DeviceType_Network          = 3;    // a mapped network drive

    // Indicates the state (loaded or ejected) of this disk
    // When the DeviceState_Ejected value is used, the remaining
    // properties should be ignored.
    public static final int DeviceState_Loaded          = 0;
    public static final int DeviceState_Ejected         = 1;

// Members:
    private int iType = DeviceType_Unknown;
    /**
     * Defaults to ejected, so the text form of a new object omits the name, serial and file
     * system.
     */
    private int iState = DeviceState_Ejected;
    /**
     * Kept as a double; whole byte counts stay exact up to 2^53, about 9 PB.
     */
    private double iSize = 0; // total amount of bytes on harddisk
    private double iAvailable = 0; // amount of bytes available on harddisk
    private String iName = ""; // e.g 'local disk'
    private String iSerial = ""; // e.g '240726864'
    private String iFileSystem = ""; // e.g 'NTFS'

// Construction:
    /**
     * Constructor
     */
    public BG_TVolumeInfo()
    {
    }

// Methods:
    /**
     * Returns the device type.
     */
    public int Type()
    {
        return iType;
    }

    public int State()
    {
        return iState;
    }

    /**
    * This amount is in bytes.
    */
    public double Size()
    {
        return iSize;
    }

    /**
    * This amount is in bytes.
    */
    public double Available()
    {
        return iAvailable;
    }

    /**
    * e.g 'local disk'
    */
    public String Name()
    {
        return iName;
    }

    /**
    * e.g. '240726864'
    */
    public String Serial()
    {
        return iSerial;
    }

    /**
    * e.g. 'NTFS'
    */
    public String FileSystem()
    {
        return iFileSystem;
    }

    /**
    * Packs (=write) the content of this object onto the BG_IOutputStream
    */
    @Override
    public void BG_Pack(BG_IOutputStream inStream) throws IOException
    {
        // Type and state are wrapped in BG_TUInt8, while the sizes and strings are written as they
        // are. BG_UnPack casts them back in this exact order, so reordering or adding a field here
        // needs the same change there and breaks data packed earlier.
        inStream.WriteObject(new BG_TUInt8(iType));
        inStream.WriteObject(new BG_TUInt8(iState));
        inStream.WriteObject(iSize);
        inStream.WriteObject(iAvailable);
        inStream.WriteObject(iName);
        inStream.WriteObject(iSerial);
        inStream.WriteObject(iFileSystem);
    }

    /**
    * Unpacks (=read) the content of this object from the BG_IInputStream
    */
    @Override
    public void BG_UnPack(BG_IInputStream inStream) throws IOException
    {
        iType = ((BG_TUInt8)inStream.ReadObject()).intValue();
        iState = ((BG_TUInt8)inStream.ReadObject()).intValue();
        // The sizes come back as Double objects, matching the double values BG_Pack wrote.
        iSize = ((Double)inStream.ReadObject()).doubleValue();
        iAvailable = ((Double)inStream.ReadObject()).doubleValue();
        iName = (String)inStream.ReadObject();
        iSerial = (String)inStream.ReadObject();
        iFileSystem = (String)inStream.ReadObject();
    }

    /**
    * Writes the object to the PrintWriter aOut.
    */
    @Override
    public void BG_WriteTo(PrintWriter inOut) throws IOException
    {
        // The indent string is taken after incrementing, so every line below is nested one level
        // deeper; DecrementIndent at the end restores the caller's level.
        BG_THumanReadableOutputStream ininHROut = new BG_THumanReadableOutputStream(inOut);
        final String indent = ininHROut.IncrementIndent();

        ininHROut.WriteRawln("");

        // Only the four known type values print a word; any other value prints nothing on this
        // line.
        switch (iType)
        {
        case DeviceType_Unknown:
            ininHROut.WriteRawln(indent + "UNKNOWN");
            break;
        case DeviceType_Fixed:
            ininHROut.WriteRawln(indent + "FIXED");
            break;
        case DeviceType_Removable:
            ininHROut.WriteRawln(indent + "REMOVABLE");
            break;
        case DeviceType_Network:
            ininHROut.WriteRawln(indent + "NETWORK");
            break;
        }

        if (iState == DeviceState_Loaded)
        {
            ininHROut.WriteRawln(indent + "LOADED");
        }
        else
        {
            ininHROut.WriteRawln(indent + "EJECTED");
        }

        // Free space comes first, then the total, as available/size on one line, which is the
        // order BG_ReadFrom expects.
        ininHROut.WriteRaw(indent);
        ininHROut.WriteObject(Double.valueOf(iAvailable));
        ininHROut.WriteRaw("/");
        ininHROut.WriteObject(Double.valueOf(iSize));
        ininHROut.WriteRawln("");

        // Name, serial and file system are written only for a loaded volume, because BG_ReadFrom
        // reads them only in that case.
        if (iState == DeviceState_Loaded)
        {
            ininHROut.WriteObject(iName);
            ininHROut.WriteRawln("");

            ininHROut.WriteObject(iSerial);
            ininHROut.WriteRawln("");

            ininHROut.WriteObject(iFileSystem);
            ininHROut.WriteRawln("");
        }

        ininHROut.DecrementIndent();
    }

    /**
    * Reads the object from the StreamTokenizer.
    */
    @Override
    public void BG_ReadFrom(StreamTokenizer inStreamTokenizer) throws IOException, BG_EHRSyntaxError
    {
        // The reader wraps the same tokenizer, so direct nextToken calls and ReadObject calls
        // advance one shared position and must follow the order of BG_WriteTo exactly.
        BG_THumanReadableInputStream ininHRIn = new BG_THumanReadableInputStream(inStreamTokenizer);

        // Each word must match exactly, in upper case; any other token throws BG_EHRSyntaxError.
        if (inStreamTokenizer.nextToken() != StreamTokenizer.TT_WORD)
        {
            throw new BG_EHRSyntaxError("Illegal input");
        }
        else if (inStreamTokenizer.sval.equals("UNKNOWN"))
        {
            iType = DeviceType_Unknown;
        }
        else if (inStreamTokenizer.sval.equals("FIXED"))
        {
            iType = DeviceType_Fixed;
        }
        else if (inStreamTokenizer.sval.equals("REMOVABLE"))
        {
            iType = DeviceType_Removable;
        }
        else if (inStreamTokenizer.sval.equals("NETWORK"))
        {
            iType = DeviceType_Network;
        }
        else
        {
            throw new BG_EHRSyntaxError("Unknown device-type");
        }

        if (inStreamTokenizer.nextToken() != StreamTokenizer.TT_WORD)
        {
            throw new BG_EHRSyntaxError("Illegal input");
        }
        else if (inStreamTokenizer.sval.equals("LOADED"))
        {
            iState = DeviceState_Loaded;
        }
        else if (inStreamTokenizer.sval.equals("EJECTED"))
        {
            iState = DeviceState_Ejected;
        }
        else
        {
            throw new BG_EHRSyntaxError("Unknown device-state");
        }

        iAvailable = ((Double)ininHRIn.ReadObject()).doubleValue();
        // The separator must come back from nextToken as the '/' character itself, as an ordinary
        // token, between the two numbers.
        if (inStreamTokenizer.nextToken() != '/')
        {
            throw new BG_EHRSyntaxError("Illegal input");
        }
        iSize = ((Double)ininHRIn.ReadObject()).doubleValue();

        // For an ejected volume the strings are not read and keep their previous values, which are
        // empty on a new object.
        if (iState == DeviceState_Loaded)
        {
            iName = (String)ininHRIn.ReadObject();
            iSerial = (String)ininHRIn.ReadObject();
            iFileSystem = (String)ininHRIn.ReadObject();
        }
    }
}
