package com.ralletor.bg.print.impose.tgc;

/**
 * Hierarchical Chooser GUI Component that allows to choose an signature template file.
 *
 */
public class IMP_TSignatureTemplateChooser extends IMP_TAbstractTemplateChooser{

    //////////////////////////////// PUBLIC INTERFACE ////////////////////////////////////

        public IMP_TSignatureTemplateChooser()
		{
			this((String) null);
		}

		public IMP_TSignatureTemplateChooser(String mode)
		{
			// Null special resources are passed on as is, not replaced by an empty array as in the
			// base class.
			this(null, mode);
		}

		public IMP_TSignatureTemplateChooser(IMP_TSpecialResource[] specialResources)
		{
			this(specialResources, null);
		}

		public IMP_TSignatureTemplateChooser(IMP_TSpecialResource[] specialResources, String mode)
		{
			super(specialResources, mode);
			// iMgr is set only once the base constructor has returned, so this is the earliest
			// point it can be configured.
			iMgr.setTrueType(false);
		}

	////////////////////////// PROTECTED INTERFACE: FOR SUBCLASSES ///////////////////////////

        protected IMP_TTemplateFilter installFilter()
        {
                return new IMP_TSIGFilter();
        }

 

}
