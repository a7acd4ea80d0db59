/*
 * Presents a start window with three sections: a grid of document types taken from Design, a
 * two-column list of recent files followed by an Open entry, and a footer with a quit link and the
 * license status. buildContents creates every component once. Each time the window is shown,
 * setVisible refreshes the recent-file labels, recomputes the license state, enables or disables
 * types to match and repacks. Clicks on type images go to per-image listeners that hide the dialog
 * and create a new document. Clicks on recent-file labels and the quit label reach the dialog's
 * own mouseReleased. Closing the window quits the application.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;
import com.ralletor.bg.pack.flexibles.JNI.Icons;
import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.flexibles.JNI.Preferences;
import com.ralletor.bg.pack.ui.components.BrowserLaunch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

/**
 * The WelcomeDialog shows shortcuts to create a new document,
 * open a recent document or quit.
 */
public class WelcomeDialog extends JFrame implements MouseListener {
    JLabel iHeader;
    /**
     * Sized to the maximum number of recent files plus two. updateRecentFiles turns the label at
     * the current file count into a hidden spacer and the label after it into the Open entry.
     */
    JLabel[] iRecentFiles;
    JLabel iQuitButton;
    JLabel iLicenseSummary;
    /**
     * Kept as a field so updateRecentFiles can change rowHeights after the panel is built.
     */
    GridBagLayout iFilesLayout;
    /**
     * Filled in type-index order, which updateEnabledTypes relies on to pair each image with its
     * Design type.
     */
    ArrayList<GalleryImage> bagTypes;

    public WelcomeDialog() {
        // set menu
        setJMenuBar(new CADMenu(true));
        
        // An undecorated frame lets the root pane's FRAME decoration style draw the window border,
        // provided the look and feel supports it.
        setUndecorated(true);

        getRootPane().setFont(new java.awt.Font("Lucida Grande", Font.PLAIN, 11));
        getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.FRAME);
        getRootPane().putClientProperty("Quaqua.RootPane.isPalette",java.lang.Boolean.TRUE);

        buildContents();
        // Packing after the contents are built gives real bounds, which the centering below needs.
        pack();
        setResizable(false);
        // place in center
        Dimension screen = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        // Centers the window on the screen, for example a 1440x900 screen and a 600x500 window
        // give x = 420 and y = 200.
        int x = (screen.width - bounds.width) / 2;
        int y = (screen.height - bounds.height) / 2;
        setLocation(x, y);

        // handle close
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                CADApplication.quit();
            }
        });
    }

    @Override
	public void setVisible(boolean visible) {
        // The license check runs before the types are updated because its result decides which
        // types are enabled. Repacking follows because the new label texts and row heights change
        // the window's size.
        if (visible) {
            this.updateRecentFiles();
            boolean rc = this.updateLicenseSummary();
            this.updateEnabledTypes(rc);
            this.pack();
        }
        super.setVisible(visible);
    }

    void buildContents()
    {
        // prepare fonts
        Font headerFont = new Font("Verdana", Font.BOLD, 14);
        Font smaller = new Font("Verdana", Font.PLAIN, 11);
        Color mainColor = new Color(0x37, 0x42, 0x46);

        // set header
        iHeader = new JLabel(Icons.getIcon("welcome_header.png"));
        iHeader.setBorder(null);
        getContentPane().add(iHeader, BorderLayout.NORTH);

        // main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(true);
        mainPanel.setBackground(java.awt.Color.white);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(14, 34, 6, 34);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        GridBagConstraints allRemainers = new GridBagConstraints();
        allRemainers.gridwidth = GridBagConstraints.REMAINDER;
        allRemainers.insets = new Insets(0, 45, 0, 34);
        allRemainers.fill = GridBagConstraints.HORIZONTAL; 
        allRemainers.weightx = 1;
        allRemainers.anchor = GridBagConstraints.WEST;

        // Create Header
        JLabel label = new JLabel(Localization.translate("flexcad.welcome.CreateNewDocument"));
        label.setFont(headerFont);
        label.setForeground(mainColor);
        mainPanel.add(label, constraints);

        JPanel typePanel = new JPanel();
        typePanel.setOpaque(true);
        typePanel.setBackground(java.awt.Color.white);
        typePanel.setBorder(new MatteBorder(1, 1, 1, 1, new Color(194, 194, 194)));
        typePanel.setLayout(new GridBagLayout());
        GridBagConstraints typePanelConstraints = new GridBagConstraints();
        typePanelConstraints.weightx = 1;
        typePanelConstraints.anchor = GridBagConstraints.CENTER;

        bagTypes = new ArrayList<GalleryImage>();
        // Creates one clickable image per document type, and the image carries its type index as
        // user data for newFile.
        for (int i=0; i<Design.getNrOfTypes(); i++) {
            String typeName = Design.getTypeDescription(i);
            String typeTitle = typeName + "...";
            String typePath = Design.getTypeImagePath(i);
            GalleryImage bagType = new GalleryImage(new ImageIcon(typePath), typeTitle, i);
            bagType.setFont(smaller);
            bagType.setWebStyle(new Color(0x92, 0x4C, 0x94));
            bagType.setCursor(new Cursor(Cursor.HAND_CURSOR));
            bagType.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    GalleryImage b = (GalleryImage)e.getSource();
                    // Disabled types ignore clicks. Otherwise the dialog hides before the new
                    // document is created.
                    if (!b.isEnabled()) {
                        return;
                    }
                    setVisible(false);
                    CADApplication.newFile(b.getUserData());
                }
            });
            // Three images per row, for example type 4 goes to column 1 of row 1.
            typePanelConstraints.gridx = i%3;
            typePanelConstraints.gridy = i/3;
            typePanel.add(bagType, typePanelConstraints);
            // Sets the initial licensed state only. Each later show replaces it through
            // updateEnabledTypes.
            if (!Design.isTypeLicensed(i)) {
                bagType.setEnabled(false);
                bagType.setShowDisabledWithSign(true);
            }
            bagTypes.add(bagType);
        }
        mainPanel.add(typePanel, allRemainers);

        // Create Header
        constraints.insets = new Insets(20, 34, 2, 34);
        label = new JLabel(Localization.translate("flexcad.welcome.OpenaRecentDocument"));
        label.setFont(headerFont);
        label.setForeground(mainColor);
        mainPanel.add(label, constraints);
        JPanel filesPanel = new JPanel();
        filesPanel.setOpaque(true);
        filesPanel.setBackground(java.awt.Color.white);

        GridBagConstraints filesConstraints = new GridBagConstraints();
        filesConstraints.anchor = GridBagConstraints.WEST;
        filesConstraints.insets = new Insets(0, 0, 0, 0);
        iFilesLayout = new GridBagLayout();
        filesPanel.setLayout(iFilesLayout);
        int nr = Preferences.getMaxNrOfRecentFiles();
        nr += 2; // 2 last buttons
        iRecentFiles = new JLabel[nr];
        // Labels fill the grid column by column. With a maximum of 8 files there are 10 labels in
        // 5 rows, and label 7 sits in column 1, row 2. An odd count such as 7 labels leaves the
        // last cell of 4 rows empty.
        int nrOfRows = (nr + 1)/2;
        iFilesLayout.columnWidths = new int[2];
        iFilesLayout.columnWidths[0] = 220;
        iFilesLayout.columnWidths[1] = 220;
        iFilesLayout.rowHeights = new int[nrOfRows];
        for (int i = 0; i<nr; i++) {
            filesConstraints.gridy = i % nrOfRows;
            filesConstraints.gridx = i / nrOfRows;
            // Placeholder text and icon, replaced each time updateRecentFiles runs.
            iRecentFiles[i] = new LinkLabel("filename.bag", Icons.getIcon("mini_file.png"));
            // The dialog itself listens, so clicks reach its mouseReleased.
            iRecentFiles[i].addMouseListener(this);
            iRecentFiles[i].setFont(smaller);
            iRecentFiles[i].setForeground(mainColor);
            iRecentFiles[i].setBorder(null);
            filesPanel.add(iRecentFiles[i], filesConstraints);
        }
        // Changes the shared constraints so the files panel keeps its fixed column widths instead
        // of stretching.
        allRemainers.fill = GridBagConstraints.NONE;
        mainPanel.add(filesPanel, allRemainers);

        // Add footer
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(0, 0, 10, 34);
        LinkLabel esko = new LinkLabel(Icons.getIcon("esko_logo.png"));
        // Releasing the mouse on the logo opens a web page in the browser.
        esko.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseReleased(java.awt.event.MouseEvent e) {
                BrowserLaunch.openURL("http://www.packaging-vendor.example");
            }
        });
        mainPanel.add(esko, constraints);

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout( new BoxLayout( footerPanel, BoxLayout.X_AXIS ) );
        Color footerColor = new Color(0xF0, 0xF0, 0xF0);
        footerPanel.setBackground(footerColor);
        footerPanel.setOpaque(true);
        footerPanel.setBorder(new MatteBorder(1, 0, 0, 0, new Color(206, 206, 206)));
        iQuitButton = new LinkLabel(Localization.translate("flexcad.welcome.Quit..."), Icons.getIcon("mini_close_button.png"));
        iQuitButton.addMouseListener(this);
        iQuitButton.setFont(smaller);
        iQuitButton.setForeground(mainColor);
        iQuitButton.setBorder(BorderFactory.createEmptyBorder(4, 34, 4, 0));
        iLicenseSummary = new JLabel();
        iLicenseSummary.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 34));
        iLicenseSummary.setFont(smaller);
        iLicenseSummary.setForeground(mainColor);
        footerPanel.add(iQuitButton);
        // Glue pushes the license summary to the right edge of the footer.
        footerPanel.add(Box.createHorizontalGlue());
        footerPanel.add(iLicenseSummary);
        getContentPane().add(footerPanel, BorderLayout.SOUTH);
    }

    void updateRecentFiles() {
        int nr;
        nr = Preferences.getNrOfRecentFiles();

        // Row heights by row index: the row at the file count becomes a 10-pixel gap, rows beyond
        // the next one collapse to zero and all others are 20 pixels.
        for (int i=0; i<iFilesLayout.rowHeights.length; i++) {
            if (i == nr) {
                iFilesLayout.rowHeights[i] = 10;
            } else if (i > nr+1) {
                iFilesLayout.rowHeights[i] = 0;
            } else {
                iFilesLayout.rowHeights[i] = 20;
            }
        }

        // With 3 recent files, labels 0 to 2 show file names, label 3 is hidden as the gap, label
        // 4 becomes the Open entry and every later label is hidden.
        for (int i=0; i<(Preferences.getMaxNrOfRecentFiles()+2); i++) {
            if (i == nr+1) {
                iRecentFiles[i].setVisible(true);
                iRecentFiles[i].setText(Localization.translate("flexcad.welcome.Open..."));
                iRecentFiles[i].setIcon(Icons.getIcon("mini_folder.png"));
            } else if (i < nr) {
                iRecentFiles[i].setVisible(true);
                iRecentFiles[i].setText(Preferences.getRecentFileName(i));
                iRecentFiles[i].setIcon(Icons.getIcon("mini_file.png"));
            } else {
                iRecentFiles[i].setVisible(false);
            }
        }
    }

    /**
     * Enable/disable bag types depending on whether a valid license was acquired.
     */
    void updateEnabledTypes(boolean acquired) {
        int i=0;
        for (GalleryImage f : bagTypes) {
            // Without an acquired license every type is disabled and marked with the sign.
            // Otherwise each type follows its own license.
            boolean typeLicensed = acquired ? Design.isTypeLicensed(i) : false;
            f.setEnabled(typeLicensed);
            f.setShowDisabledWithSign(!typeLicensed);
            i++;
        }
    }
    
    /**
     * Update the license summary text.
     * Returns true if a valid license is found.
     */
    boolean updateLicenseSummary() {
        String summary = "";
        boolean acquired = false;
        LicensingContext lcontext = LicensingContext.getLicensingContext();
        // Mode 0 checks a local product key; any other mode asks the network license server.
        if (lcontext.getAcquisitionMode() == 0) {
            // first ensure the key itself is ok
            LicensingContext.ProductKey key = lcontext.getBestProductKey();
            if (key != null) {
                if (key.isDisabled()) {
                    summary = Localization.translate("flexcad.license.summary.Disabled");
                } else if (key.isTimeLimited()) {
                    long daysLeft = key.getDaysRemaining();
                    // Counts as acquired while at least one day remains. Zero or negative days
                    // only produce an expiry message.
                    if (daysLeft >= 1) {
                        acquired = true;
                    }
                    if (daysLeft > 1) {
                        summary = Localization.translate("flexcad.license.summary.ExpiresSoon", String.valueOf(daysLeft));
                    } else if (daysLeft == 1) {
                        summary = Localization.translate("flexcad.license.summary.ExpiresToday");
                    } else if (daysLeft == 0) {
                        summary = Localization.translate("flexcad.license.summary.ExpiredYesterday");
                    } else {
                        // Converts the remaining days into days since expiry, for example daysLeft
                        // -2 gives 3.
                        long daysAfter = -(daysLeft-1);
                        summary = Localization.translate("flexcad.license.summary.ExpiredRecently", String.valueOf(daysAfter));
                    }
                } else if (!key.isBroken()) {
                    acquired = true;
                }
            }
        } else {
            // try to refresh and check
            acquired = lcontext.obtainProductLicense();
            if (acquired) {
                summary = Localization.translate("flexcad.license.summary.AcquiredFromServer", lcontext.getNetworkLicenseServer());
            } else {
                summary = Localization.translate("flexcad.license.summary.CantAcquireFromServer", lcontext.getNetworkLicenseServer());
            }
        }
        iLicenseSummary.setText(summary);
        return acquired;
    }
    
    public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {
    }

    public void mouseExited(java.awt.event.MouseEvent mouseEvent) {
    }

    public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
    }

    public void mouseClicked(java.awt.event.MouseEvent mouseEvent) {
    }

    public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {
        // Quit is handled first. The loop below finds no match for this label.
        if (mouseEvent.getSource() == iQuitButton) {
            // quit
            CADApplication.quit();
        }
        for (int i=0; i<iRecentFiles.length; i++) {
            if (mouseEvent.getSource() == iRecentFiles[i]) {
                // Labels below the current file count open that recent file. Any other clickable
                // label, which here is the Open entry, passes null to openFile.
                if (i < Preferences.getNrOfRecentFiles()) {
                    CADApplication.openFile(Preferences.getRecentFileSpec(i));
                } else {
                    CADApplication.openFile(null);
                }
            }
        }
    }
}
