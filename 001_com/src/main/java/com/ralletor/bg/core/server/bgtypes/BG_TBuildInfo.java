/*
 * Gives fixed build identification strings through static accessors, and main prints them on one
 * line.
 */
package com.ralletor.bg.core.server.bgtypes;

public abstract class BG_TBuildInfo
{


   // public stuff ...

   public static  String GetMajorVersion()   { return "16.1.1";                }
   public static  String GetBuildNumber()    { return "1125";                  }
   public static  String GetReleaseStage()   { return "";                      }
   public static  String GetProductTreeName(){ return "BG_PROG_FASTSERVER_V161"; }
   public static  String GetDate()           { return "Mar  8 2019";             }

   public static  String GetTime()           { return "22:45:23";              }
   
  
   // private stuff ...


   private BG_TBuildInfo() { }                               // "ctor"


   // public stuff ...

   public static void main(String[] pArgs)
   {
    // Release stage is appended to the tree name with no space, so an empty stage leaves the tree
    // name alone.
    String lVersionString = GetBuildNumber() + " " + GetProductTreeName() + GetReleaseStage() + " " + GetDate() + " " + GetMajorVersion();
    System.out.println(lVersionString);
   }
}
