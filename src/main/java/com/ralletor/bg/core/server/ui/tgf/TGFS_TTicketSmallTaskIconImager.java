/*
 * Provides, for each ticket, its task's small icon, and offers one fixed blank 20×20 ARGB image,
 * shared by every instance, as the prototype icon.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TGFS_TTicketSmallTaskIconImager implements BG_IIconProvider<TGFS_ITicketProxy> {
   private static final ImageIcon mPrototypeImage = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));

   public Icon getIcon(TGFS_ITicketProxy ticket) {
      return (ticket.getTask()).getSmallIcon();
   }

   public Icon getPrototypeIcon() {
      return mPrototypeImage;
   }
}
