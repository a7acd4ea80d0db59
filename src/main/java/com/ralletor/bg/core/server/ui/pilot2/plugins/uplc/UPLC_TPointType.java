/*
 * Kinds of access point offered by the type selection dialog, each shown there with an icon and a
 * label.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

public enum UPLC_TPointType
{
    FTP,
    SFTP,
    MAIL,
    GOOGLE_MAIL,
    OFFICE_MAIL,
    DATABASE,
    FOLDER,
    WEB_SERVICE,
    GOOGLE_DRIVE,
    ONEDRIVE,
    BOX,
    AMAZON_S3,
    SAP,
    ESKO_CLOUD,
    AGENT_FOLDER,
    SCHEDULED;
}
