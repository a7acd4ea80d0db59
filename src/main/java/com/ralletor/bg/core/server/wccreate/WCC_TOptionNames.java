/*
 * String keys under which WebCenter project creation options appear in a task's parameter tables;
 * WCC_TTask reads the site and the WebCenter name through these constants.
 */
package com.ralletor.bg.core.server.wccreate;

public final class WCC_TOptionNames {
   public final static String sWCCTask = "WCCTask";
   public final static String sWebCenterSite = "WCCSites";
   /**
    * Used when no site is given: the task looks this name up in the configuration to find the
    * site.
    */
   public final static String sWebCenterName = "WebCenterName";
   public final static String sProjectName = "projectname";
   public final static String sProjectTemplate = "projecttemplatename";
   public final static String sProjectCustomerCompany = "ProjectCustomerCompany";
   public final static String sProjectCustomerLocation = "ProjectCustomerLocation";
   public final static String sProjectDescription = "ProjectDescription"; 
   public final static String sProjectManager = "ProjectManager";
   public final static String sUserName = "UserName";
   public final static String sPassword = "Password";
   public final static String sPasswordSN = "Password SmartName";
   public final static String sProjectStatus = "projectstatus";
   public final static String sUseSmartPassword = "UseSmartPassword";
   public final static String sProjectID = "ProjectID";

   /** prevents instantiation */
   private WCC_TOptionNames() {
   
   }
}
