/*
 * Builds a vertical column of equal-sized icon buttons that insert nodes into the owning document
 * or remove its selected node. Each insert button passes a one-character node code to
 * iDocParent.InsertNode, except the CMYK button, which calls InsertCMYKNodes.
 * UpdateForSelectedNode enables only the buttons whose codes appear in the string iHandle returns
 * for the selected node. Every button starts disabled, so none can be clicked until
 * UpdateForSelectedNode receives a non-null node. The "ColorBased" feature flag decides whether
 * the two ink buttons get tooltips with a limited-mode suffix, are laid out at all, and can be
 * enabled.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The panel with tool buttons of the Editor
 *
 */
public class ICPro_TToolButtonsPanel extends JPanel
{
    /**
     * Used only to ask which node codes may be inserted for the currently selected node.
     */
    private ICPro_THandle   iHandle;
    private ICPro_TApplWindow   iApplParent;
    /**
     * Receives every insert and delete request made by the buttons.
     */
    private ICPro_TDocument     iDocParent;

    private JButton     iSingleInkButton;
    private JButton     iCMYKButton;
    private JButton     iDotButton;
    private JButton     iLpiButton;
    private JButton     iAngleButton;
    private JButton     iCT_LWButton;

    private JButton     iDeleteButton;

    ICPro_TToolButtonsPanel( ICPro_THandle anHandle, ICPro_TApplWindow anApplParent, ICPro_TDocument aDocParent )
    {
        super( new GridBagLayout() );

        iHandle = anHandle;
        iApplParent = anApplParent;
        iDocParent = aDocParent;

        // Kept in a local because its width and height set the size of all seven buttons below.
        BG_TImageIcon inkIcon = new BG_TImageIcon( "ink_patch_add" );
        iSingleInkButton = new JButton( inkIcon );
        iCMYKButton = new JButton( new BG_TImageIcon( "cmyk_patches_add" ) );
        iDotButton = new JButton( new BG_TImageIcon( "dot_add" ) );
        iLpiButton = new JButton( new BG_TImageIcon( "lpi_add" ) );
        iAngleButton = new JButton( new BG_TImageIcon( "angle_add" ) );
        iCT_LWButton = new JButton( new BG_TImageIcon( "ct_lw_add" ) );

        iDeleteButton = new JButton( new BG_TImageIcon( "f_delete" ) );


        // make buttons a bit bigger than icon images, and make everything same size
        Dimension buttonSize = new Dimension( inkIcon.getIconWidth() + 10, inkIcon.getIconHeight() + 10 );
        // Each button gets the icon size plus 10 pixels in each direction, so a 16x16 icon gives a
        // 26x26 button. Setting both minimum and preferred size keeps GridBagLayout from sizing
        // the buttons differently.
        iSingleInkButton.setMinimumSize( buttonSize );
        iCMYKButton.setMinimumSize( buttonSize );
        iDotButton.setMinimumSize( buttonSize );
        iLpiButton.setMinimumSize( buttonSize );
        iAngleButton.setMinimumSize( buttonSize );
        iCT_LWButton.setMinimumSize( buttonSize );
        iDeleteButton.setMinimumSize( buttonSize );

        iSingleInkButton.setPreferredSize( buttonSize );
        iCMYKButton.setPreferredSize( buttonSize );
        iDotButton.setPreferredSize( buttonSize );
        iLpiButton.setPreferredSize( buttonSize );
        iAngleButton.setPreferredSize( buttonSize );
        iCT_LWButton.setPreferredSize( buttonSize );
        iDeleteButton.setPreferredSize( buttonSize );


        // With the flag off, the ink tooltips carry the limited-mode text. LayoutOnPanel then
        // leaves these two buttons out, and UpdateForSelectedNode never enables them.
        if ( !iApplParent.GetFeaturesManager().getFeature( "ColorBased" ) )
        {
            iSingleInkButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_IINK" ) + ". " + ICPro_TApplWindow.sLimitedModeToolTip );
            iCMYKButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_ICMYKINK" ) + ". " + ICPro_TApplWindow.sLimitedModeToolTip );
        }
        else
        {
            iSingleInkButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_IINK" ) );
            iCMYKButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_ICMYKINK" ) );
        }

        iDotButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_IDOT" ) );
        iLpiButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_IRULING" ) );
        iAngleButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_IANGLE" ) );
        iCT_LWButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_ICTLW" ) );
        iDeleteButton.setToolTipText( Loc.translate( "dgceditor.icpro.TOOLTIP_DELETE" ) );

        // Disabled until UpdateForSelectedNode is given a selected node.
        iSingleInkButton.setEnabled( false );
        iCMYKButton.setEnabled( false );
        iDotButton.setEnabled( false );
        iLpiButton.setEnabled( false );
        iAngleButton.setEnabled( false );
        iCT_LWButton.setEnabled( false );
        iDeleteButton.setEnabled( false );


        iSingleInkButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // 'I' is the same code that UpdateForSelectedNode looks for before enabling this
                // button. The other single-node buttons use the same pairing with 'D', 'L', 'A'
                // and 'C'.
                iDocParent.InsertNode( 'I' );
            }
        });

        iCMYKButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Sends no code; the document adds the whole CMYK set in a single call.
                iDocParent.InsertCMYKNodes();
            }
        });

        iDotButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                iDocParent.InsertNode( 'D' );
            }
        });

        iLpiButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                iDocParent.InsertNode( 'L' );
            }
        });

        iAngleButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                iDocParent.InsertNode( 'A' );
            }
        });

        iCT_LWButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                iDocParent.InsertNode( 'C' );
            }
        });

        iDeleteButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The delete button stays disabled while a node with code 'T' is selected, so this
                // is reached only for other nodes.
                iDocParent.RemoveSelectedNode();
            }
        });

        LayoutOnPanel();
    }

    /**
     * Places one button per row in a single column, advancing gridy after each add, with a 5 pixel
     * gap below each row.
     */
    private void LayoutOnPanel()
    {
        GridBagConstraints grid = new GridBagConstraints();
        grid.gridy = 0;
        grid.fill = GridBagConstraints.BOTH;
        grid.weighty = 0;
        grid.insets = new Insets( 0, 0, 5, 0 );

        // With the flag off, the ink buttons are never added, so the dot button takes row 0.
        if( iApplParent.GetFeaturesManager().getFeature( "ColorBased" ) )
        {
            add( iSingleInkButton, grid );
            grid.gridy++;
            add( iCMYKButton, grid );
            grid.gridy++;
        }

        add( iDotButton, grid );
        grid.gridy++;
        add( iLpiButton, grid );
        grid.gridy++;
        add( iAngleButton, grid );
        grid.gridy++;
        add( iCT_LWButton, grid );
        grid.gridy++;

        // The empty filler panel takes all spare vertical height because the button rows have
        // weighty 0. This pushes the delete button to the bottom edge.
        grid.weighty = 100;
        add( new JPanel(), grid );

        grid.gridy++;
        grid.weighty = 0;
        // The delete button is the last row, so it gets no bottom gap.
        grid.insets = new Insets( 0, 0, 0, 0 );
        add( iDeleteButton, grid );
    }


    //  node = currently selected node
    public void UpdateForSelectedNode( ICPro_TNode aNode )
    {
        // Every button is reset first, so one enabled for a previous selection cannot stay
        // enabled. With a null node, all of them remain disabled.
        iSingleInkButton.setEnabled( false );
        iCMYKButton.setEnabled( false );
        iDotButton.setEnabled( false );
        iLpiButton.setEnabled( false );
        iAngleButton.setEnabled( false );
        iCT_LWButton.setEnabled( false );

        iDeleteButton.setEnabled( false );

        if (aNode != null)
        {
            // Each character of the returned string is one node code. For example, "DL" enables
            // only the dot and LPI buttons. Unknown characters fall through to default, and a
            // repeated code just enables the same button again.
            String nodesAllowedForInsert = iHandle.GetAllowedNodeTypesForInsertion( aNode );

            // Enabled before the loop; its final state is decided after the loop by the node's own
            // code.
            iDeleteButton.setEnabled( true );


            ICPro_TFeaturesManager lFM = iApplParent.GetFeaturesManager();

            char statement;
            for( int i = 0; i < nodesAllowedForInsert.length(); i++ )
            {
                statement = nodesAllowedForInsert.charAt( i );

                switch( statement )
                {
                    case 'D':
                        iDotButton.setEnabled( true );
                        break;
                    case 'L':
                        iLpiButton.setEnabled( true );
                        break;
                    case 'A':
                        iAngleButton.setEnabled( true );
                        break;
                    case 'C':
                        iCT_LWButton.setEnabled( true );
                        break;
                    case 'I':
                        // 'I' controls both ink buttons together, and they are enabled only when
                        // the ColorBased feature is on.
                        if ( ! lFM.getFeature( "ColorBased" ) )
                        {
                            iSingleInkButton.setEnabled( false );
                            iCMYKButton.setEnabled( false );
                        }
                        else
                        {
                            iSingleInkButton.setEnabled( true );
                            iCMYKButton.setEnabled( true );
                        }
                        break;
                    default:
                        break;
                }
            }

            // the table node can't be deleted
            if ( aNode.getNodeCode() == 'T' )
                iDeleteButton.setEnabled( false );
            else
                iDeleteButton.setEnabled( true );
        }
    }
}
