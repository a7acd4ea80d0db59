package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * TGC_TParameterManager declares the relations between components used within the context of a Window. It permits to
 * build linked components. Parameters relation are computed with issuers indes.
 * 
 */
public class TGC_TParameterManager
{
  /**
   * Linked maps keep registration order, so update applies changes in that order. Re-adding a key
   * keeps its first position.
   */
  private LinkedHashMap<Component, TGC_ILocker> mLockableComponents = new LinkedHashMap<>();
  private LinkedHashMap<Component, TGC_IRevealer> mHideableComponents = new LinkedHashMap<>();
  private LinkedHashMap<JLabel, TGC_IValidator> mValidateableComponents = new LinkedHashMap<>();

  private static final Icon INVALID_PARAMETER_ICON = BG_TImageIcon.LoadImageFor("rule-warning");
  /**
   * The empty placeholder is sized from the warning icon, so label text does not shift when the
   * warning appears or disappears.
   */
  private static final Icon PLACEHOLDER_ICON = BG_TImageIcon.GetEmptyIcon(INVALID_PARAMETER_ICON.getIconHeight(),INVALID_PARAMETER_ICON.getIconWidth());

  public TGC_TParameterManager()
  {
    super();
  }


  /**
   * Add a (component, locker) couple in the list of managed component. at the next update call, the component can be
   * locked (if the locker locks). IF the component is already in the list, it's overwrote (so it has only one locker).
   *
   * @param pc
   *          the component
   * @param locker
   *          the locker.
   */
  public void addLocker(final Component pc, final TGC_ILocker locker)
  {
    mLockableComponents.put(pc, locker);
  }


  /**
   * Add a (component, revealer) couple in the list of managed component. at the next update call, the component can be
   * hidden / shown (according to the revealer). IF the component is already in the list, it's overwrote (so it has only
   * one revealer).
   *
   * @param pc
   *          the component.
   * @param revealer
   *          the revealer.
   */
  public void addRevealer(final Component pc, final TGC_IRevealer revealer)
  {
    mHideableComponents.put(pc, revealer);
  }


  /**
   * Add a (label, validator) couple in the list of managed component. At the next update call, the label shows a
   * warning icon and tooltip if the validator invalidates. IF the label is already in the list, it's overwrote (so it
   * has only one validator).
   *
   * @param pc
   *          the component.
   * @param validator
   *          the validator.
   */
  public void addValidator(final JLabel pc, final TGC_IValidator validator)
  {
    mValidateableComponents.put(pc, validator);
  }


  /**
   * Update the managed components that are lockable, hideable or validated.
   */
  public void update()
  {
    // Lockers are applied first, then revealers, then validators. Entries with a null key or value
    // are skipped.
    for (final Map.Entry<Component, TGC_ILocker> lEntry : mLockableComponents.entrySet())
    {
      final Component lComponent = lEntry.getKey();
      final TGC_ILocker lLocker = lEntry.getValue();
      if ((lComponent != null) && (lLocker != null))
      {
        lComponent.setEnabled(!lLocker.isLocked());
      }
    }

    for (final Map.Entry<Component, TGC_IRevealer> lEntry : mHideableComponents.entrySet())
    {
      final Component lComponent = lEntry.getKey();
      final TGC_IRevealer lRevealer = lEntry.getValue();
      if ((lComponent != null) && (lRevealer != null))
      {
        lComponent.setVisible(lRevealer.isVisible());
      }
    }

    for (final Map.Entry<JLabel, TGC_IValidator> lEntry : mValidateableComponents.entrySet())
    {
      final JLabel lComponent = lEntry.getKey();
      final TGC_IValidator lValidator = lEntry.getValue();
      if ((lComponent != null) && (lValidator != null))
      {
      	lComponent.setIconTextGap(6);
        // A disabled label always shows the placeholder, never the warning icon.
        lComponent.setDisabledIcon(PLACEHOLDER_ICON);
        if(lValidator.isValid())
        {
          // A valid parameter clears the tooltip. An invalid one shows the validator's reason.
          lComponent.setToolTipText(null);
          lComponent.setIcon(PLACEHOLDER_ICON);
        }
        else
        {
          lComponent.setToolTipText(lValidator.getToolTipText());
          lComponent.setIcon(INVALID_PARAMETER_ICON);
        }
        // The icon may change, so the label is laid out again.
        lComponent.revalidate();
      }
    }
  }
}
