package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Accepts a product key from the user. Enables the forward button once the product key
 * field is complete.<p>
 * Does not check the validity of the product key by itself.<p>
 * @see {@link com.ralletor.bg.pack.ui.licensing.ProductKey }
 */
public class ProductKeyPage extends ActivationPage {
  // Field in which the product key is entered
  private LicenseField field;
  /**
   * Builds the panel.
   */
  public JPanel makePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0; c.weighty = 0.0;
    c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
    c.anchor = GridBagConstraints.LINE_START;
    // No label for this page on the Mac.
    if (!PlatformUtils.isMac) {
      panel.add(new JLabel(translate("productkeypage.label")), c);
      panel.add(Box.createVerticalStrut(5), c);
    }
    field = new LicenseField();
    // Re-evaluates completeness on every edit, so deleting a character disables forward again.
    field.addDocumentListener(new DocumentListener() {
	private void update() {
	  enableForwardButton(fieldIsComplete());
	}
	public void insertUpdate(DocumentEvent e) { update(); }
	public void changedUpdate(DocumentEvent e) { update(); }
	public void removeUpdate(DocumentEvent e) { update(); }
      });
    panel.add(field, c);
    c.weighty = 1.0;
    panel.add(Box.createVerticalGlue(), c);
    return panel;
  }
  /** Builds the page with the forward button initially disabled. */
  public ProductKeyPage() {
    // Forward stays off until the field holds a full key.
    enableForwardButton(false);
    setTitle(translate("productkeypage.title"));
    setExplanation(translate("productkeypage.explanation"));
    setPanel(makePanel());
  }
  // Check if product key field has enough characters in it.
  private boolean fieldIsComplete() {
    // 30 must agree with onHide(), which builds a ProductKey of 5 clumps of 6 characters.
    return field.getText().length() == 30;
  }
  // Check page completeness whenever it's shown, in case user went
  // back and erased some of the product key.
  protected void onShow() {
    // Focus goes to the field so the user can type at once.
    field.requestFocusInWindow();
    enableForwardButton(fieldIsComplete());
  }
  // Save input
  protected void onHide() {
    String key = field.getText();
    // A key of any other length is not recorded, which leaves any earlier "productkey" value in
    // place.
    if (key.length()==30) {
      recordUserInput("productkey", new ProductKey(key, 6));
    }
  }

}
