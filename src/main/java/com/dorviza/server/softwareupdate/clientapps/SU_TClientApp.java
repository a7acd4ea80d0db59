/*
 * Client applications; SU_TUpdateChecker lowercases a constant's name to form its servlet action
 * suffix.
 */
package com.dorviza.server.softwareupdate.clientapps;

public enum SU_TClientApp {
   PILOT,
   SHUTTLE
}
