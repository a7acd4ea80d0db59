/*
 * Shows one job history record as a preview area on top, a separator, and a column of labelled
 * values: name, material, copies, creation date and four production settings. The constructor
 * builds every value label empty and hides the whole content. setHistoryRecord fills the labels
 * and makes the content visible only for a non-null record; passing null hides it but leaves the
 * previous text in place. The preview is cleared each time a record is set, and an image appears
 * only through a later setPreviewImage call.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TImagePane;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.text.DateFormat;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class D_TKongsbergHistoryDetails extends BG_TDetailsPane
{
  /**
   * The panel-specific date format used for the creation date.
   */
  private DateFormat mDateFormat;

  private BG_TPageBox mContainer;
  private PreviewPane mPreviewPane;
  private JLabel mName;
  private JLabel mMaterial;
  private JLabel mQuantity;
  private JLabel mCuttingProfile;
  private JLabel mToolingPreset;
  private JLabel mOptimization;
  private JLabel mProductionSetup;
  private JLabel mCreatedDate;

  public D_TKongsbergHistoryDetails()
  {
    // Value labels start empty and are filled only by setHistoryRecord.
    mDateFormat = BG_TDateFormats.getPanelInstance();
    mPreviewPane = new PreviewPane();
    mName = createValueComponent("");
    mMaterial = createValueComponent("");
    mQuantity = createValueComponent("");
    mCreatedDate = createValueComponent("");
    mCuttingProfile = createValueComponent("");
    mToolingPreset = createValueComponent("");
    mOptimization = createValueComponent("");
    mProductionSetup = createValueComponent("");

    BG_TPageBox previewBox = new BG_TPageBox();
    previewBox.setBorder(new EmptyBorder(5, 5, 5, 5));
    previewBox.add(mPreviewPane);

    BG_TParameterGroup group = new BG_TParameterGroup(true);

    BG_TPageBox detailsBox = new BG_TPageBox();
    detailsBox.setBorder(new EmptyBorder(5, 5, 5, 5));
    detailsBox.add(new BG_TParameterContainer(group, mName, createLabel(Loc.translate("devices.label.MERGED_PLATE_NAME"))));

    // Struts of 13 pixels split the rows into three blocks: the name, then material, copies and
    // date, then the four production settings.
    detailsBox.add(Box.createVerticalStrut(13));
    detailsBox.add(new BG_TParameterContainer(group, mMaterial, createLabel(Loc.translate("devices.label.MATERIAL"))));
    detailsBox.add(new BG_TParameterContainer(group, mQuantity, createLabel(Loc.translate("devices.label.COPIES"))));
    detailsBox.add(new BG_TParameterContainer(group, mCreatedDate, createLabel(Loc.translate("devices.label.CREATED_DATE"))));

    detailsBox.add(Box.createVerticalStrut(13));
    detailsBox.add(new BG_TParameterContainer(group, mCuttingProfile, createLabel(Loc.translate("devices.label.CUTTING_PROFILE"))));
    detailsBox.add(new BG_TParameterContainer(group, mToolingPreset, createLabel(Loc.translate("devices.label.TOOLING_PRESET"))));
    detailsBox.add(new BG_TParameterContainer(group, mOptimization, createLabel(Loc.translate("devices.label.OPTIMISATION"))));
    detailsBox.add(new BG_TParameterContainer(group, mProductionSetup, createLabel(Loc.translate("devices.label.PRODUCTION_SETUP"))));

    mContainer = new BG_TPageBox();
    mContainer.add(previewBox);
    mContainer.add(createSeparator());
    mContainer.add(detailsBox);
    // Stays hidden until a non-null record is set.
    mContainer.setVisible(false);

    setLayout(new BorderLayout());
    add(mContainer, BorderLayout.NORTH);
  }

  public void setHistoryRecord(TAB_TJobWrapper history)
  {
    // The preview is reset before the null check, so it is cleared even when the record is null.
    mPreviewPane.setHistoryRecord(history);
    if(history != null)
    {
      mName.setText(history.getName());
      // The material row shows the record's ProductID.
      mMaterial.setText(history.getProductID());
      mQuantity.setText(String.valueOf(history.getAmount()));
      // The creation date is formatted with the panel date format set in the constructor.
      mCreatedDate.setText(mDateFormat.format(history.getCreationDate()));

      mCuttingProfile.setText(history.getCuttingProfile());
      mToolingPreset.setText(history.getToolingPreset());
      mOptimization.setText(history.getOptimisation());
      mProductionSetup.setText(history.getProductionSetup());
    }
    // Visibility follows the record, so null hides every row at once.
    mContainer.setVisible(history != null);
  }

  /**
   * Call this after setHistoryRecord, because setting a record clears the image again.
   */
  public void setPreviewImage(Image image)
  {
    mPreviewPane.setImage(image);
  }

  private static class PreviewPane extends BG_TImagePane
  {
    /**
     * A fixed height that is shared by the minimum, preferred and maximum sizes.
     */
    private int mHeight;

    public PreviewPane()
    {
      setOpaque(false);

      mHeight = 200;
      // The height stays at 200 pixels, while the width may range from 60 up to the largest int,
      // with 100 preferred.
      setMinimumSize(new Dimension(60, mHeight));
      setPreferredSize(new Dimension(100, mHeight));
      setMaximumSize(new Dimension(Integer.MAX_VALUE, mHeight));
    }

    /**
     * The record is not read; the only effect is clearing the current image.
     */
    public void setHistoryRecord(TAB_TJobWrapper history)
    {
      setImage(null);
    }
  }
}
