/*
 * Shows a final wizard page confirming that an activation or deactivation request file was
 * created, naming the file and telling the user to upload it from another computer and rerun the
 * wizard. The constructor builds the panel once, with fixed wording chosen by the activation flag.
 * The layout differs by platform: Mac gets a centred layout with a tick image and a sound, and
 * other platforms get a left-aligned layout with a closing hint. The file name is filled in by
 * onShow from the path user input each time the page appears.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.HyperlinkLabel;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Confirms that the request was created and directs the user to the activation website.
 */
public class RequestCreatedPage extends ActivationPage {

    private JLabel filename;
    /**
     * Created only on Mac, and onShow plays it only on Mac, so it is never used while null.
     */
    private Sound ting;

    private JPanel makePanel(boolean activation) {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        // A RELATIVE gridy with a fixed gridx of 0 stacks each added component in a new row below
        // the previous one.
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.setLayout(gridbag);

        // Mac text is centred; other platforms align it to the leading edge.
        int alignment = PlatformUtils.isMac ? SwingConstants.CENTER : SwingConstants.LEADING;

        if (PlatformUtils.isMac) {
            c.anchor = GridBagConstraints.CENTER;
            panel.add(Box.createVerticalStrut(10), c);
            ImageIcon ti = new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("green_tick.png")));
            panel.add(new JLabel(ti, alignment), c);
            panel.add(Box.createVerticalStrut(10), c);

            JLabel s = new JLabel(activation ? "<html><p align=\"center\">"
                                              + "Activation request created" + "</p></html>"
                    : "<html><p align=\"center\">Deactivation request created</p></html>",
                                  alignment);
            FontUtils.setWizardEndPageTitleFontMac(s);
            panel.add(s, c);
            panel.add(Box.createVerticalStrut(20), c);
        } else {
            c.anchor = GridBagConstraints.LINE_START;
            panel.add(new JLabel(
                                 activation ? "<html>You have successfully created an activation request:</html>"
                                         : "<html>You have successfully created a deactivation request:</html>"),
                      c);
            panel.add(Box.createVerticalStrut(10), c);
        }

        // Left empty here; onShow sets the file name.
        this.filename = new JLabel("", alignment);
        FontUtils.setFontBold(this.filename);
        panel.add(this.filename, c);
        panel.add(Box.createVerticalStrut(10), c);

        String htmlTxt;
        final String url = "http://www.vendor.example";
        // Both variants carry the same text, and the Mac one adds centring through the paragraph
        // align attribute.
        if (PlatformUtils.isMac) {
            htmlTxt = "<html><p align=\"center\">Please upload this document to the ExampleVendor activation website ("
                      + "<a href=\"" + url + "\">" + "www.vendor.example/activation" + "</a>"
                      + ") via another computer that has a working internet connection.</p></html>";
        } else {
            htmlTxt = "<html>Please upload this document to the ExampleVendor activation website ("
                      + "<a href=\"" + url + "\">" + "www.vendor.example/activation" + "</a>"
                      + ") via another computer that has a working internet connection.</html>";
        }
        HyperlinkLabel p1 = new HyperlinkLabel(htmlTxt);

        // The Mac wording names the Assistant and other platforms name the Wizard, each for the
        // matching activation or deactivation mode.
        JLabel pLabel = new JLabel("", alignment);
        if (PlatformUtils.isMac) {
            pLabel.setText(activation ? "<html><p align=\"center\">You will receive an activation "
                                        + "confirmation. When you have recieved this confirmation,"
                                        + " start the \u201cActivation Assistant\u201d again to"
                                        + " finalize the activation.</p></html>" : "<html><p "
                    + "align=\"center\">You will receive a deactivation confirmation. When you have"
                    + " recieved this confirmation, start the \u201cDeactivation Assistant\u201d"
                    + " again to finalize the deactivation.</p></html>");
        } else {
            pLabel.setText(activation ? "<html>You will receive an activation confirmation. When"
                    + " you have recieved this confirmation, start the \u201cActivation Wizard\u201d"
                    + " again to finalize the activation.</html>" : "<html>You will receive a "
                    + "deactivation confirmation. When you have recieved this confirmation, start "
                    + "the \u201cDeactivation Wizard\u201d again to finalize the deactivation.</html>");
        }
        FontUtils.reduceFontMac(p1);
        FontUtils.reduceFontMac(pLabel);
        panel.add(p1, c);
        panel.add(Box.createVerticalStrut(10), c);
        panel.add(pLabel, c);

        // Glue takes up the remaining vertical space
        c.weighty = 1;
        panel.add(Box.createVerticalGlue(), c);
        // Outside Mac a final hint row sits below the glue, so it stays at the bottom edge; its
        // weighty is reset to 0 so that only the glue stretches.
        if (!PlatformUtils.isMac) {
            JLabel fLabel = new JLabel("<html>To close this wizard, click \u2018Finish\u2019.</html>",
                                       alignment);
            c.weighty = 0;
            panel.add(fLabel, c);
        }

        return panel;
    }

    public RequestCreatedPage(boolean activation) {
        // makePanel must run first because it creates the filename label that onShow writes to.
        setPanel(makePanel(activation));
        setExplanation("");
        setTitle(activation ? "Activation request created" : "Deactivation request created");

        if (PlatformUtils.isMac) {
            ting = new Sound("/System/Library/Sounds/Glass.aiff");
        }
    }

    @Override
    public void onShow() {
        // Read on each show rather than at construction; the cast throws ClassCastException if the
        // stored value is not a String.
        String path = (String) getUserInput("path");
        filename.setText(HTML.wrap(path, PlatformUtils.isMac));
        if (PlatformUtils.isMac) {
            ting.play();
        }
    }
}
