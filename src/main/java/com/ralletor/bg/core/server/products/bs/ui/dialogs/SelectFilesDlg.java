/*
 * Modal dialog in which the user builds a list of files, either local files (when iUpload is set)
 * or resources picked through a GenChooser, and which then turns that list into an unsaved
 * Product. Each list row is an Object[2] of the FileResource and the id of the job the job server
 * says it lies inside, or "" if none. Every add or remove reruns checkDestSettings: it accepts the
 * list only if all rows share one job id, shows a warning or error in the hint label, and enables
 * Yes only for a consistent, non-empty list. After the dialog closes, callers read getProduct and
 * getJobId.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.comps.LocalFileChooser;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectFilesDlg extends BG_TOptionDialog {

   /**
    * Shown in the hint label by checkUrls: the warning when the files lie inside a job, the error
    * when they come from different jobs.
    */
   private static final BG_TImageIcon ICON_WARNING = new BG_TImageIcon("check_warning");
   private static final BG_TImageIcon ICON_ERROR = new BG_TImageIcon("check_error");

   /**
    * Each model element is an Object[2]: [0] the FileResource, [1] its job id, "" when outside any
    * job; getUrls, checkUrls and the renderer all cast on this shape.
    */
   private JList iFileList;
   private BG_TButton iSelectBtn;
   private BG_TButton iRemoveBtn;
   private JLabel iHint;

   private J_TJobWrapper iJob;
   /**
    * True selects the LocalFileChooser path in SelectListener; false selects the GenChooser path.
    */
   private boolean iUpload;

   /**
    * The choosers and listeners below are created lazily by their getters and released in dispose.
    */
   private GenChooser iGenChooser = null;
   private LocalFileChooser iLocalFileChooser = null;

   private FileListListener iFileListListener = null;
   private FileListRenderer iFileListRenderer = null;
   private SelectListener iSelectListener = null;
   private RemoveListener iRemoveListener = null;
   private SelectFileWindowListener iSelectFileWindowListener = null;
   /**
    * Job id shared by the rows, recomputed by checkUrls on every change; "" means no job, and
    * getJobId maps that to null.
    */
   private String iInJob = "";

   /**
    * Being modal, showing the dialog blocks the caller until it is closed, so getProduct and
    * getJobId are read afterwards.
    */
   public SelectFilesDlg(Window parent, String dialogTitle, J_TJobWrapper job, boolean upload) {
      super(parent, dialogTitle);
      setModal(true);
      iJob = job;
      iUpload = upload;
      initialize();
   }

   /**
    * Returns null for an empty list; otherwise the product is named after the first URL's file
    * part, e.g. rows a.pdf and b.pdf give a product "a.pdf" with two ProductParts. Failures in the
    * customer or parts steps are only logged, so a partly filled product can still be returned.
    */
   public Product getProduct(ProductManager manager) {
      BG_TURL[] urls = getUrls();
      if(urls == null || urls.length == 0)
         return null;
      String name = urls[0].FilePart();
      Product product = new Product(name, name);
      if(iJob != null && iJob.getCustomer() != null) {
         try {
            // Loads the full customer from the job server to copy its id and name; the job's own
            // getCustomer value serves only as the lookup key.
            J_TCustomerWrapper cust = Finder.getJobServer().GetCustomer(iJob.getCustomer());
            product.setCustomer(new Customer(cust.getId(), cust.getName()));
         } catch(Exception ex) {
            ProductLog.error(ex);
         }
      }
      try {
         List<ProductPart> parts = new ArrayList<ProductPart>();
         for(BG_TURL url : urls) {
            // A part the manager already knows for this URL is reused; otherwise a new one is
            // built from the URL.
            Part part = manager.getPartFromURL(url);
            if(part == null) {
               // When splitUrl yields a pair, its two elements become the new part's URL and
               // string arguments; with no pair both stay null.
               Object[] pair = PartPropertiesPanel.splitUrl(url);
               String partName = url.FilePart();
               if(pair != null) {
                  part = new Part(partName, (BG_TURL) pair[0], (String) pair[1], new String[]{null, null, null});
               } else {
                  part = new Part(partName, null, null, new String[]{null, null, null});
               }
            }
            parts.add(new ProductPart(product, part));
         }
         product.setParts(parts);
      } catch(Exception ex) {
         ProductLog.error(ex);
      }
      return product;
   }

   /**
    * Detaches every listener and renderer and nulls the lazy fields, so a getter called later
    * would build fresh instances; only the local chooser has its own dispose, the GenChooser is
    * just dropped.
    */
   @Override
   public void dispose() {
      iFileList.removeListSelectionListener(iFileListListener);
      iFileListListener = null;
      iFileList.setCellRenderer(null);
      iFileListRenderer = null;
      iSelectBtn.removeActionListener(iSelectListener);
      iSelectListener = null;
      iRemoveBtn.removeActionListener(iRemoveListener);
      iRemoveListener = null;
      removeWindowListener(iSelectFileWindowListener);
      iSelectFileWindowListener = null;
      if(iLocalFileChooser != null)
         iLocalFileChooser.dispose();
      iGenChooser = null;
      iLocalFileChooser = null;
      super.dispose();
   }

   /**
    * Grid layout: row 0 holds the prompt across three columns, rows 1 to 3 the list across columns
    * 0 and 1, row 4 the hint, and column 2 the Select and Remove buttons in rows 1 and 2.
    */
   private void initialize() {
      int y = 0;
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setPreferredSize(new Dimension(600, 400));

      //prompt
      JLabel prompt = new JLabel();
      prompt.setText(Loc.translate("BSProducts.Dialog.SelectFile.Hint"));
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(4, 4, 4, 4);
      c.gridx = 0;
      c.gridy = y++;
      c.gridwidth = 3;
      c.anchor = GridBagConstraints.NORTHWEST;
      panel.add(prompt, c);

      //list
      DefaultListModel model = new DefaultListModel();
      iFileList = new JList(model);
      // With HORIZONTAL_WRAP, a visible row count of zero makes the list wrap cells to fit its
      // current width instead of a fixed row count.
      iFileList.setVisibleRowCount(0);
      iFileList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
      iFileList.setCellRenderer(getFileListRenderer());
      iFileList.addListSelectionListener(getFileListListener());
      JScrollPane scroll = new JScrollPane(iFileList);
      scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      c = new GridBagConstraints();
      c.insets = new Insets(4, 4, 4, 4);
      c.gridx = 0;
      c.gridy = y;
      c.gridwidth = 2;
      c.gridheight = 3;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.BOTH;
      panel.add(scroll, c);
      y += 3;
      
      //hint
      iHint = new JLabel();
      // A single space keeps the hint row at text height while there is no message; checkUrls
      // restores the same value when it clears the hint.
      iHint.setText(" ");
      c = new GridBagConstraints();
      c.insets = new Insets(8, 4, 4, 4);
      c.gridx = 0;
      c.gridy = y;
      c.gridwidth = 3;
      c.anchor = GridBagConstraints.NORTHWEST;
      panel.add(iHint, c);

      //select button
      iSelectBtn = new BG_TButton();
      iSelectBtn.setText(Loc.translate("BSProducts.Dialog.SelectFile.Select"));
      iSelectBtn.addActionListener(getSelectListener());
      c = new GridBagConstraints();
      c.insets = new Insets(4, 4, 4, 4);
      c.gridx = 2;
      // Row 1 is fixed so the button lines up with the top of the list, whatever value y has
      // reached.
      c.gridy = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add(iSelectBtn, c);

      //remove button
      iRemoveBtn = new BG_TButton();
      iRemoveBtn.setText(Loc.translate("applications.caption.DELETE"));
      // Stays disabled until FileListListener sees a selection.
      iRemoveBtn.setEnabled(false);
      iRemoveBtn.addActionListener(getRemoveListener());
      c = new GridBagConstraints();
      c.insets = new Insets(4, 4, 4, 4);
      c.gridx = 2;
      c.gridy = 2;
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add(iRemoveBtn, c);

      setContent(panel);
      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);
      // Enabled only by checkDestSettings once the list is non-empty and consistent.
      getYesButton().setEnabled(false);
      // This listener opens the chooser as soon as the dialog appears.
      addWindowListener(getSelectFileWindowListener());
      pack();
      setLocationRelativeTo(null);
   }

   /**
    * Converts rows to URLs in list order; an empty list gives an empty array, which getProduct
    * treats like null.
    */
   private BG_TURL[] getUrls() {
      DefaultListModel model = (DefaultListModel) iFileList.getModel();
      BG_TURL[] res = new BG_TURL[model.getSize()];
      for(int i = 0; i < model.getSize(); i++) {
         res[i] = ((FileResource) ((Object[]) model.elementAt(i))[0]).getURL();
      }
      return res;
   }

   private FileListListener getFileListListener() {
      if(iFileListListener == null) {
         iFileListListener = new FileListListener();
      }
      return iFileListListener;
   }
   
   private FileListRenderer getFileListRenderer() {
      if(iFileListRenderer == null) {
         iFileListRenderer = new FileListRenderer();
      }
      return iFileListRenderer;
   }
   
   private SelectListener getSelectListener() {
      if(iSelectListener == null) {
         iSelectListener = new SelectListener();
      }
      return iSelectListener;
   }
   
   private RemoveListener getRemoveListener() {
      if(iRemoveListener == null) {
         iRemoveListener = new RemoveListener();
      }
      return iRemoveListener;
   }

   private SelectFileWindowListener getSelectFileWindowListener() {
      if(iSelectFileWindowListener == null) {
         iSelectFileWindowListener = new SelectFileWindowListener();
      }
      return iSelectFileWindowListener;
   }
   
   private GenChooser getGenChooser() {
      if(iGenChooser == null) {
         // The chooser comes from a BG_TBG_TURL helper; when the job has a URL, browsing starts in
         // that directory.
         iGenChooser = new BG_TBG_TURL(false).GetGenChooser();
         iGenChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         iGenChooser.setDialogTitle(Loc.translate("BSProducts.Dialog.Select.Dlg"));
         iGenChooser.setMultiSelectionEnabled(true);
         BG_TURL url = iJob != null ? iJob.getUrl() : null;
         if(url != null)
            iGenChooser.setCurrentDirectory(new FileResource(url, false));
      }
      return iGenChooser;
   }
   
   private LocalFileChooser getLocalFileChooser() {
      if(iLocalFileChooser == null) {
         // Used only on the upload path; the fourth constructor argument is passed as null.
         iLocalFileChooser = new LocalFileChooser(Loc.translate("BSProducts.Dialog.LocalFileChooser.Source"), 
               Loc.translate("applications.caption.SELECT"), 
               Loc.translate("BSProducts.Dialog.LocalFileChooser.Hint"), 
               null);
         iLocalFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         iLocalFileChooser.setDialogTitle(Loc.translate("BSProducts.Dialog.Select.Dlg"));
         iLocalFileChooser.setMultiSelectionEnabled(true);
      }
      return iLocalFileChooser;
   }

   /**
    * The first row's job id becomes iInJob and every later row must match it exactly. Example: ids
    * "J1","J1" give the warning and true; "", "J1" give the error and false; all "" clear the hint
    * and return true.
    */
   private boolean checkUrls() {
      iInJob = "";
      DefaultListModel model = (DefaultListModel) iFileList.getModel();
      for(int i = 0; i < model.size(); i++) {
         Object[] row = (Object[]) model.elementAt(i);
         if(i == 0) {
            iInJob = (String) row[1];
         } else if(!iInJob.equals(row[1])) {
            iHint.setIcon(ICON_ERROR);
            iHint.setText(Loc.translate("BSProducts.Dialog.SelectFile.MoreJobs"));
            return false;
         }
      }
      if(iInJob.length() > 0) {
         iHint.setIcon(ICON_WARNING);
         iHint.setText(Loc.translate("BSProducts.Dialog.SelectFile.InJob"));
      } else {
         iHint.setIcon(null);
         iHint.setText(" ");
      }
      return true;
   }

   /**
    * Runs after every list change; a valid but empty list still leaves Yes disabled.
    */
   private void checkDestSettings() {
      boolean valid = checkUrls();
      int rows = iFileList.getModel().getSize();
      getYesButton().setEnabled(valid && rows > 0);
   }
   
   /**
    * Asks the job server whether the resource lies inside a job: a reply of at least three
    * elements whose first is Boolean true yields element 2 as the job id. Any other reply or an
    * exception gives "".
    */
   private String checkResource(FileResource res) {
      J_TProxy server = Finder.getJobServer();
      try {
         @SuppressWarnings("rawtypes")
         Vector ids = server.InsideJob2(res.getURL(), true);
         if(ids != null && ids.size() >= 3 && (Boolean) ids.elementAt(0)) {
            return (String) ids.elementAt(2);
         }
      } catch(Exception ex) {
         ProductLog.error(ex);
      }
      return "";
   }

   public String getJobId() {
      return iInJob.length() > 0 ? iInJob : null;
   }

   private class FileListListener implements ListSelectionListener {

      @Override
      public void valueChanged(ListSelectionEvent event) {
         // Any selected index enables Remove; clearing the selection disables it again.
         iRemoveBtn.setEnabled(iFileList.getSelectedIndex() >= 0);
      }
      
   }
   
   private class FileListRenderer extends DefaultListCellRenderer {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         // Rows are Object[2], so without this the list would show the array's toString; the
         // resource name is shown instead.
         if(value instanceof Object[])
            value = ((FileResource) ((Object[]) value)[0]).getName();
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         setBorder(new EmptyBorder(2, 4, 2, 4));
         return this;
      }
      
   }
   
   /**
    * Collects chosen files from whichever chooser iUpload selects, adds one row per file, then
    * revalidates the list; a cancelled chooser adds nothing.
    */
   private class SelectListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
         FileResource[] filesToAdd = null;
         if(iUpload) {
            LocalFileChooser localFileChooser = getLocalFileChooser();
            if(localFileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
               File[] files = localFileChooser.getSelectedFiles();
               filesToAdd = new FileResource[files.length];
               for(int i = 0; i < files.length; i++) {
                  File file = files[i];
                  try {
                     // A file whose URI cannot be turned into a resource leaves a null slot, which
                     // the adding loop below skips.
                     filesToAdd[i] = new FileResource(BG_TURL.FromURI(file.toURI()));
                  } catch(Exception ex) {
                     filesToAdd[i] = null;
                     ProductLog.error(ex);
                  }
               }
            }
         } else {
            GenChooser chooser = getGenChooser();
            if(chooser == null) {
               return;
            }
            int ret = chooser.showDialog(SelectFilesDlg.this, Loc.translate("applications.caption.SELECT"));
            if(ret != JFileChooser.APPROVE_OPTION) {
               return;
            }
            IResource[] resources = chooser.getSelectedFiles();
            filesToAdd = new FileResource[resources.length];
            for(int i = 0; i < resources.length; i++) {
               // The cast assumes this chooser hands back FileResource instances for its
               // selections.
               filesToAdd[i] = (FileResource) resources[i];
            }
         }
         if(filesToAdd == null) {
            return;
         }
         DefaultListModel model = (DefaultListModel) iFileList.getModel();
         for(FileResource res : filesToAdd) {
            if(res == null) {
               continue;
            }
            Object[] row = new Object[2];
            row[0] = res;
            // The server is queried once per file, when it is added; later checks reuse the stored
            // id.
            row[1] = checkResource(res);
            model.addElement(row);
         }
         checkDestSettings();
      }

   }
   
   private class RemoveListener implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent e) {
         // getSelectedIndices is ascending, so removing from the end keeps earlier indices valid:
         // for [1, 3], removing 1 first would shift the old row 3 to index 2.
         int[] idx = iFileList.getSelectedIndices();
         DefaultListModel model = (DefaultListModel) iFileList.getModel();
         for(int i = idx.length - 1; i >= 0; i--) {
            model.remove(idx[i]);
         }
         checkDestSettings();
      }
      
   }
   
   private class SelectFileWindowListener implements WindowListener {

      @Override
      public void windowActivated(WindowEvent e) {}

      @Override
      public void windowClosed(WindowEvent e) {}

      @Override
      public void windowClosing(WindowEvent e) {}

      @Override
      public void windowDeactivated(WindowEvent e) {}

      @Override
      public void windowDeiconified(WindowEvent e) {}

      @Override
      public void windowIconified(WindowEvent e) {}

      @Override
      public void windowOpened(WindowEvent e) {
         // Simulates a click on Select so the file chooser opens immediately when the dialog first
         // appears.
         iSelectBtn.doClick();
      }
      
   }

}
