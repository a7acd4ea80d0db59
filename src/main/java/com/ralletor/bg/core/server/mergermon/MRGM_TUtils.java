/*
 * Holds shared unit-selection state for the monitor's menus: one ButtonGroup and two toggle
 * models, with mm selected at start and mil the other. Because the models are shared, every radio
 * pair returned by CreateUnitRadioButtons shows the same current choice. A single item listener
 * turns a selection's action command into a short and passes it to MRGM_TDBJTable.SetUnits_.
 * FndFrame walks from a menu item to the Frame that owns it. UnInitialize clears the state so the
 * next Initialize rebuilds it.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

class MRGM_TUtils
{
   static void Initialize ()
   {
      // A non-null sRadios marks the state as built; the check is repeated inside the lock so only
      // one thread creates it.
      if (sRadios != null) return;
      synchronized (MRGM_TUtils.class)
      {
         if (sRadios != null) return;
         
         sRadios = new ButtonGroup ();
         sModelMm = new JToggleButton.ToggleButtonModel();
         sModelMm.setSelected(true);
         sModelMil = new JToggleButton.ToggleButtonModel();

         sItemListener = new UnitItemListener ();
      }
   }

   /**
    * Clears without taking the lock; the next Initialize starts again with mm selected, while
    * items made earlier keep the old models and group.
    */
   static void UnInitialize ()
   {
      sRadios = null;
      sModelMm = null;
      sModelMil = null;
      sItemListener = null;
   }

   static ButtonGroup sRadios;
   static ButtonModel sModelMm;
   static ButtonModel sModelMil;
   static UnitItemListener sItemListener;

   static JRadioButtonMenuItem [] CreateUnitRadioButtons ()
   {
      JRadioButtonMenuItem[] choices = new JRadioButtonMenuItem[2];
      choices[0] = new JRadioButtonMenuItem(Loc.translate ("mergermon.units.mm"));
      choices[1] = new JRadioButtonMenuItem(Loc.translate ("mergermon.units.mil"));

      MRGM_TUtils.Initialize();

      // Reusing the same two models for every created pair keeps all unit menus in step: selecting
      // mil in one menu marks mil in all of them.
      choices[0].setModel (sModelMm);
      choices[1].setModel (sModelMil);

      // The action command carries the unit code that UnitItemListener parses: "0" for mm, "1" for
      // mil.
      choices[0].setActionCommand ("0");
      choices[1].setActionCommand ("1");
      
      for (int i=0; i<choices.length; i++)
      {
         choices[i].addItemListener (sItemListener);
         sRadios.add (choices[i]);
      }
      return choices;
   }

   static class UnitItemListener
         implements ItemListener
   {
      /**
       * Only selection events set the units; the deselect event from the other item in the group
       * is ignored.
       */
      public void itemStateChanged (ItemEvent itemEvent)
      {
         Object item = itemEvent.getSource();
         if (item instanceof AbstractButton)
         {
            AbstractButton button = (AbstractButton)item;
            if (button.isSelected())
            {
               MRGM_TDBJTable.SetUnits_(Short.parseShort (button.getActionCommand ()));
            }
         }
         else
         {
            // Any source that is not an AbstractButton is cast to CheckboxMenuItem, which covers
            // AWT menu items; a source of any other type throws ClassCastException.
            CheckboxMenuItem menuitem = (CheckboxMenuItem)item;
            if (menuitem.getState())
            {
               MRGM_TDBJTable.SetUnits_(Short.parseShort (menuitem.getActionCommand ()));
            }
         }
      }
   }

   static final Frame FndFrame(Object aPos)
   {
      Frame frame = null;
      if (aPos instanceof Component)
      {
         // A Swing component is taken to sit in a JPopupMenu, and the frame is resolved from the
         // popup's invoker; for example, an item in a JMenu's popup yields the frame holding that
         // menu bar.
         frame = BGUtilities.FrameForComponent(((JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, (Component) aPos)).getInvoker());
      }
      else if (aPos instanceof MenuComponent)
      {
         MenuComponent menucomp = (MenuComponent) aPos;
         MenuContainer container = menucomp.getParent();
         // Climbs menu parents until a Frame is reached, and stops early if a parent is neither a
         // menu component nor a Frame.
         while (container != null && (! (container instanceof Frame)))
         {
            if (container instanceof MenuComponent)
            {
               container = ((MenuComponent) container).getParent();
            }
            else
            {
               break;
            }
         }
         
         if (container != null && container instanceof Frame)
         {
            frame = (Frame) container;
         }
      }

      // Null when aPos is neither a Component nor a MenuComponent, or when no Frame was reached.
      return frame;
   }

}
