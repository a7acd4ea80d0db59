package com.ralletor.bg.print.impose.tgc;

/**
 * Hierarchical Chooser GUI Component that allows to choose an assembly template file.
 *
 */
public class IMP_TAssemblyTemplateChooser extends IMP_TAbstractTemplateChooser{

    //////////////////////////////// PUBLIC INTERFACE ////////////////////////////////////

        public IMP_TAssemblyTemplateChooser()
		{
			this((String) null);
		}

		public IMP_TAssemblyTemplateChooser(String mode)
		{
			// Null special resources are passed on unchanged, whereas the base class's mode-only
			// constructor passes an empty array.
			this(null, mode);
		}

		public IMP_TAssemblyTemplateChooser(IMP_TSpecialResource[] specialResources)
		{
			this(specialResources, null);
		}

		public IMP_TAssemblyTemplateChooser(IMP_TSpecialResource[] specialResources, String mode)
		{
			super(specialResources, mode);
			// iMgr exists only once the base constructor has returned, so it can be configured no
			// earlier than here.
			iMgr.setTrueType(false);
		}

	////////////////////////// PROTECTED INTERFACE: FOR SUBCLASSES ///////////////////////////

        protected IMP_TTemplateFilter installFilter()
        {
                return new IMP_TASSFilter();
        }

}
