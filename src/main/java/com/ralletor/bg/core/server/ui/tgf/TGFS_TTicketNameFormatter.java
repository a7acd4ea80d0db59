package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

/**
 * Displays a ticket by its name only.
 */
public class TGFS_TTicketNameFormatter implements BG_IFormatter<TGFS_ITicketProxy>
  {
    public String getString(TGFS_ITicketProxy aObj)
      {
        return aObj.getName();
      }
  }
