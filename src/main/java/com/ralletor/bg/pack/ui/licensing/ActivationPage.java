package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.PlatformUtils;
import com.ralletor.bg.pack.ui.wizard.WizardPage;

import java.awt.Image;
import java.awt.Toolkit;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base for the licensing wizard pages. It holds the page panel, title and explanation, and
 * resolves text from one shared bundle with activation/deactivation and platform fallbacks.
 */
public abstract class ActivationPage extends WizardPage
{

  private JPanel panel;
  private String title = null;
  private String explanation = null;
  private boolean translationsForActivation = true;
  private static final String bundleName = "dat.localization.licensing";
  /**
   * Static and shared by all pages. setLocale replaces it for later translate calls only, and text
   * already set on a page keeps its old language.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle(bundleName, Locale.getDefault());

  private Image loadImage(String filename)
  {
      // getClass() is the runtime subclass, so the image is looked up relative to that subclass's
      // package.
      return Toolkit.getDefaultToolkit().getImage(getClass().getResource(filename));
  }

  private void init()
  {
      // The icon uses the Windows file name on every platform. Only the side image varies.
      Image iconImage = loadImage("icon_image_windows.png");
      Image sideImage = loadImage(PlatformUtils.isMac ? "side_image_mac.png" : "side_image_windows.png");

      setSideImage(sideImage);
      setIconImage(iconImage);
  }

  public ActivationPage()
  {
      init();
  }

  public ActivationPage(JPanel panel)
  {
      init();
      this.panel = panel;
  }

  public void setPanel(JPanel panel)
  {
      this.panel = panel;
  }

  @Override
  public JPanel getPanel()
  {
      return panel;
  }

  public void setExplanation(String explanation)
  {
      this.explanation = explanation;
  }

  public void setTitle(String title)
  {
      this.title = title;
  }

  @Override
  public String getExplanation()
  {
      // Only null falls back to the default text. An empty explanation, as set on non-Mac start
      // pages, is returned as is.
      String defaultName = translate("wizard.lowercase");

      if (explanation == null)
      {
          return translate("page.explanation.default", defaultName);
      }
      else
      {
          return explanation;
      }
  }

  @Override
  public String getTitle()
  {
      String defaultName = translate("wizard.titlecase");

      if (title == null)
      {
          return translate("page.title.default", defaultName);
      }
      else
      {
          return title;
      }
  }

  public static void setLocale(Locale locale)
  {
      messages = ResourceBundle.getBundle(bundleName, locale);
  }

  /** @return translation or <tt>null</tt> if <code>key</code> was not found. */
  private static String tryTranslate(String key)
  {
      String result = null;

      try
      {
          // A missing key throws MissingResourceException. Any failure counts as not found.
          result = messages.getString(key);
      }
      catch (Throwable e) 
      {
          // Ignore
      }
      
      return result;
  }

  /** Sets the current translations to be those for the Activation wizard. */
  protected void translateForActivation()
  {
      translationsForActivation = true;
  }

  /** Sets the current translations to be those for the Deactivation wizard. */
  protected void translateForDeactivation()
  {
      translationsForActivation = false;
  }

  /** 
   * Finds the translation of from <code>key</code>, using whether we are for Activation or Deactivation and the current platform.
   * <p>
   * See {@link #translate(String, Object)}.
   */
  protected String translate(String key)
  {
      // Unprefixed keys win over prefixed ones. For deactivation on Windows, "title" tries title,
      // title-windows, deactivation.title, deactivation.title-windows.
      String result;
      String platformSuffix = PlatformUtils.isMac ? "-mac" : "-windows";
      String wizardPrefix = translationsForActivation ? "activation." : "deactivation.";

      result = tryTranslate(key);

      if (result == null)
      {
          result = tryTranslate(key +  platformSuffix);
      }
      
      if (result == null)
      {
          result = tryTranslate(wizardPrefix + key);
      }

      if (result == null)
      {
          result = tryTranslate(wizardPrefix + key + platformSuffix);
      }
      
      if (result == null)
      {
          // When nothing is found, the key itself is shown instead of failing.
          result = key;
      }

      return result;
  }

  /** See {@link #translate(String, Object[])}. */
  protected String translate(String key, Object arg)
  {
      // A null arg still becomes a one-element array, so formatting runs. This is not the no-args
      // path.
      return translate(key, new Object[]{ arg });
  }

  /**
   * Finds the translation of from a suitable key.
   *
   * For example, Here are the possible keys that might be tried, in order, to find the translation of "title" for
   * Activation on a Mac.
   *
   * <ol><li>title
   * </li><li>title-mac
   * </li><li>activation.title
   * </li><li>activation.title-mac
   * </li></ol>
   *
   * <code>MessageFormat.format</code> is applied to the resulting translation, and <code>args</code> is passed as the
   * arguments to the format.  If <code>args</code> is <tt>null</tt>, translation is done as if by <code>translate(key)
   * </code>.
   */
  protected String translate(String key, Object[] args)
  {
      // Without args no MessageFormat pass is made. With args, MessageFormat quoting applies, so a
      // literal apostrophe must be written as two.
      if (args == null) return translate(key);

      String result = translate(key);
      String formatted;

      try
      {
          formatted = MessageFormat.format(result, args);
      }
      catch (Throwable e)
      {
          // A malformed pattern yields the raw translation rather than an exception.
          formatted = result;
          e.printStackTrace();
      }

      return formatted;
  }
}
