package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * TGC_TBookPagesGroup presents the selection of pages of an imposition that holds books: the book
 * (TGC_TBooksGroup, shown only when the single input holds more than one book) and the range of
 * pages of that book (TGC_TIMPPagesGroup). Both read and write the given TGC_IBookPagesModel;
 * when the book changes the pages group is refreshed, as the page range depends on the book.
 */
public class TGC_TBookPagesGroup extends JPanel implements BG_IFreeable {

  private TGC_IBookPagesModel iModel;
  private TGC_TBooksGroup iBooksGroup;
  private TGC_TIMPPagesGroup iPagesGroup;
  /** False until the constructor is done: the first call of the book listener is not a change. */
  private boolean iListening = false;

  /**
   * Construct the group with the given model. The IMP plug-in tells both groups the books and
   * page ranges of the inputs.
   */
  public TGC_TBookPagesGroup(TGC_IBookPagesModel aModel) {
    iModel = aModel;
    setOpaque(false);

    TGC_TIMPPlugIn plugIn = new TGC_TIMPPlugIn();
    iBooksGroup = new TGC_TBooksGroup(aModel);
    iBooksGroup.addPlugIn(plugIn);
    iPagesGroup = new TGC_TIMPPagesGroup(aModel);
    iPagesGroup.addPlugIn(plugIn);

    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    layout.setConstraints(iBooksGroup, constraints);
    add(iBooksGroup);

    constraints.gridy = 1;
    constraints.weighty = 1;
    layout.setConstraints(iPagesGroup, constraints);
    add(iPagesGroup);

    // Another book has other pages. TGC_TBooksGroup calls a new listener at once, before the
    // model has a ticket; that first call is ignored, update() refreshes both groups later.
    iBooksGroup.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (iListening && iPagesGroup != null) {
          iPagesGroup.update();
        }
      }
    });
    iListening = true;
  }

  /**
   * Updates both groups from the model. The book choice is shown only for a single input; the
   * group itself is visible as long as one of its parts is.
   */
  public void update() {
    BG_TFileInfo[] inputs = iModel.getChainInputs();
    if (inputs != null && inputs.length > 0) {
      iBooksGroup.update();
    } else {
      iBooksGroup.setVisible(false);
    }
    iPagesGroup.update();
  }

  public TGC_IBookPagesModel getBookPagesModel() {
    return iModel;
  }

  public void setBackground(Color aColor) {
    super.setBackground(aColor);
    if (iBooksGroup != null) {
      iBooksGroup.setBackground(aColor);
      iPagesGroup.setBackground(aColor);
    }
  }

  public void setForeground(Color aColor) {
    super.setForeground(aColor);
    if (iBooksGroup != null) {
      iBooksGroup.setForeground(aColor);
      iPagesGroup.setForeground(aColor);
    }
  }

  public void BGFree() {
    if (iBooksGroup != null) {
      iBooksGroup.BGFree();
      iPagesGroup.BGFree();
    }
    iBooksGroup = null;
    iPagesGroup = null;
  }
}
