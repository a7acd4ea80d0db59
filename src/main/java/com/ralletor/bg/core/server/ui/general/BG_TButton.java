/*
 * Provides a JButton whose margin insets, and on Mac OS X without the VAQUA theme its painting,
 * are tuned through a swappable BG_IButtonAdapter. Every constructor runs initialize. That may
 * install a plain adapter that recolours text before each paint. It also registers a listener that
 * swaps in a segmented-textured adapter whenever the JButton.buttonType client property becomes
 * segmentedTextured. The segmented adapter takes a template icon from the button, replaces it with
 * tinted copies built by BG_TButtonIconFactory, and puts the template back when uninstalled. The
 * static helper and main build a demo toolbar of such template icons.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A Button that supplies margin insets and adapts its appearance on Mac OS X.
 * Has special handling for segmented textured buttons whose icon is a template.
 * 
 */
public class BG_TButton extends JButton implements BG_IInsetable
{
  /**
   * The adapter consulted before each paint, or null when none applies; only setAdapter changes
   * it, so install and uninstall calls stay paired.
   */
  private BG_IButtonAdapter mButtonAdapter;

  
  /**
   * Centres the icon vertically on a transparent canvas 15 pixels high and as wide as the icon,
   * then wraps it as a TemplateIcon. Example: an icon 11 high is drawn at y = (15 - 11) / 2 = 2,
   * one 12 high at y = 1 because integer division drops the half, and one 19 high at y = -2,
   * losing two rows at top and bottom.
   */
  private static ImageIcon getPlacedTemplateIcon(ImageIcon icon) {
    final int IMAGE_HEIGHT = 15;
    BufferedImage image = new BufferedImage(icon.getIconWidth(), IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    Graphics g = image.createGraphics();
    int y = (IMAGE_HEIGHT - icon.getIconHeight()) / 2;
    g.drawImage(icon.getImage(), 0, y, null);
    g.dispose();
    
    ImageIcon result = new TemplateIcon(image);
    return result;
  }
  
  /**
   * An ImageIcon whose isTemplate always answers true, which is what
   * BG_TSegmentedTexturedAdapter.takeoverIcon checks for before treating an icon as a template.
   */
  private static class TemplateIcon extends ImageIcon implements BG_ITemplateIcon {
    public TemplateIcon(Image image) {
      super(image);
    }
    
    public boolean isTemplate() {
      return true;
    }
  }
  
  
  /** Test */
  public static void main(String[] args) {
    String[] templateNames = new String[] {
      "NSImage://NSIconViewTemplate",
      "NSImage://NSListViewTemplate",
      "NSImage://NSColumnViewTemplate",
      "NSImage://NSFlowViewTemplate",
      "NSImage://NSAddTemplate",
      "NSImage://NSRemoveTemplate",
      "NSImage://NSGoLeftTemplate",
      "NSImage://NSGoRightTemplate",
      "NSImage://NSActionTemplate",
      "NSImage://NSQuickLookTemplate",
    };
    
    Box toolbar = Box.createHorizontalBox();
    for (String templateName : templateNames) {
      Image image = Toolkit.getDefaultToolkit().getImage(templateName);
      ImageIcon systemIcon = new ImageIcon(image);
      if (systemIcon.getIconWidth() < 0) {
        // no system image of that name (only a Mac has them): the icon of that name from the icon folder
        systemIcon = BG_TImageIcon.LoadImageFor(templateName.substring("NSImage://".length()));
      }
      // Every button gets the same 15-high template form, so the toolbar's icons line up whatever
      // the height of each source image.
      ImageIcon icon = getPlacedTemplateIcon(systemIcon);
      
      BG_TToggleButton tb = new BG_TToggleButton();
      tb.setFocusable(false);
      // putClientProperty fires a property change named after the key, which is what the property
      // handlers in this file listen for.
      tb.putClientProperty("JButton.buttonType", "segmentedTextured");
      tb.putClientProperty("JButton.segmentPosition", "only");
      tb.setIcon(icon);
      
      toolbar.add(tb);
    }

    // Glue takes up the remaining width so the buttons stay packed at the left of the horizontal
    // box.
    toolbar.add(Box.createGlue());

    JFrame frame = new JFrame();
    BG_TToolbarContainer toolbarInTop = new BG_TToolbarContainer(frame, toolbar);
    
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);

    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(toolbarInTop, BorderLayout.NORTH);
    frame.getContentPane().add(panel, BorderLayout.CENTER);

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setLocationByPlatform(true);
    frame.setVisible(true);
  }
  

  public BG_TButton() {
    initialize();
  }

  public BG_TButton(Action a) {
    super(a);
    initialize();
  }

  public BG_TButton(Icon icon) {
    super(icon);
    initialize();
  }

  public BG_TButton(String text, Icon icon) {
    super(text, icon);
    initialize();
  }

  public BG_TButton(String text) {
    super(text);
    initialize();
  }



  // ###
  // ### Interface BG_IInsetable
  // ###
  public Insets getInsetableMarginInsets() {
    // Checks run in this order: the VAQUA flag, then a segmentedGradient button type, both
    // returning null instead of insets; then the small size variant, which wins over any button
    // type. Example: a small segmented button gets (0, 5, 0, 5), while a regular segmented one
    // gets (3, 5, 5, 6) after its left inset drops from 6 to 5.
    if (BG_TTheme.VAQUA) {
      return null;
    }
    
    if (BG_TSystem.MAC_OS_X) {
      final Object buttonType = getClientProperty("JButton.buttonType");

      if ("segmentedGradient".equals(buttonType)) {
        return null;
      }

      if ("small".equals(getClientProperty("JComponent.sizeVariant"))) {
        return new Insets(0, 5, 0, 5);
      }
      
      Insets result = new Insets(3, 6, 5, 6);
      
      if ("segmented".equals(buttonType)) {
        result.left = 5;
      }
      
      return result;
    }
    else {
      // Outside Mac OS X a uniform one-pixel margin is used.
      return new Insets(1, 1, 1, 1);
    }
  }

  /** Overridden to let the ButtonAdapter prepare the button before it is painted.
   */
  public void paint(Graphics g) {
    // Runs before super.paint so any foreground set by the adapter is already in place when the
    // button draws itself.
    if (mButtonAdapter != null) {
      mButtonAdapter.prepareForPaint(this, g);
    }

    super.paint(g);
  }
  
  
  // ###
  // ### Helper
  // ###
  private void setAdapter(BG_IButtonAdapter adapter) {
    // The old adapter is uninstalled first so its listeners come off and, for the segmented kind,
    // the template icon is restored before the new adapter takes over; passing null only removes
    // the current one.
    if (mButtonAdapter != null) {
      mButtonAdapter.uninstall(this);
    }

    mButtonAdapter = adapter;

    if (mButtonAdapter != null) {
      mButtonAdapter.install(this);
    }
  }
  
  
  private void initialize() {
    // Every constructor calls this after the JButton superclass is set up. With VAQUA or outside
    // Mac OS X it returns at once, leaving no adapter and no property listener, so paint and the
    // button type are handled by JButton alone.
    if (BG_TTheme.VAQUA || !BG_TSystem.MAC_OS_X) {
      return;
    }

    // Systems up to Mavericks use no plain button adapter
    if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {
      // The plain adapter is installed here only when none of the six older system flags is set.
      setAdapter(new BG_TPlainButtonAdapter());
    }
    
    // Added after the plain adapter, so a later buttonType change can replace it.
    this.addPropertyChangeListener(new PropertyChangeHandler());
  }
  
  
  private class PropertyChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // Reacts only to the JButton.buttonType client property. Setting it to segmentedTextured
      // installs a fresh segmented adapter in place of the current one. Any other value, null
      // included, removes the current adapter, the plain one as well, and puts none back.
      if (!"JButton.buttonType".equals(e.getPropertyName())) {
        return;
      }
      
      if ("segmentedTextured".equals(e.getNewValue())) {
        setAdapter(new BG_TSegmentedTexturedAdapter());
      }
      else {
        setAdapter(null);
      }
    }
  }  

  

  /** Sets the text color according to the frame's active state and the button's state.
   */
  private static class BG_TPlainButtonAdapter implements BG_IButtonAdapter
  {
    /**
     * Colour for the default button and, taking precedence, for the armed state; the constructor
     * sets both.
     */
    private Color mDefaultTextColor;
    private Color mArmedTextColor;
    
    
    public BG_TPlainButtonAdapter() {
      
      // On the newer listed systems both armed and default text are white; otherwise only the
      // default button is white and armed text keeps the look-and-feel's Button.foreground.
      if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA || BG_TSystem.BIG_SUR) {
        mDefaultTextColor = Color.WHITE;
        mArmedTextColor = Color.WHITE;
      }
      else {
        mDefaultTextColor = Color.WHITE;
        mArmedTextColor = UIManager.getColor("Button.foreground");
      }
    }
    
    
    public void install(JComponent button)
    {
    }
    
    
    public void uninstall(JComponent button)
    {
    }
    
    /** Updates the foreground color before every paint. */
    public void prepareForPaint(JComponent button, Graphics g)
    {
      JButton b = (JButton)button;
      if ((mDefaultTextColor == null) && (mArmedTextColor == null))  {
        return;
      }
      
      // Frame.active is read as a client property; only an explicit FALSE counts as inactive, so
      // an unset value is painted as active.
      Object frameActive = b.getClientProperty("Frame.active");
      
      // Priority order: inactive frame, then armed, then default button, then the plain colour.
      // Example: a default button being pressed in an active frame gets the armed colour, while
      // the same button in an inactive frame gets Button.foreground.
      if (Boolean.FALSE.equals(frameActive)) {
        b.setForeground(UIManager.getColor("Button.foreground"));
      }
      else if ((mArmedTextColor != null) && b.getModel().isArmed()) {
        b.setForeground(mArmedTextColor);
      }
      else if ((mDefaultTextColor != null) && b.isDefaultButton()) {
        b.setForeground(mDefaultTextColor);
      }
      else {
        b.setForeground(UIManager.getColor("Button.foreground"));
      }
    }
    
  }
  
  
  

  /** Replaces a template icon by tinted icons matching the frame's active state.
   */
  private static class BG_TSegmentedTexturedAdapter implements BG_IButtonAdapter
  { 
    private ChangeHandler mChangeHandler;
    private PropertyChangeHandler mPropertyChangeHandler;
    /**
     * True while updateState calls setIcon, so the icon property change that call fires is not
     * mistaken for a new icon set from outside.
     */
    private boolean mUpdatingIcon = false;
    
    /**
     * The template icon taken from the button, or null when its icon is not a template; every
     * tinted icon is derived from it.
     */
    private Icon mTemplateIcon;
    
    /**
     * Lazily built tinted copies for an active and an inactive frame, cleared whenever the
     * template changes.
     */
    private Icon mSegmentedTexturedIcon;
    private Icon mSegmentedTexturedInactiveIcon;
    
    
    public BG_TSegmentedTexturedAdapter() {
      mChangeHandler = new ChangeHandler();
      mPropertyChangeHandler = new PropertyChangeHandler();
    }
    
    
    /**
     * Takes the template and shows the tinted icon before adding listeners, so the setIcon done
     * here reaches no handler of this adapter.
     */
    public void install(JComponent component) {
      takeoverIcon(component);
      updateState(component);
      ((JButton)component).addChangeListener(mChangeHandler);
      ((JButton)component).addPropertyChangeListener(mPropertyChangeHandler);
    }
    
    
    public void uninstall(JComponent component) {
      ((JButton)component).removePropertyChangeListener(mPropertyChangeHandler);
      ((JButton)component).removeChangeListener(mChangeHandler);

      // Listeners are removed first, so putting the template icon back is not taken over again as
      // a new icon.
      if (mTemplateIcon != null) {
        ((JButton)component).setIcon(mTemplateIcon);
      }
    }
    
    
    private class PropertyChangeHandler implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent e) {
        // An icon set from outside becomes the new template, or clears it if it is not a template,
        // and the tinted version is applied; a change of Frame.active only reselects between the
        // tinted icons.
        if ("icon".equals(e.getPropertyName())) {
          if (mUpdatingIcon) {
            return;
          }
          
          JComponent jc = (JComponent)e.getSource();
          takeoverIcon(jc);
          updateState(jc);
        }
        else if ("Frame.active".equals(e.getPropertyName())) {
          JComponent jc = (JComponent)e.getSource();
          updateState(jc);
        }
      }
    }
    
    
    private class ChangeHandler implements ChangeListener {
      public void stateChanged(ChangeEvent e) {
      }
    }
    
    
    /** The icon might have changed. */
    private void setTemplateIcon(JComponent component, Icon icon) {
      // Dropping both caches makes the next updateState rebuild the tinted icons from the new
      // template instead of showing copies of the old one.
      mTemplateIcon = icon;
      
      mSegmentedTexturedIcon = null;
      mSegmentedTexturedInactiveIcon = null;
    }
    
    
    /** Sets the icon matching the frame's active state, if a template icon is present.
     */
    private void updateState(JComponent component) {
      JButton button = (JButton)component;
      
      // With no template nothing is touched and the button keeps whatever icon it has.
      if (mTemplateIcon != null) {
        mUpdatingIcon = true;
        try {
          // Elsewhere the Frame.active client property decides, and an absent value counts as
          // active because only Boolean.FALSE selects the inactive icon.
          Boolean frameActive = BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA  // these systems are always treated as active
                                     ? Boolean.TRUE 
                                     : (Boolean)component.getClientProperty("Frame.active");

          if (Boolean.FALSE.equals(frameActive)) {
            if (mSegmentedTexturedInactiveIcon == null) {
              // If building the tinted icon throws, the stack trace is printed, the cache stays
              // null and the setIcon below leaves the button with no icon; the build is tried
              // again on the next update.
              try {
                mSegmentedTexturedInactiveIcon = BG_TButtonIconFactory.createSegmentedTexturedInactiveIcon(mTemplateIcon);
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
            }
            
            button.setIcon(mSegmentedTexturedInactiveIcon);
          }
          else {
            if (mSegmentedTexturedIcon == null) {
              try {
                mSegmentedTexturedIcon     = BG_TButtonIconFactory.createSegmentedTexturedIcon(mTemplateIcon);
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
            }
            
            button.setIcon(mSegmentedTexturedIcon);
          }
        }
        finally {
          // Cleared in finally so an exception from setIcon cannot leave later outside icon
          // changes ignored.
          mUpdatingIcon = false;
        }
      }
    }
    
    
    private void takeoverIcon(JComponent component) {
      Icon icon = ((AbstractButton) component).getIcon();

      // Only an icon implementing BG_ITemplateIcon that also reports isTemplate true is taken
      // over; any other icon clears the template and the button keeps that icon as set.
      if ((icon instanceof BG_ITemplateIcon) && ((BG_ITemplateIcon)icon).isTemplate()) {
        setTemplateIcon(component, icon);
      }
      else {
        setTemplateIcon(component, null);
      }
    }
    
    
    // ###
    // ### Interface BG_IButtonAdapter
    // ###
    public void prepareForPaint(JComponent component, Graphics g) {
    }
  }
  
}
