/*
 * Starts the application and serves as the static hub that menu and dialog actions call. main runs
 * a fixed sequence: it loads the native library, sets the look and feel, loads preferences,
 * settles licensing and then shows the welcome screen. Most later actions look up the active
 * DocumentWindow or current document and do nothing when there is none. Shared state is the lazily
 * created welcome, new-document and preferences dialogs, plus the DocumentWindow animator, which
 * is paused while a dialog is shown and resumed afterwards. Each OptionsDialog answer is read
 * right after setVisible returns and is compared against the same translated labels its buttons
 * were built from.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.ApplicationResources;
import com.ralletor.bg.pack.flexibles.JNI.BagTypeNotLicensedException;
import com.ralletor.bg.pack.flexibles.JNI.Design;
import com.ralletor.bg.pack.flexibles.JNI.Document;
import com.ralletor.bg.pack.flexibles.JNI.FileNotFoundException;
import com.ralletor.bg.pack.flexibles.JNI.Graphics;
import com.ralletor.bg.pack.flexibles.JNI.IncompatibleBagVersionException;
import com.ralletor.bg.pack.flexibles.JNI.LicensingContext;
import com.ralletor.bg.pack.flexibles.JNI.LicensingInitializationException;
import com.ralletor.bg.pack.flexibles.JNI.Logging;
import com.ralletor.bg.pack.flexibles.JNI.MalformedBagFileException;
import com.ralletor.bg.pack.flexibles.JNI.Preferences;
import com.ralletor.bg.pack.flexibles.flexcad.licensing.ServerDialog;
import com.ralletor.bg.pack.flexibles.flexcad.licensing.Wizard;
import com.ralletor.bg.pack.ui.components.BrowserLaunch;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.FileDialog;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class CADApplication {
	public static void main( String[] args ) {
		// init comes first so that the native library is loaded before Preferences or
		// LicensingContext is touched.
		init();
		setLookAndFeel();
		Preferences.load( getPreferencesFileSpec() );
		try {
			LicensingContext.initialize();
		} catch ( LicensingInitializationException e ) {
			// If licensing cannot even start, the user sees a one-button dialog and then quit is
			// attempted.
			new OptionsDialog( null, Localization.translate( "flexcad.license.InitFailed" ), e.getMessage(),
					Localization.translate( "flexcad.label.Quit" )).setVisible( true );
			quit();
		}
		checkLicensing();	// can call quit()
		registerMacOSCallBacks();
	  welcomeScreen( true );
	}

	/**
	 * The macOS class is looked up by name, so it is needed only at run time on a Mac; any failure
	 * to find or invoke its static no-argument register method is ignored.
	 */
	private static void registerMacOSCallBacks() {
		if ( PlatformUtils.isMac ) {
		  Method registerMethod;
			try {
				Class<?>macOS = Class.forName( "com.ralletor.bg.pack.flexibles.macos.MacOS" );
				registerMethod = macOS.getMethod( "register" );
			  registerMethod.invoke( null );
			} catch ( final Exception e ) {
				// do nothing, the MacOS class is unavailable or could not be invoked
			}
		}
	}

	/**
	 * On a Mac this tries the Quaqua look and feel with wrapped tab rows and returns on success.
	 * If that throws, or on any other platform, it falls back to the system look and feel; errors
	 * are printed and startup continues.
	 */
	private static void setLookAndFeel() {
		if ( PlatformUtils.isMac ) {
			try {
				System.setProperty( "Quaqua.tabLayoutPolicy", "wrap" );
				UIManager.setLookAndFeel( "ch.randelshofer.quaqua.QuaquaLookAndFeel" );
				return;
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Settles the license, starting in acquisition mode 0 with the best known key. A missing or
	 * expired key leads to a retry in mode 1 and then a user choice. A broken or disabled key only
	 * shows a message. A usable key is tried in mode 0 and then in mode 1. Every failure ends in
	 * quit.
	 */
	public static void checkLicensing() {
		LicensingContext context = LicensingContext.getLicensingContext();
		assert( context != null );
		context.setAcquisitionMode( 0 );
		LicensingContext.ProductKey bestKey = context.getBestProductKey();
		// Example: with no key at all, bestKey is null and the question text has no expiry prefix;
		// with only an expired key, the Expired2 text is put in front of it.
		if (( bestKey == null ) || bestKey.hasExpired()) {
			// no key, or only expired keys: ask user what to do
			context.setAcquisitionMode( 1 );
			if ( ! context.obtainProductLicense()) {
				String mainText, questionText;
				mainText = Localization.translate( "flexcad.license.ChooseLicensingMethod" );
				questionText = Localization.translate( "flexcad.license.ChooseLicensingMethod2" );
				if ( bestKey != null ) {
					assert( bestKey.hasExpired());
					questionText = Localization.translate( "flexcad.license.Expired2" ) + "\n\n"
						+ questionText;
				}
				String activateText = Localization.translate( "flexcad.license.Activate" );
				String useServerText = Localization.translate( "flexcad.license.UseServer" );
				String quitText = Localization.translate( "flexcad.label.Quit" );
				OptionsDialog licensingDialog = new OptionsDialog( null, mainText, questionText,
					activateText, useServerText, quitText, false );
				licensingDialog.setVisible( true );
				// Button labels and the answer come from the same translate calls, so the
				// comparison works in any language.
				if ( licensingDialog.getAnswer().equals( quitText )) {
					quit();
				} else if ( licensingDialog.getAnswer().equals( activateText )) {
					context.setAcquisitionMode( 0 );
					// Activation runs the whole wizard with no follow-up action and then retries
					// in mode 0.
					Wizard.runEntireActivationWizard( null );
					if ( ! context.obtainProductLicense()) {
						new OptionsDialog( null, Localization.translate( "flexcad.license.ActivationFailed" ),
								Localization.translate( "flexcad.license.ActivationFailed2" ),
								Localization.translate( "flexcad.label.Quit" )).setVisible( true );
						quit();
					}
				} else {
					assert( licensingDialog.getAnswer().equals( useServerText ));
					// The server path switches back to mode 1 before the server dialog and the
					// retry.
					context.setAcquisitionMode( 1 );
					ServerDialog.run( 3 );
					if ( ! context.obtainProductLicense()) {
						new OptionsDialog( null, Localization.translate( "flexcad.license.UnobtainableLicense" ),
								Localization.translate( "flexcad.license.UnobtainableLicense2" ),
								Localization.translate( "flexcad.label.Quit" )).setVisible( true );
						quit();
					}
				}
			}
		} else if ( bestKey.isBroken()) {
			// A broken or disabled key is checked only when a non-expired key exists, and it ends
			// in quit without any attempt to obtain a license.
			new OptionsDialog( null, Localization.translate( "flexcad.license.BrokenLicense" ),
					Localization.translate( "flexcad.license.BrokenLicense2" ),
					Localization.translate( "flexcad.label.Quit" )).setVisible( true );
			quit();
		} else if ( bestKey.isDisabled()) {
			new OptionsDialog( null, Localization.translate( "flexcad.license.DisabledLicense" ),
					Localization.translate( "flexcad.license.DisabledLicense2" ),
					Localization.translate( "flexcad.label.Quit" )).setVisible( true );
			quit();
		} else if ( ! context.obtainProductLicense()) {
			// a non-expired key exists but no license was obtained: retry in the other acquisition mode
			context.setAcquisitionMode( 1 );
			if ( ! context.obtainProductLicense()) {
				// still no license? Inform... and quit.
				new OptionsDialog( null, Localization.translate( "flexcad.license.UnobtainableLicense" ),
						Localization.translate( "flexcad.license.UnobtainableLicense2" ),
						Localization.translate( "flexcad.label.Quit" )).setVisible( true );
				quit();
			}
		}
	}

	/**
	 * Shows an AWT file dialog and returns the chosen directory and file name joined with no
	 * separator added, or null when the user cancels.
	 */
	static public String fileSelector( JFrame parent, String title, boolean forOpening, String dir, String name, String extension ) {
		FileDialog dialog = new FileDialog( parent, title, forOpening? FileDialog.LOAD: FileDialog.SAVE );
		if ( extension != null ) {
			final String extensionFilter = extension;
			// On a Mac the extension is enforced by a filter that matches the lower-cased item
			// name, so it only matches when extension is lower case. Elsewhere it becomes a "*"
			// pattern in the file field.
			if ( PlatformUtils.isMac )
				dialog.setFilenameFilter( new FilenameFilter() {
					@Override
					public boolean accept( File concernedDirectory, String itemName ) {
						return itemName.toLowerCase().endsWith( extensionFilter );
					}
				});
			else dialog.setFile( "*"+ extension );
		}
		if ( dir != null ) dialog.setDirectory( dir );
		// A non-null name replaces the "*" pattern set just above.
		if ( name != null ) dialog.setFile( name );
		dialog.setVisible( true );
		dir = dialog.getDirectory();
		name = dialog.getFile();
		dialog.dispose();
		return ( name != null? dir+ name: null );
	}

	/**
	 * Returns 1 when a good image was chosen and activated, -1 when the file was rejected and the
	 * previous spec restored, and 0 when the user cancelled. The animator, if any, is paused
	 * during the dialog and resumed on every return path.
	 */
	static public int graphicsPreviewSelector( Appearance appearance ) {
		boolean wasAnimating = DocumentWindow.sAnimator != null;
		if ( wasAnimating ) DocumentWindow.sAnimator.pause();	// be sure that the animation doesn't uselessly use the processor
		Graphics graphics = appearance.getGraphics();
		// relocating is false only when the graphics has a file spec whose file is missing; it is
		// passed on to setFileSpec.
		boolean relocating = graphics.isEmpty() || graphics.fileExists();
		// "new JFrame()" yields a JFrame that is never used because it is invisible forever.
		String newFileSpec = fileSelector( new JFrame(), Localization.translate( "flexcad.label.Open" ), true, null, null, ".png" );
		if ( newFileSpec != null ) {
			String previousFileSpec = graphics.getFileSpec();
			graphics.setFileSpec( newFileSpec, relocating );
			if ( graphics.fileIsGood()) {
				appearance.setGraphicsActive( true );
				if ( wasAnimating ) DocumentWindow.sAnimator.resume();
				return 1;
			} else {
				int fileErrorCode = graphics.fileErrorCode();
				// Codes 0 and 2 are asserted never to reach here. Codes 3, 4 and 5 select specific
				// messages and anything else selects the generic one; for example, code 4 gives
				// the unsupported-colour-mode text naming newFileSpec.
				assert( fileErrorCode != 0 && fileErrorCode != 2 );
				OptionsDialog errorDialog;
				switch ( fileErrorCode ) {
					case 3:
						errorDialog = new OptionsDialog( null, Localization.translate( "flexcad.preview.unsupportedfileformat", newFileSpec ),
								Localization.translate( "flexcad.preview.unsupportedfileformat2" ),
								Localization.translate( "flexcad.label.OK" ));
						break;
					case 4:
						errorDialog = new OptionsDialog( null, Localization.translate( "flexcad.preview.unsupportedcolormode", newFileSpec ),
								Localization.translate( "flexcad.preview.unsupportedcolormode2" ),
								Localization.translate( "flexcad.label.OK" ));
						break;
					case 5:
						errorDialog = new OptionsDialog( null, Localization.translate( "flexcad.preview.unsupportedresolution", newFileSpec ),
								Localization.translate( "flexcad.preview.unsupportedresolution2" ),
								Localization.translate( "flexcad.label.OK" ));
						break;
					default:
						errorDialog = new OptionsDialog( null, Localization.translate( "flexcad.preview.unknownerror", newFileSpec ),
								Localization.translate( "flexcad.preview.unknownerror2" ),
								Localization.translate( "flexcad.label.OK" ));
				}
				errorDialog.setVisible( true );
				// restore the previous situation
				graphics.setFileSpec( previousFileSpec, false );
				if ( wasAnimating ) DocumentWindow.sAnimator.resume();
				return -1;
			}
		}
		if ( wasAnimating ) DocumentWindow.sAnimator.resume();
		return 0;		// user cancelled
	}

	/**
	 * Repeats until the user removes the preview, ignores it, or browses to a file that
	 * graphicsPreviewSelector accepts with 1. A cancelled browse (0) or a rejected file (-1) shows
	 * this dialog again. Remove clears the spec; Ignore keeps the spec but deactivates the
	 * graphics.
	 */
	static public void graphicsPreviewMissingDialog( Appearance appearance ) {
		Graphics graphics = appearance.getGraphics();
		graphics.getFileSpec();
		boolean exit = false;
		do {
			OptionsDialog f = new OptionsDialog( null,
					Localization.translate( "flexcad.preview.notfound", graphics.getFileSpec()),
					Localization.translate( "flexcad.preview.notfound2" ),
					Localization.translate( "flexcad.preview.Remove" ),
					Localization.translate( "flexcad.preview.Browse" ),
					Localization.translate( "flexcad.preview.Ignore" ), false );
			f.setVisible( true );
			String answer = f.getAnswer();
			if ( answer.equals( Localization.translate( "flexcad.preview.Remove" ))) {
				graphics.setFileSpec( null, false );
				exit = true;
			} else if ( answer.equals( Localization.translate( "flexcad.preview.Ignore" ))) {
				appearance.setGraphicsActive( false );
				exit = true;
			} else exit = ( graphicsPreviewSelector( appearance ) == 1 );
		} while ( ! exit );
	}

	/**
	 * With no preview spec nothing happens; a spec whose file is missing opens the missing-file
	 * dialog.
	 */
	private static void checkGraphicsPreview( Appearance appearance ) {
		Graphics graphics = appearance.getGraphics();
		if ( graphics.isEmpty()) return;
		if ( ! graphics.fileExists()) graphicsPreviewMissingDialog( appearance );
	}

	/**
	 * A null url asks the user for a .bag file. A cancelled chooser returns true, because no error
	 * occurred. Each load exception and a zero pointer show a one-button message and return false.
	 */
	static public boolean openFile( String url ) {
		if ( url == null ) url = CADApplication.fileSelector( new JFrame(), Localization.translate( "flexcad.label.Open" ), true, null, null, ".bag" );
		if ( url != null ) {
			CADDocument document;
			try {
				document = new CADDocument( url );
			} catch ( FileNotFoundException e ) {
				OptionsDialog d = new OptionsDialog( null, "",
						Localization.translate( "flexcad.appl.FileNotFound", e.filename()),
						Localization.translate( "flexcad.label.OK" ));
				d.setVisible( true );
				d.dispose();
				return false;
			} catch ( BagTypeNotLicensedException e ) {
				OptionsDialog d = new OptionsDialog( null, "",
						Localization.translate(	"flexcad.appl.BagTypeNotLicensed", Design.getTypeDescription( e.getBagType())),
						Localization.translate( "flexcad.label.OK" ));
				d.setVisible( true );
				d.dispose();
				return false;
			} catch ( IncompatibleBagVersionException e ) {
				OptionsDialog d = new OptionsDialog( null, "",
						Localization.translate( "flexcad.appl.IncompatibleBagVersion" ),
						Localization.translate( "flexcad.label.OK" ));
				d.setVisible( true );
				d.dispose();
				return false;
			} catch ( MalformedBagFileException e ) {
				OptionsDialog d = new OptionsDialog( null, "",
						Localization.translate( "flexcad.appl.MalformedBagFile", e.filename()),
						Localization.translate( "flexcad.label.OK" ));
				d.setVisible( true );
				d.dispose();
				return false;
			}
			// A document whose pointer is 0 was constructed without throwing but is still treated
			// as unopened.
			if ( document.getPointer() == 0 ) {
				OptionsDialog d = new OptionsDialog( null, "",
						Localization.translate( "flexcad.appl.CannotOpenFile" ),
						Localization.translate( "flexcad.label.OK" ));
				d.setVisible( true );
				d.dispose();
				return false;
			}
			// The preview is checked before undo is set up, so changes made in the missing-preview
			// dialog come before the undo setup.
			checkGraphicsPreview( document.getCurrentAppearance());
			document.setUpUndo();
			if (( CADApplication.sNewDocumentDialog != null ) && CADApplication.sNewDocumentDialog.isVisible()) {
				CADApplication.sNewDocumentDialog.cancel();
			}
			new DocumentWindow( document );
		}
		return true;
	}

	/**
	 * Shows the dimensions dialog on the current design. Only a non-null design that differs from
	 * the current one leads to the reset-shape question. Change detection runs after the animator
	 * resumes.
	 */
	static public void showDimensions() {
		CADDocument document = DocumentWindow.getCurrentDocument();
		if ( null == document ) return;
		DocumentWindow.sAnimator.pause();
		DimensionDialog dialog = new DimensionDialog( DocumentWindow.getActive(), document.getDesign());
		dialog.setVisible( true );
		Design design = dialog.getDesign();
		if (( design != null ) && ! document.getDesign().equals( design ))
			showResetShapeConfirmationDialog( document, design, false );
		DocumentWindow.sAnimator.resume();
		document.checkDocumentChanged();
	}

	/**
	 * Same flow as showDimensions, but for content, and the reset question uses the content
	 * wording.
	 */
	static public void showContentDialog() {
		CADDocument document = DocumentWindow.getCurrentDocument();
		if ( null == document ) return;
		DocumentWindow.sAnimator.pause();
		ContentDialog dialog = new ContentDialog( DocumentWindow.getActive(), document.getDesign());
		dialog.setVisible( true );
		Design design = dialog.getDesign();
		if (( design != null ) && ! document.getDesign().equals( design ))
			showResetShapeConfirmationDialog( document, design, true );
		DocumentWindow.sAnimator.resume();
		document.checkDocumentChanged();
	}

	/**
	 * The design is replaced only when the reset button is chosen. The animating flag is saved
	 * before replaceDesign and reapplied afterwards, so the replacement leaves the animation state
	 * as it was.
	 */
	private static void showResetShapeConfirmationDialog( CADDocument document, Design design, boolean contentNotDimensions ) {
		OptionsDialog dialog = new OptionsDialog( DocumentWindow.getActive(),
				Localization.translate( "flexcad.shape.reset" ),
				Localization.translate( contentNotDimensions? "flexcad.shape.resetshape.content": "flexcad.shape.resetshape.dimensions" ),
				Localization.translate( "flexcad.shape.resetshape" ),
				Localization.translate( "flexcad.label.Cancel" ), false );
		dialog.setVisible( true );
		if ( dialog.getAnswer().equals( Localization.translate( "flexcad.shape.resetshape" ))) {
			boolean animating = document.getCurrentAppearance().isAnimating();
			document.replaceDesign( design, contentNotDimensions );
			document.getCurrentAppearance().setAnimating( animating );
		}
	}

	public static void closeWindow() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.tryToClose( true );
	}

	/**
	 * Returns false when no document window is active; otherwise returns the window's own save
	 * result.
	 */
	public static boolean saveFile() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null )
			return documentWindow.saveFile();
		else return false;
	}

	public static boolean saveFileAs() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null )
			return documentWindow.saveFileAs();
		return false;
	}

	/**
	 * Holds the most recent new-document dialog; openFile reads it to cancel the dialog while it
	 * is showing.
	 */
	private static NewDocumentDialog sNewDocumentDialog;

	/**
	 * A negative designType opens the dialog on card 0. Any other value preselects that type and
	 * opens card 1. A document is created only when the dialog yields a design and
	 * Design.newDesign returns non-null; it then gets undo set up and animation switched on.
	 */
	public static void newFile( int designType ) {
		welcomeScreen( false );
		sNewDocumentDialog = new NewDocumentDialog( DocumentWindow.getActive());
		sNewDocumentDialog.makeViewable();
		if ( designType >= 0 ) {
			sNewDocumentDialog.setType( designType );
			sNewDocumentDialog.showCard( 1 );
		} else sNewDocumentDialog.showCard( 0 );
		sNewDocumentDialog.setVisible( true );
		if ( sNewDocumentDialog.getDesign() != null ) {
			Design newDesign = Design.newDesign( sNewDocumentDialog.getDesign());
			if ( null != newDesign ) {
				CADDocument document = new CADDocument( sNewDocumentDialog.getName(), newDesign );
				document.setUpUndo();
				document.getCurrentAppearance().setAnimating( true );
				new DocumentWindow( document );
			}
		}
		// For example, cancelling with no documents open leaves zero windows, so the welcome
		// screen comes back.
		if ( DocumentWindow.getNrOfInstances() == 0 )
			welcomeScreen( true );
	}

	private static WelcomeDialog sWelcomeDialog;

	/**
	 * true shows the single lazily created welcome dialog and false hides it; each branch acts
	 * only when the visibility actually has to change.
	 */
	public static void welcomeScreen( boolean phase1or0 ) {
		if ( sWelcomeDialog == null ) sWelcomeDialog = new WelcomeDialog();
		if ( phase1or0 && ! sWelcomeDialog.isVisible()) sWelcomeDialog.setVisible( true );
		if ( ! phase1or0 && sWelcomeDialog.isVisible()) sWelcomeDialog.setVisible( false );
	}


	/**
	 * Nothing happens unless every window agrees to close. Preferences are then saved, and
	 * System.exit is called while holding Appearance.sAnimationLock, so it cannot run while other
	 * code holds that lock.
	 */
	public static void quit() {
		if ( DocumentWindow.tryToCloseAll( true )) {
			Preferences.save();
			synchronized ( Appearance.sAnimationLock ) {
				System.exit( 0 );
			}
		}
	}
	/**
	 * Opens a second window on the active window's document.
	 */
	public static void newWindow() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) new DocumentWindow( documentWindow.getDocument());
	}
	/**
	 * Runs only when undo is possible; checkDocumentChanged afterwards lets the document react to
	 * the changed state. editRedo follows the same pattern.
	 */
	public static void editUndo() {
		CADDocument document = DocumentWindow.getCurrentDocument();
		if (( document != null ) && document.canUndo()) {
			document.undo();
			document.checkDocumentChanged();
		}
	}
	public static void editRedo() {
		CADDocument document = DocumentWindow.getCurrentDocument();
		if (( document != null ) && document.canRedo()) {
			document.redo();
			document.checkDocumentChanged();
		}
	}

	/**
	 * Created on first use and then reused, so the same preferences dialog is shown each time.
	 */
	static PreferencesDialog sPrefsWindow = null;

	public static void preferences() {
		if ( sPrefsWindow == null ) sPrefsWindow = new PreferencesDialog();
		sPrefsWindow.setVisible( true );
	}

	public static void zoomIn() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.zoomIn();
	}
	public static void zoomOut() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.zoomOut();
	}
	public static void fullView() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.fullView();
	}
	public static void go2DView() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.go2DView();
	}
	public static void go3DView() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.go3DView();
	}
	public static void viewWireFrame() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.viewWireFrame();
	}
	public static void viewShaded() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.viewShaded();
	}
	public static void viewReflections() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) documentWindow.viewReflections();
	}
	public static void toggleViewConstraints() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		// Flips the constraint display by reading the window's current setting.
		if ( documentWindow != null )
			documentWindow.viewConstraints( ! documentWindow.getViewConstraints());
	}

	/**
	 * Fold lines and grips are deleted through the current appearance's animator, followed by
	 * change detection.
	 */
	public static void deleteAllFoldLines() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) {
			CADDocument document = documentWindow.getDocument();
			document.getCurrentAppearance().getAnimator().deleteAllFoldLines();
			document.checkDocumentChanged();
		}
	}
	public static void deleteAllGrips() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( documentWindow != null ) {
			CADDocument document = documentWindow.getDocument();
			document.getCurrentAppearance().getAnimator().deleteAllGrips();
			document.checkDocumentChanged();
		}
	}

	/**
	 * Each of these queries returns false when no document window is active.
	 */
	public static boolean canDefrost() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		return ( documentWindow != null ) && documentWindow.getDocument().getCurrentAppearance().hasFrozenParts();
	}

	public static boolean canDeleteGrips() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		return ( documentWindow != null ) && ( documentWindow.getDocument().getCurrentAppearance().getAnimator().getNrOfGrips() > 0 );
	}

	public static boolean canDeleteFoldLines() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		return ( documentWindow != null ) && ( documentWindow.getDocument().getCurrentAppearance().getAnimator().getNrOfFoldLines() > 0 );
	}

	public static void defrost() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( null == documentWindow ) return;
		CADDocument document = documentWindow.getDocument();
		document.getCurrentAppearance().defrost();
		document.checkDocumentChanged();
	}

	/**
	 * The dialog starts from the current value and the appearance's minimum. Only a positive
	 * result is applied: for example, a result of 0 leaves the wrinklyness unchanged and skips
	 * change detection.
	 */
	public static void setWrinklyness() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( null == documentWindow ) return;
		CADDocument document = documentWindow.getDocument();
		Appearance appearance = document.getCurrentAppearance();
		if ( null == appearance ) return;
		double currentWrinklyness = appearance.getWrinklyness();
		ResetWrinklynessDialog dialog = new ResetWrinklynessDialog( documentWindow, currentWrinklyness, appearance.getMinimumWrinklyness());
		dialog.setVisible(true);
		if ( dialog.getLength() > 0 ) {
			document.getCurrentAppearance().resetWrinklyness( dialog.getLength());
			document.checkDocumentChanged();
		}
	}

	/**
	 * The animator is paused for the floor dialog and resumed after it closes.
	 */
	public static void moveShape() {
		if ( null == DocumentWindow.getCurrentDocument()) return;
		DocumentWindow.sAnimator.pause();
		Document document = DocumentWindow.getCurrentDocument();
		SimpleFloorDialog dialog = new SimpleFloorDialog(
				DocumentWindow.getActive(),
				document.getCurrentAppearance(),
				document );
		dialog.setVisible( true );
		DocumentWindow.sAnimator.resume();
	}

	public static void newAppearance() {
		DocumentWindow documentWindow = DocumentWindow.getActive();
		if ( null != documentWindow ) {
		}
	}
	public static void about() {
		AboutDialog.go();
	}

	static String getPreferencesFileSpec() {
		if ( PlatformUtils.isMac ) {
		  Class<?> macOSclass;
		  Method getPreferencesFolderMethod;
		  String preferencesFolder;
			try {
				macOSclass = Class.forName( "com.ralletor.bg.pack.flexibles.macos.MacOS" );
				getPreferencesFolderMethod = macOSclass.getMethod( "getPreferencesFolder" );
				preferencesFolder = (String)( getPreferencesFolderMethod.invoke( null ));
				return preferencesFolder + "/com.dorviza.3DFlexibles.preferences.xml";
			} catch ( final Exception e ) {
				// the MacOS class is unavailable or could not be invoked
				return "";
			}
		}
		String homeFolder = System.getenv().get( "USERPROFILE" );
		// Where there is no USERPROFILE (not Windows), the file goes to the user's home folder.
		if ( homeFolder == null ) return new File( System.getProperty( "user.home" ), "com.dorviza.3DFlexibles.preferences.xml" ).getPath();
		return homeFolder + "\\com.dorviza.3DFlexibles.preferences.xml";
	}

	static void showHelp() {
		String resourcesDirectory = ApplicationResources.getResourcesDirectory();
		Locale userLocale = Localization.getLocale();
		assert( PlatformUtils.isMac );
		// Tries the full locale first, then its language, then "en": for fr_CA, the candidates are
		// fr_CA, fr and en. The first existing home.htm is opened; if none exists, nothing
		// happens.
		for ( String candidateLanguage: new String[]{ userLocale.toString(), userLocale.getLanguage(), "en" }) {
			String filespec = resourcesDirectory + "/" + candidateLanguage + ".lproj" + "/" + "help"
				+ "/" + "home.htm";
			if (( new File( filespec )).exists()) {
				BrowserLaunch.openURL( filespec );
				break;
			}
		}
	}

	static void runActivationWizard() {
		// Stops if tryToCloseAll(false) reports false. Otherwise the welcome screen and all
		// windows are hidden, and the follow-up action shows both again once the wizard finishes.
		if ( ! DocumentWindow.tryToCloseAll( false )) return;
		Runnable afterActivationAction = new Runnable() {
			public void run() {
				welcomeScreen( true );
				DocumentWindow.setAllVisible( true );
			}
		};
		welcomeScreen( false );
		DocumentWindow.setAllVisible( false );
		Wizard.runEntireActivationWizard( afterActivationAction );
	}

	static void runDeactivationWizard() {
		// Same guard as activation, but only the welcome screen is restored afterwards.
		if ( ! DocumentWindow.tryToCloseAll( false )) return;
		welcomeScreen( false );
		Wizard.runEntireDeactivationWizard( new Runnable() {
			public void run() {
				welcomeScreen( true );
			}
		});
	}

	/**
	 * Hides everything while the server dialog runs and shows a restart notice when it returns
	 * true. Afterwards the document windows come back if a current document exists; otherwise the
	 * welcome screen does.
	 */
	static void showLicenseServerDialog() {
		welcomeScreen( false );
		DocumentWindow.setAllVisible( false );
		if ( ServerDialog.run( 1 )) {
			new OptionsDialog( null, Localization.translate( "flexcad.license.RestartRequired" ),
					Localization.translate( "flexcad.license.RestartRequired2" ),
					Localization.translate( "flexcad.label.OK" )).setVisible( true );
		}
		if ( DocumentWindow.getCurrentDocument() != null )
			DocumentWindow.setAllVisible( true );
		else welcomeScreen( true );
	}

	/**
	 * A failed library load is printed and swallowed, so startup goes on. Translations are handed
	 * to the core library before logging is initialised.
	 */
	static void init() {
		try {
			System.loadLibrary( "flexiblesjni" );
		} catch ( Throwable exc ) {
			exc.printStackTrace();
		}
		Localization.provideTranslationsToFlexiblesCoreLibrary();
		Logging.initialize();
	}
}
