/*
 * Lists files recursively through a wildcard filter, turns wildcard lists such as "*.xml;*.txt"
 * into regular expressions, and guesses MIME types. The String overloads of deepListFiles build a
 * FileFilter from getPattern and delegate to the File and FileFilter overload. That overload
 * recurses into subdirectories because the filter always accepts directories.
 */
package de.lanritro.integration.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FSUtils {

    private FSUtils() {
    }
    
    public static File[] deepListFiles(String path, String filter) {
        return deepListFiles(new File(path), getFileFilter(filter));
    }
    
    public static File[] deepListFiles(File directory, String filter) {
        return deepListFiles(directory, getFileFilter(filter));
    }

    public static File[] deepListFiles(File directory, FileFilter filter) {

        List<File> files = new ArrayList<File>();

        File[] f = directory.listFiles(filter);
        if (f == null) {
            // not a directory or not readable
            return new File[0];
        }

        for (File file : f) {
            // Hidden directories and hidden files are skipped even when the filter accepts them.
            if (file.isDirectory() && !file.isHidden()) {
                File[] lsdir = deepListFiles(file, filter);
                if (lsdir.length != 0) {
                    files.addAll(Arrays.asList(lsdir));
                }
            } else if (file.isFile() && !file.isHidden()) {
                files.add(file);
            }
        }

        // File's natural order compares abstract pathnames, so files from all levels end up
        // ordered by full path.
        Collections.sort(files);
        return files.toArray(new File[files.size()]);
    }

    public static Pattern getPattern(String filter) {   
        // A null filter yields a null pattern rather than a match-all one.
        if (filter == null) return null;

        // Regex metacharacters are escaped before '*' becomes ".*", so inserted characters
        // are not escaped again. For example, "*.xml;*.txt" becomes "(.*\.xml)|(.*\.txt)". '?'
        // matches zero or one character.
        filter = filter.replaceAll("([\\\\\\[\\]{}()+^$|])","\\\\$1");
        filter = filter.replaceAll("\\.","\\\\.");
        filter = filter.replaceAll("\\*",".*");
        filter = filter.replaceAll("\\?",".?");
        filter = filter.replaceAll(";",")|(");

        // The outer parentheses close the groups that the ';' replacement opened and closed.
        // matches() in getFileFilter then requires the whole file name to fit one alternative.
        return Pattern.compile("("+filter+")");
    }

    @SuppressWarnings("serial")
    public static FileFilter getFileFilter(String filter) {
        return new FileFilter() {
            private final Pattern pattern = getPattern(filter);
            @Override
            public boolean accept(File pathname) {
                // Directories always pass so that deepListFiles can descend into them whatever the
                // pattern.
                if (pathname.isDirectory()) {
                    return true;
                }
                return pattern.matcher(pathname.getName()).matches();
            }
        };
    }
    
    public static String getMimeType(String fileName) {
        try {
            // probeContentType returns null when no type can be determined, and an IOException
            // also maps to null, so callers see a single null case.
            return Files.probeContentType(Paths.get(fileName));
        } catch (IOException e) {
            return null;
        }
    }

}
