/*
 * Loads the chain of native libraries behind the PressSync calculation when the class is first
 * initialized, and offers static wrappers over a few global native entry points: the library debug
 * level and an expiry check. GBL_DebugLevel is a Java-side cache of the debug level. GetDebugLevel
 * and the constructor refresh it from the native side, while SetDebugLevel updates the cache first
 * and then pushes the value down. Calling any static member, or creating an instance, runs the
 * loading block first.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

// JNI definition file
// Provides The global JNI methods
//
public class PSC_JNI
{
   //******************************************************************************************
    // Global variables
    //******************************************************************************************

    public static int GBL_DebugLevel = 0;

    //******************************************************************************************
    /// Loading the full libraries we depend on
    //******************************************************************************************
    static
    {
        // Each load sits in its own try block that catches Throwable. A missing or unloadable
        // library, such as one that raises UnsatisfiedLinkError, only prints a stack trace, and
        // the remaining loads still run. Without the catch, the static initializer would fail and
        // leave the class unusable. A library that failed here shows up later as an
        // UnsatisfiedLinkError when a native method that needs it is called.
        try {
                System.loadLibrary( "UTF8FS" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
             System.loadLibrary( "CDL" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
                System.loadLibrary( "boost_nowide" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
                System.loadLibrary( "RDB" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
            // Each of the following loads follows the same pattern: a failure is printed and
            // loading carries on with the next name.
            System.loadLibrary( "REUSE" );
    } catch ( Throwable t ) 
    {
        t.printStackTrace();
    }
        
        try {
                System.loadLibrary( "boost_filesystem" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
             System.loadLibrary( "ExtraBoostFileSystem" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
                System.loadLibrary( "XercesC" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }                                               

        // Load the library
        try {
                System.loadLibrary( "CCurve" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }

        // Three names are tried in turn: zlibd1, then zlib1 if that fails, then zlib. Only the
        // failure of the last attempt is printed, so a successful fallback leaves no trace in the
        // output.
        try {
                System.loadLibrary( "zlibd1" );
        } catch ( Throwable t ) 
        {
            // Can't load the debug version, try to load the release version
            try {
                    System.loadLibrary( "zlib1" );
            }  catch ( Throwable t2 ) 
            {
                try {
                        System.loadLibrary( "zlib" );
                } catch ( Throwable t3 ) 
                {
                    t3.printStackTrace();
                }
            }
        }                
        
        try {
                System.loadLibrary( "boost_thread" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }

        try {
                System.loadLibrary( "KernelCMS" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
                System.loadLibrary( "AESLib" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
                System.loadLibrary( "CMSSupport" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
        
        try {
                System.loadLibrary( "ICC" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }                
        
        try {
                System.loadLibrary( "DGCCMS" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        try {
            System.loadLibrary( "Logging" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        try {
            System.loadLibrary( "icudt75" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        try {
            System.loadLibrary( "icuuc" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        
        try {
            System.loadLibrary( "icuin" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        
        try {
            System.loadLibrary( "WebSocketServerFramework" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }

        try {
            System.loadLibrary( "CMSCloudSupport" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        try {
              System.loadLibrary( "CMSInkLimit" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        } 
        
        try {
                System.loadLibrary( "CMS" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }         
        
        try {
                System.loadLibrary( "PressSyncCalcLib" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }         
        
        try {
            System.loadLibrary( "i1iO364" );
      } catch ( Throwable t ) 
      {
          t.printStackTrace();
      } 
      
      try {
          System.loadLibrary( "i1Pro364" );
   } catch ( Throwable t ) 
   {
       t.printStackTrace();
   }  
   
      try {
          System.loadLibrary( "i1iO64" );
   } catch ( Throwable t ) 
   {
       t.printStackTrace();
   }   
   
      try {
          System.loadLibrary( "i1Pro64" );
   } catch ( Throwable t ) 
   {
       t.printStackTrace();
   }       
   
 try {
          System.loadLibrary( "Speclib64" );
   } catch ( Throwable t ) 
   {
       t.printStackTrace();
   }  
   
   try {
       System.loadLibrary( "CMSMeasure" );
} catch ( Throwable t ) 
{
    t.printStackTrace();
}  

   try {
          System.loadLibrary( "ErrorLog" );
  } catch ( Throwable t ) 
  {
      t.printStackTrace();
  }        
         
      // This library is loaded last, after every other load has been attempted, whatever their
      // outcome.
      try {
            System.loadLibrary( "presssynccalc_jni" );
        } catch ( Throwable t ) 
        {
            t.printStackTrace();
        }
    } 
    //******************************************************************************************
    /// Native interface definitions
    //******************************************************************************************        

    // get the current debug level
        public static native int  GetDebugLevel_FromJNI();
        /**
         * Native setter paired with GetDebugLevel_FromJNI. Callers should go through SetDebugLevel
         * so that the Java cache stays in step with the native value.
         */
        public static native void SetDebugLevel_ToJNI( int NewDebugLevel );
        
        // Return 0 if version is not expired
        // Return 1 if it is expired
        public static native int isExpiredAlphaVersionJNI();
        // Return the date when it was expired
        public static native String getExpiredAlphaVersionDateJNI();
        
        /// Get current debug level for global library
        public static int GetDebugLevel()
        {
            // Get the current debug level from the global library
            GBL_DebugLevel = GetDebugLevel_FromJNI();

            // The native value overwrites the cache on every call. The cache therefore reflects
            // the last read or write made through this class, not changes the native side makes on
            // its own between calls.
            return GBL_DebugLevel;
        }
        
        /// Set new debug level to the global library
        public static void SetDebugLevel( int NewDebugLevel )
        {
            // Update our own cached variable
            GBL_DebugLevel = NewDebugLevel;

            // Set it to the global library
            SetDebugLevel_ToJNI( GBL_DebugLevel );
        }
        
        /**
         * Passes the native result through unchanged. Per the declaration comment, 0 means not
         * expired and 1 means expired, and no other value is checked here.
         */
        public static int isExpiredAlphaVersion()
        {
            return isExpiredAlphaVersionJNI();
        }
        
        /**
         * Returns the native date string as is, with no parsing or null check done here.
         */
        public static String getExpiredAlphaVersionDate()
        {
            return getExpiredAlphaVersionDateJNI();
        }

        /**
         * Beyond running the static loading block, construction has one side effect: the shared
         * GBL_DebugLevel cache is refreshed from the native library.
         */
        public PSC_JNI()
        {
            GBL_DebugLevel = GetDebugLevel_FromJNI();
        }      

}
