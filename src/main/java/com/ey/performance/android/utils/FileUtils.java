package com.ey.performance.android.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injectable singleton around file-system calls; most methods hand straight off to java.io, StatFs
 * or Guava Files.
 */
@Singleton
public class FileUtils
{
    // Order is important.
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
            new Normalizer.Form[] {Normalizer.Form.NFD, Normalizer.Form.NFC};

    /**
     * Indexed by the power-of-1024 factor in getReadableFileSize: 0 is bytes, 1 kilobytes, up to 4
     * terabytes. The strings are read when the class loads, so MainApplication must already be
     * able to supply resources.
     */
    private static final String[] FILE_SIZE_UNITS = { MainApplication
            .getResourceString(R.string.file_size_unit_bytes), MainApplication
            .getResourceString(R.string.file_size_unit_kilobytes),
            MainApplication
                    .getResourceString(R.string.file_size_unit_megabytes),
            MainApplication
                    .getResourceString(R.string.file_size_unit_gigabytes),
            MainApplication.getResourceString(R.string.file_size_unit_terabytes) };

    @Inject
    public FileUtils()
    {}

	/*************************
	 * PUBLIC METHODS
	 *************************/

    /**
     * A better deleteRecursive -- can delete any file or directory.
     * 
     * @param fileOrDirectory
     *            The file or directory to delete.
     * @param filter
     *            A filter (null for no filter).
     * @return True if deleted successully, false otherwise.
     * @throws NullPointerException
     *             If fileOrDirectory is null.
     */
    public boolean recursiveDelete(final File fileOrDirectory,
            FileFilter filter) throws NullPointerException
    {
        // The null check is part of the documented contract, so callers can rely on the exception
        // rather than a later failure.
        if (fileOrDirectory == null)
        {
            throw new NullPointerException();
        }

        boolean success = false;

        // If it's a directory, recurse.
        if (fileOrDirectory.isDirectory())
        {
            // listFiles returns null on an I/O error; that counts as success, and the directory's
            // own delete is still attempted.
            final File[] children = fileOrDirectory.listFiles();
            if (children != null)
            {
                // Assume all delete's succeeded
                success = true;
                for (File child : children)
                {
                    // recursiveDelete is evaluated first, so every child is tried even after an
                    // earlier one failed.
                    success = recursiveDelete(child, filter) && success;
                }
            }
            else
            {
                success = true;
            }
        }
        else
        {
            success = true;
        }

        // A directory is deleted only after all its children succeed. Children the filter rejects
        // count as success but stay on disk, so deleting their parent then returns false, because
        // File.delete does not remove a non-empty directory.
        if (success && (filter == null || filter.accept(fileOrDirectory)))
        {
            success = fileOrDirectory.delete();
        }

        return success;
    }

    public File createTempFile(String prefix, String suffix, File dir)
            throws IOException
    {
        return File.createTempFile(prefix, suffix, dir);
    }

    public File createFile(String pathname)
    {
        return new File(pathname);
    }

    public File createFile(File dir, String filename)
    {
        return new File(dir, filename);
    }

    public File appendPathToFile(File file, String path)
    {
        // Always joins with the platform separator: file "/data/x" and path "y" give "/data/x/y".
        return createFile(file.getAbsolutePath() + File.separatorChar + path);
    }

    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    public boolean pathExists(String path)
    {
        return new File(path).exists();
    }

    /**
     * An existing path is returned as is. Otherwise NFD is tried, then NFC, skipping forms the
     * path is already in, and the first variant that exists wins; if none exists the input comes
     * back unchanged.
     */
    public String normalizeUnicodeInFilePath(String filePath)
    {
        if (!pathExists(filePath))
        {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS)
            {
                if (!Normalizer.isNormalized(filePath, form))
                {
                    String normalizedPath = Normalizer.normalize(filePath, form);
                    if (pathExists(normalizedPath))
                    {
                        filePath = normalizedPath;
                        break;
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * Formats a file size with a 1024-based unit.
     * 
     * @param size
     *            The size of the file.
     * @return A string pairing size and units.
     */
    public Pair<String, String> getReadableFileSize(long size)
    {
        Pair<String, String> readableSize;

        // Zero and negative sizes give ("0", "") with an empty unit, which also keeps log10 away
        // from non-positive input.
        if (size <= 0L)
        {
            readableSize = new Pair<String, String>("0", "");
        }
        else
        {
            // factor is the whole power of 1024 not above size: 1536 gives about 1.06, so factor 1
            // and ("1.5", kilobytes); 1023 gives factor 0 and ("1,023", bytes) in an English
            // locale.
            int factor = (int) (Math.log10(size) / Math.log10(1024));

            DecimalFormat formatter = new DecimalFormat("#,##0.#");
            readableSize =
                    new Pair<String, String>(formatter.format(size
                            / Math.pow(1024, factor)), FILE_SIZE_UNITS[factor]);
        }

        return readableSize;
    }

    /**
     * Checks whether the storage holding the given directory is mounted, or
     * is in an unknown state and the directory is writable.
     * 
     * @param baseDir
     *            base dir for writing to
     * @return true, if the path can be written to
     */
    public boolean canWriteCompat(File baseDir)
    {

        boolean exposedMounted = false;

        // A null directory is reported as not writable.
        if (baseDir != null)
        {
            String state = EnvironmentCompat.getStorageState(baseDir);

            // A mounted volume is accepted without calling canWrite; the directory's own
            // permission is checked only when the state is unknown.
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || (EnvironmentCompat.MEDIA_UNKNOWN.equals(state) && baseDir
                            .canWrite()))
            {
                exposedMounted = true;
            }
        }

        return exposedMounted;

    }

    /**
     * Builds a object representing a path
     * 
     * @param baseDir
     *            - the directory to append folders to / to create a new path
     *            from
     * @param folders
     *            - list of folders to add to path, base on first if supplied or
     *            just the start of the path if null is passed in
     * @return File object representing that path to the folders
     */
    public File buildPath(final File baseDir, final String... folders)
    {
        // With a null baseDir the first folder starts the path on its own; with no folders baseDir
        // is returned as given, even if null.
        File ret = baseDir;
        for (String folder : folders)
        {
            if (ret == null)
            {
                ret = new File(folder);
            }
            else
            {
                ret = new File(ret, folder);
            }
        }

        return ret;
    }

    /**
     * ensure the folder/folders exist on file system;
     * 
     * @param file
     *            - the file to try and make to ensure
     * @return next file to work with after making sure it exists
     */
    public File ensureDirExists(File file)
    {
        File returnFile = null;

        // Only exists() is checked, so an existing plain file is returned too.
        if (file.exists())
        {
            returnFile = file;
        }
        else
        {
            // need to make the dir
            if (file.mkdirs())
            {
                returnFile = file;
            }
            else
            {
                // might get a mkdirs race condition even though we checked
                if (file.exists())
                {
                    returnFile = file;
                }
            }
        }

        // Null is returned only when the path still does not exist after mkdirs; callers must
        // check for it.
        if (returnFile == null)
        {
            DpsLog.v(DpsLogCategory.UTILS,
                    "Failed to ensure existence of directory: %s", file);
        }

        return returnFile;
    }

    public String readFirstLine(File file, Charset enc) throws IOException
    {
        return Files.readFirstLine(file, enc);
    }

    public void write(byte[] from, File to) throws IOException
    {
        Files.write(from, to);
    }

    public void touch(File file) throws IOException
    {
        Files.touch(file);
    }
}
