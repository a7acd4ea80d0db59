package com.ralletor.bg.print.publish.utils;

/**
 * This class defines the exceptions that can be raised by the WCR workflow.
 *
 */
public class WCRExceptions
{
	/**
	 * A generic exception potentially raised by the WCR workflow.
	 */
	public static class WebCenterException extends Exception
	{
		/**
		 * The code of the error.
		 */
		private final String iCode;

		/**
		 * Constructs a new WebCenterException with the given parameters.
		 * @param pCode The code of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public WebCenterException(String pCode, String pMessage)
		{
			super(pMessage);
			iCode = pCode;
		}

		/**
		 * @return The code of the error.
		 */
		public String getCode()
		{
			return iCode;
		}
	}

	/**
	 *  An Exception potentially raised by the WCR workflow when the login fails.
	 */
	public static class LoginFailedException extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public LoginFailedException(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the limit of open session is exceeded in WCR.
	 */
	public static class MaxOpenSessionsException extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public MaxOpenSessionsException(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the user doesn't have enough permission
	 * to make that action on that document.
	 */
	public static class DocumentNotAccessibleException extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public DocumentNotAccessibleException(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the user doesn't have enough permission
	 * to upload a document in WCR.
	 */
	public static class NoPermissionToUploadDocument extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public NoPermissionToUploadDocument(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the user doesn't have enough permission to create
	 * a new folder in WCR.
	 */
	public static class NoPermissionToCreateFolder extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public NoPermissionToCreateFolder(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the project name and the project template name are the same
	 * in WCR.
	 */
	public static class ProjectNameEqualsTemplateName extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public ProjectNameEqualsTemplateName(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the project cannot be created in WCR.
	 */
	public static class CannoteCreateProject extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public CannoteCreateProject(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when your permissions are not enough for the requested action in WCR.
	 */
	public static class InsufficientPrivileges extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public InsufficientPrivileges(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the project cannot be found in WCR.
	 */
	public static class ProjectNotFound extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public ProjectNotFound(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the item cannot be found in WCR.
	 */
	public static class DocumentNotFound extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public DocumentNotFound(String pMessage)
		{
			super(pMessage);
		}
	}

	/**
	 * An Exception potentially raised by the WCR workflow when the custom attribute cannot be found in WCR.
	 */
	public static class AttributeNotFound extends Exception
	{
		/**
		 * Constructs a new Exception with the given human-readable message of the error.
		 * @param pMessage The human-readable message of the error.
		 */
		public AttributeNotFound(String pMessage)
		{
			super(pMessage);
		}
	}
}
