package com.ralletor.bg.core.dgc.editor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

/**
 * A FileSytemView implementation that only shows one specific root directory.
 * This will also limit all user actions to files and folders below the specified root directory only.
 *
 */
class SingleRootFileSystemView extends FileSystemView
{
    File root;
    File[] roots = new File[1];

    public SingleRootFileSystemView(String path)
    {
        root = new File(path);
		// Two leading backslashes mark a UNC network path, which takes the reflective lookup below
		// instead.
		if (!root.getAbsolutePath().startsWith("\\\\")) {
			// We now get the "real" file object from the 'parent' directory, using the getFiles() method
			// with filter set to true. This ensures that we get a file object that is 'recognized' by the FileSystemView.
			// This way we get properties, like e.g. an associated icon by the system.
			File parent = root.getParentFile();
			// With hiding on, a hidden root is never matched and stays a plain File.
			for (File file : this.getFiles(parent, true)) {
				if (file.getAbsolutePath().equals(root.getAbsolutePath())) {
					root = file;
					break;
				}
			}
		} else if (Files.isDirectory(Paths.get(path))) {
			// Let's do the same dance, adapted for network files.
			try {
				// Reached by reflection; any failure is only logged and root keeps the plain File.
				Class<?> sf = Class.forName("sun.awt.shell.ShellFolder");
		        Method m = sf.getMethod("getShellFolder", new Class[]{File.class});
		        Object obj = m.invoke(null, root);

		        File parent = ((File)obj).getParentFile();
				// Hiding is off here, so hidden entries can still match.
				for (File file : FileSystemView.getFileSystemView().getFiles(parent, false)) {
					if (file.getAbsolutePath().equals(root.getAbsolutePath())) {
						root = file;
						break;
					}
				}
		    } catch (ClassNotFoundException ex) {
				System.out.println("++++++ ClassNotFoundException = " + ex.getMessage());
		    } catch (NoSuchMethodException nsme) {
				System.out.println("++++++ NoSuchMethodException = " + nsme.getMessage());
		    } catch (IllegalAccessException iae) {
				System.out.println("++++++ IllegalAccessException = " + iae.getMessage());
		    } catch (InvocationTargetException ite) {
				System.out.println("++++++ InvocationTargetException = " + ite.getMessage());
		    }
		}
        // roots always has exactly one entry, set whether or not a lookup matched.
        roots[0] = root;
    }

    @Override
    public File getDefaultDirectory()
    {
        return root;
    }

    @Override
    public File getHomeDirectory()
    {
        return root;
    }

    @Override
    public File[] getRoots()
    {
        return roots;
    }

    @Override
    public Boolean isTraversable(File f)
    {
		if (f != null) {
			// Only the root itself can answer true; every other file, including its subfolders, is
			// reported false.
			if (root.equals(f)) {
        		return super.isTraversable(f);
			}
		}
		return false;
	}

    @Override
    public boolean isRoot(File f)
    {
		if (f != null) {
			if (root.equals(f)) {
        		return super.isRoot(f);
			}
		}
		return false;
	}

    @Override
    public File createNewFolder(File containingDir) throws IOException
    {
        return null;
    }
}
