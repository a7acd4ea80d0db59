/*
 * Provides an editor panel for a script smart name. An options model keeps an enabled flag and a
 * text value for two entries, "engine" and "script". These are packed into one P1 string as
 * entries of the form flag, name, "=", value, each followed by a separator, and unpacked from it
 * again. The script is edited in a monospaced template text field with a JavaScript colorizer, a
 * line-number row header and a find shortcut. Each model change fires a "definition" property
 * change. setDefinition detaches that listener while loading so that loading itself does not fire.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextComponentFindDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFieldDocument;
import com.ralletor.bg.core.server.ui.general.xml.BG_TJavaScriptColorizer;
import com.ralletor.bg.core.server.ui.general.xml.BG_TTextColorizer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PL_TSNScriptPanel extends PL_TSNPanel
    {
    /**
     * Prefix of the model option keys; the suffixes "_val" and "_enb" give each entry's text and
     * flag keys.
     */
    private static final String sSSNScriptPrfx = "SSN_Script";
    /**
     * Separator written after every entry of the packed P1 string.
     */
    private static final String iSSNSep = "&@&";
    private static final String sSSNScriptMeth = "ScopeSNScript";

    private PL_TSNOptionsModel iModel;
    private OptionChangeHandler iOptionChangeHandler = new OptionChangeHandler ();
    private TGC_TTemplateText iScript;
    private BG_TJavaScriptColorizer iScriptColorizer;
    private Hashtable<String,Object> iFormattingOptions;

    
    
    
    
    public PL_TSNScriptPanel ()
        {
        super ();

        iModel = new PL_TSNOptionsModel();
        iModel.setOption ("Cached",false);
        
        // The model gets the default engine and script before the text component is built, so the
        // field bound to the script value key opens showing the default script.
        setScriptSNMethod();
        setScriptSNValue (null);
        
        iScript = new TGC_TTemplateText
            (
            false,
            iModel,
            getScriptSNTTOption ("script")
            );
        iScript.setAllowHiddenSmartNames(true);
        iScript.AllowURLAlways ();

        // An empty illegal character set means the script field rejects no characters.
        char[] lIllegal = new char[0];
        iScript.setIllegalCharacterSet (lIllegal);

        TGC_TTemplateTextField lTextField = iScript.getSNField();
        lTextField.setFont (new Font(BG_TSwingUtilities.getMonospacedFontName(),Font.PLAIN,lTextField.getFont().getSize()));
        lTextField.setLineWrap (false);
        lTextField.setTabWidth (4);
        lTextField.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        iScriptColorizer = new BG_TJavaScriptColorizer (lTextField);
        // The colorizer is given the smart-name spans of the document as parts it must not modify.
        iScriptColorizer.setUnmodifiable (new TemplateTextFieldUnmodifieable (lTextField));
        lTextField.getDocument ().addDocumentListener (iScriptColorizer);
        
        TGC_TTemplateTextFieldContainer lTTFContainer = new TGC_TTemplateTextFieldContainer (lTextField);

        // The corner panel copies the line numbers' background and border so the lower left corner
        // matches the row header.
        LineNumbers lNumbers = new LineNumbers ();
        JPanel lCorner = new JPanel ();
        lCorner.setBackground (lNumbers.getBackground());
        lCorner.setBorder (lNumbers.getBorder ());
        lTextField.getScrollPane ().setRowHeaderView (lNumbers);
        lTextField.getScrollPane ().setCorner (ScrollPaneConstants.LOWER_LEFT_CORNER,lCorner);
        
        // ui layout
        
        setLayout (new BorderLayout ());
        add (lTTFContainer,BorderLayout.CENTER);

        update ();
        
        // The listener is added after the initial update so that construction fires no definition
        // change.
        iModel.addOptionChangeListener (iOptionChangeHandler);

        // The menu shortcut key plus F opens the find action on the script field while the panel's
        // window has focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put (KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"find");
        getActionMap().put ("find",BG_TTextComponentFindDialog.getFindAction (iScript.getSNField()));
        }

    

    
    public void setTemplate (T_TName aNeededForSmartNames)
        {
        iScript.setTemplate (aNeededForSmartNames);
        }
    
    
    public void setSmartNameEditor (SN_ISmartNameEditor aNeededForSmartNames)
        {
        iScript.getSNField ().setSmartNameEditor (aNeededForSmartNames);
        }
    
    
    @SuppressWarnings("unchecked")
	public void setDefinition (Map<String,Object> aDefinition)
        {
        iModel.removeOptionChangeListener (iOptionChangeHandler);
        iFormattingOptions = (Hashtable<String,Object>) aDefinition.get("FormattingOptions");
        if (aDefinition.containsKey ("Server") && aDefinition.containsKey ("Method"))
            {
            String lServer = (String) aDefinition.get("Server");
            String lMethod = (String) aDefinition.get("Method");
            if (lServer.equals("ElemServer") && lMethod.equals(sSSNScriptMeth))
                {
                setScriptSNMethod();
                setScriptSNValue ((String) aDefinition.get("P1"));
                }
            }
        if (aDefinition.containsKey("Cached"))
            iModel.setOption("Cached",aDefinition.get("Cached"));
        else
            iModel.setOption("Cached",false);
        
        update ();
        iModel.addOptionChangeListener (iOptionChangeHandler);
        }
    
    
    /**
     * P1 holds the packed engine and script entries. FormattingOptions from the last setDefinition
     * is passed back unchanged and only when one was given.
     */
    public Hashtable<String,Object> getDefinition (boolean aDebug)
        {
        Hashtable<String,Object> lResult = new Hashtable ();
        lResult.put ("Type","Name");
        lResult.put ("Host","<masterserver/>");
        lResult.put ("Server","ElemServer");
        lResult.put ("Method",getScriptSNMethod());
        lResult.put ("P1",getScriptSNValue(aDebug));
        lResult.put ("Cached",iModel.getOption("Cached"));
        if (iFormattingOptions != null)
            lResult.put ("FormattingOptions", iFormattingOptions);
        
        return lResult;
        }
    
    
    
    
    
    
    private void update ()
        {
        iScript.update ();
        }

    
    private void setScriptSNMethod ()
        {
        iModel.setOption (sSSNScriptMeth,sSSNScriptMeth);
        }
    
    
    /**
     * Example: "1engine=JavaScript" has '=' at index 7, so the flag is '1' (true), the name is
     * "engine" and the value is "JavaScript". Any flag character other than '0' counts as enabled.
     * Entries with '=' at index 0 or as the last character, so an empty value, are skipped and
     * keep the model's previous value. split drops the empty text after the final separator.
     */
    private void setScriptSNValue (String aValue)
        {
        if (null == aValue) aValue = getDefaultScriptSNValue ();
        
        String[] lSNs = aValue.split (iSSNSep);
        for (int i=0;i<lSNs.length;i++)
            {
            String lSN = lSNs[i];
            int lIdx = lSN.indexOf ('=');
            if (0 < lIdx && lIdx < lSN.length()-1)
                {
                char lEnabled = lSN.charAt (0);
                String lName = lSN.substring (1,lIdx);
                String lValue = lSN.substring (lIdx+1);
                iModel.setOption (getScriptSNCBOption (lName),lEnabled =='0'? false : true);
                iModel.setOption (getScriptSNTTOption (lName),lValue);
                }
            }
        }
    
    
    /**
     * Always writes engine then script, in that order. A missing flag is written as "0" and
     * missing text as an empty value. With aDebug an extra enabled "debug=1" entry is appended. An
     * empty script written here as "1script=" is skipped when read back by setScriptSNValue.
     */
    private String getScriptSNValue (boolean aDebug)
        {
        StringBuffer lResult = new StringBuffer (250);
        String[] aName = new String[] {"engine","script"};
        for (int i=0;i<aName.length;i++)
            {
            Boolean lEnabled = (Boolean) iModel.getOption (getScriptSNCBOption (aName[i]));
            if (null == lEnabled) lEnabled = false;
            String lAction = (String) iModel.getOption (getScriptSNTTOption (aName[i]));
            if (null == lAction) lAction = "";
            lResult.append (lEnabled ? "1" : "0");
            lResult.append (aName[i]);
            lResult.append ("=");
            lResult.append (lAction);
            lResult.append (iSSNSep);
            }
        
        if (aDebug)
            {
            lResult.append ("1debug=1");
            lResult.append (iSSNSep);
            }
        
        return lResult.toString ();
        }
    
    
    private String getScriptSNMethod ()
        {
        return sSSNScriptMeth;
        }
    
    
    /**
     * Example: "script" gives the key "SSN_Scriptscript_val".
     */
    private String getScriptSNTTOption (String aName)
        {
        return sSSNScriptPrfx + aName + "_val";
        }
    
    
    /**
     * Example: "engine" gives the key "SSN_Scriptengine_enb".
     */
    private String getScriptSNCBOption (String aName)
        {
        return sSSNScriptPrfx + aName + "_enb";
        }
    
    
    /**
     * Both entries are enabled: the engine is JavaScript, and the script defines f returning
     * "hello" and then calls it.
     */
    private String getDefaultScriptSNValue ()
        {
        StringBuffer lResult = new StringBuffer (80);
        lResult.append ("1");
        lResult.append ("engine");
        lResult.append ("=");
        lResult.append ("JavaScript");
        lResult.append (iSSNSep);
        lResult.append ("1");
        lResult.append ("script");
        lResult.append ("=");
        lResult.append ("function f ()\n");
        lResult.append ("  {\n");
        lResult.append ("  return \"hello\";\n");
        lResult.append ("  }\n");
        lResult.append ("\n");
        lResult.append ("f ();");
        lResult.append (iSSNSep);
        return lResult.toString ();
        }
    
    
    
    
    
    // inner class OptionChangeHandler
    
    private class OptionChangeHandler implements TGF_IOptionChangeListener
        {
        /**
         * The old value is null, so the property change is delivered even when the new definition
         * equals the previous one.
         */
        public void optionChange (TGF_TOptionChangeEvent aEvent)
            {
            // changed options come from the sn field
            firePropertyChange ("definition",null,getDefinition());
            }
        }
    
    
    private class TemplateTextFieldUnmodifieable implements BG_TTextColorizer.Unmodifiable
        {
        private TGC_TTemplateTextField mTemplateTextField;
        
        public TemplateTextFieldUnmodifieable (TGC_TTemplateTextField aTemplateTextField)
            {
            mTemplateTextField = aTemplateTextField;
            }

        /**
         * Reports the offset and length of each smart name currently in the field's document.
         */
        public Collection<int[]> getUnmodifiableParts ()
            {
            SN_TTextFieldDocument lDoc = (SN_TTextFieldDocument) mTemplateTextField.getDocument();
            return lDoc.getSmartNameOffsetsAndLengths ();
            }
        }
    
    /**
     * Row header that paints line numbers aligned to the script field's lines, with a fixed width
     * and a very tall preferred height so it spans the whole view.
     */
    private class LineNumbers extends JPanel
        {
        private int mWidth = -1;
        
        public LineNumbers ()
            {
            setBackground (new Color(249,249,249));
            setBorder (new CompoundBorder (new MatteBorder(0,0,0,1,new Color(235,235,235)),new EmptyBorder(0,1,0,2)));
            }
        
        public Dimension getPreferredSize()
            {
            int lWidth = getPreferredWidth ();
            return new Dimension (lWidth,Integer.MAX_VALUE/2);
            }
        
        public Dimension getMaximumSize()
            {
            int lWidth = getPreferredWidth ();
            return new Dimension (lWidth,Integer.MAX_VALUE/2);
            }
        
        protected void paintComponent (Graphics aGraphics)
            {
            super.paintComponent (aGraphics);
            
            TGC_TTemplateTextField lField = iScript.getSNField ();
            Map lHints = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (lHints != null)
                ((Graphics2D)aGraphics).addRenderingHints (lHints);
            
            aGraphics.setFont (lField.getFont());
            Insets lInsets = getInsets ();

            FontMetrics lMetrics = lField.getFontMetrics (lField.getFont());
            // Each number advances by the field's own line spacing plus the font height, so it
            // lines up with the text rows.
            int lLineHeight = lField.getLineSpacing() + lMetrics.getHeight();

            int lAscent = 0;
            int lX = lInsets.left;
            int lY = lAscent;
            Insets lTFInsets = lField.getInsets ();
            // The y position starts shifted up by the text field's top inset.
            lY -= lTFInsets.top;
            aGraphics.setColor (Color.GRAY);

            int lLine = 0;
            Rectangle lClip = aGraphics.getClipBounds ();
            int lD0 = (int)((lClip.getMinY () - lY) / lLineHeight);
            int lD1 = (int)(lClip.getMaxY () + lLineHeight);
            if (lD0 > 0)
                {
                lLine += lD0;
                lY += lD0 * lLineHeight;
                }
            for (;lY<lD1;lY+= lLineHeight)
                {
                // Numbers start at 0 and are left-padded with spaces to four characters, so 7 is
                // drawn as "   7".
                String lLH = String.valueOf (lLine);
                while (lLH.length () < 4) lLH = " " + lLH;
                aGraphics.drawString (lLH,lX,lY);
                ++lLine;
                }
            }
        
        /**
         * Computed on the first call and cached in mWidth: four widths of '0' in the field's font,
         * plus this panel's left and right insets.
         */
        private int getPreferredWidth ()
            {
            if (mWidth == -1)
                {
                TGC_TTemplateTextField lField = iScript.getSNField ();
                FontMetrics lMetrics = lField.getFontMetrics(lField.getFont ());
                int lWidth = 4 * lMetrics.charWidth ('0');
                Insets lInsets = getInsets ();
                lWidth += lInsets.left + lInsets.right;
                mWidth = lWidth;
                }
            return mWidth;
            }
        }
    }
