package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

/**
 * @see WF_TOptionsModel
 */
class WF_TSelectFileOptionsModel extends WF_TOptionsModel
{
	/**
	 * @see WF_TOptionsModel
	 */
	WF_TSelectFileOptionsModel()
	{
		setAllowPublicParameters( true );
	}

	/**
	 * Override to provide a default value for "FileFilter" if it is not yet defined.
	 * <br> Default value of "FileFilter" option is decided: if "FileTypes" option is not defined it will be "@any" else "@FileTypes"
	 * @param aOption option name
	 * @return the default or stored value for "FileFilter", super.getOption(aOption) for other options
	 */
	public Object getOption( String aOption )
	{
		Object ret = null;
		if ( "FileFilter".equals( aOption ) )
		{
			ret = super.getOption( aOption );
			if ( ret == null )
			{
				// A stored "FileFilter" always wins. Otherwise the default is "@FileTypes" if any
				// file types are stored, and "@any" if not.
				if ( super.getOption( "FileTypes" ) == null )
					ret = "@any";
				else
					ret = "@FileTypes";
			}
		}
		else
		{
			ret = super.getOption( aOption );
		}
		return ret;
	}

	public void update()
	{
		// The parent update runs first. Defaults are then set only where getOption returns null,
		// so values that are already stored, including Boolean.FALSE, are never overwritten.
		super.update();
		if ( getOption( "sel.product" ) == null )
			setOption(
					"sel.product",
					Boolean.FALSE );

		if ( getOption( "product.jobname" ) == null )
		{
			setOption(
					"product.jobname",
					"<job/>" );
		}
		if ( getOption( "product.usefilepat" ) == null )
		{
			setOption(
					"product.usefilepat", Boolean.FALSE );
		}
		if ( getOption( "product.filepat" ) == null )
		{
			setOption(
					"product.filepat", "< file/>*" );
		}
	}

	/**
	 * Of the three file-pattern flags, only "product.usefilepat" gets a default in update().
	 */
	boolean IsInputsFilePatSelectionOn()
	{
		return IsOptOn( "inputs.usefilepat" );
	}

	boolean IsMarkedFilePatSelectionOn()
	{
		return IsOptOn( "marked.usefilepat" );
	}

	boolean IsProductFilePatSelectionOn()
	{
		return IsOptOn( "product.usefilepat" );
	}

	/**
	 * 
	 * @return "sel.inputs" option
	 */
	boolean IsInputsSelectionOn()
	{
		return IsOptOn( "sel.inputs" );
	}

	/**
	 * "marked" button in the "select file" flowtask panel
	 */
	boolean IsMarkedSelectionOn()
	{
		return IsOptOn( "sel.marked" );
	}

	/**
	 * 
	 * @return "sel.pattern" option
	 */
	boolean IsPatternSelectionOn()
	{
		return IsOptOn( "sel.pattern" );
	}

	/**
	 * 
	 * @return "sel.product" option
	 */
	boolean IsProductSelectionOn()
	{
		return IsOptOn( "sel.product" );
	}
}
