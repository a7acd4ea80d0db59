/*
 * Shows the details of one selected plate separation: a preview image above a labelled column of
 * values such as file name, resolution, size, ink, customer, due date, used area, waste and
 * rotation. The constructor builds all the labels empty and hides the whole container.
 * setPlateSeparation stores the separation, fills the labels through updatePlateSeparationInfo and
 * shows or hides the panel. The resolution, dimension and area setters re-render the stored
 * separation with the new format. setPlateSeparation always clears the preview, so setPreviewImage
 * has to be called after it for the image to stay.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.core.measure.Unit;

import java.awt.BorderLayout;
import java.awt.Image;
import java.text.DateFormat;
import java.text.Format;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class PL_TPlateSepDetailsPanel extends BG_TDetailsPane {

	/**
	 * Separation currently shown, or null when the panel is hidden. The format setters read it to
	 * decide whether to re-render.
	 */
	private PL_TPlateSepWrapper mPlateSeparation;
	private DateFormat mDateFormat;
	private Format mResolutionFormat;
	private BG_TDimensionFormat mDimensionFormat;
	/**
	 * The percentage and angle formats are fixed here and have no setter, unlike the resolution,
	 * dimension and area formats.
	 */
	private BG_TMeasureFormatAdapter mPercentageFormat;
	private Format mAreaFormat;
	private BG_TMeasureFormatAdapter mAngleFormat;
	private BG_TPageBox mContainer;
	private PL_TPlateSepPreviewPane mPreviewPane;
	private JLabel mName;
	private JLabel mResolution;
	private JLabel mSize;
	private JLabel mInk;
	private JLabel mCustomerName;
	private JLabel mDueDate;
	private JLabel mUsedArea;
	private JLabel mWaste;
	private JLabel mRotated;

	public PL_TPlateSepDetailsPanel( Format resFormat, Format areaFormat, BG_TDimensionFormat dimensionFormat ) {
		mDateFormat = BG_TDateFormats.getPanelInstance();
		mResolutionFormat = resFormat;
		mDimensionFormat = dimensionFormat;
		mPercentageFormat = new BG_TMeasureFormatAdapter( Unit.getPercentageUnit(), Unit.getPercentageUnit() );
		mAreaFormat = areaFormat;
		mAngleFormat = new BG_TMeasureFormatAdapter( Unit.getDegreeUnit(), Unit.getDegreeUnit() );
		mPreviewPane = new PL_TPlateSepPreviewPane();

		mName = createValueComponent( "" );
		mResolution = createValueComponent( "" );
		mSize = createValueComponent( "" );
		mInk = createValueComponent( "" );
		mCustomerName = createValueComponent( "" );
		mDueDate = createValueComponent( "" );
		mUsedArea = createValueComponent( "" );
		mWaste = createValueComponent( "" );
		mRotated = createValueComponent( "" );

		// The upper box holds only the preview, with a 5-pixel margin on each side.
		BG_TPageBox top = new BG_TPageBox();
		top.setBorder( new EmptyBorder(5,5,5,5) );
		top.add( mPreviewPane );

		// A single group is shared by every parameter container in the lower box.
		BG_TParameterGroup parameterGroup = new BG_TParameterGroup( true );
		BG_TPageBox bottom = new BG_TPageBox();
		bottom.setBorder( new EmptyBorder(5,5,5,5) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mName, createLabel(Loc.translate("devices.label.FILE_NAME")) ) );
		// Adds 13 pixels of space between the file name row and the remaining rows.
		bottom.add( Box.createVerticalStrut( 13 ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mResolution, createLabel(Loc.translate("devices.label.RESOLUTION")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mSize, createLabel(Loc.translate("devices.label.SIZE")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mInk, createLabel(Loc.translate("devices.label.INK")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mCustomerName, createLabel(Loc.translate("devices.label.CUSTOMER_NAME")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mDueDate, createLabel(Loc.translate("devices.label.DUE_DATE")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mUsedArea, createLabel(Loc.translate("devices.label.USED_AREA")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mWaste, createLabel(Loc.translate("devices.label.WASTE")) ) );
		bottom.add( new BG_TParameterContainer( parameterGroup, mRotated, createLabel(Loc.translate("devices.label.ROTATED")) ) );

		mContainer = new BG_TPageBox();
		mContainer.add( top );
		mContainer.add( createSeparator() );
		mContainer.add( bottom );
		// Stays hidden until a non-null separation is passed to setPlateSeparation.
		mContainer.setVisible( false );

		// Create layout
		setLayout( new BorderLayout() );
		add( mContainer, BorderLayout.NORTH );
	}

	/**
	 * Setting a new format refreshes the labels at once when a separation is shown. When none is
	 * shown, the format is only stored and used on the next update.
	 */
	public void setResolutionFormat( Format format ) {
		mResolutionFormat = format;

		if ( mPlateSeparation != null )
			updatePlateSeparationInfo( mPlateSeparation );
	}

	public void setDimensionFormat( BG_TDimensionFormat format ) {
		mDimensionFormat = format;

		if ( mPlateSeparation != null )
			updatePlateSeparationInfo( mPlateSeparation );
	}

	public void setAreaFormat( Format format ) {
		mAreaFormat = format;

		if ( mPlateSeparation != null )
			updatePlateSeparationInfo( mPlateSeparation );
	}

	/**
	 * Passing null clears the preview and hides the container but leaves the old label texts in
	 * place. They are overwritten when the next separation arrives.
	 */
	public void setPlateSeparation( PL_TPlateSepWrapper parts ) {
		mPlateSeparation = parts;

		mPreviewPane.setPreviewImage( null );

		if ( parts != null )
			updatePlateSeparationInfo( parts );

		mContainer.setVisible( parts != null );
	}

	public void setPreviewImage( Image image ) {
		mPreviewPane.setPreviewImage( image );
	}

	/**
	 * A missing due date shows as an empty label instead of being formatted. Area, waste and
	 * rotation are shown only when the used area is above zero; zero or a negative value blanks
	 * all three.
	 */
	private void updatePlateSeparationInfo( PL_TPlateSepWrapper info ) {
		mName.setText( info.getFileName() );
		mResolution.setText( mResolutionFormat.format(info.getResolution()) );
		mSize.setText( mDimensionFormat.format(info.getSizeH(),info.getSizeV()) );
		mInk.setText( info.getInk() );
		mCustomerName.setText( info.getCustomerName() );

		if ( info.getDueDate() != null )
			mDueDate.setText( mDateFormat.format(info.getDueDate()) );
		else
			mDueDate.setText( "" );

		if ( info.getUsedArea() > 0 ) {
			mUsedArea.setText( mAreaFormat.format(info.getUsedArea()) );
			// Waste is shown as an area followed by its percentage in brackets, for example "120
			// cm² (8 %)" when the area and percentage formats produce those texts.
			mWaste.setText( mAreaFormat.format(info.getWaste()) + " (" + mPercentageFormat.format(info.getWastePct()) + ")" );
			mRotated.setText( mAngleFormat.format(info.getRotate()) );
		} else {
			mUsedArea.setText( "" );
			mWaste.setText( "" );
			mRotated.setText( "" );
		}
	}
}
