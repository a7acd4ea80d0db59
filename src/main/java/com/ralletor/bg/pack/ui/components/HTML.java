package com.ralletor.bg.pack.ui.components;

/** HTML formatting utility class. */
public class HTML {
  /**
   * s must not be null. Runs of spaces alternate ' ' and "&nbsp;" so HTML cannot collapse them:
   * three spaces become " &nbsp; ".
   */
  static public String escape(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    boolean lastspace = false;
    
    for (int i = 0, n = s.length(); i < n; ++i) {
      char c = s.charAt(i);
      
      if (c == ' ') {
        if (lastspace) {
          lastspace = false;
          sb.append("&nbsp;");
        } else {
          lastspace = true;
          sb.append(' ');
        }
      } else {
        lastspace = false;
        
        if (c == '\"')
          sb.append("&quot;");
        else if (c == '&')
          sb.append("&amp;");
        else if (c == '<')
          sb.append("&lt;");
        else if (c == '>')
          sb.append("&gt;");
        else if (c == '\n')
          sb.append("<br/>");
        else if (c == '/')
          sb.append("&#47;");
        else {
          // Characters at 160 and above become numeric references, e.g. 'é' (233) becomes
          // "&#233;".
          int ci = 0xffff & c;
          
          if (ci < 160)
            sb.append(c);
          else {
            sb.append("&#");
            sb.append(new Integer(ci).toString());
            sb.append(';');
          }
        }
      }
    }
    
    return sb.toString();
  }
  
  /** Prepares a string for display as HTML by escaping it and
    * enclosing it in html tags. */
  static public String wrap(String s) {
    return "<html>" + escape(s) + "</html>";
  }
  
  static public String wrap(String s, boolean center) {
    if (center)
      return "<html><p align=\"center\">" + escape(s) + "</p></html>";
    
    return wrap(s);
  }
}
