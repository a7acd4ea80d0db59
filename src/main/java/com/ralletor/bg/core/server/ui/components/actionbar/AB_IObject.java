package com.ralletor.bg.core.server.ui.components.actionbar;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

public interface AB_IObject {
  /**
   * A null group name is shown under the translated favorites title. A header is started whenever
   * the name differs from the previous object's name, so objects of one group should be adjacent.
   */
  public String getGroupName();
  public Icon getIcon();
  public Icon getSmallIcon();

  public String getDescription();

  /**
   * Button description
   */

  public Object getAdvancedDescription();
  
  /**
   * Buttons tooltip
   */
  
  public String getToolTip();
  
  /**
   * Sub objects of the button (sub menu)
   */

  public List<AB_IObject> getSubObjects();
  
  /**
   * When button is pressed
   */

  public void actionPerformed(ActionEvent aoActionEvent);
  
  /**
   * If an instance of this class is a container for other action objects
   * 
   * @return <b>true</b> if object contains sub objects
   */

  public boolean containsSubObjects();
}
