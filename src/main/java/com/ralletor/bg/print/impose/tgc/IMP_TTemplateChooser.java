package com.ralletor.bg.print.impose.tgc;

/**
 * Hierarchical Chooser GUI Component that allows to choose an imposition template file.
 *
 */
public class IMP_TTemplateChooser extends IMP_TAbstractTemplateChooser{

    //////////////////////////////// PUBLIC INTERFACE ////////////////////////////////////

        public IMP_TTemplateChooser()
		{
			// Every constructor delegates straight to the base class, so the mode-only forms get
			// an empty special-resource array, and setTrueType is never called, unlike in the
			// assembly, plate and signature choosers.
			super();
		}

		public IMP_TTemplateChooser(String mode)
		{
			super(mode);
		}

		public IMP_TTemplateChooser(IMP_TSpecialResource[] specialResources)
		{
			super(specialResources);
		}

		public IMP_TTemplateChooser(IMP_TSpecialResource[] specialResources, String mode)
		{
			super(specialResources, mode);
		}

	////////////////////////// PROTECTED INTERFACE: FOR SUBCLASSES ///////////////////////////

       protected IMP_TTemplateFilter installFilter()
       {
               return new IMP_TIMPFilter();
       }

}
