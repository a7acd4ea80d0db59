/*
 * Swing table that lists parameters in three columns: name, value and workflow name. Each column
 * gets its own renderer. The name formatter also drives sorting and filtering of the name column.
 * The value renderer picks its text through ParameterValueFormatter and its icon from the
 * parameter's edited, referenced, XML and token state. The workflow renderer marks referenced
 * parameters with an arrow icon. Selection helpers convert between view and model rows, because
 * sorting can change the row order. setSmartNameModel passes a model to the value renderer and
 * repaints all rows.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TGFS_TSWFTParametersListTable extends BG_TListTable<TGFS_TSWFTParameter> {
	public static final int PREFERRED_TABLE_WIDTH = 600;
	public static final int PREFERRED_NUMBER_OF_ROWS = 8;
	public static final int NAME_COLUMN = 0;
	public static final int VALUE_COLUMN = 1;
	public static final int WORKFLOW_NAME_COLUMN = 2;
	/**
	 * Must match the three column indices above. The constructor sets up a column for each of
	 * indices 0 to 2.
	 */
	public static final int COLUMN_COUNT = 3;
	
	private TGFS_TSWFTParametersListTableModel iModel;
	private ParameterValueRenderer iParameterValueRenderer;
	
	public TGFS_TSWFTParametersListTable( TGFS_TSWFTParametersListTableModel model ) {
		super( model );
		iModel = model;
		
        // Runs before the setColumn calls, which fetch columns 0 to 2 by index from the column
        // model.
        setColumnCount( COLUMN_COUNT );
        
        selectColumnHeader( NAME_COLUMN );
        
        setBorder( new EmptyBorder( 0, 0, 0, 0) );

        setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        
        this.putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
		
        {
			ParameterNameFormatter formatter = new ParameterNameFormatter();
			TableCellRenderer renderer = new BG_TTextTableRenderer( formatter );
			setColumn( NAME_COLUMN, Loc.translate( "tgf.wfp.wfparam.name" ), renderer, 80 );
			// The same formatter feeds display, sort and match, so the name column sorts and
			// filters on exactly the text it shows.
			setComparator( NAME_COLUMN, new BG_TTextComparator( formatter ) );
			setMatcher( NAME_COLUMN, new BG_TMatcher( formatter ) );
        }
        
        {
			// Kept in a field so that setSmartNameModel can hand a model to this renderer after
			// construction.
			iParameterValueRenderer = new ParameterValueRenderer();
			TableCellRenderer renderer = iParameterValueRenderer;
			setColumn( VALUE_COLUMN, Loc.translate( "tgf.wfp.wfparam.value" ), renderer, 80 );

        }
        
        {
        	ParameterWorkflowNameRenderer renderer = new ParameterWorkflowNameRenderer();
			setColumn( WORKFLOW_NAME_COLUMN, Loc.translate( "tgf.wfp.wfparam.workflowname" ), renderer, 240 );
        }
        
        // The viewport height fits eight rows. For example, a row height of 16 gives a preferred
        // size of 600 by 128 pixels.
        setPreferredScrollableViewportSize( new Dimension( PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS * getRowHeight() ) );
        // Copying selected rows uses the value formatter, so the copied text follows the same
        // precedence as the value column (token value, then XML placeholder, then stored value).
        setTransferHandler( new BG_TTableCopyTextTransferHandler( new ParameterValueFormatter() ) );
        
	}
	
	public void setSelectedParameter( TGFS_TSWFTParameter theParam ) {
		int row = iModel.getRowIndexOf( theParam );
		// The model row is mapped to its position in the sorted view. A negative result leaves the
		// current selection unchanged.
		row = convertToView( row );
		if( 0 <= row ) {
			getSelectionModel().setSelectionInterval( row, row );
		}
	}
	
	public TGFS_TSWFTParameter getSelectedParameter() {
		TGFS_TSWFTParameter param = null;
		// In multiple-interval selection this yields only the lowest selected view row. It is -1
		// when nothing is selected, and then null is returned.
		int row = getSelectedRow();
		if( 0 <= row ) {
			row = convertToModel(row);
			// The name column's cell value is the parameter object itself, so reading it from the
			// model row returns the parameter.
			param = iModel.getValueAt( row, NAME_COLUMN );
		}
		return param;
	}
	
	public void setSmartNameModel( SN_TModel theModel  ) {
		iParameterValueRenderer.setModel( theModel );
		// Firing a full data change makes every value cell render again with the new model.
		iModel.fireTableDataChanged();		
	}
	
    /**
     * A positive width sets the preferred width. Zero or less pins the maximum width to the
     * current preferred width, so the column cannot grow. Every call in the constructor passes a
     * positive width.
     */
    private void setColumn( int column, String theHeader, TableCellRenderer theRenderer, int theWidth ) {
        TableColumn col = getColumnModel().getColumn( column );
        col.setCellRenderer( theRenderer );
        col.setHeaderValue( theHeader );
        if( 0 < theWidth ) {
            col.setPreferredWidth( theWidth );
        }
        else {
            col.setMaxWidth( col.getPreferredWidth() );
        }
    }
    
    private static class ParameterNameFormatter implements BG_IFormatter< TGFS_TSWFTParameter > {
        @Override
        public String getString( TGFS_TSWFTParameter theData ) {
        	return theData.getName();
        }
    } 
    
    private static class ParameterValueFormatter implements BG_IFormatter<TGFS_TSWFTParameter> {
        @Override
        public String getString( TGFS_TSWFTParameter theData ) {
        	// Precedence rises through the method. The stored value is replaced by the translated
        	// XML placeholder, and both are replaced by the token parameter's value. For example,
        	// a parameter using the XML value that also has a token parameter shows the token's
        	// value.
        	String value = theData.getValue();
        	if( theData.isUsingValueFromXML() ) {
        		value = Loc.translate( "tgf.wfp.wfparam.valuefromxml");
        	}
        	
        	if( theData.getTokenParameter() != null ) {
        		value = theData.getTokenParameter().getValue();
        	}
        	
            return value;
        }
    }    
    
    /**
     * Renders the value column. It shows the formatted value text, plus an icon that marks edited
     * parameters or comes from a linked token parameter.
     */
    private static class ParameterValueRenderer extends SN_TTableCellRenderer {
    	
    	private ParameterValueFormatter mFormatter = new ParameterValueFormatter();
    	
        private Icon iDefaultIcon;
        private Icon iEditedIcon;
        private Icon iSelectedEditedIcon;

        
    	public ParameterValueRenderer() {
    		super( null );
    	}
    	
    	
        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus, int row, int column ) {
            // Any other cell value returns the renderer unchanged, with no new text or icon.
            if (!(value instanceof TGFS_TSWFTParameter)) {
                return this;
            }
            
            TGFS_TSWFTParameter param = (TGFS_TSWFTParameter) value;
            
            String text = mFormatter.getString( param );
            
            // The empty default icon has the same size as the "edited" image, so text stays
            // aligned whether or not a row shows the edited mark.
            Icon icon = getDefaultIcon();
            // The edited mark appears only when all three conditions hold. A parameter that takes
            // its value from XML never shows it, even when edited.
            if( param.isReferenced() && param.isEdited() && !param.isUsingValueFromXML() ) {
	            // The selection-tinted icon is used only when the row is selected and
	            // BG_TFocusColor reports the table active. Otherwise the normal tint is used.
	            if (isSelected && BG_TFocusColor.isActive( table ) ) {
	                icon = getSelectedEditedIcon( table );
	            }
	            else {
	                icon = getEditedIcon( table );
	            }
            }
            
            // A token parameter's icon overrides every earlier choice, including the edited mark.
            if( param.getTokenParameter() != null ) {
        		icon = param.getTokenParameter().getIcon();
        	}
            
            // The base renderer gets the formatted string rather than the parameter. The icon is
            // then set on the returned component only when that component is a JLabel.
            Component c = super.getTableCellRendererComponent( table, text, isSelected, hasFocus, row, column );
            if ( c instanceof JLabel ) {
                JLabel label = (JLabel) c;
                label.setIcon( icon );
            }

            return c;
    	}
        
        
        /**
         * Created on first use and cached for the lifetime of this renderer.
         */
        private Icon getDefaultIcon() {
            if ( null == iDefaultIcon ) {
                BG_TImageIcon edited = BG_TImageIcon.LoadImageFor( "edited" );
                iDefaultIcon = BG_TImageIcon.GetEmptyIcon( edited.getIconHeight(), edited.getIconWidth() );
            }
            return iDefaultIcon;
        }
        
        
        /**
         * Built once and cached. The color is taken from the table on the first call only, so
         * later foreground changes do not reach this icon.
         */
        private Icon getEditedIcon( JTable table ) {
            if ( null == iEditedIcon ) {
                // get original icon
                BG_TImageIcon edited = BG_TImageIcon.LoadImageFor( "edited" );
                // create new image for the tinted icon
                BufferedImage img = new BufferedImage( edited.getIconWidth(), edited.getIconHeight(),
                                                       BufferedImage.TYPE_INT_ARGB );
                // fill the new image with the tint color
                Graphics2D g2d = img.createGraphics();
                // On macOS the tint is a fixed dark gray. Elsewhere it follows the table's
                // foreground color.
                g2d.setColor( BG_TSystem.MAC_OS_X ? new Color( 92, 92, 92 ) : table.getForeground() );
                g2d.fillRect( 0, 0, edited.getIconWidth(), edited.getIconHeight() );
                // keep the fill only where the original icon is opaque
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN, 1f ) );
                g2d.drawImage( edited.getImage(), 0, 0, null );
                g2d.dispose();
                // create tinted image icon
                iEditedIcon = new ImageIcon( img );
            }
            return iEditedIcon;
        }
        
        
        /**
         * Same construction as getEditedIcon, but tinted with the selection foreground so the mark
         * reads against the selection background. It is also built once and cached.
         */
        private Icon getSelectedEditedIcon( JTable table ) {
            if ( null == iSelectedEditedIcon ) {
                // get original icon
                BG_TImageIcon edited = BG_TImageIcon.LoadImageFor( "edited" );
                // create new image for the tinted icon
                BufferedImage img = new BufferedImage( edited.getIconWidth(), edited.getIconHeight(),
                                                       BufferedImage.TYPE_INT_ARGB );
                // fill the new image with the tint color
                Graphics2D g2d = img.createGraphics();
                g2d.setColor( table.getSelectionForeground() );
                g2d.fillRect( 0, 0, edited.getIconWidth(), edited.getIconHeight() );
                // keep the fill only where the original icon is opaque
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN, 1f ) );
                g2d.drawImage( edited.getImage(), 0, 0, null );
                g2d.dispose();
                // create tinted image icon
                iSelectedEditedIcon = new ImageIcon( img );
            }
            return iSelectedEditedIcon;
        }
        
        
    }
    
    
    /**
     * Renders the workflow name column. Referenced parameters get an arrow icon; other parameters
     * get a blank icon of the same size.
     */
    private static class ParameterWorkflowNameRenderer extends BG_TDefaultTableCellRenderer {

        private Icon iDefaultIcon;
        private Icon iReferencedIcon;
        private Icon iSelectedReferencedIcon;
        

        
        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus, int row, int column ) {
            // Any other cell value returns the renderer unchanged.
            if (!(value instanceof TGFS_TSWFTParameter)) {
                return this;
            }
            
            TGFS_TSWFTParameter param = (TGFS_TSWFTParameter) value;
            
            String text = param.getWorkflowName();
            
            Icon icon = getDefaultIcon();
            // Only referenced parameters get the arrow. The tint follows the same rule as the
            // value column: selection foreground for a selected row in an active table, normal
            // foreground otherwise.
            if( param.isReferenced() ) { 
	            if (isSelected && BG_TFocusColor.isActive( table ) ) {
	                icon = getSelectedReferencedIcon( table );
	            }
	            else {
	                icon = getReferencedIcon( table );
	            }
            }
            
            Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            if ( c instanceof JLabel ) {
                JLabel label = (JLabel) c;
                label.setIcon( icon );
            }

            return c;
    	}
        
        
        /**
         * Blank icon sized like the arrow image, so workflow names line up across rows. It is
         * created lazily and cached.
         */
        private Icon getDefaultIcon() {
            if ( null == iDefaultIcon ) {
                BG_TImageIcon reference = BG_TImageIcon.LoadImageFor( "reference_arrow" );
                iDefaultIcon = BG_TImageIcon.GetEmptyIcon( reference.getIconHeight(), reference.getIconWidth() );
            }
            return iDefaultIcon;
        }
        
        
        /**
         * Arrow tinted with the table foreground. It is built once, so the color comes from the
         * first table passed in.
         */
        private Icon getReferencedIcon( JTable table ) {
            if ( null == iReferencedIcon ) {
                // get original icon
                BG_TImageIcon reference = BG_TImageIcon.LoadImageFor( "reference_arrow" );
                // create new image for the tinted icon
                BufferedImage img = new BufferedImage( reference.getIconWidth(), reference.getIconHeight(),
                                                       BufferedImage.TYPE_INT_ARGB );
                // fill the new image with the tint color
                Graphics2D g2d = img.createGraphics();
                g2d.setColor( table.getForeground() );
                g2d.fillRect( 0, 0, reference.getIconWidth(), reference.getIconHeight() );
                // keep the fill only where the original icon is opaque
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN, 1f ) );
                g2d.drawImage( reference.getImage(), 0, 0, null );
                g2d.dispose();
                // create tinted image icon
                iReferencedIcon = new ImageIcon( img );
            }
            return iReferencedIcon;
        }
        
        
        /**
         * Arrow tinted with the selection foreground, built and cached like getReferencedIcon.
         */
        private Icon getSelectedReferencedIcon( JTable table ) {
            if ( null == iSelectedReferencedIcon ) {
                // get original icon
                BG_TImageIcon reference = BG_TImageIcon.LoadImageFor( "reference_arrow" );
                // create new image for the tinted icon
                BufferedImage img = new BufferedImage( reference.getIconWidth(), reference.getIconHeight(),
                                                       BufferedImage.TYPE_INT_ARGB );
                // fill the new image with the tint color
                Graphics2D g2d = img.createGraphics();
                g2d.setColor( table.getSelectionForeground() );
                g2d.fillRect( 0, 0, reference.getIconWidth(), reference.getIconHeight() );
                // keep the fill only where the original icon is opaque
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN, 1f ) );
                g2d.drawImage( reference.getImage(), 0, 0, null );
                g2d.dispose();
                // create tinted image icon
                iSelectedReferencedIcon = new ImageIcon( img );
            }
            return iSelectedReferencedIcon;
        }
        
        
    }
    
}
