/*
 * Reports an exception twice: it logs it with its message, then shows an error dialog over the
 * given frame with a translated title and description.
 */
package com.ralletor.bg.core.server.products.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Frame;

public class PD_ExceptionHandler
{
   public static void handleException(Frame pFrame, Exception pException)
   {
      ProductLog.error(pException.getMessage(), pException);
      String iTitle = Loc.translate("Products.ExceptionHandler.Msg1");
      // The description joins two translated texts with one space between them.
      String iDescr = Loc.translate("Products.ExceptionHandler.Msg2") + " " +
                      Loc.translate("Products.ExceptionHandler.Msg3");

      Msg.exerr(pFrame, iTitle, iDescr, pException);
   }
}
