/*
 * Shows a model's favorite entries as an action bar inside a vertically scrolling pane, or an
 * informational message while the model holds no entries. A CardLayout holds both cards, and
 * FavoritesBar listens to the model and picks the card from getSize. Buttons come from
 * ButtonFactory: a rounded, hand-painted panel on Mac OS X, and otherwise a split toolbar button
 * with a main area and a dropdown strip. One shared right-click menu selects the object under the
 * cursor and sets the "abSelected" client property on its button. Both button kinds watch that
 * property to keep their highlighted look until the menu closes. Preferences go to the bar, and
 * freeing goes to the model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IButtonFactory;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IModel;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IModelChangeListener;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IObject;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_TActionBar;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_TButton;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/*package*/ class TGFS_TFavoritePanel extends JPanel implements BG_IFreeable {
  
  /**
   * Card names passed to CardLayout.show in FavoritesBar.update; each must match the name used
   * when the card was added.
   */
  private static final String FAVORITES_PANEL = "F";
  private static final String INFO_PANEL = "H";
  
  private JPanel mCardsPanel;
  /**
   * Shows one button per model object; it also resolves the object and button under a right-click
   * point for the popup menu.
   */
  private FavoritesBar mFavoriteBar;
  
  /**
   * Supplies the entries, the selection and the named actions ("A", "M", "O", "R", "D") used by
   * the popup menu and the hyperlink handler.
   */
  private TGFS_TFavoriteModel2 mFavoriteModel;
  
  /*package*/ TGFS_TFavoritePanel(TGFS_TFavoriteModel2 iFavoriteModel) {
    // BorderLayout lets the single scroll pane added as "Center" fill the whole panel.
    super(new BorderLayout());
    mFavoriteModel = iFavoriteModel;
    
    //create favoritesbar
    mFavoriteBar = new FavoritesBar(mFavoriteModel);
    
    //create information panel
    JPanel lInfoPanel = new JPanel();
    
    //load informational message
    if (BG_TSystem.MAC_OS_X) {
      //lay-out panel
      lInfoPanel.setLayout(new GridBagLayout());	
      // The panel is opaque, but its fill comes from BackgroundPainter installed as a border,
      // which paints the whole area. Repainting on window focus changes lets that border switch
      // between its active and inactive colours.
      lInfoPanel.setOpaque(true);
      lInfoPanel.setBorder(new BackgroundPainter());
      BG_TRepainter.repaintComponentOnWindowFocusChanges(lInfoPanel);

      //populate panel
      JLabel lInfoLabel = new JLabel(Loc.translate("tgf.txt.nofavorites"));
      lInfoLabel.setForeground(new Color(132, 132, 132));
      lInfoLabel.setFont(lInfoLabel.getFont().deriveFont(Font.BOLD, 17f));
      // Shrinks the bold 17pt font in proportion when the label is wider than the button width
      // minus 15. For example, a 200px label with a 165px button gives 17 * 150 / 200 = 12.75pt,
      // which makes the label about 150px wide.
      if (lInfoLabel.getPreferredSize().width > AB_TButton.sTotalSize.width - 15) {
    	float lScalingFactor = (17f * (AB_TButton.sTotalSize.width - 15)) / (float) lInfoLabel.getPreferredSize().width;
    	lInfoLabel.setFont(lInfoLabel.getFont().deriveFont(lScalingFactor));
      }

      // The two empty transparent panels act as spacers; see the weights below.
      JPanel lContentPanel1 = new JPanel();
      lContentPanel1.setOpaque(false);	
      JPanel lContentPanel2 = new JPanel();
      lContentPanel2.setOpaque(false);	

      GridBagConstraints lGBC = new GridBagConstraints();
      lGBC.gridx = 0;
      lGBC.gridy = 0;
      lGBC.weighty = 1;
      lInfoPanel.add(lContentPanel1, lGBC);
      lGBC.gridy++;
      lGBC.weighty = 0;
      lInfoPanel.add(lInfoLabel, lGBC);
      lGBC.gridy++;
      // Spare height is split 1 : 1.62 between the top and bottom spacers, so the label sits above
      // centre, with about 38% of the free space above it and 62% below.
      lGBC.weighty = 1.62f;
      lInfoPanel.add(lContentPanel2, lGBC);
    }
    else {
      //laY-out panel
      lInfoPanel.setLayout(new GridBagLayout());
      // On the Windows 7 theme the info card gets the same near-white background as FavoritesBar,
      // so switching cards does not change the colour.
      if(BG_TTheme.WINDOWS_7){
    	  lInfoPanel.setOpaque(true);
    	  lInfoPanel.setBackground(new Color(252,252,252));
      }
      //populate panel
      JEditorPane lInfoEditorPane = new JEditorPane("text/html", Loc.translate("tgf.txt.fav"));
      // The stylesheet rule makes the HTML body use the platform label font and size and centres
      // the text. Without it the editor pane would use its own default HTML font.
      Font lFont = UIManager.getFont("Label.font");
      String lRule = "body { font-family: " + lFont.getFamily() + "; " +
        "font-size: " + lFont.getSize() + "pt; " +
        "text-align: center; }";
      ((HTMLDocument) lInfoEditorPane.getDocument()).getStyleSheet().addRule(lRule);
      lInfoEditorPane.setOpaque(false);
      lInfoEditorPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      lInfoEditorPane.setEditable(false);
      // The preferred width uses the same button width minus 15 limit as the Mac label, so the
      // message wraps within the bar width.
      lInfoEditorPane.setPreferredSize(new Dimension(AB_TButton.sTotalSize.width - 15, AB_TButton.sTotalSize.height));
      JPanel lContentPanel1 = new JPanel();
      lContentPanel1.setOpaque(false);	
      JPanel lContentPanel2 = new JPanel();
      lContentPanel2.setOpaque(false);	
      // Each component gets gridwidth REMAINDER, so each one takes its own row. The editor pane
      // fills horizontally, and the spacers again split spare height 1 : 1.62.
      GridBagConstraints lGBC = new GridBagConstraints();
      lGBC.weighty = 1;
      lGBC.gridwidth = GridBagConstraints.REMAINDER;
      lInfoPanel.add(lContentPanel1, lGBC);
      lGBC.weightx = 1;
      lGBC.weighty = 0;
      lGBC.fill = GridBagConstraints.HORIZONTAL;
      lInfoPanel.add(lInfoEditorPane, lGBC);
      lGBC.weightx = 0;
      lGBC.weighty = 1.62f;
      lGBC.gridwidth = GridBagConstraints.REMAINDER;
      lInfoPanel.add(lContentPanel2, lGBC);
      // Activating a link in the message runs the model's "A" action, the same action the popup
      // menu always offers.
      lInfoEditorPane.addHyperlinkListener(new HyperlinkHandler());
    } 
    
    //create cards panel to contain both panels
    mCardsPanel = new JPanel(new CardLayout());
    // Add order matters: CardLayout first shows the first card added, the info panel, until
    // update() switches to another card.
    mCardsPanel.add(lInfoPanel, INFO_PANEL);
    mCardsPanel.add(mFavoriteBar, FAVORITES_PANEL);

    // scrollbar policies keep the horizontal scrollbar hidden
    JScrollPane lCardsScrollPane = new JScrollPane(mCardsPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // The minimum size keeps the pane usable when a surrounding split or layout squeezes it.
    lCardsScrollPane.setMinimumSize(new Dimension(150, 100));
    // Mac and Windows 7 drop the scroll pane border so the painted backgrounds reach the edges.
    if (BG_TSystem.MAC_OS_X) {
      lCardsScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    } else if (BG_TSystem.useWindows7LookAndFeel()) {
      lCardsScrollPane.setBorder(BorderFactory.createEmptyBorder());
    }
    //adapt the favorite panel size in order to fit the current bar width
    Dimension lTotalSize = AB_TButton.sTotalSize;
    // The vertical scrollbar is always shown, so the preferred width reserves room for it. For
    // example, a 165px button, 4px of padding and a 15px scrollbar give 184px.
    Dimension lBarSize = lCardsScrollPane.getVerticalScrollBar().getMinimumSize(); 
    lCardsScrollPane.setPreferredSize(new Dimension(lTotalSize.width + 4 + lBarSize.width ,lTotalSize.height));
    
    add("Center", lCardsScrollPane);

    // The popup is installed on the scroll pane as well as on the bar, so right-clicks on the info
    // card or empty space also get the menu. The menu converts the click point into bar
    // coordinates itself.
    lCardsScrollPane.setComponentPopupMenu(new TGFS_TFavoritePanel.FavoritePopupMenu());
  }

  /**
   * Preferences are opaque objects handled entirely by the action bar.
   */
  public Object getPreferences() {
    return mFavoriteBar.getPreferences();
  }

  public void setPreferences(Object iPreferences) {
    mFavoriteBar.setPreferences(iPreferences);
  }

  /**
   * Frees the model and drops the references. Any throwable is swallowed because the panel is
   * being torn down.
   */
  public void BGFree() {
    try {
      if (mFavoriteModel != null) {mFavoriteModel.BGFree();}
      mCardsPanel = null;
      mFavoriteModel = null;
    }
    catch (Throwable t) {
      //we don't care about any exceptions because we're destroying
    }
  }

  /**
   * The action bar for the favorites. It also toggles the card panel between the bar and the info
   * message whenever the model reports a change.
   */
  private class FavoritesBar extends AB_TActionBar {
    private FavoritesBar(AB_IModel iModel) {
      setButtonFactory(new ButtonFactory());
      setModel(iModel);
      // The bar gets its own popup instance so right-clicks directly on it, or on buttons that
      // inherit their parent's popup menu, open the same kind of menu.
      setComponentPopupMenu(new TGFS_TFavoritePanel.FavoritePopupMenu());
      if (BG_TSystem.MAC_OS_X) {
        setBackground(new Color(232, 232, 232));
        // On Mac the background comes from BackgroundPainter as the border, with focus-change
        // repaints, just like the Mac info panel.
        setBorder(new BackgroundPainter());
        BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
      }
      else if(BG_TTheme.WINDOWS_7){
    	  setBackground(new Color(252,252,252));
    	  setBorder(new EmptyBorder(4, 2, 4, 2));
      }  
      else {
		setBorder(new EmptyBorder(4, 4, 4, 4));
      }
      // Every model change re-runs update(), so the visible card follows the number of entries.
      iModel.addChangeListener(new ModelChangeHandler());
    }

    private void update() {
      // Shows the bar when the model has at least one entry; an empty model shows the info
      // message.
      CardLayout lLayout = (CardLayout) mCardsPanel.getLayout();
      if (mFavoriteModel.getSize() > 0) {
        lLayout.show(mCardsPanel, FAVORITES_PANEL);
      }
      else {
        lLayout.show(mCardsPanel, INFO_PANEL);        
      }      
    }

    private class ModelChangeHandler implements AB_IModelChangeListener {
      public void modelChanged() {
        update();
      }
    }
  }

  /**
   * Reacts only to ACTIVATED events. HTMLFrameHyperlinkEvent instances are ignored, and any other
   * activated link runs the model's add action.
   */
  private class HyperlinkHandler implements HyperlinkListener {
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        if (e instanceof HTMLFrameHyperlinkEvent) {
          //not interested
        }
        else {
          // The event uses the card panel as its source, id 1 and command "A"; the target action
          // gets no information about which link was clicked.
          mFavoriteModel.GetAction("A").actionPerformed(new ActionEvent(mCardsPanel, 1, "A"));
        }
      }
    }
  }

  /**
   * The context menu is rebuilt on every show. It lists object actions when the click hits a
   * button, and it always lists the "A" and "M" actions.
   */
  private class FavoritePopupMenu extends JPopupMenu {
    /**
     * The button marked with "abSelected" while this menu is open. setVisible(false) clears the
     * mark and resets this field to null.
     */
    private JComponent mInvoker;
    
    public void show(Component iInvoker, int iX, int iY) {
      // The same instance is reused, so entries from the previous show must be removed first.
      this.removeAll();
      
      AB_IObject lObject = null;
      JComponent lComp = null;
      // CardLayout hides whichever card is not shown, so the hit test runs only while the bar is
      // the current card. The point is converted because the invoker may be the scroll pane rather
      // than the bar.
      if (mFavoriteBar.isVisible()) {
        Point lPoint = SwingUtilities.convertPoint(iInvoker, iX, iY, mFavoriteBar);
        lObject = mFavoriteBar.getObjectAt(lPoint.x, lPoint.y);
        lComp = mFavoriteBar.getButtonAt(lPoint.x, lPoint.y);
      }

      // Object-specific entries are added only when the click hit an object, and the code then
      // relies on a button being found at the same point.
      if (lObject != null) {
        //select object
        mFavoriteModel.setSelectedObject(lObject);
        
        //add selection indication property to object's component
        mInvoker = lComp;
        // Setting the client property fires a property change that the button listens to. That is
        // how it switches to its pressed look while the menu is open.
        mInvoker.putClientProperty("abSelected", Boolean.TRUE);

        //create local popupmenu
        this.add(mFavoriteModel.GetAction("O"));
        this.addSeparator();
        this.add(mFavoriteModel.GetAction("R"));
        this.add(mFavoriteModel.GetAction("D"));
        this.addSeparator();
      }

      //add default popupmenu options
      this.add(mFavoriteModel.GetAction("A"));
      this.add(mFavoriteModel.GetAction("M"));

      //show menu
      if (this.getComponentCount() == 0) {return;}
      super.show(iInvoker, iX, iY);      
    }

    /**
     * Any hide of the menu clears the "abSelected" mark, so the button returns to its normal look
     * whether the menu was cancelled or an item was chosen.
     */
    public void setVisible(boolean iVisible) {
      if (!iVisible && mInvoker != null) {
        mInvoker.putClientProperty("abSelected", Boolean.FALSE);
        mInvoker = null;
      }
      super.setVisible(iVisible);
    }
  }

  private class ButtonFactory implements AB_IButtonFactory {
    public JComponent createButton(AB_IObject iObject) {
      // Mac OS X gets the custom-painted button, and every other platform gets the split toolbar
      // button.
      if (BG_TSystem.MAC_OS_X) {
        return new MacFavoriteButton(iObject);
      }
      else {
        return new DefaultFavoriteButton(iObject);
      }
    }
	
  }

  /**
   * A favorite button painted as a rounded pill. A quick click runs the object's action; holding
   * the press for 300ms, or dragging out while pressed, opens a menu of the object's sub-objects.
   */
  private static class MacFavoriteButton extends JPanel {
    private AB_IObject mModel;

    private JLabel mLabel;
    private boolean mEmphasizedText;
    private boolean mShadow;

    /**
     * mArmed is true between a left press and its release, and stays true while the sub-object
     * menu is open. mHovered tracks the pointer being inside the button.
     */
    private boolean mArmed = false;
    private boolean mHovered = false;
    /**
     * The modifiers are taken at press time so the action fired on release reports the keys held
     * when the press began.
     */
    private int mModifiers;
    private boolean mPopupVisible = false;

    /**
     * The background colour is recomputed by update(). paintComponent only reads it for the
     * hovered, unarmed, shadowed case.
     */
    private Color mBackground = new Color(232, 232, 232);

    /**
     * The pill is inset from the bounds by these amounts, and the sub-object menu opens aligned
     * with the left inset.
     */
    private Insets mInsets;

    private PopupMenuTimer mTimer;
    private JPopupMenu mPopupMenu;

    public MacFavoriteButton(AB_IObject iModel) {
      mModel = iModel;
      mInsets = new Insets(1, 5, 0, 5);
      mTimer = new PopupMenuTimer();
      mPopupMenu = new JPopupMenu();

      // Older listed releases get bold emphasized text with a light shadow and the three-layer
      // pressed pill. Other versions keep both flags false and use plain 12pt text with
      // translucent fills.
      if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
        mEmphasizedText = true;
        mShadow = true;
      }
      else if (BG_TSystem.YOSEMITE|| BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA ) {
        if (BG_TSystem.QUARTZ_RENDERING) {
          mEmphasizedText = false;
          mShadow = false;        	  
        }
        else {
          mEmphasizedText = false;
          mShadow = false;
        }        
      }

      setLayout(new BorderLayout());
      setInheritsPopupMenu(true);
      setBorder(new EmptyBorder(3, 10, 2, 10));
      setOpaque(false);

      // An empty or null description is replaced by a translated placeholder so the button is
      // never blank.
      String lDescription = iModel.getDescription();
      if (lDescription == null || lDescription.length() == 0) {
        lDescription = Loc.translate("tgf.txt.UNRESOLVED");
      }

      mLabel = new JLabel(lDescription, iModel.getSmallIcon(), JLabel.LEFT);
      if (mEmphasizedText) {
        mLabel.setFont(mLabel.getFont().deriveFont(Font.BOLD));
        mLabel.setUI(new BG_TEmphasizedLabelUI(Color.BLACK, Color.BLACK, new Color(255, 255, 255, 110)));
      }
      else {
        mLabel.setFont(mLabel.getFont().deriveFont(12f));
        mLabel.setForeground(Color.BLACK);
      }

      // A non-null tooltip text registers the panel with the tooltip manager, so
      // getToolTipText(MouseEvent) below gets called.
      setToolTipText("");		
      add(mLabel, BorderLayout.CENTER);

      mPopupMenu.addPopupMenuListener(new PopupMenuHandler());
      addMouseListener(new MouseHandler());
      addPropertyChangeListener("abSelected", new SelectedChangeHandler());
    }

    public String getToolTipText(MouseEvent e) {
      // The 20px matches the 10px left and right border. The full text is shown as a tooltip only
      // when the label is wider than the space available, i.e. truncated.
      if (mLabel.getPreferredSize().width > getWidth() - 20) {
        return mLabel.getText();
      }
      else {
        return super.getToolTipText(e);
      }
    }

    protected void paintComponent(Graphics iGraphics) {
      // Draws on a copy of the graphics, so the translate and antialiasing hint do not reach the
      // label painting done by super.paintComponent.
      Graphics2D g = (Graphics2D) iGraphics.create();

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      float x = mInsets.left;
      float y = mInsets.top;
      // The arc width and height both equal h, so the ends are full semicircles. For example, h =
      // 18 gives arcs of 18 and a capsule shape.
      float w = getWidth() - mInsets.left - mInsets.right;
      float h = getHeight() - mInsets.top - mInsets.bottom;

      // Under Quartz rendering the half-pixel shift aligns antialiased edges with pixel
      // boundaries.
      if (BG_TSystem.QUARTZ_RENDERING) {
        g.translate(-0.5, -0.5);
      }

      // The pressed look is used while the button is armed and is either hovered or showing its
      // menu. The shadow variant stacks a light fill 1px lower as a highlight, a dark outline and
      // a lighter body 1px shorter.
      if ((mHovered || mPopupVisible) && mArmed) {
        if (mShadow) {
          g.setColor(new Color(248, 248, 248));
          g.fill(new RoundRectangle2D.Float(x, y + 1, w, h, h, h));

          g.setColor(new Color(71, 71, 71));
          g.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));

          g.setColor(new Color(104, 104, 104));
          g.fill(new RoundRectangle2D.Float(x, y + 1, w, h - 1, h - 1, h - 1));
        }
        else {
          g.setColor(new Color(0, 0, 0, 125));
          g.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));
        }
      }
      else if (mHovered){
        if (mShadow) {
          g.setColor(mBackground);
          g.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));
        }
        else {
          g.setColor(new Color(0, 0, 0, 95));
          g.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));
        }
      }

      g.dispose();

      // The panel is not opaque, so super.paintComponent does not clear the pill and only the
      // label children paint over it.
      super.paintComponent(iGraphics);
    }

    /**
     * Sets the label colours and background for the current hover, menu and armed state, then
     * repaints. Hovered or menu-open gives white text; otherwise black text on the default grey.
     */
    private void update() {
      if (mHovered || mPopupVisible) {
        if (mArmed) {
          if (mEmphasizedText) {
            mLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(84, 84, 84)));
          }
          else {
            mLabel.setForeground(Color.WHITE);
          }

          mBackground = new Color(113, 113, 113);
        }
        else {
          if (mEmphasizedText) {
            mLabel.setUI(new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(84, 84, 84)));
          }
          else {
            mLabel.setForeground(Color.WHITE);
          }

          mBackground = new Color(144, 144, 144);
        }		
      }
      else {
        if (mEmphasizedText) {
          mLabel.setUI(new BG_TEmphasizedLabelUI(Color.BLACK, Color.BLACK, new Color(255, 255, 255, 110)));
        }
        else {
          mLabel.setForeground(Color.BLACK);
        }

        mBackground = new Color(232, 232, 232);
      }
      repaint();
    }

    private void setPopupMenuVisible() {
      mPopupMenu.removeAll();

      // The sub-object list may contain null entries, which become separators. Every other entry
      // becomes an action that forwards to that sub-object.
      for (AB_IObject lSubObject : (List<AB_IObject>) (List) mModel.getSubObjects()) {
        if (lSubObject == null) {
          mPopupMenu.addSeparator();
        }
        else {
          mPopupMenu.add(new ObjectAction(lSubObject));
        }
      }

      // The menu opens just below the button, lined up with the pill's left inset. The flag is set
      // afterwards so the next press is ignored while the menu is open.
      mPopupMenu.show(this, mInsets.left, getHeight());
      mPopupVisible = true;
    }

    /**
     * Reacts to the "abSelected" mark set by the panel's right-click menu. TRUE shows the pressed
     * look as if this button's own menu were open; any other value resets it.
     */
    private class SelectedChangeHandler implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent e) {
        if (Boolean.TRUE.equals(e.getNewValue())) {
          mPopupVisible = true;
          mArmed = true;
          update();
        }
        else {
          mPopupVisible = false;
          mArmed = false;
          update();
        }
      }
    }

    /**
     * A 300ms timer. Overriding fireActionPerformed means no listener is needed; it stops itself
     * first so the menu opens once per press.
     */
    private class PopupMenuTimer extends Timer {
      public PopupMenuTimer() {
        super(300, null);
      }

      protected void fireActionPerformed(ActionEvent e) {
        stop();
        setPopupMenuVisible();
      }
    }

    private class PopupMenuHandler implements PopupMenuListener {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
      /**
       * Closing or cancelling the menu clears both the menu and armed flags, so the button drops
       * its pressed look.
       */
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        mPopupVisible = false;
        mArmed = false;
        update();
      }
      public void popupMenuCanceled(PopupMenuEvent e) {
        mPopupVisible = false;
        mArmed = false;
        update();
      }
    }

    private class MouseHandler implements MouseListener {
      public void mouseClicked(MouseEvent e) {}
      public void mouseEntered(MouseEvent e) {
        // Entering counts as hover when no button is held, or while armed, i.e. coming back in
        // during one's own press. Dragging in with a button pressed elsewhere does not highlight.
        if (mArmed || e.getButton() == MouseEvent.NOBUTTON) {
          mHovered = true;
          update();
        }
      }
      public void mouseExited(MouseEvent e) {
        // Dragging out of the button during a press opens the sub-object menu at once instead of
        // waiting for the timer.
        if (mArmed && mTimer.isRunning()) {
          mTimer.stop();
          setPopupMenuVisible();
        }
        mHovered = false;
        update();
      }
      public void mousePressed(MouseEvent e) {
        // Presses are ignored while the menu is open. Only a left press arms the button, starts
        // the hold timer and records the modifiers.
        if (!mPopupVisible) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            mTimer.start();
            mModifiers = e.getModifiers();
            mArmed = true;
            update();
          }
        }
      }
      public void mouseReleased(MouseEvent e) {
        // A release while the timer is still running counts as a click: the action runs only if
        // the pointer is still inside and the button is armed. After the timer has fired,
        // releasing leaves the opened menu alone.
        if (mTimer.isRunning()) {
          mTimer.stop();
          if (mHovered && mArmed) {
        	AB_IObject lModel = MacFavoriteButton.this.mModel;
    
            lModel.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "pressed", mModifiers));
          }
        }

        // The button stays armed while its menu is open, so the pressed look persists until the
        // menu closes.
        if (!mPopupVisible) {
          mArmed = false;
        }
        update();
      }
    }

    /**
     * Menu item for one sub-object. It takes the name, icon and tooltip from the object and
     * forwards the event unchanged.
     */
    private class ObjectAction extends AbstractAction {
      private AB_IObject mObject;
      public ObjectAction(AB_IObject iObject) {
        mObject = iObject;

        putValue(Action.NAME, iObject.getDescription());
        putValue(Action.SMALL_ICON, iObject.getIcon());
        putValue(Action.SHORT_DESCRIPTION, iObject.getToolTip());		
      }

      public void actionPerformed(ActionEvent e) {
        mObject.actionPerformed(e);
      }
    }
  }

  /**
   * A split button built from two JButtons stacked on the same bounds. Each one claims a different
   * horizontal zone through contains() and its paint clip: the main part on the left runs the
   * action, and a dropdown strip on the right opens the sub-object menu.
   */
  private static class DefaultFavoriteButton extends JToolBar {
    private static final Icon ARROW_ICON = BG_TImageIcon.LoadImageFor("arrow_down_w5");

    private AB_IObject iActionModel;

    private MyButton iButton;
    private MyPopupTriggerButton iPopupTriggerButton;
    /**
     * The width is fixed at 137px. The height comes from a plain JButton with the same text and
     * icon, and getPreferredSize returns this value.
     */
    private Dimension iPreferredSize;
    private Handler iHandler;

    private JPopupMenu iPopupMenu;

    /**
     * Set while resetButtonModels changes several model flags, so stateChanged does not re-sync
     * the two buttons midway.
     */
    private boolean iIgnoreStateChanges = false;

    public DefaultFavoriteButton(AB_IObject iModel) {
      setLayout(new MyLayout());
      setInheritsPopupMenu(true);
      setFloatable(false);
      setOpaque(false);
      setRollover(true);

      iActionModel = iModel;
      iPopupMenu = new JPopupMenu();

      String lDescription = iActionModel.getDescription();
      if (lDescription == null || lDescription.length() == 0) {
        lDescription = Loc.translate("tgf.txt.UNRESOLVED");
      }

      //build button
      iButton = new MyButton(lDescription, iActionModel.getSmallIcon());
      iButton.setInheritsPopupMenu(true);
      JButton lRefButton = new JButton(lDescription, iActionModel.getSmallIcon());
      Dimension lRefDim = lRefButton.getPreferredSize();
      //set button width here
      iPreferredSize = new Dimension(137, lRefDim.height);

      //build popup trigger
      iPopupTriggerButton = new MyPopupTriggerButton(iActionModel.getDescription(), iActionModel.getSmallIcon());
      iPopupTriggerButton.setInheritsPopupMenu(true);

      add(iButton);
      add(iPopupTriggerButton);

      Border lBDR = iButton.getBorder();
      // Both buttons get the same border plus 15px of extra right inset, so the boundary both
      // compute from getInsets() is the same. For example, with width 137 and a right inset of 18,
      // the boundary is 137 - 18 + 3 = 122: x up to 122 belongs to the main part, beyond it to the
      // trigger.
      iButton.setBorder(BorderFactory.createCompoundBorder(lBDR, BorderFactory.createEmptyBorder(0, 0, 0, 15)));
      iPopupTriggerButton.setBorder(BorderFactory.createCompoundBorder(lBDR, BorderFactory.createEmptyBorder(0, 0, 0, 15)));

      iButton.setToolTipText(lDescription);
      iPopupTriggerButton.setToolTipText(lDescription);

      //add listeners
      iHandler = new Handler();

      iButton.addMouseListener(iHandler);
      // One handler watches the mouse and button models of both parts, the menu and this toolbar's
      // own properties, and keeps the two halves looking like a single button.
      iButton.getModel().addChangeListener(iHandler);
      iPopupTriggerButton.addMouseListener(iHandler);
      iPopupTriggerButton.getModel().addChangeListener(iHandler);
      iPopupMenu.addPopupMenuListener(iHandler);
      addPropertyChangeListener(iHandler);
    }

    public Dimension getPreferredSize() {
      return iPreferredSize;
    }

    private void setPopupMenuVisible() {
      iPopupMenu.removeAll();

      for (AB_IObject lSubObject : (List<AB_IObject>) (List) iActionModel.getSubObjects()) {
        if (lSubObject == null) {
          iPopupMenu.addSeparator();
        }
        else {
          iPopupMenu.add(new ObjectAction(lSubObject));
        }
      }

      // Opens the sub-object menu under the whole split button, starting at its left edge.
      iPopupMenu.show(DefaultFavoriteButton.this, 0, getHeight());
    }

    /**
     * Gives every child the same bounds, inset 1px on each side, which is what lets the two
     * buttons overlap completely. Minimum and preferred sizes are the largest width and height
     * among the children.
     */
    private class MyLayout implements LayoutManager2 {
      public void addLayoutComponent(Component comp, Object constraints) {}

      public float getLayoutAlignmentX(Container target) {return 0.5f;}
      public float getLayoutAlignmentY(Container target) {return 0.5f;}

      public void invalidateLayout(Container target) {}

      public Dimension maximumLayoutSize(Container target) {return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);}

      public void addLayoutComponent(String name, Component comp) {}

      public void layoutContainer(Container target) {
        Component[] lComps = target.getComponents();
        for (Component lComp : lComps) {
          lComp.setBounds(1, 1, target.getWidth() - 2, target.getHeight() - 2);
        }
      }

      public Dimension minimumLayoutSize(Container target) {
        int lWidth = 0;
        int lHeight = 0;

        Component[] lComps = target.getComponents();
        for (Component lComp : lComps) {
          Dimension lDim = lComp.getMinimumSize();
          if (lDim != null) {
            lWidth = Math.max(lWidth, lDim.width);
            lHeight = Math.max(lHeight, lDim.height);
          }
        }

        return new Dimension(lWidth, lHeight);
      }

      public Dimension preferredLayoutSize(Container target) {
        int lWidth = 0;
        int lHeight = 0;

        Component[] lComps = target.getComponents();
        for (Component lComp : lComps) {
          Dimension lDim = lComp.getPreferredSize();
          if (lDim != null) {
            lWidth = Math.max(lWidth, lDim.width);
            lHeight = Math.max(lHeight, lDim.height);
          }
        }

        return new Dimension(lWidth, lHeight);
      }

      public void removeLayoutComponent(Component comp) {}
    }

    private class MyPopupTriggerButton extends JButton {
      public MyPopupTriggerButton(String text, Icon icon) {
        super(text, icon);
        setFocusable(false);
        setHorizontalAlignment(JButton.LEFT);
        setLayout(null);
        setOpaque(false);
      }

      /**
       * Hits count only right of the boundary, width minus right inset plus 3, so presses there go
       * to the trigger and presses further left fall to the main button.
       */
      public boolean contains(int iX, int iY) {
        boolean lContains = super.contains(iX, iY);
        if (lContains) {
          Insets lInsets = getInsets();
          if (iX <= getWidth() - lInsets.right + 3) {
            lContains = false;
          }
        }
        return lContains;
      }

      public void paint(Graphics iGraphics) {
        Shape lOldClip = iGraphics.getClip();
        Insets lInsets = getInsets();
        // Clipping to the right strip makes the trigger visible only there, even though it covers
        // the whole toolbar.
        iGraphics.clipRect(getWidth() - lInsets.right + 3, 0, lInsets.right - 3, getHeight());

        super.paint(iGraphics);
        if (getModel().isRollover()) {
          Graphics2D g2d = (Graphics2D) iGraphics;

          AffineTransform lOldTR = g2d.getTransform();
          g2d.translate(getWidth() - lInsets.right, -lInsets.top);
          // The arrow is drawn only on rollover, centred in the right inset strip. Horizontally it
          // starts at width minus right inset, then moves half the inset minus half the icon
          // width. Vertically the top offsets cancel, leaving height / 2 minus half the icon
          // height.
          g2d.translate(lInsets.right / 2 - ARROW_ICON.getIconWidth() / 2, lInsets.top + getHeight() / 2 - ARROW_ICON.getIconHeight() / 2);
          ARROW_ICON.paintIcon(this, g2d, 0, 0);
          g2d.setTransform(lOldTR);
        }
        iGraphics.setClip(lOldClip);
      }
    }

    private class MyButton extends JButton {
      /**
       * A hidden one-separator toolbar that is never laid out by Swing. It is sized and painted by
       * hand at the split boundary on rollover.
       */
      private JToolBar iSeparator;

      public MyButton(String text, Icon icon) {
        super(text, icon);
        setFocusable(false);
        setHorizontalAlignment(JButton.LEFT);
        setLayout(null);
        setOpaque(false);

        iSeparator = new JToolBar();
        iSeparator.setVisible(false);
        iSeparator.setFloatable(false);
        iSeparator.setOpaque(false);
        iSeparator.setBorderPainted(false);
        iSeparator.setBorder(BorderFactory.createEmptyBorder());
        iSeparator.addSeparator();
        add(iSeparator);
      }

      public boolean contains(int iX, int iY) {
        boolean lContains = super.contains(iX, iY);
        if (lContains) {
          Insets lInsets = getInsets();
          // The mirror of the trigger's test: points right of the boundary are rejected so the
          // trigger gets them.
          if (iX > getWidth() - lInsets.right + 3) {
            lContains = false;
          }
        }
        return lContains;
      }

      public void paint(Graphics iGraphics) {
        Shape lOldClip = iGraphics.getClip();
        Insets lInsets = getInsets();
        // The clip stops at the same boundary the trigger starts from, so the two visible halves
        // meet exactly.
        iGraphics.clipRect(0, 0, getWidth() - lInsets.right + 3, getHeight());

        super.paint(iGraphics);
        // On the Windows 7 theme, rollover draws a 3px separator at x = width minus right inset as
        // the divider between the halves.
        if (BG_TTheme.WINDOWS_7 && getModel().isRollover()) {
          Rectangle lBounds;
          int lY;

          if (BG_TTheme.WINDOWS_7) {
            lBounds = new Rectangle(0, 0, 3, getHeight());
            lY = 0;
          }
          else {
            lBounds = new Rectangle(0, 0, 3, getHeight() + lInsets.top + lInsets.bottom);
            lY = -lInsets.top;
          }

          iSeparator.setBounds(lBounds);
          // validate() lays out the detached toolbar at its new bounds so the separator has a size
          // before it is painted directly.
          iSeparator.validate();

          Graphics2D g2d = (Graphics2D) iGraphics;
          AffineTransform lOldTR = g2d.getTransform();
          g2d.translate(getWidth() - lInsets.right, lY);
          iSeparator.paint(g2d);
          g2d.setTransform(lOldTR);
        }
        iGraphics.setClip(lOldClip);
      }
    }

    private class Handler implements MouseListener, ChangeListener, PopupMenuListener, PropertyChangeListener {
      public void mouseClicked(MouseEvent e) {}

      public void mouseEntered(MouseEvent e) {}

      public void mouseExited(MouseEvent e) {}

      /**
       * A left press on the trigger strip opens the menu immediately; there is no hold delay here.
       */
      public void mousePressed(MouseEvent e) {
        if (e.getSource() == iPopupTriggerButton) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            setPopupMenuVisible();
          }
        }
      }

      public void mouseReleased(MouseEvent e) {
        if (iButton == e.getSource()) {
          // The action runs only if the release happens inside the main zone with the left button,
          // so dragging off before release cancels the click.
          if (iButton.contains(e.getX(), e.getY()) && e.getButton() == MouseEvent.BUTTON1) {
            iActionModel.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "pressed", e.getModifiers()));
          }
        }
      }

      /**
       * Keeps the two models in step. Rollover on either half highlights both. While "abSelected"
       * is set, or the menu is open, the trigger is forced pressed and rolled over and the main
       * part is forced unpressed but rolled over. Each change is checked against the current value
       * first, because setting a model flag fires another change event back into this method.
       */
      public void stateChanged(ChangeEvent e) {
        if (iIgnoreStateChanges) {
          return;
        }

        if (iButton.getModel() == e.getSource()) {
          if (iButton.getModel().isRollover() != iPopupTriggerButton.getModel().isRollover()) {
            iPopupTriggerButton.getModel().setRollover(iButton.getModel().isRollover());
          }
        }
        else if (iPopupTriggerButton.getModel() == e.getSource()) {
          if (Boolean.TRUE.equals(getClientProperty("abSelected"))) {
            if (!iPopupTriggerButton.getModel().isPressed()) {
              iPopupTriggerButton.getModel().setPressed(true);
            }

            if (!iPopupTriggerButton.getModel().isRollover()) {
              iPopupTriggerButton.getModel().setRollover(true);
            }

            if (iButton.getModel().isPressed()) {
              iButton.getModel().setPressed(false);
            }

            if (!iButton.getModel().isRollover()) {
              iButton.getModel().setRollover(true);
            }
          }
          else if (iPopupMenu.isVisible()) {
            if (!iPopupTriggerButton.getModel().isArmed()) {
              iPopupTriggerButton.getModel().setArmed(true);
            }

            if (!iPopupTriggerButton.getModel().isPressed()) {
              iPopupTriggerButton.getModel().setPressed(true);
            }

            if (!iPopupTriggerButton.getModel().isRollover()) {
              iPopupTriggerButton.getModel().setRollover(true);
            }

            if (iButton.getModel().isPressed()) {
              iButton.getModel().setPressed(false);
            }

            if (!iButton.getModel().isRollover()) {
              iButton.getModel().setRollover(true);
            }
          }
          else {
            if (iButton.getModel().isRollover() != iPopupTriggerButton.getModel().isRollover()) {
              iButton.getModel().setRollover(iPopupTriggerButton.getModel().isRollover());
            }
          }
        }

        repaint();
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
        resetButtonModels();
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        resetButtonModels();
      }

      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

      /**
       * Registered for every property of the toolbar, not only "abSelected". A new value of TRUE
       * turns on rollover of the main part; any other value resets both models.
       */
      public void propertyChange(PropertyChangeEvent e) {
        if (Boolean.TRUE.equals(e.getNewValue())) {
          iButton.getModel().setRollover(true);
        }
        else {
          resetButtonModels();
        }
      }

      /**
       * Clears armed, pressed and rollover on both halves with the ignore flag set, so
       * stateChanged does not push the old rollover back from one half to the other.
       */
      private void resetButtonModels() {
        iIgnoreStateChanges = true;
        iPopupTriggerButton.getModel().setArmed(false);
        iPopupTriggerButton.getModel().setPressed(false);
        iPopupTriggerButton.getModel().setRollover(false);
        iButton.getModel().setRollover(false);
        iIgnoreStateChanges = false;

        repaint();
      }
    }

    private class ObjectAction extends AbstractAction {
      private AB_IObject mObject;
      public ObjectAction(AB_IObject iObject) {
        mObject = iObject;

        putValue(Action.NAME, iObject.getDescription());
        putValue(Action.SMALL_ICON, iObject.getIcon());
        putValue(Action.SHORT_DESCRIPTION, iObject.getToolTip());		
      }

      public void actionPerformed(ActionEvent e) {
        mObject.actionPerformed(e);
      }
    }
  }
  
  /**
   * A border used as a background: it fills the whole component area with a colour chosen by OS
   * version, and a separate colour for inactive windows.
   */
  private static class BackgroundPainter implements Border {

    private final Color mBackgroundColor;
    private final Color mInactiveBackgroundColor;

    public BackgroundPainter() {
      if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
        Color c = UIManager.getColor("Panel.background");
        // Rebuilding from getRGB yields an opaque plain Color; the single-int constructor ignores
        // alpha.
        mBackgroundColor = new Color(c.getRGB());
        mInactiveBackgroundColor = mBackgroundColor;

      }
      else if (BG_TSystem.YOSEMITE|| BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA ) {
        if (BG_TSystem.QUARTZ_RENDERING) {
          mBackgroundColor = new Color(236, 236, 236);
          mInactiveBackgroundColor = new Color(244, 244, 244);
        }
        else {
          mBackgroundColor = new Color(240, 240, 240);
          mInactiveBackgroundColor = new Color(246, 246, 246);
        }
      }
      else {
        mBackgroundColor = new Color(255, 255, 255);
        mInactiveBackgroundColor = new Color(255, 255, 255);
      }
    }

    /**
     * The fixed 4px insets also act as padding around the component's content.
     */
    public Insets getBorderInsets(Component iComponent) {
      return new Insets(4, 4, 4, 4);
    }

    public boolean isBorderOpaque() {
      return true;
    }

    public void paintBorder(Component iComponent, Graphics iGraphics, int iX, int iY, int iWidth, int iHeight) {
      // Determine whether the window is active:
      boolean isActive = true; // Assume the window is active until we know otherwise.
      if (iComponent instanceof JComponent) {
        JComponent toCheck = (JComponent) iComponent;
        // A missing "Frame.active" property keeps the active colour; only an explicit FALSE
        // selects the inactive one.
        Boolean b = (Boolean) toCheck.getClientProperty("Frame.active");
        if (b != null) isActive = b.booleanValue();
      }

      // Paints on a copy so the colour change does not leak into the caller's graphics.
      Graphics g = iGraphics.create();

      if (isActive) {
        g.setColor(mBackgroundColor);
      }
      else {
        g.setColor(mInactiveBackgroundColor);
      }

      g.fillRect(iX, iY, iWidth, iHeight);
      g.dispose();
    }
  }
  
}
