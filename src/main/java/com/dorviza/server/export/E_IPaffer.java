package com.dorviza.server.export;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Packs a file for the ticket export (JNotify's NTF_TPaffer runs the packer program).
 */
public interface E_IPaffer
{
   /**
    * Packs aSrc into aDst.
    * @return null when done, else the error the packer reported
    */
   String Paf(BG_TURL aSrc, BG_TURL aDst) throws Exception;
}
