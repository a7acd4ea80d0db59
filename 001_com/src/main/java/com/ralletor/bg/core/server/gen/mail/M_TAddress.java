/*
 * Formats a mail address with an optional display label encoded as UTF-8, and returns the bare
 * address if the charset is rejected.
 */
package com.ralletor.bg.core.server.gen.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

public class M_TAddress
{
   public static String Create(final String pMailAddress, final String pLabel)
   {
      try
      {
         final InternetAddress ia = new InternetAddress(pMailAddress, pLabel, "UTF-8");
         return ia.toString();
      }
      catch (UnsupportedEncodingException ex)
      {

      }
      return pMailAddress;
   }
}
