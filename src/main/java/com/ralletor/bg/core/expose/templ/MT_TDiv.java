/*
 * Imposes pages onto sheets laid out as a fixed grid of slots read from an XML template, and
 * returns one merge result per sheet. Initialize must run first: it parses the slot grid, outer
 * margins, minimum fill and extra jobs that Accepts and Merge then read. Merge sorts pages into an
 * ordered queue and a filler queue by priority. It then fills each sheet slot by slot in row-major
 * order, taking the first page that fits each slot and preferring fillers. Slot geometry (fit
 * test, rotation, alignment inside the cell) lives in the nested slot class, and the nested
 * extra-job class adds a fixed file to every finished sheet.
 */
package com.ralletor.bg.core.expose.templ;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.merger.MRG_IBB;
import com.ralletor.bg.core.server.merger.MRG_TMergePosition;
import com.ralletor.bg.core.server.merger.MRG_TMergerResult;
import com.ralletor.bg.core.server.merger.MRG_TTemplateBasedMergeAlgorithm;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class MT_TDiv extends MRG_TTemplateBasedMergeAlgorithm {

    /**
     * Grid indexed [row][col]; every cell is non-null after parsing because unspecified cells are
     * filled from the default slot.
     */
    private MT_TSlot[][] iSlots;
    private MT_TExtraJob[] iExtraJobs;
    /**
     * Outer margins, applied on both sides of the sheet before the remaining area is split evenly
     * into cells.
     */
    private int iMarginRow = 0, iMarginCol = 0;

    @Override
    public void Initialize(Element vElem) throws Exception {
        // SLOTS is required; ParseSlots reads its attributes directly.
        iSlots = MT_TSlot.ParseSlots(vElem.getChild("SLOTS"));

        Element surplusElem = vElem.getChild("MARGIN");
        if (surplusElem != null) {
            // When MARGIN is given, both row and col attributes must be present, or parseInt
            // throws.
            iMarginRow = Integer.parseInt(surplusElem.getAttributeValue("row"));
            iMarginCol = Integer.parseInt(surplusElem.getAttributeValue("col"));
        }

        surplusElem = vElem.getChild("MINFILL");
        if (surplusElem != null) {
            // A positive value turns on priority sorting and the minimum-fill rule in Merge; zero
            // or less disables both.
            iMinFill = Integer.parseInt(surplusElem.getAttributeValue("val"));
        }

        surplusElem = vElem.getChild("EXTRA_JOBS");
        if (surplusElem != null) {
            // Left null when absent, so Merge skips the extra-job pass.
            iExtraJobs = MT_TExtraJob.ParseExtraJobs(surplusElem);
        }

    }

    @Override
    public boolean Accepts(int vWidth, int vHeight, boolean vTurn) throws Exception {
        // accepted if at least one slot can hold the page
        boolean _accepts = false;
        int _rows = iSlots.length;
        int _cols = iSlots[0].length;
        // Cell size uses integer division, so any remainder is unused: width 1000, column margin
        // 10 and 3 columns give (1000-20)/3 = 326.
        int _W = (iWidth - 2 * iMarginCol) / _cols;
        int _H = (iHeight - 2 * iMarginRow) / _rows;
        // Stops at the first slot that accepts; slots can differ in rotation and margins, so each
        // must be tried.
        for (int _r = 0; !_accepts && _r < _rows; _r++) {
            for (int _c = 0; !_accepts && _c < _cols; _c++) {
                _accepts = iSlots[_r][_c].Accepts(vHeight, vWidth, vTurn, _W, _H);
            }
        }
        return _accepts;
    }

    @Override
    public MRG_TMergerResult[] Merge(MRG_IBB[] vFiles) throws Exception {

        ArrayList tmpOrder /*H/N*/, tmpFill /*I*/;
        tmpFill = new ArrayList(vFiles.length);
        tmpOrder = new ArrayList(vFiles.length);
        // Without a minimum fill, every page goes to the filler queue whatever its priority, so
        // placement is plain first-fit in input order.
        if (iMinFill <= 0) {
            //optimizacion sin critica H/N/I (ignoramos/no iMinFill)
            for (int i = 0; i < vFiles.length; i++) {
                tmpFill.add(vFiles[i]);
            }
        } else {
            //organizar las paginas en tmpOrder/tmpFill
            int _countH = 0;
            String _pri;
            for (int i = 0; i < vFiles.length; i++) {
                _pri = vFiles[i].GetPriority();
                if ("h".equals(_pri)) {
                    // Inserting at _countH keeps "h" pages in input order but ahead of every "n"
                    // page; pages with any other priority are not placed.
                    tmpOrder.add(_countH, vFiles[i]);
                    _countH++;
                } else if ("n".equals(_pri)) {
                    tmpOrder.add(vFiles[i]);
                } else if ("i".equals(_pri)) {
                    tmpFill.add(vFiles[i]);
                }
            }
        }
        MRG_IBB _file1;
        MRG_TMergePosition _pos;
        int _rows = iSlots.length;
        int _cols = iSlots[0].length;
        int _totalSlots = _rows * _cols;
        int _W = (iWidth - 2 * iMarginCol) / _cols;
        int _H = (iHeight - 2 * iMarginRow) / _rows;
        MRG_TMergerResult _rs;
        // Only an initial capacity estimate of the number of sheets.
        Vector _pvligne = new Vector((vFiles.length / (_rows * _cols)) + 2);
        boolean _continue = true;
        // Filled by CalcPos: [0] horizontal offset inside the cell, [1] vertical offset, [2]
        // rotation in degrees.
        int[] _calc = new int[3];
        MT_TSlot _slot;
        int _filled = 0;
        int _row = 0, _col = 0;
        int _remain;
        // Each pass builds one sheet; a new pass starts only when the previous sheet was kept, so
        // a sheet on which no page could be placed ends the loop.
        while (_continue && (tmpOrder.size() + tmpFill.size() > 0)) {
            _continue = false;
            _filled = 0;
            _col = 0;
            _row = 0;
            // A positive _remain means the minimum-fill rule still applies to this sheet.
            _remain = iMinFill;
            _rs = new MRG_TMergerResult(_rows * _cols, iHeight, iWidth);
            // _filled counts slots visited, including slots left empty, not only pages placed.
            while (_filled < _totalSlots) {
                _file1 = null;
                _slot = iSlots[_row][_col];
                // empezamos con los fillers
                if (tmpFill.size() > 0) {
                    //  buscamos el primero de fillers
                    boolean _found = false;
                    // buscar un filler que vaya;
                    for (int j = 0; !_found && j < tmpFill.size(); j++) {
                        _file1 = (MRG_IBB) tmpFill.get(j);
                        _found = _slot.Accepts(_file1.GetHSize(), _file1.GetVSize(), _file1.GetTurn(), _W, _H);
                        if (_found) {
                            tmpFill.remove(j);
                            // Once a filler is on the sheet, later slots that no page fits are
                            // left empty instead of closing the sheet.
                            _remain = 0;
                        } else {
                            _file1 = null;
                        }

                    }
                }
                if (_file1 == null) {
                    //buscar en H/N
                    // buscar la primera que vaya
                    boolean _found = false;
                    // The scan keeps queue order, so "h" pages are tried before "n" pages.
                    for (int j = 0; !_found && j < tmpOrder.size(); j++) {
                        _file1 = (MRG_IBB) tmpOrder.get(j);
                        _found = _slot.Accepts(_file1.GetHSize(), _file1.GetVSize(), _file1.GetTurn(), _W, _H);
                        if (_found) {
                            tmpOrder.remove(j);
                        } else {
                            _file1 = null;
                        }
                    }
                }
                if (_file1 != null) { //quedan ficheros para imponer
                    _slot.CalcPos(_file1.GetHSize(), _file1.GetVSize(), _file1.GetTurn(), _W, _H, _calc);
                    // The cell origin is the outer margin plus the cell index times the cell size,
                    // then the in-cell offset is added: row 1 with margin 20, cell height 300 and
                    // offset 15 gives 20 + 300 + 15 = 335.
                    _pos = new MRG_TMergePosition(iMarginRow + _row * _H + _calc[1], iMarginCol + _col * _W + _calc[0], _calc[2]);
                    _rs.AddEntry(_file1, _pos);
                    _filled++;
                    //incremenmtar slot
                    _col++;
                    if (_col >= _cols) {
                        _col = 0;
                        _row++;
                    }
                    if (_filled >= _totalSlots) {
                        // hemos sacado un pliego completo
                        _pvligne.addElement(_rs);
                        _continue = true;
                    }
                } else { //en H/N no queda nada suficientemente pequeño
                    // Only reached when the min-fill rule is off for this sheet; the slot is
                    // skipped, and the sheet is kept at the end only if it got at least one entry.
                    if (_remain <= 0) { // el slot se queda vacio y se sigue
                        _filled++;
                        //incremenmtar slot
                        _col++;
                        if (_col >= _cols) {
                            _col = 0;
                            _row++;
                        }
                        if (_filled >= _totalSlots) {
                            // hemos sacado un pliego completo
                            if (_rs.GetEntries().size() > 0) {
                                _pvligne.addElement(_rs);
                                _continue = true;
                            }
                        }
                    } else {
                        // Percentage of slots filled so far; no slot was skipped while _remain was
                        // positive, so this equals pages placed. With 4 slots and iMinFill 50, two
                        // pages give round(2/4*100) = 50 and the sheet is kept; one page gives 25
                        // and the sheet is dropped.
                        _remain = (int) Math.round(((double) _filled / (double) _totalSlots) * 100);
                        if (_filled >= 1 && _remain >= iMinFill) {//se levanta el MinusFill
                            _pvligne.addElement(_rs);
                            _continue = true;
                        }
                        // The sheet closes early either way; if it was dropped, _continue stays
                        // false and the remaining pages are left unplaced.
                        break;
                    }
                }
            }
        }
        MRG_TMergerResult[] _tempResultArray = new MRG_TMergerResult[_pvligne.size()];
        _pvligne.copyInto(_tempResultArray);
        // include extra jobs
        if (iExtraJobs != null) {
            // Every kept sheet gets every extra job; each job's file info is computed once and
            // reused across sheets.
            for (int j = 0; j < _tempResultArray.length; j++) {
                for (int i = 0; i < iExtraJobs.length; i++) {
                    iExtraJobs[i].SettleOnFilm(_tempResultArray[j]);
                }
            }
        }
        return _tempResultArray;
    }


    /**
     * Placement rules for one grid cell: rotation (fixed degrees or automatic), per-side margins
     * and horizontal and vertical alignment.
     */
    private static class MT_TSlot implements Cloneable {

        static final byte sCentered = 'C', sTop = 'T', sBottom = 'B', sLeft = 'L', sRight = 'R';
        /**
         * With this rotation a page is placed unrotated if it fits, otherwise turned 90 degrees.
         */
        static final int sRotAuto = -1;
        /**
         * Template for new slots; static, so its values are shared by every grid parsed in the
         * process.
         */
        static MT_TSlot sDefault = new MT_TSlot(-1, -1);
        int iRow = 0, iCol = 0, iRot = 0, iHMarg = 0, iVMarg = 0;
        byte iHAlign = sCentered;
        byte iVAlign = sCentered;

        private static MT_TSlot CreateSlot(int vRow, int vCol) {
            MT_TSlot _r = null;
            // -1/-1 returns the default itself so the parser writes into it; any other position
            // gets a copy of the default's current values.
            if (vRow == -1 && vCol == -1) {
                _r = sDefault;
            } else {
                _r = (MT_TSlot) sDefault.clone();
                _r.iRow = vRow;
                _r.iCol = vCol;
            }
            return _r;
        }

        private MT_TSlot(int vRow, int vCol) {
            super();
            iRow = vRow;
            iCol = vCol;
        }

        @Override
        public Object clone() {
            Object _r = null;
            try {
                // All fields are primitives, so the shallow copy is fully independent of the
                // default.
                _r = super.clone();
            } catch (CloneNotSupportedException ex) {
            }
            return _r;
        }

        /**
         * Margins count twice, once per side. Example: cell 100 wide and 150 high, page 120 wide
         * and 80 high, no margins, automatic rotation with turning allowed: unrotated fails on
         * width (120 > 100), turned fits (120 <= 150 and 80 <= 100), so true.
         */
        boolean Accepts(int vW, int vH, boolean vTurn, int vSlotW, int vSlotH) {
            if (iRot == sRotAuto) {
                if ((vH + 2 * iVMarg <= vSlotH) && (vW + 2 * iHMarg <= vSlotW)) {
                    return true;
                } else if (vTurn && (vW + 2 * iVMarg <= vSlotH) && (vH + 2 * iHMarg <= vSlotW)) {
                    return true;
                }
                return false;
            } else if (iRot % 180 > 0) {
                // 90 o 270
                if ((vW + 2 * iVMarg <= vSlotH) && (vH + 2 * iHMarg <= vSlotW)) {
                    return true;
                }

            } else {
                if ((vH + 2 * iVMarg <= vSlotH) && (vW + 2 * iHMarg <= vSlotW)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Automatic rotation picks 0 degrees when the page fits the cell without margins,
         * otherwise 90 with width and height swapped; vTurn is not read.
         */
        void CalcPos(int vW, int vH, boolean vTurn, int vSlotW, int vSlotH, int[] vPos) {
            int _W = vW, _H = vH;
            if (iRot == sRotAuto) {
                if ((vH <= vSlotH) && (vW <= vSlotW)) {
                    vPos[2] = 0;
                } else {
                    vPos[2] = 90;
                    _W = vH;
                    _H = vW;
                }

            } else {
                vPos[2] = iRot;
                if (iRot % 180 > 0) {
                    // 90 o 270
                    _W = vH;
                    _H = vW;
                }

            }
            switch (iHAlign) {
                case sCentered:
                    // Offsets use integer division: cell width 100 and placed width 80 give 10
                    // centered; with margin 5, left gives 5 and right gives 100-5-80 = 15.
                    vPos[0] = (vSlotW - _W) / 2;
                    break;
                case sLeft:
                    vPos[0] = iHMarg;
                    break;
                case sRight:
                    vPos[0] = vSlotW - iHMarg - _W;
                    break;
            }
            switch (iVAlign) {
                case sCentered:
                    vPos[1] = (vSlotH - _H) / 2;
                    break;
                case sTop:
                    vPos[1] = iVMarg;
                    break;
                case sBottom:
                    vPos[1] = vSlotH - iVMarg - _H;
                    break;
            }

        }

        /**
         * SLOT row and col must lie inside the rows by cols grid or be -1/-1; settings a SLOT does
         * not give come from the default as it stands when that SLOT is parsed.
         */
        static MT_TSlot[][] ParseSlots(Element vElem) throws Exception {

            int _row, _col;
            int _rows = Integer.parseInt(vElem.getAttributeValue("rows"));
            int _cols = Integer.parseInt(vElem.getAttributeValue("cols"));
            Iterator _spec = vElem.getChildren("SLOT").iterator();
            MT_TSlot[][] _r = new MT_TSlot[_rows][_cols];
            while (_spec.hasNext()) {
                Element _e = (Element) _spec.next();
                _row = Integer.parseInt(_e.getAttributeValue("row"));
                _col = Integer.parseInt(_e.getAttributeValue("col"));
                MT_TSlot _curr = MT_TSlot.CreateSlot(_row, _col);

                // Any child other than HALIGN or VALIGN needs an integer val; unknown names with a
                // numeric val are ignored.
                for (Iterator _iter = _e.getChildren().iterator(); _iter.hasNext();) {
                    Element _e2 = (Element) _iter.next();
                    String _name = _e2.getName();
                    String _valStr = _e2.getAttributeValue("val");
                    int _vali = 0;

                    if (_name.equals("HALIGN")) {
                        _curr.iHAlign = parseAlign(_valStr);
                    } else if (_name.equals("VALIGN")) {
                        _curr.iVAlign = parseAlign(_valStr);
                    } else {
                        _vali = Integer.parseInt(_valStr);
                        if (_name.equals("ROT")) {
                            _curr.iRot = _vali;
                        } else if (_name.equals("HMARGIN")) {
                            _curr.iHMarg = _vali;
                        } else if (_name.equals("VMARGIN")) {
                            _curr.iVMarg = _vali;
                        }
                    }
                }
                // a slot at -1/-1 edits the shared default; centered slots ignore their margin
                if (_row >= 0 && _col >= 0) {
                    if (_curr.iHAlign == sCentered) {
                        _curr.iHMarg = 0;
                    }
                    if (_curr.iVAlign == sCentered) {
                        _curr.iVMarg = 0;
                    }
                    _r[_row][_col] = _curr;
                }

            }
            // Unspecified cells are cloned after all SLOTs are read, so they take the default's
            // final values and keep its margins even when centered.
            for (int _rr = 0; _rr < _rows; _rr++) {
                for (int _cc = 0; _cc < _cols; _cc++) {
                    if (_r[_rr][_cc] == null) {
                        _r[_rr][_cc] = MT_TSlot.CreateSlot(_rr, _cc);
                    }
                }
            }
            return _r;
        }

        /**
         * Any other value yields centered; a null value throws.
         */
        private static byte parseAlign(String vValStr) {
            byte _b = 0;
            if (vValStr.equals("L")) {
                _b = sLeft;
            } else if (vValStr.equals("R")) {
                _b = sRight;
            } else if (vValStr.equals("T")) {
                _b = sTop;
            } else if (vValStr.equals("B")) {
                _b = sBottom;
            } else {
                _b = sCentered;
            }
            return _b;
        }
    }

    /**
     * A fixed file placed on every sheet at a set position, with a page number and an ink
     * selection.
     */
    private static class MT_TExtraJob {

        /**
         * Ink value meaning all inks of the file.
         */
        static final String sAllInks = "*";
        static final String sEXTRA_JOB = "EXTRA_JOB";
        private String iFileUNC;
        private String iColor = sAllInks;
        private int iPag = 1;
        private MRG_TMergePosition iPos = MRG_TMergePosition.sPos00Rot0;
        private BG_TURL iURL;
        private Vector iInkSel;
        private int iSizes[];

        /**
         * Reads each EXTRA_JOB child; FILEUNC is required, while INK, PAGE and POS keep their
         * defaults (all inks, page 1, the shared zero position) when absent.
         */
        static MT_TExtraJob[] ParseExtraJobs(Element vElem) throws Exception {
            Iterator _spec = vElem.getChildren(sEXTRA_JOB).iterator();
            MT_TExtraJob _curr;
            Vector _temp = new Vector(5);
            Element _e, _e2;
            while (_spec.hasNext()) {
                _e = (Element) _spec.next();
                _curr = new MT_TExtraJob();
                for (Iterator _iter = _e.getChildren().iterator(); _iter.hasNext();) {
                    _e2 = (Element) _iter.next();
                    String _name = _e2.getName();

                    if (_name.equals("FILEUNC")) {
                        _curr.iFileUNC = _e2.getText().trim();
                    } else if (_name.equals("INK")) {
                        _curr.iColor = _e2.getText().trim();
                    } else if (_name.equals("PAGE")) {
                        _curr.iPag = Integer.parseInt(_e2.getAttributeValue("val"));
                    } else if (_name.equals("POS")) {
                        _curr.iPos = new MRG_TMergePosition(Integer.parseInt(_e2.getAttributeValue("h")),
                                Integer.parseInt(_e2.getAttributeValue("v")),
                                Integer.parseInt(_e2.getAttributeValue("r")));
                    }


                }
                //check
                if (_curr.iFileUNC == null) {
                    throw new Exception(":missing FILEUNC element in EXTRAJOB.");
                }
                _temp.addElement(_curr);
            }
            MT_TExtraJob[] _r = new MT_TExtraJob[_temp.size()];
            _temp.copyInto(_r);
            return _r;
        }

        void SettleOnFilm(MRG_TMergerResult vRs) throws Exception {
            this.CalcInfo();
            vRs.AddInternalEntry(iURL, iInkSel, iPag, iSizes, sEXTRA_JOB, iPos);
        }

        /**
         * Runs its lookups only on the first call; a non-null iURL marks the URL, sizes and ink
         * selection as ready.
         */
        private void CalcInfo() throws Exception {
            if (iURL != null) {
                return;
            }
            //set URL
            iURL = MT_TExtraJob.Unc2Url(iFileUNC);
            //set Sizes
            iSizes = MRG_TUtlMethods.CalculateJobSize(iURL);
            //set InkSel
            if (sAllInks.equals(iColor)) {
                // Takes the first element of the expanded ink selection.
                iInkSel = (Vector) MRG_TUtlMethods.ExpandInkSelectionProof(iURL, true, false).elementAt(0);
            } else {
                //coger los inks buenos
                Vector _totalInk = (Vector) (MRG_TUtlMethods.GetFileInfoQuick(iURL)).get(MRG_TUtlMethods.sInks);
                // Keeps only the file's inks that match the configured color.
                iInkSel = MRG_TUtlMethods.FindInksByColor(iColor, _totalInk);
            }

        }

        private static BG_TURL Unc2Url(String vUnc) throws Exception {
            // Backslashes become forward slashes before encoding, so a\b.pdf is encoded as a/b.pdf
            // and then prefixed with file:.
            String _aux = BG_TURL.ToHex(vUnc.replace('\\', '/'));
            _aux = "file:" + _aux;
            return new BG_TURL(_aux);
        }
    }
}
