package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * All tickets share these static icon instances.
 */
public class TGFS_TTicketIconImager implements BG_IIconProvider<TGFS_ITicketProxy>
  {
    private static final ImageIcon mPrototypeImage = new BG_TImageIcon("f_ticket_global");
    private static final ImageIcon mGlobalTicketIcon = new BG_TImageIcon("f_ticket_global");
    private static final ImageIcon mGlobalLockedTicketIcon = new BG_TImageIcon("f_ticket_global_locked");
    private static final ImageIcon mJobTicketIcon = new BG_TImageIcon("f_jtick");

    public Icon getIcon(TGFS_ITicketProxy aTicket)
      {
        ImageIcon img = mJobTicketIcon;
        // Non-global tickets always get the job icon. Global tickets that are default or locked
        // both get the locked icon.
        if (aTicket.isGlobal())
          img =  aTicket.isDefault() || aTicket.isLocked() ? mGlobalLockedTicketIcon : mGlobalTicketIcon;
        return img;
      }

    public Icon getPrototypeIcon()
      {
        return mPrototypeImage;
      }
  }
