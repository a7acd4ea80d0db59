/*
 * Command-line utility that either builds a small test records file or opens an existing one to
 * update, delete, dump, reorganize or list its records. main first parses every argument into
 * local flags. It then registers the merger BG types, then acts on the -i file if one is given and
 * otherwise on the -o file. In -i mode the update, delete and dump branches exclude each other,
 * checked in that order. Packed values are read with BG_THumanReadableInputStream and printed with
 * BG_THumanReadableOutputStream. Any exception ends the process with status 1, while PrintUsage
 * ends it with status 0.
 */
package com.ralletor.bg.core.server.utl.dbase;

import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * A <code>RecordsFileTester</code> creates, lists, reorganizes, updates or deletes records of a records file.
<pre>
Usage: options 
options:         
  -o outputfile  : creates and fills
  -i inputfile   : lists contents
  -v             : dump recordsfile
  -vbg           : dump recordsfile, expanding the data into BG_IPackable's
  -key <key>     : dumps record with specified key, expanding the data into a BG_IPackable (if possible)
  -r             : reorganize inputfile
  -updbg -key <key> -valbg file <> : updates existing record with new value from file (BG packable pckage)        
  -del -key <key>  : delete a record
  -help                   
</pre>
<br>BG types have to be registered before their instances can be created.
<br>See RegisterBGTypes() for all BG_IPackables that have been registered.
 *
 */
public class RecordsFileTester
{
  
  public static void main(String [] args)
  {
    boolean lVerbose = false;
    boolean lExpandValues = false;
    int i=0;
    String lInput = null;
    String lOutput = null;
    String lReadKey = null;
    String lUpdBGFileName = null;
    boolean lDoReorganize = false;
    boolean lDoUpdateBGObj = false;
    boolean lDoDeleteRecord = false;
    // Options are read left to right, and a repeated option overwrites the earlier value. An
    // option that needs a value but comes last, or any unknown option, calls PrintUsage, which
    // exits the process, so parsing never goes past a bad argument.
    while (i<args.length)
    {
      String llok = args[i++];
      if (llok.compareTo("-o")==0)
        if (i<args.length)
          lOutput = args[i++];
        else PrintUsage();
      else
        if (llok.compareTo("-i")==0)
          if (i<args.length)
            lInput = args[i++];
          else PrintUsage();
        else
          if (llok.compareTo("-key")==0)
            if (i<args.length)
              lReadKey = args[i++];
            else PrintUsage();
          else
            if (llok.compareTo("-valbg")==0)
              if (i<args.length)
                lUpdBGFileName = args[i++];
              else PrintUsage();
          else            
          if (llok.compareTo("-r")==0)
            lDoReorganize = true;
          else
          if (llok.compareTo("-updbg")==0)
            lDoUpdateBGObj = true;
          else
          if (llok.compareTo("-del")==0)
            lDoDeleteRecord = true;
          else
            if (llok.compareTo("-v")==0)
              lVerbose = true;
            else
              if (llok.compareTo("-vbg")==0)
                lExpandValues = true;
              else
              if (llok.compareTo("-help")==0)
                PrintUsage();
              else
                PrintUsage();
    }
    // Runs before any file is opened so the merger types are known when records are expanded or a
    // value file is read.
    RegisterBGTypes();
    try
    {
      // -i takes precedence: when both -i and -o are given, the -o file is neither created nor
      // filled.
      if (lInput!=null)
      {
        BG_THumanReadableOutputStream outs = null;
        // Opened for reading and writing in every -i case, since update, delete and reorganize
        // change the file.
        BGRecordsFile inf =
        new BGRecordsFile(lInput,  "rw");
        if (lDoUpdateBGObj)
        {
          // PrintUsage exits, so past these two checks both the key and the value file name are
          // set.
          if (lReadKey==null) PrintUsage();
          if (lUpdBGFileName==null) PrintUsage();
          Object lObj = ReadObjFromFile(lUpdBGFileName);
          inf.UpdateObject(lReadKey, lObj);
        }
        else          
          if (lDoDeleteRecord)
          {
            if (lReadKey==null) PrintUsage();
            inf.deleteRecord(lReadKey);
          }
          else
          {
            inf.Dump(new PrintWriter(System.out));
            if (lDoReorganize)
            {
              // The current slot count is kept unless it is below the record count plus 20, in
              // which case 20 is passed; for example 10 slots with 30 records gives 10 < 50, so
              // Reorganize receives 20.
              int lNewSlots = inf.getNumIndexSlots();
              if (lNewSlots<inf.getNumRecords()+20)
                lNewSlots = 20;
              System.out.println("Reorganizing ...");
              long llStart = System.currentTimeMillis();
              // Reorganize returns a file object that replaces inf, so the listing, the -key dump
              // and close below all work on the reorganized file.
              inf = (BGRecordsFile)inf.Reorganize(lNewSlots, true);
              long llEnd = System.currentTimeMillis();
              System.out.println("Reorganizing done. ("+(llEnd-llStart)+" millisecs)");
              inf.Dump(new PrintWriter(System.out));
            }
            // List contents if -v or -vbg is given
            if (lVerbose||lExpandValues)
            {
              System.out.println("=======================================");
              System.out.println("number of records:"+inf.getNumRecords());
              Enumeration enumeration = inf.enumerateKeys();
              int lRecNr = 0;
              // One Record is reused for every key; only its key is changed before each read.
              Record record = new Record();
              if (lExpandValues) outs = new BG_THumanReadableOutputStream(System.out);
              while ( enumeration.hasMoreElements() )
              {
                Object value = enumeration.nextElement();
                record.setKey((String)value);
                if (lVerbose)
                {
                  inf.readRecord(record);
                  System.out.println(lRecNr+":record:"+
                                     (String)value+
                                     ": length:"+record.getDataLength());
                }
                if (lExpandValues)
                {
                  // A record that fails to expand is reported and skipped, so the loop goes on
                  // with the remaining keys.
                  try
                  {
                    Object lObj = inf.GetObject((String)value);
                    System.out.println("record:"+(String)value);
                    outs.WriteObject(lObj);
                    System.out.println("-----------");
                  }catch (Exception ex)
                  {ex.printStackTrace();}
                }
                lRecNr++;
              }
            }
            if (lReadKey!=null)
            {
              Object lBGObj = inf.GetObject(lReadKey);
              // Reuses the -vbg writer when one exists instead of opening a second writer on
              // System.out.
              if (outs==null) 
                outs = new BG_THumanReadableOutputStream(System.out);
              outs.WriteObject(lBGObj);
            }
          }
          inf.close();
          inf = null;
      }
      else
        if (lOutput!=null)
        {
          BGRecordsFile outf =
          new BGRecordsFile(lOutput, 10);
          Record ldata = new Record();
          int lSkip = 0;
          // Inserts keys "50" down to "0"; the record for key n holds n+1 bytes, each the byte
          // value of 'a'+n, so data lengths run from 51 down to 1.
          for (int i1=50; i1>=0; i1--)
          {
            ldata.setKey(String.valueOf(i1));
            byte[] buf = new byte[i1+1];
            for(int j=0;j<buf.length;j++)
              buf[j] = (byte)('a'+i1);
            ldata.setData(buf);
            outf.insertRecord(ldata);
            // after every fourth insert, delete an earlier record
            lSkip++;
            lSkip %= 4;
            if (lSkip==0)
            {
              // Deletes the key two above the current one: the fourth insert (key 47) removes key
              // 49, the eighth (key 43) removes 45, and so on, leaving gaps in the file.
              String ltdKey = String.valueOf(i1+2);
              outf.deleteRecord(ltdKey);
            }
          }
          if (lVerbose)
            outf.Dump(new PrintWriter(System.out));
          outf.close();
        }
        else
          PrintUsage();
    }catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
    System.out.println("finished");
  }
  
  
  
  
  /**
   * Reads exactly one packed object from the named human-readable file and returns it as the new
   * value for -updbg.
   */
  private static Object ReadObjFromFile(String aFN)
      throws Exception
  {
    Object llObj = null;
    FileInputStream fis = new FileInputStream(aFN);
    BG_THumanReadableInputStream hris =
        new BG_THumanReadableInputStream(fis);
    llObj = hris.ReadObject();
    fis.close();
    return llObj;
  }
  
  /** prevents instantiation */
  private RecordsFileTester()
  {
  }

  /**
   * Registers the merger BG_IPackables in the BG_TBGTypes class.
   */
  static void RegisterBGTypes()
  {
    // Every type name below is registered with this package prefix, so all eight are looked up
    // under the merger package.
    String lsMergerPrefix = "com.ralletor.bg.core.server.merger.";
    BG_TBGTypes.RegisterBGType("MRG_TEntry",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TPool",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TDevice",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TTaskHkp",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TTimeLimit",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TDBEvent",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TMergerResult",lsMergerPrefix);
    BG_TBGTypes.RegisterBGType("MRG_TMergePosition",lsMergerPrefix);

  }
  
  /**
   * Always ends the process with exit status 0, also when called for a missing or unknown
   * argument, so no caller continues after it.
   */
  private static void PrintUsage()
  {
    System.out.println("Usage: options ");
    System.out.println("options:        ");
    System.out.println("  -o outputfile  : creates and fills");
    System.out.println("  -i inputfile   : lists contents");
    System.out.println("  -v             : dump recordsfile");
    System.out.println("  -vbg           : dump recordsfile, expanding the data into BG_IPackable's");
    System.out.println("  -key <key>     : dumps record with specified key, expanding the data into a BG_IPackable (if possible)");
    System.out.println("  -r             : reorganize inputfile");
    System.out.println("  -updbg -key <key> -valbg < file>       ");
    System.out.println("  -del -key <key>  : delete a record");
    System.out.println("  -help");
    System.exit(0);
  }
  
}
