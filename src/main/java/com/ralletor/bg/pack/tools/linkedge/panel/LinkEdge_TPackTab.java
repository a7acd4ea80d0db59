/*
 * Lays out the pack options and keeps their enabled state in step with the model, with each
 * control bound to one model key. The panel calls SetIsPackedFile once it knows the input type.
 * Before that, update shows the mode radio and derives the packed state from PafMode. update
 * refreshes every control from the model, then enables them from PAF, the packed state and
 * UsePassWord.
 */
package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPassWordField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class LinkEdge_TPackTab extends JPanel
{
    private TGC_TCheckBox iCB_IncludeFonts;
    private TGC_TCheckBox iCB_UnPackLocal;
    private TGC_TCheckBox iCB_PAF;
    private TGC_TRadioGroup iRadio_ChoosePaf;
    private TGC_TCheckBox iCB_PassWord;
    private TGC_TPassWordField iPW_PassWord;
    private JSeparator iSeparator;
    private boolean iIsPackedFile;
    /**
     * Set only by SetIsPackedFile. Once true, update no longer overwrites iIsPackedFile from
     * PafMode.
     */
    private boolean iPackedModeDetected;
    private boolean iInProgress;

    private LinkEdge_TOptionsModel iModel;


    public LinkEdge_TPackTab(LinkEdge_TOptionsModel iModel) throws Exception
    {
        super();

        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTabBorder());

        this.iModel = iModel;
        iIsPackedFile = false;      //  true when a .paf file is input
        iPackedModeDetected = false;
        iInProgress = false;

        // Create selections
        String[]    labels   =  new String[2];
        Boolean[]   selValues = new Boolean[2];

        labels[0]   = Loc.translate("linkedge.caption.CreatePaf");
        labels[1]   = Loc.translate("linkedge.caption.CreateUnPaf");
        // The first choice stores true in PafMode and the second stores false. update treats false
        // as a packed input.
        selValues[0] = Boolean.TRUE;
        selValues[1] = Boolean.FALSE;

        // Radio to choose between PAF and unPAF generation
        iRadio_ChoosePaf     = new TGC_TRadioGroup(iModel, "PafMode", selValues, labels, Loc.translate("linkedge.caption.PafMode"));
        iRadio_ChoosePaf.setBorder(new EmptyBorder(0,15,0,0));

        iCB_PAF        = new TGC_TCheckBox( iModel, Loc.translate("linkedge.option.PAF"), "PAF", false);

        iCB_IncludeFonts    = new TGC_TCheckBox( iModel, Loc.translate("linkedge.option.IncludeFonts"),"IncludeFonts", false);

        iCB_UnPackLocal     = new TGC_TCheckBox( iModel, Loc.translate("linkedge.option.UnPackLocal"),"UnpackInLocalDir", false);

        iCB_PassWord        = new TGC_TCheckBox( iModel, Loc.translate("linkedge.option.PassWord"),"UsePassWord", false);

        iPW_PassWord        = new TGC_TPassWordField(iModel, "PassWord");
        iPW_PassWord.setColumns(20);


        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth =GridBagConstraints.REMAINDER;
        c.gridy = 0;
        c.gridx = 0;
        c.insets = new Insets(0,0,0,0);
        c.anchor =GridBagConstraints.NORTHWEST;
        c.fill =GridBagConstraints.NONE;

        // Row 0 holds the PAF box and row 1 holds the radio, shifted one column. Then come the
        // separator, the fonts and local-unpack boxes, and the password row, whose weighty of 1
        // takes the spare height.
        this.add(iCB_PAF,c);

        c.insets.top=8;

        c.fill =GridBagConstraints.HORIZONTAL;

        c.gridx = 1;
        c.gridy = 1;
        c.insets.left = 6;
        c.gridwidth =GridBagConstraints.REMAINDER;

        this.add(iRadio_ChoosePaf,c);

        iSeparator = new JSeparator();

        c.gridx = 0;
        c.insets.left = 0;
        c.fill =GridBagConstraints.HORIZONTAL;
        c.gridy++;

        this.add(iSeparator,c);

        c.fill =GridBagConstraints.NONE;

        c.gridy++;
        this.add(iCB_IncludeFonts,c);
        c.gridy++;
        this.add(iCB_UnPackLocal,c);

        BG_TParameterBox paramBox = new BG_TParameterBox();
        paramBox.add(iCB_PassWord);
        paramBox.add(iPW_PassWord,"Horizontal");

        c.weighty = 1;

        c.gridy++;
        c.weightx = 1;
        this.add(paramBox,c);
    }


    /**
     * Called by the panel after it inspects the first input. From then on, update hides the mode
     * radio and separator and keeps this value.
     */
    public void SetIsPackedFile(boolean isPackedFile)
    {
    	iIsPackedFile = isPackedFile;
    	iPackedModeDetected = true;
    }


    public void update()
    {
        // A call that arrives while a refresh is running, such as one from the panel's listener on
        // PAF, PafMode or UsePassWord, returns at once instead of recursing.
        if (iInProgress)
        {
            return;
        }

        iInProgress = true;

        try
        {
            if (iPackedModeDetected)
            {
            	iRadio_ChoosePaf.setVisible(false);
            	iSeparator.setVisible(false);
            }
            else
            {
            	iRadio_ChoosePaf.setVisible(true);
            	iSeparator.setVisible(true);
            	// PafMode true means not packed. A null PafMode throws on unboxing, and the catch
            	// skips the rest of the refresh.
            	iIsPackedFile = !((Boolean)iModel.getOption("PafMode"));
            }

            if (iIsPackedFile)
                iCB_PAF.setText(Loc.translate("linkedge.option.UNPAF"));
            else
                iCB_PAF.setText(Loc.translate("linkedge.option.PAF"));

            iRadio_ChoosePaf.update();
            iCB_PAF.update();
            iCB_IncludeFonts.update();
            iCB_UnPackLocal.update();
            iCB_PassWord.update();
            iPW_PassWord.update();

            // With PAF on and an unpacked input, IncludeFonts and UsePassWord are enabled and
            // UnpackInLocalDir is disabled. With PAF on and a packed input, UnpackInLocalDir and
            // UsePassWord are enabled. With PAF off, the radio and all three boxes are disabled.
            boolean isPAF = ((Boolean)iModel.getOption("PAF")).booleanValue();
            boolean isPAFOrge = (isPAF && (iIsPackedFile == false));
            boolean isUnPAFOrge = (isPAF && iIsPackedFile);
            boolean state = ((Boolean)iModel.getOption("UsePassWord")).booleanValue();

            iRadio_ChoosePaf.setEnabled(isPAF);

            iCB_IncludeFonts.setEnabled(isPAFOrge);
            iCB_UnPackLocal.setEnabled(isUnPAFOrge);
            iCB_PassWord.setEnabled(isPAFOrge||isUnPAFOrge);

            // The password field follows UsePassWord alone, even when PAF is off and the checkbox
            // itself is disabled.
            iPW_PassWord.setEnabled(state);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Cleared after the catch, so a caught exception does not block later updates.
        iInProgress = false;
    }


    public void launch()
    {
    }

}
