/*
 * Shows a curve's advanced minimum/maximum editor, framed by a thin gray line, below a component
 * the caller supplies for the top of the dialog. The OK and Cancel buttons are relabelled and made
 * visible, and callers reach the editor through getComp.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PS_SelectCurveAdvancedMinMaxDialog extends BG_TOptionDialog {
  private PS_TPSCurve_AdvancedMinMax_Comp mAdvancedMinMaxPanel;

  public PS_SelectCurveAdvancedMinMaxDialog(JComponent parent, PSC_TPressSyncCurve curve, JComponent includeInTop) {
    super(JOptionPane.getFrameForComponent(parent));

    mAdvancedMinMaxPanel = new PS_TPSCurve_AdvancedMinMax_Comp(curve);
    mAdvancedMinMaxPanel.setBorder(new CompoundBorder(new LineBorder(Color.gray, 1), new EmptyBorder(5, 5, 5, 5)));

    setTitle(Loc.translate("dgceditor.prsync.label.AdvancedPressSyncProperties"));

    JPanel main = new JPanel();
    main.setLayout(new BorderLayout(5, 5));

    main.add(includeInTop, BorderLayout.NORTH);
    main.add(mAdvancedMinMaxPanel, BorderLayout.CENTER);

    getYesButton().setText(Loc.translate("dgceditor.label.OK"));
    getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);

    setContent(main);

    pack();
    // Setting the minimum to the packed preferred size stops the user from shrinking the dialog
    // below the room that the top component and the editor need.
    setMinimumSize(getPreferredSize());
  }

  public PS_TPSCurve_AdvancedMinMax_Comp getComp() {
    return mAdvancedMinMaxPanel;
  }
}
