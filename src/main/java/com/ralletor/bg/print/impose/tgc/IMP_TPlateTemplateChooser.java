package com.ralletor.bg.print.impose.tgc;

/**
 * Hierarchical Chooser GUI Component that allows to choose an plate template file.
 *
 */
public class IMP_TPlateTemplateChooser extends IMP_TAbstractTemplateChooser{

    //////////////////////////////// PUBLIC INTERFACE ////////////////////////////////////

         public IMP_TPlateTemplateChooser()
		{
			this((String) null);
		}

		public IMP_TPlateTemplateChooser(String mode)
		{
			// Null special resources are passed on as is, not replaced by an empty array as in the
			// base class.
			this(null, mode);
		}

		public IMP_TPlateTemplateChooser(IMP_TSpecialResource[] specialResources)
		{
			this(specialResources, null);
		}

		public IMP_TPlateTemplateChooser(IMP_TSpecialResource[] specialResources, String mode)
		{
			super(specialResources, mode);
			// iMgr is set only once the base constructor has returned, so this is the earliest
			// point it can be configured.
			iMgr.setTrueType(false);
		}

	////////////////////////// PROTECTED INTERFACE: FOR SUBCLASSES ///////////////////////////

      protected IMP_TTemplateFilter installFilter()
      {
              return new IMP_TPLAFilter();
      }
}
