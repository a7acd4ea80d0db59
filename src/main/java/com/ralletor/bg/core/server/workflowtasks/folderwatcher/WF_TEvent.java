package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Nothing in this class changes iTyp, so every event reports sInput.
 */
public final class WF_TEvent {

    public static final byte sInput = 1; 
    public static final byte sError = 2; 

        /**
         * Type of the event (INPUT/ERROR)
         */
        private byte iTyp = sInput;
        
        /**
         * the hotFolder where files are to be watched
         */
        private File iHF;
        
        /*
         * Error or work folder inspected/changed by the task ...
         */
        private File iWorkDir;

        /**
         * event might contain detected files, or not contain anything, if type is named error
         */
       private File[] iFiles;
       
       /**
        * Creation time in milliseconds since the epoch, taken in the constructor.
        */
       private long iTime;
   
       
       /**
        * Set the data for this FileEvent 
        * 
        * @param aHF hotfolder
        * @param aWD work folder
        * @param aFiles detected files
        */
       WF_TEvent(File aHF, File aWD, File[] aFiles) {
           iHF = aHF;
           iWorkDir = aWD;
           iFiles = aFiles;
           iTime = System.currentTimeMillis();
       }

       /**
        * Get the type of the Event
        * 
        * @return INPUT or ERROR 
        */
       public byte GetType() {
           return iTyp;
       }

   
       /**
        * Get the HotFolder to which this event occurs
        */
       public File GetHotFolder() {
           return iHF;
       }

   
       /**
        * Get the workdirectory (can be same as hotfolder) for this event
        */
       public File GetWorkFolder() {
           return iWorkDir;
       }
   
       /**
        * The files of this event
        */
       public File[] GetFiles() {
           // Returns the internal array itself, so changes made by a caller are visible to every
           // other holder of the event.
           return iFiles;
       }
       
       /**
        * When the event was created
        */
       public long GetWhen() {
           return iTime;
       }
   
       /**
        * Get a string representation for the FileEvent
        * 
        * @return the string
        */
       public String toString() {
           StringWriter sw = new StringWriter(256);
           PrintWriter pw = new PrintWriter(sw);

           // Output is a type line followed by HF, WD and one line per file, ending with the
           // creation time.
           if (iTyp == sError) {
               pw.println("Error:");
           } else if (iTyp == sInput) {
               pw.println("Inp:");
           }

           if (iHF != null) {
               pw.println("HF:" + iHF.toString());
           }

           if (iWorkDir != null) {
               pw.println("WD:" + iWorkDir.toString());
           }

           if (iFiles != null) {
               for (int i = 0; i < iFiles.length; ++i) {
                   pw.println("  File:" + ( iFiles[i]).toString());
               }
           }
           pw.println("\ntime:" + iTime);
           pw.flush();
           pw.close();
           return  sw.toString();
       }
    }
