/*
 * Splits one expose ticket into merge entries. Split reads the ticket parameters, works out the
 * job size, device size and distortion, and then checks that the job fits the device. With a merge
 * template, the template does that check instead of the margin, gap and fill checks. It then gets
 * or creates the device, builds split options and an ink list, and creates one entry per selected
 * page in a pool. That pool is either a fresh pool of its own or a shared merge pool that the
 * device may already hold. sLogger is shared by all static methods and is set lazily from the
 * merger server instance when first needed.
 */
package com.ralletor.bg.core.expose.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.merger.MRG_ILogger;
import com.ralletor.bg.core.server.merger.MRG_IMergeDBExt;
import com.ralletor.bg.core.server.merger.MRG_ISplitter;
import com.ralletor.bg.core.server.merger.MRG_TBGMMergerServer;
import com.ralletor.bg.core.server.merger.MRG_TDevice;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TGenInputTicketValidator;
import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.merger.MRG_TTemplateBasedMergeAlgorithm;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the splitter functionality for the
 * MRG_TExposeMerger.
 *
 */

public class MRG_TExposeHybridSplitter implements MRG_ISplitter {

    /**
     * Set through SetLogger, or lazily from MRG_TBGMMergerServer.GetInstance() where a method
     * finds it null; a null logger makes logging a no-op.
     */
    private static MRG_ILogger sLogger = null;

    private static final String sPageSelection =
    	new String("PageSelection").intern();
    private static final String sInkSelection =
    	new String("InkSelection").intern();
    private static final String sInksCMYKFirst =
    	new String("InksCMYKFirst").intern();
    private static final String sSelectArea =
    	new String("SelectArea").intern();
    private static final String sDeviceName =
    	new String("DeviceName").intern();
    private static final String sMerge =
    	new String("Merge").intern();
    private static final String sHoldInMergeDB =
    	new String("HoldInMergeDB").intern();
    private static final String sForceOutMergeDB =
    	new String("ForceOutMergeDB").intern();
    private static final String sHoldInRipQueue =
    	new String("HoldInFRipQueue").intern();
    private static final String sVScale =
    	new String("VScale").intern();
    private static final String sHScale =
    	new String("HScale").intern();
    private static final String sVSize =
    	new String("VSize").intern();
    private static final String sHSize =
    	new String("HSize").intern();
    private static final String sTopMargin =
    	new String("TopMargin").intern();
    private static final String sLeftMargin =
    	new String("LeftMargin").intern();
    private static final String sBottomMargin =
    	new String("BottomMargin").intern();
    private static final String sRightMargin =
    	new String("RightMargin").intern();
    private static final String sVDistortion =
    	new String("VDistortion").intern();
    private static final String sHDistortion =
    	new String("HDistortion").intern();
    private static final String sMergePriority =
    	new String("MergePriority").intern();
    private static final String sRotate =
    	new String("Rotate").intern();
    private static final String sMainJobName =
    	new String("MainJobName").intern();
    private static final String sMainTaskId =
    	new String("MainTaskId").intern();
    private static final String sForceOutTimePeriod =
    	new String("ForceOutTimePeriod").intern();
    private static final String sDeviceHSize =
    	new String("DeviceHSize").intern();
    private static final String sDeviceVSize =
    	new String("DeviceVSize").intern();
    private static final String sCopies =
    	new String("Copies").intern();
    private static final String sMergeTemplate =
    	new String("MergeTemplate").intern();
    private static final String sHideTechs =
        new String("HideTechs").intern();
    private static final String sOriginalLocation =
        new String("OriginalLocation").intern();
    
   /**
     * always set to false for the hybrid splitter.
     */
    private static final boolean sPoolInksOnSepFilms = false;
    

    /**
     * Package-level setter used by the lazy initialisation in Split and LogSplit.
     */
    static void SetLogger(MRG_ILogger logger) {
        sLogger = logger;
    }

    /**
     * Split the job over several entries.
     *
     * @param ticket AT_TTicket
     * @see MRG_ISplitter
     */
    public MRG_TEntry[] Split(AT_TTicket ticket, MRG_IMergeDBExt mdb)
            throws Exception
    {
    	// A null ticket is rejected at once, before any parameter is read.
    	if (ticket == null) {
    		throw new Exception("Split:null ticket");
    	}
        Vector entries = new Vector();
        // pars is the ticket's own table: removing "RipPrio" below changes the ticket's
        // parameters, not a copy.
        Hashtable pars = ticket.Parameters();
        
        String odn = (String)pars.get(sDeviceName);
        BG_TURL ip = ticket.Inputs().elementAt(0);

        String jn = (String)pars.get(sMainJobName);
        // With an OriginalLocation, turl points at the job-named folder beneath it; otherwise, or
        // if building that URL throws, turl falls back to the first ticket input.
        BG_TURL ol = (BG_TURL)pars.get(sOriginalLocation);
        BG_TURL turl;
        try {
            if (ol != null) {
                String lfolder = ol.LocalName(true);
                String ulfolder = lfolder + "\\" + jn;
                turl = BG_TURL.LocalToBG_TURL(ulfolder);
            } else {
                turl = ip;
            }
        } catch (Exception e) {
            turl = ip;  //fall back to the ticket input
        }

        String mi = (String)pars.get(sMainTaskId);
        // dnvdfip is true when VDistortion was not a Double in the parameters, so the distortion
        // had to be computed from the input file; it triggers the rotation swap and write-back
        // further down.
        boolean dnvdfip = false;
        double vdf = 0;
        double hdf = 0;
        Object obj;
        // A Double VDistortion is assumed to come with a Double HDistortion. If computing it from
        // the file fails, both factors become 1.0, meaning no distortion, and the error is only
        // logged.
        obj = pars.get(sVDistortion);
        if (obj instanceof Double) {
            vdf = ((Double)obj).doubleValue();
            hdf = ((Double)pars.get(sHDistortion)).doubleValue();
        } else {
            dnvdfip = true;
            double[] idfs;
            try {
                idfs = MRG_TUtlMethods.CalculateDistortions(ip);
                vdf = idfs[0];
                hdf = idfs[1];
            } catch (Exception e) {
                vdf = 1.0;
                hdf = 1.0;
                if (sLogger == null) {
                    SetLogger(MRG_TBGMMergerServer.GetInstance());
                }
                if (sLogger != null) {
                    sLogger.Log(e);
                }
            }
        }
        int dhs = ((BG_TUInt32)pars.get(sDeviceHSize)).intValue();
        int dvs = ((BG_TUInt32)pars.get(sDeviceVSize)).intValue();
        boolean hriq = ((Boolean)pars.get(sHoldInRipQueue)).booleanValue();
        boolean himdb = ((Boolean)pars.get(sHoldInMergeDB)).booleanValue();
        boolean fomdb = ((Boolean)pars.get(sForceOutMergeDB)).booleanValue();
        // Example: ForceOutTimePeriod 60 gives a force-out time of now plus 60000 ms; with
        // ForceOutMergeDB false fops stays 0.
        long fops = 0L;  // 0 means: use default: no forceout
        if (fomdb) {
            int tmpfops = ((BG_TUInt32)pars.get(sForceOutTimePeriod)).intValue();
            fops = System.currentTimeMillis() + tmpfops*1000;
        }
        Integer rprio = (Integer)pars.remove("RipPrio");
        String mprio = (String)pars.get(sMergePriority);
        // A missing RipPrio counts as priority 0 when combined with MergePriority.
        mprio = MRG_TEntry.AppPrios(mprio, rprio==null?0:rprio.intValue());
        
        obj = pars.get(sHideTechs);
        // HideTechs absent means techs are shown; present, it is inverted.
        boolean showtechs = (obj != null) ? !((Boolean)obj).booleanValue() : true;
        boolean merge = ((Boolean)pars.get(sMerge)).booleanValue();
        obj = pars.get(sSelectArea);
        Vector selectarea = (obj instanceof Vector ? (Vector)obj : null);
        int copies = ((BG_TUInt16)pars.get(sCopies)).intValue();
        // A String page selection means the page ranges are computed from the input; otherwise the
        // Vector is turned into rows of {first, last} page pairs, which the entry loops walk
        // inclusively.
        obj = pars.get(sPageSelection);
        int[][] pgs;
        if (obj instanceof String) {
        	pgs = MRG_TUtlMethods.CalculatePages(ip);
        } else {
        	pgs = MRG_TUtlMethods.Vect2intMatrix((Vector)obj);
        }
        // wis holds the job sizes used below: [0] and [1] horizontal and vertical size, [2] turn
        // flag (1 or more allows rotation), [3] to [8] sizes and top, left, bottom, right margins
        // copied into spars.
        int wis[] = MRG_TUtlMethods.CalculateJobSize(ticket);
        boolean mayturn = (wis[2] >= 1);
        String mergetemplate = (String)pars.get(sMergeTemplate);
        // A blank or whitespace-only template name counts as no template.
        if ((mergetemplate!=null) && (mergetemplate.trim().length() <= 0)){
            mergetemplate = null;
        }

        // Device size in undistorted job units. Example: dhs 1000000 with hdf 1.25 gives dhs_nod
        // 800000. A zero device size stays zero and skips the checks below unless Merge is set.
        int dhs_nod = (int) (dhs/hdf);
        int dvs_nod = (int) (dvs/vdf);
        if (mergetemplate == null) {
            if (merge || (dhs_nod != 0) || (dvs_nod != 0)) {
                boolean ok = (MRG_TUtlMethods.BoxInBox(dhs_nod,dvs_nod,
                                                        wis[0],wis[1],mayturn) > 0);
                if (!ok) {
                    String msg = BuildMsgForExc(dhs, dvs, hdf, vdf,
                            wis, mayturn);
                    throw new Exception("Job too big: " + msg);
                }
                MRG_TDevice dev = mdb.GetDevice(odn);
                if (dev == null) {dev = mdb.CreateDevice(odn);}
                Hashtable dprops = dev.GetMergeParameters();
                int m = ((BG_TUInt32)dprops.get("Margin")).intValue();
                int off = ((BG_TUInt32)dprops.get("Gap")).intValue();
                int mf = ((BG_TUInt32)dprops.get("MinFill")).intValue();

                // Second fit test: the device shrinks by the margin on each side and the job grows
                // by the gap on each side. Example: device 800000, margin 5000, gap 2000, job
                // 786000 tests 790000 against 790000.
                ok = (MRG_TUtlMethods.BoxInBox(dhs_nod-2*m,dvs_nod-2*m,wis[0]+2*off,wis[1]+2*off,mayturn) > 0);
                if ((!ok) && (dhs_nod!=0) && (dvs_nod!=0)) { 
                    //reject only if the job fills too little of the device
                    double fillpercent = ((double)wis[0]/(double)dhs_nod)*
                    		((double)wis[1]/(double)dvs_nod) * 100;
                    if (fillpercent < mf) {
                        String msg = BuildMsgForExc(dhs, dvs, hdf, vdf,
                                wis, mayturn);
                        throw new Exception("Job too big(2): " + msg);
                    }
                }
            }
        } else {
            // In template mode, the template alone decides placement at the undistorted device
            // size. An exception from Accepts is kept as text in the error message and does not
            // propagate as itself.
            MRG_TTemplateBasedMergeAlgorithm ma = MRG_TTemplateBasedMergeAlgorithm.GetMerger(mergetemplate);
            ma.SetWidth(dhs_nod);
            ma.SetHeight(dvs_nod);
            boolean ok=false;
            String exc = null;
            try {
                ok = ma.Accepts(wis[1], wis[0] ,mayturn);
            } catch (Exception e) {
                exc = e.getMessage();
            }
            if (!ok) {
                StringBuffer msgbuf = new StringBuffer(200);
                msgbuf.append("The Merge Template ");  
                msgbuf.append(mergetemplate); 
                msgbuf.append(" cannot place the job:");
                if (exc != null) {
                    msgbuf.append(exc);
                }
                msgbuf.append("\n");
                String msg = BuildMsgForExc(dhs, dvs, hdf, vdf,
                        wis, mayturn);
                msgbuf.append(msg);
                throw new Exception(msgbuf.toString());
            }
        }
        // The device is looked up again, since it is also needed when Merge is false and the
        // device sizes are zero.
        MRG_TDevice device = mdb.GetDevice(odn);
        if (device == null) {device = mdb.CreateDevice(odn);}
        String inkversion = MRG_TUtlMethods.TicketVersionAsString(ticket);
        Hashtable spars = MRG_TGenInputTicketValidator.GetInstance().GetFlavorSpecificEntries(ticket);
        Hashtable dprops = device.SplitOptions(spars, inkversion);
        // MergeTemplate is always present in the split options, as an empty string when no
        // template is used.
        if (mergetemplate != null) {
            dprops.put(sMergeTemplate, mergetemplate);
        } else {
            dprops.put(sMergeTemplate, "");         
        }
        // CipParameters moves out of the entry parameters and becomes a rip option on the pool
        // instead.
        Object cipParms = spars.remove("CipParameters");
        spars.put(sHSize, new Integer(wis[3]));
        spars.put(sVSize, new Integer(wis[4]));
        spars.put(sTopMargin, new Integer(wis[5]));
        spars.put(sLeftMargin, new Integer(wis[6]));
        spars.put(sBottomMargin, new Integer(wis[7]));
        spars.put(sRightMargin, new Integer(wis[8]));
        spars.remove("Sizes");
        spars.remove(sHideTechs);
        spars.put(sRotate, pars.get(sRotate));
        // A computed distortion is written into whichever table already holds VDistortion: spars
        // first, then dprops. If neither holds it, nothing is written.
        if (dnvdfip) {
            Hashtable htw = spars;
            if (spars.get(sVDistortion) == null) {
                htw = dprops;
            }
            try {  //distortion was calculated on unrotated file
                String s = (String)pars.get(sRotate);
                // At 90 or 270 degrees the vertical and horizontal factors trade places, so the
                // stored values match the rotated output.
                if ((s != null) && (s.equals("90")||s.equals("270"))) {
                    double tmp;
                    tmp=vdf; vdf=hdf; hdf=tmp;
                }
            } catch (Exception e) {
                if (sLogger == null) {
                    SetLogger(MRG_TBGMMergerServer.GetInstance());
                }
                if (sLogger != null) {
                    sLogger.Log(e);
                }
            }
            if (htw.get(sVDistortion) != null) {
                htw.put(sVDistortion, new Double(vdf));
                htw.put(sHDistortion, new Double(hdf));
            }
        }
        obj = pars.get(sInkSelection);
        Vector inksv;
        // A String ink selection is expanded from the input, honouring showtechs and InksCMYKFirst
        // (false when absent). A Vector selection is applied to the input as given.
        if (obj instanceof String) {
            Boolean b = (Boolean)pars.get(sInksCMYKFirst);
            boolean useCMYKfirst = (b != null ? b.booleanValue() : false);
        	inksv = MRG_TUtlMethods.ExpandInkSelectionProof(ip, showtechs, useCMYKfirst);
        } else {// Vector
        	inksv = MRG_TUtlMethods.ApplyInkSelection((Vector)obj, ip);
        }
        // Without merging, an empty ink list yields no entries; otherwise every page goes into a
        // new pool built with the ticket's copy count.
        if (!merge) {
            if (inksv.size() == 0) {
                return new MRG_TEntry[0];
            }
            
            MRG_TPool pool = mdb.CreatePool(device, dvs, dhs, true, null, vdf, hdf, dprops,
                true, hriq, copies);
           	if (cipParms != null) {
           		pool.AddRipOption("CipParameters", cipParms);
           	}
            for (int i=0; i<pgs.length; i++) {
                int[] aPg = pgs[i];
                // Page ranges are inclusive: a row {3, 5} creates entries for pages 3, 4 and 5.
                for (int j=aPg[0]; j<=aPg[1]; j++) {
                    MRG_TEntry ng = mdb.CreateEntry(pool, ip, turl, 
                    				inksv, j,
                            		selectarea, wis[0], wis[1], mayturn, spars,
                            		mi, mprio, himdb, fops);
                    entries.addElement(ng);
                    MRG_TExposeSplitter.LogSplit(5, ng.GetId(), mi, ip, inksv, j);
                } //for j pg
            } //for i pprg
        } else {  //merge!
            // Merging reuses a matching pool held by the device, or creates one with a count of 1;
            // copies are then made as separate entries.
            int pagesoffirstplano = 1;
            MRG_TPool pool = device.GetPool(true, dvs, dhs, vdf, hdf, dprops);
            if (pool == null) {
                pool = mdb.CreatePool(device, dvs, dhs, true,
                        null, vdf, hdf, dprops, false, false, pagesoffirstplano);
                if (cipParms != null) {
                    pool.AddRipOption("CipParameters", cipParms);
                }
            }
            // Example: 2 copies and a selection of pages 1 to 3 create 6 entries, pages 1, 2, 3,
            // 1, 2, 3.
            for (int k=0; k<copies; k++) {
                for (int i=0; i<pgs.length; i++) {
                    int[] aPg = pgs[i];
                    for (int j=aPg[0]; j<=aPg[1]; j++) {
                        MRG_TEntry ng = mdb.CreateEntry(pool, ip, turl, 
                        					inksv, j,
		                            		selectarea, wis[0], wis[1], mayturn, spars,
		                            		mi, mprio, himdb, fops);
                        entries.addElement(ng);
                        MRG_TExposeSplitter.LogSplit(5, ng.GetId(), mi, ip, inksv, j);
                    } //for j pg
                } //for i pprg
            }
        }
        // The Vector is copied into a typed array in creation order.
        MRG_TEntry[] atcentries = new MRG_TEntry[entries.size()];
        for (int i = 0; i < atcentries.length; i++) {
            atcentries[i] = (MRG_TEntry)entries.elementAt(i);
        }
        return atcentries;
    }

    /**
     * Returns silently when no logger can be obtained or level is above the logger's level;
     * otherwise logs entry id, task id, file spec, page and inks as one multi-line message.
     */
    static void LogSplit(int level, String entryId, String mti, BG_TURL ip, Vector inks, int j) {
        if (sLogger == null) {
            SetLogger(MRG_TBGMMergerServer.GetInstance());
            if (sLogger == null) {
                return;
            }
        }
		if (level > sLogger.GetLogLevel()) {
            return;
        }
		String ls = System.getProperty("line.separator");
        StringBuffer msgbuf = new StringBuffer(500);
        msgbuf.append("Splitter created MRG_TEntry ").append(entryId)
        . append(" for task ").append(mti);
        msgbuf.append(ls).append("    file spec:").append(ip.toString2());
        msgbuf.append(ls).append("    pagina   :").append(j); 
        msgbuf.append(ls).append("    ink      :").append(MRG_TUtlMethods.InkAsString(inks)); 
        sLogger.Log(level, msgbuf.toString() );
    }

    /**
     * Builds the size part of the "too big" errors. Dividing by 10000 prints the sizes in mm, and
     * the job sizes are multiplied by the distortion factors. "(distortion applied)" appears when
     * either factor differs from 1 by more than 0.000001. Example: dhs 2500000 prints 250.0 mm.
     */
    private static String BuildMsgForExc(int dhs, int dvs, double hdf, double vdf,
                int[] wis, boolean mayturn) {
        StringBuffer msgbuf = new StringBuffer(200);
        msgbuf.append("device size:");
        double scale = 10000.0;
        msgbuf.append(dhs / scale); 
        msgbuf.append(" mm x "); 
        msgbuf.append(dvs / scale);
        msgbuf.append(" mm  jobsize"); 
        if ((vdf-1<-0.000001) || (vdf-1>0.000001) 
                || (hdf-1<-0.000001) || (hdf-1>0.000001)){  //ajustment done
            msgbuf.append("(distortion applied)");
        }
        msgbuf.append(":");
        msgbuf.append(wis[0]*hdf / scale); 
        msgbuf.append(" mm x "); 
        msgbuf.append(wis[1]*vdf / scale); 
        msgbuf.append(" mm");
        msgbuf.append((mayturn ? " mayturn" : " maynotturn"));
        return msgbuf.toString();
    }


}
