/*
 * Shows a Swing panel of three labelled template text fields for a contact's first name, family
 * name and email, in a two-column GridBagLayout. Each field is built with this panel and a key
 * that matches the option names getOption and setOption handle. Those methods map the keys onto a
 * nested Hashtable: "Person" holds the name entries, and "ComChannels" holds a Vector of channel
 * tables whose "Email" entry carries the address under "Locator". update and launch are forwarded
 * to the three fields in order.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PUB_TContactPanel extends JPanel implements TGF_IOptions
{
  private static final String sTaskName = "publish";
  /**
   * Nested contact table, empty at first. The Person and ComChannels entries are created lazily by
   * the accessors below, and setContact replaces the whole table.
   */
  protected Hashtable iContact = new Hashtable();
  protected JLabel iFirstNameL;
  protected TGC_TTemplateText iFirstNameE;
  protected JLabel iLastNameL;
  protected TGC_TTemplateText iLastNameE;
  protected JLabel iEmailLabel;
  protected TGC_TTemplateText iEmailEdit;

  public PUB_TContactPanel()
  {
    build();
    layoutOnPanel();
  }

  protected void build()
  {
    this.iFirstNameL = new JLabel(Loc.translate("contact.person.caption.FirstName"));
    this.iFirstNameE = new TGC_TTemplateText(true, this, "FirstName");
    this.iFirstNameE.setTemplate("publish", true, true);
    this.iLastNameL = new JLabel(Loc.translate("contact.person.caption.LastName"));
    // The key is "FamilyName", not "LastName", because the person table stores the family name
    // under that key.
    this.iLastNameE = new TGC_TTemplateText(true, this, "FamilyName");
    this.iLastNameE.setTemplate("publish", true, true);
    this.iEmailLabel = new JLabel(Loc.translate("contact.email.caption.email"));
    this.iEmailEdit = new TGC_TTemplateText(true, this, "Email");
    this.iEmailEdit.setTemplate("publish", true, true);
  }

  protected void layoutOnPanel()
  {
    GridBagLayout gb = new GridBagLayout();
    setLayout(gb);

    GridBagConstraints cs = new GridBagConstraints();
    // Only the field column stretches.
    cs.anchor = GridBagConstraints.WEST;
    cs.insets = new Insets(2, 2, 2, 2);

    // Labels keep their natural width and zero weight, so any extra horizontal space goes to the
    // field column.
    cs.fill = GridBagConstraints.NONE;
    cs.weightx = 0.0D;
    cs.weighty = 0.0D;
    cs.gridx = 0; cs.gridy = 0;
    gb.setConstraints(this.iFirstNameL, cs);
    add(this.iFirstNameL);
    cs.gridy = 1;
    gb.setConstraints(this.iLastNameL, cs);
    add(this.iLastNameL);
    cs.gridy = 2;
    gb.setConstraints(this.iEmailLabel, cs);
    add(this.iEmailLabel);

    cs.fill = GridBagConstraints.HORIZONTAL;
    cs.weightx = 1.0D;
    cs.gridx = 1; cs.gridy = 0;
    gb.setConstraints(this.iFirstNameE, cs);
    add(this.iFirstNameE);
    cs.gridy = 1;
    gb.setConstraints(this.iLastNameE, cs);
    add(this.iLastNameE);
    cs.gridy = 2;
    gb.setConstraints(this.iEmailEdit, cs);
    add(this.iEmailEdit);
  }

  /**
   * Any name other than "Email" is looked up in the person table. Because getPersonFromContact
   * creates that table on demand, even an unknown name adds an empty Person entry before returning
   * null.
   */
  public Object getOption(String name)
  {
    if (name.equals("Email")) return getEmailFromContact();
    return getPersonFromContact().get(name);
  }

  public Object setOption(String name, Object value)
  {
    // A non-null value that is not a String fails here with ClassCastException.
    if (name.equals("Email")) { setEmailInContact((String)value); return null; }

    // Names other than FirstName and FamilyName are ignored, but the Person entry is still
    // created.
    setPersonInContact(name, value); return null;
  }

  public TGFS_TPublicParametersModel getPublicParametersModel()
  {
    return null;
  }

  private Hashtable getPersonFromContact() {
    Hashtable person = (Hashtable)this.iContact.get("Person");
    if (person == null) { person = new Hashtable(2);
      person.put("FirstName", "");
      person.put("FamilyName", "");
      this.iContact.put("Person", person); }

    // A Person table supplied through setContact may lack a key. Hashtable cannot hold null
    // values, so a null result means the key is missing and it is filled with an empty string.
    if ((String)person.get("FirstName") == null) person.put("FirstName", new String(""));
    if ((String)person.get("FamilyName") == null) person.put("FamilyName", new String(""));
    return person;
  }

  private void setPersonInContact(String key, Object value) {
    Hashtable person = getPersonFromContact();

    if (key.equals("FirstName")) person.put("FirstName", value);
    if (key.equals("FamilyName")) person.put("FamilyName", value); 
  }

  /**
   * Scans the channels in order and returns the first table whose ChannelType equals "Email".
   * Every element must be a Hashtable.
   */
  private Hashtable getEmailComChannel(Vector comChannels) {
    if (comChannels == null) return null;
    Enumeration e = comChannels.elements();
    while (e.hasMoreElements()) {
        Hashtable comChannel = (Hashtable)e.nextElement();
        String channelType = (String)comChannel.get("ChannelType");
        if ((channelType != null) && (channelType.equals("Email"))) return comChannel;
    }
    return null; }

  private String getEmail(Vector comChannels) {
    Hashtable emailComChannel = getEmailComChannel(comChannels);
    // An empty string, never null, comes back when there is no email channel or it has no Locator.
    if (emailComChannel == null) return "";
    String email = (String)emailComChannel.get("Locator");
    if (email == null) return "";
    return email; }

  private String getEmailFromContact() {
    Vector comChannels = (Vector)this.iContact.get("ComChannels");
    if (comChannels == null) return "";
    return getEmail(comChannels); }

  /**
   * For an empty contact, setEmailInContact("a@b") creates a ComChannels Vector holding one table
   * {ChannelType=Email, Locator=a@b}. A later call finds that table and only replaces its Locator.
   */
  private void setEmailInContact(String email) {
    Vector comChannels = (Vector)this.iContact.get("ComChannels");
    if (comChannels == null) { comChannels = new Vector(1);
      this.iContact.put("ComChannels", comChannels); }

    Hashtable emailComChannel = getEmailComChannel(comChannels);
    if (emailComChannel == null) { emailComChannel = new Hashtable(2);
      emailComChannel.put("ChannelType", "Email");
      emailComChannel.put("Locator", "");
      comChannels.addElement(emailComChannel); }

    // A null email throws NullPointerException, since Hashtable rejects null values.
    emailComChannel.put("Locator", email); }

  public void update()
  {
    this.iFirstNameE.update();
    this.iLastNameE.update();
    this.iEmailEdit.update();
  }

  public void launch()
  {
    this.iFirstNameE.launch();
    this.iLastNameE.launch();
    this.iEmailEdit.launch();
  }

  /**
   * Returns the live table, so edits made here or by the caller are visible to both.
   */
  public Hashtable getContact()
  {
    return this.iContact;
  }

  public void setContact(Hashtable contact)
  {
    this.iContact = ((Hashtable)UTL_TObjectCopier.Copy(contact));
  }
}
