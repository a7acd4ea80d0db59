package com.ralletor.bg.pack.ui.wizard;

import com.ralletor.bg.pack.ui.components.HTML;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/** Reproduces a Windows Setup Wizard like look and feel. */
final class WindowsWizardStrategy implements WizardStrategy {
   private Component parent;
   private SimpleButtonProxy nextButtonProxy;
   private SimpleButtonProxy backButtonProxy;
   private SimpleButtonProxy finishButtonProxy;
   private CancelButtonProxy cancelButtonProxy;
   private ResourceBundle messages;

   /**
    * Constructor.
    * @param parent component used to create the cropped images
    * @param messages localized button texts
    */
   public WindowsWizardStrategy(Component parent, ResourceBundle messages) {
      this.parent = parent;
      this.messages = messages;
   }

   /**
    * Get our preferred size for this dialog.
    * @return desired size
    */
   public Dimension getWindowSize() {
      Toolkit tk = Toolkit.getDefaultToolkit();
      // Only the Windows toolkit has these desktop properties; elsewhere they count as 0.
      Object caption = tk.getDesktopProperty("win.frame.captionHeight");
      Object border = tk.getDesktopProperty("win.frame.sizingBorderWidth");
      int caption_height_pixels = caption instanceof Integer ? (Integer) caption : 0;
      int border_size_pixels = border instanceof Integer ? (Integer) border : 0;
      // The content area is 500x369 plus the frame. For example, with a 23 px caption and 4 px
      // borders this gives 508 x 400.
      return new Dimension(500+2*border_size_pixels, 369 + caption_height_pixels + 2*border_size_pixels);
   }

   /** Left sidebar image. */
   private ImageIcon sideImage = null;
   /** Top right icon image. */
   private ImageIcon iconImage = null;

   /**
    * Create a panel representing the given wizard page.
    * @param page description of the desired page
    * @return wizard page panel
    */
   public JPanel createPanel(WizardPage page) {
      // set images
      setSideImage(page.getSideImage());
      // Both images must be stored before the panel is built, because createEndPanel and
      // createMiddlePanel read these fields rather than the page.
      setIconImage(page.getIconImage());

      // create panel
      boolean isEndPanel = page.getBackwardTransition() == null || page.getForwardTransition() == null;
      // A first or last page is one that lacks a transition on either side. A page with neither
      // transition also counts as an end page.
      JPanel result = isEndPanel ? createEndPanel(page) : createMiddlePanel(page);

      // set button state
      showAndEnableAppropriateButtons(page);

      return result;
   }

   //*** Standard Button Panel *********************************************

   /**
    * Action class that forwards all actions to a button.
    */
   private class ClickButtonAction extends AbstractAction {
      /** Button to click when the action is performed. */
      private JButton button;

      /** Standard Constructor. */
      public ClickButtonAction(JButton button) {this.button = button;}

      /** Simulate a button click. */
      public void actionPerformed(ActionEvent e) {button.doClick();}
   }

   /** Register the given key stroke on a component. */
   private void setButtonShortcut(JButton button, String key_strokes, String name) {
      button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key_strokes), name);
      button.getActionMap().put(name, new ClickButtonAction(button));
   }

   /**
    * Construct the buttons at the bottom of the wizard GUI to work with
    * the given set of listeners.
    *
    * @param backButton Listener to fire when the back button is clicked.
    * @param nextButton Listener to fire when the next button is clicked.
    * @param finishButton Listener to fire when the finish button is clicked.
    * @param cancelButton Listener to fire when the cancel button is clicked.
    */
   public JPanel createButtonPanel(ActionListener backButton, ActionListener nextButton, ActionListener finishButton, ActionListener cancelButton) {
      // [[ construct Next button
      JButton next = new JButton(messages.getString("wizard.buttons.next-windows") + " " + '\u203a');
      next.setActionCommand("Next");
      next.addActionListener(nextButton);
      setButtonMinSize(next);
      // These proxy fields stay null until this method runs. Before then getDefaultButton throws
      // and showAndEnableAppropriateButtons does nothing.
      this.nextButtonProxy = new SimpleButtonProxy(next);

      // [[ construct Back button
      JButton back = new JButton('\u2039' + " " + messages.getString("wizard.buttons.previous-windows"));
      back.setActionCommand("Back");
      back.addActionListener(backButton);
      setButtonMinSize(back);
      this.backButtonProxy = new SimpleButtonProxy(back);

      // [[ construct Finish button
      JButton finish = new JButton(messages.getString("wizard.buttons.finish-windows"));
      finish.setActionCommand("Finish");
      finish.addActionListener(finishButton);
      setButtonMinSize(finish);
      this.finishButtonProxy = new SimpleButtonProxy(finish);

      // [[ construct Cancel button
      JButton cancel = new JButton(messages.getString("wizard.buttons.cancel-windows"));
      cancel.setActionCommand("Cancel");
      cancel.addActionListener(cancelButton);
      setButtonMinSize(cancel);
      this.cancelButtonProxy = new CancelButtonProxy(cancel);

      // [[ construct button Panel
      JPanel panel = new JPanel();
      // Leading glue pushes the buttons to the right edge.
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.add(Box.createHorizontalGlue());
      // The zero-width rigid area fixes the row height at 47 px, whatever the button heights.
      panel.add(Box.createRigidArea(new Dimension(0,47)));
      panel.add(back);
      panel.add(next);
      // Next and Finish share one slot. Only one is visible at a time, and BoxLayout gives the
      // hidden one no space.
      panel.add(finish);
      // An 8 px gap separates Cancel from the navigation buttons, and a 12 px margin follows it.
      panel.add(Box.createHorizontalStrut(8));
      panel.add(cancel);
      panel.add(Box.createHorizontalStrut(12));

      // Separator over button panel
      JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      mainPanel.add(new JSeparator(JSeparator.HORIZONTAL));
      mainPanel.add(panel);
      return mainPanel;
   }

   public JButton getDefaultButton(WizardPage currentPage) {
      // A page without a forward transition is the last one, so Finish becomes the default.
      return currentPage.getForwardTransition() == null ? finishButtonProxy.getButton() : nextButtonProxy.getButton();
   }

   /** Helper function to set an image that requires no special compositing. */
   private void setIconImage(Image img) {
      if (img != null) {
         // Only the top-left 48x48 region is kept; the image is cut, not scaled.
         this.iconImage = new ImageIcon(cropImage(img, 48, 48));
      } else {
         this.iconImage = null;
      }
   }

   /** Helper function to set an image that requires no special compositing. */
   private void setSideImage(Image img) {
      if (img != null) {
         // The side image is cut to 165 px wide and 313 px high from its top-left corner.
         sideImage = new ImageIcon(cropImage(img, 165, 313));
      } else {
         sideImage = null;
      }
   }

   /**
    * Build the panel for a first or last page, with the side image on the left.
    * Falls back to the middle page layout when no side image is set.
    *
    * @return panel for the given page
    */
   private JPanel createEndPanel(WizardPage currentPage) {
      // Without a side image, an end page uses the header layout of a middle page.
      if (null == sideImage) return createMiddlePanel(currentPage);

      JPanel center = currentPage.getPanel();

      final JPanel userPanel = new JPanel();
      userPanel.setLayout(new BorderLayout());
      userPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
      userPanel.setBackground(Color.WHITE);

      final JLabel title_label = new JLabel(HTML.wrap(currentPage.getTitle()));
      Font title_font = title_label.getFont();
      // The title is 5 points larger than the label's default font, e.g. 12 becomes 17, and bold.
      title_label.setFont(title_font.deriveFont(Font.BOLD, title_font.getSize() + 5));
      title_label.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
      userPanel.add(title_label, BorderLayout.NORTH);
      userPanel.add(center, BorderLayout.CENTER);
      // This must run after both children are added. It walks the whole tree, so the page's own
      // panel turns white as well.
      setAllChildrenBackgrounds(userPanel, Color.WHITE);

      final JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      // The side image sits left of the page content.
      panel.add(new JLabel(sideImage));
      panel.add(userPanel);

      return panel;
   }

   /**
    * Build the panel for a middle page, with a header holding title, explanation and icon.
    *
    * @return panel for the given page
    */
   private JPanel createMiddlePanel(WizardPage currentPage) {
      JPanel center = currentPage.getPanel();
      JPanel userPanel = new JPanel();
      userPanel.setLayout(new BorderLayout());

      // [[ layout the top header
      final JPanel icon_panel = new JPanel();
      icon_panel.setBackground(new Color(255, 255, 255));
      // The fixed 60x60 slot holds the 48x48 icon and keeps the header height stable when no icon
      // is set.
      setFixedSize(icon_panel, 60, 60);
      if (iconImage != null) {
         icon_panel.setLayout(new BorderLayout());
         icon_panel.add(new JLabel(iconImage), BorderLayout.CENTER);
      }
      JPanel message_header = new JPanel();
      message_header.setBackground(Color.white);
      setFixedSize(message_header, 510, 60);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      message_header.setLayout(gridbag);
      c.fill = GridBagConstraints.HORIZONTAL;
      // The title anchors to the bottom of row 0 and the explanation to the top of row 1, so the
      // two lines meet in the middle.
      c.anchor = GridBagConstraints.LAST_LINE_START;
      c.gridx = 0;          c.gridy = 0;
      c.gridwidth  = 1;     c.gridheight = 1;
      // Row 1 inherits this weighty, so both text rows share any extra height equally.
      c.weightx = 1.0;      c.weighty = 0.5;
      c.insets = new Insets(0, 25, 0, 0);
      JLabel bold_label = new JLabel(HTML.wrap(currentPage.getTitle()));
      Font bold_font = bold_label.getFont();
      bold_label.setFont(bold_font.deriveFont(Font.BOLD));
      message_header.add(bold_label, c);

      c.gridy = 1;                               // next row
      c.gridwidth = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.FIRST_LINE_START;
      // The explanation is indented 50 px against the title's 25 px.
      c.insets = new Insets(0, 50, 0, 0);
      message_header.add(new JLabel(HTML.wrap(currentPage.getExplanation())), c);

      // The icon spans both text rows in the right column. With weightx 0 it takes no extra width,
      // leaving it all to the text.
      c.gridx = 1; c.gridy = 0; c.gridwidth = 1; c.gridheight = 2; c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0; c.insets = new Insets(0, 0, 0, 0);
      c.anchor = GridBagConstraints.LINE_START;
      message_header.add(icon_panel, c);

      // The separator spans both columns on row 2. With weighty 0 it receives no extra height.
      c.gridx = 0; c.gridy = 2; c.gridwidth = 2; c.gridheight = 1; c.weightx = 1.0; c.weighty = 0.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      JSeparator separator = new JSeparator();
      setFixedSize(separator, 510, 2);
      message_header.add(separator, c);

      // [[ layout the body
      JPanel body_panel = new JPanel();
      Dimension fill_min = new Dimension(0,0);
      Dimension fill_max = new Dimension(0,25);
      Dimension fill_pref = new Dimension(0,25);
      // Fillers add up to 25 px above and below the page and can shrink to 0 when space is short.
      Box.Filler filler_top = new Box.Filler(fill_min, fill_pref, fill_max);
      Box.Filler filler_bot = new Box.Filler(fill_min, fill_pref, fill_max);
      // 45 px side margins around the page content.
      body_panel.setBorder(BorderFactory.createEmptyBorder(0, 45, 0, 45));
      body_panel.setLayout(new BoxLayout(body_panel, BoxLayout.PAGE_AXIS));
      body_panel.add(filler_top);
      body_panel.add(center);
      body_panel.add(filler_bot);
      userPanel.add(message_header, BorderLayout.NORTH);
      userPanel.add(body_panel, BorderLayout.CENTER);
      userPanel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);

      return userPanel;
   }

   /** Fit the image to the right proportions for our sidebars. */
   private Image cropImage(Image orig, int new_width, int new_height) {
      // The crop always starts at the origin, so callers get the top-left region of the source.
      return parent.createImage(new FilteredImageSource(orig.getSource(), new CropImageFilter(0,0,new_width,new_height)));
   }

   /** Set a component's min/max/preferred/current dimensions to a defined size. */
   private static void setFixedSize(Component comp, int w, int h) {
      Dimension fixed_size = new Dimension(w,h);
      comp.setMinimumSize(fixed_size);
      comp.setMaximumSize(fixed_size);
      comp.setPreferredSize(fixed_size);
      comp.setSize(fixed_size);
   }

   /** Enable only appropriate buttons */
   private void showAndEnableAppropriateButtons(WizardPage currentPage) {
      // Not yet initialized
      if (null == nextButtonProxy) return;

      // [[ different state depending on whether we are displaying first, last, or center pages
      WizardPage.Transition forward = currentPage.getForwardTransition();
      WizardPage.Transition backward = currentPage.getBackwardTransition();
      // First means no backward transition; last means no forward transition.
      boolean is_first = backward == null, is_last = forward == null;

      // [[ show and enable only the appropriate buttons.
      // The finish and next button are on-top of one another.
      nextButtonProxy.getButton().setVisible(!is_last);
      nextButtonProxy.setEnabled(!is_last);
      finishButtonProxy.getButton().setVisible(is_last);
      finishButtonProxy.setEnabled(is_last);

      SimpleButtonProxy last_forward_button_for_real = is_last ? finishButtonProxy : nextButtonProxy;
      // setButtons applies the page's own enabled flags. The following calls then override the
      // Back and Cancel state.
      currentPage.setButtons(backButtonProxy, last_forward_button_for_real, cancelButtonProxy);
      // Back stays disabled on the first page, whatever the page asked for.
      backButtonProxy.setEnabled(!is_first);
      // Cancel is disabled on the last page, overriding the flag setButtons just applied.
      cancelButtonProxy.getButton().setEnabled(last_forward_button_for_real != finishButtonProxy);
   }

   /** Set the background of all components including myself to a specific color. */
   private void setAllChildrenBackgrounds(Container scan, final Color c) {
      scan.setBackground(c);
      Component[] child = scan.getComponents();
      // Recursion covers every nested level, not just direct children.
      for (int i = 0; i != child.length; ++i) {
         child[i].setBackground(c);
         if (child[i] instanceof Container) setAllChildrenBackgrounds((Container)child[i], c);
      }
   }

   /** We fix our buttons to a minimum size to look prettier. */
   private void setButtonMinSize(JButton button) {
      // Buttons are never narrower than 75 px or shorter than 24 px.
      button.setMinimumSize(new Dimension(75,24));
   }

   private String translate(String s) {
      return s;
   }
}
