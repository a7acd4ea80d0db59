/*
 * Reports fixed build identity strings through static getters, and main prints them on one line
 * separated by spaces.
 */
package com.ralletor.bg.core.server.bgtypes;

/*******************************************************************************
 *
 *  BG build version class
 *
 ******************************************************************************/


public abstract class BG_TBuildInfo
  {
  /**
   * Together with the abstract modifier, the private constructor keeps the class from being
   * instantiated.
   */
  private BG_TBuildInfo() {}

  public static String GetMajorVersion() { return ""+26+".0"; }
  public static String GetVersionLabel() { return  26 + ".03"; }
  public static String GetBuildNumber() { return "144"; }
  public static String GetReleaseStage() { return ""; }
  public static String GetProductTreeName() { return "BG_PROG_FASTSERVER_V260"; }
  public static String GetDate() { return "Apr  7 2026"; }
  public static String GetTime() { return "18:52:27"; }

  public static void main(String args[])
    {
    // The release stage is appended to the product tree name with no separator, so an empty stage
    // leaves the name unchanged.
    String id = GetBuildNumber() + " " + GetProductTreeName() + GetReleaseStage()
        + " " + GetDate() + " " + GetMajorVersion();

    System.out.println(id);
    }
  }
