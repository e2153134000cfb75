/*
 * File-system helpers built on java.io for timestamp files and for copying, deleting, listing and
 * archiving directory trees. Traversal is a depth-first walker whose hooks subclasses override and
 * whose exit flag stops it early; hasFile and deepLastModified build on it. The copy overloads all
 * end in copy with a CopyFilter, which is asked about every file and directory before copying, and
 * doCopyFile, which moves the bytes. zip and zipDir call each other to write nested entries with
 * slash-separated paths into one open archive stream.
 */
package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /**
     * Returns null when dir has no "timestamp" file. Otherwise it parses the text with
     * Timestamp.valueOf, which reads the form written by writeTimestampFile; I/O failures are
     * rethrown as Error.
     */
    public static Date readTimestampFile(File dir) {
        try {
            File f = new File(dir, "timestamp");
            if (!f.isFile()) return null;
            return Timestamp.valueOf(IOUtil.fileToString(new File(dir, "timestamp")));
        }
        catch (IOException e) {
            throw new Error(e);
        }
    }

    public static void writeTimestampFile(File dir, Date timestamp) {
        try {
            IOUtil.stringToFile(new Timestamp(timestamp.getTime()).toString(), new File(dir, "timestamp"));
        }
        catch (IOException e) {
            throw new Error(e);
        }
    }

    public interface CopyFilter {
        boolean accept(File source, File dest);
    }

    /**
     * R is the result returned by finish, and E is the checked exception onFile may throw.
     */
    public static class Traversal<R, E extends Exception> {
        protected boolean exit = false;

        /**
         * Once exit is set, every later call returns at once, so remaining siblings are visited
         * but not processed. Directories whose name starts with "." are skipped with their
         * contents, including a root given with such a name; files starting with "." are still
         * visited.
         */
        public final void traverse(File f) throws E {
            if (exit) return;
            if (f.isDirectory()) {
                if (f.getName().startsWith(".")) return;
                onDirectory(f);
                File[] childs = f.listFiles();
                for (File child : childs) {
                    traverse(child);
                }
            }
            else {
                onFile(f);
            }
        }

        protected void onDirectory(File d) {
        }

        protected void onFile(File f) throws E {
        }

        /**
         * For a path that does not exist no hooks run, and finish still supplies the result.
         */
        public R go(File f) throws E {
            if (f.exists()) {
                traverse(f);
            }
            return finish();
        }

        public R finish() {
            return null;
        }
    }

    public static boolean fileExists(File dir, String name) {
        return new File(dir, name).isFile();
    }


    public static boolean hasFile(File dir, final FileFilter filter) throws Exception {

        // Stops at the first file the filter accepts; directories are never passed to the filter.
        return (Boolean) new Traversal() {
            boolean found = false;

            public void onFile(File f) {
                if (filter.accept(f)) {
                    found = true;
                    exit = true;
                }
            }

            public Object finish() {
                return found;
            }
        }.go(dir);
    }

    public static boolean hasFileWithSuffix(File dir, final String suffix) throws Exception {
        return hasFile(dir, new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(suffix);
            }
        });
    }

    /**
     * Deletes children depth first and stops at the first failure, returning false with part of
     * the tree possibly removed. A missing path counts as success.
     */
    public static boolean deleteDir(File dir) {
        if (!dir.exists()) return true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Returns the relative path of the file tree under ancestor
     */
    public static String relativePath(File ancestor, File f) {
        // Walks up from f, prefixing each parent's name and "/", until it reaches a parent equal
        // to ancestor. Example: ancestor /a and f /a/b/c.txt give "b/c.txt".
        String path = f.getName();
        File p = f;
        while (!(p = p.getParentFile()).equals(ancestor)) {
            path = p.getName() + "/" + path;
        }
        return path;
    }

    public static String fileSuffix(File f) {
        return fileSuffix(f.getName());
    }

    public static String fileSuffix(String name) {
        // Uses the first dot, so "a.tar.gz" gives "tar.gz", while removeSuffix below uses the last
        // dot and gives "a.tar".
        int dot = name.indexOf('.');
        if (dot == -1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    public static String replaceSuffix(String name, String suffix) {
        return removeSuffix(name) + "." + suffix;
    }

    public static String removeSuffix(String name) {
        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * Copies f, or its whole tree if it is a directory, into dir under the same name, and only
     * where the source is newer.
     */
    public static File copyToDirIfNewer(File f, File dir) throws IOException {
        File r = new File(dir, f.getName());
        copyIfNewer(f, r);
        return r;
    }

    public static File copyToDir(File f, File dir) throws IOException {
        File r = new File(dir, f.getName());
        copy(f, r);
        return r;
    }

    public static void copyFileIfNewer(File source, File dest) throws IOException {
        if (!FileUtil.COPYFILTER_IFNEWER.accept(source, dest)) {
            return;
        }
        doCopyFile(source, dest);
    }

    public static void copyFile(File source, File dest) throws IOException {
        doCopyFile(source, dest);
    }


    public static void copyIfNewer(File source, File dest) throws IOException {
        copy(source, dest, FileUtil.COPYFILTER_IFNEWER);
    }

    public static void copy(File source, File dest) throws IOException {
        copy(source, dest, FileUtil.COPYFILTER_ALL);
    }

    public static File createTempDirectory(String name) throws IOException {
        // createTempFile reserves a unique name; that file is then deleted and a directory is
        // created at the same path.
        File r = File.createTempFile(name, "tmp");
        r.delete();
        r.mkdirs();
        return r;
    }

    public static final FileFilter FILEFILTER_ALL = new FileFilter() {
        public boolean accept(File pathname) {
            return true;
        }
    };

    public static final CopyFilter COPYFILTER_ALL = new FileUtil.CopyFilter() {
        public boolean accept(File source, File dest) {
            return true;
        }
    };

    // Accepts directories, and files whose source is newer than the destination.
    public static final CopyFilter COPYFILTER_IFNEWER = new FileUtil.CopyFilter() {

        // A destination that does not exist has lastModified 0, so it is copied whenever the
        // source time is positive. Directories pass, so their contents are compared one by one.
        public boolean accept(File source, File dest) {
            if (source.isDirectory()) return true;
            return dest.lastModified() < source.lastModified();
        }
    };


    /**
     * The adapted filter ignores dest and is also asked about directories, so a filter accepting
     * only names ending in ".class" rejects directories and a tree copy with it stops at the first
     * directory.
     */
    public static CopyFilter newCopyFilter(final FileFilter filter) {
        return new CopyFilter() {
            public boolean accept(File source, File dest) {
                return filter.accept(source);
            }
        };
    }

    public static void copy(File source, File dest, FileFilter filter) throws IOException {
        copy(source, dest, newCopyFilter(filter));
    }

    /**
     * A rejected directory skips its whole subtree. Missing destination directories are created,
     * and files overwrite dest.
     */
    public static void copy(File source, File dest, CopyFilter filter) throws IOException {
        if (!filter.accept(source, dest)) return;

        if (source.isDirectory()) {
            if (!dest.exists()) dest.mkdirs();
            for (File source2 : source.listFiles()) {
                copy(source2, new File(dest, source2.getName()), filter);
            }
        }
        else {

            // A source that is neither a directory nor an existing file ends here.
            if (!source.exists()) throw new IOException("File or directory does not exist: " + source);


            doCopyFile(source, dest);

        }
    }

    private static void doCopyFile(File source, File dest) throws IOException {
        FileChannel in = null, out = null;
        try {
            // Parent directories are created first so the FileOutputStream can open dest in a new
            // subtree.
            dest.getParentFile().mkdirs();
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(dest).getChannel();

            long size = in.size();
            // The whole source is mapped read-only and written with a single write call.
            MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);

            out.write(buf);

        }
        finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    /**
     * Returns the newest modification time of root and everything below it, skipping
     * dot-directories as Traversal does; a missing root yields Long.MIN_VALUE.
     */
    public static long deepLastModified(File root) {
        return new Traversal<Long, RuntimeException>() {
            long lastModified = Long.MIN_VALUE;

            public void onFile(File f) {
                lastModified = Math.max(lastModified, f.lastModified());
            }

            protected void onDirectory(File d) {
                lastModified = Math.max(lastModified, d.lastModified());
            }

            public Long finish() {
                return lastModified;
            }
        }.go(root);
    }

    public static long lastModified(Collection<File> files) {
        // Starts from 0, so an empty collection yields 0, as do files that File.lastModified
        // reports as absent.
        long r = 0;
        for (File f : files) {
            r = Math.max(r, f.lastModified());
        }
        return r;
    }

    /**
     * Lists paths relative to f, with directory entries ending in "/", and does not list f itself.
     * Example: f holding directory a with b.txt gives "a/" and "a/b.txt".
     */
    public static Collection<String> deepList(File f) {
        Collection<String> r = new ArrayList<String>();
        for (File f2 : f.listFiles()) {
            deepList_(r, f2.getName(), f2);
        }
        return r;
    }

    private static void deepList_(Collection<String> r, String path, File f) {
        if (f.isDirectory()) {
            r.add(path + "/");
            for (File f2 : f.listFiles()) {
                String path2 = path + "/" + f2.getName();
                deepList_(r, path2, f2);
            }
        }
        else {
            r.add(path);
        }
    }

    public static File canonicalFile(File f) {
        try {
            return f.getCanonicalFile();
        }
        catch (IOException e) {
            return f;
        }
    }

    public static void deleteOrFail(File f) throws IOException {
        if (!f.delete()) {
            throw new IOException("Unable to delete file: " + f.getAbsolutePath());
        }
    }

    /**
     * The filter is checked before existence and applies to directories too, so a rejected
     * directory leaves out its whole subtree. A file becomes an entry named path + "/" + name, or
     * just name when path is empty.
     */
    private static void zip(File x, String path, ZipOutputStream z, FileFilter filter) throws IOException {
        if (!filter.accept(x)) return;
        if (!x.exists()) throw new IOException("File not found: " + x);
        if (!x.isDirectory()) {
            z.putNextEntry(new JarEntry(path.isEmpty() ? x.getName() : path + "/" + x.getName()));
            try (FileInputStream y = new FileInputStream(x)) {
                IOUtil.pipeKeepOpen(y, z);
                z.closeEntry();
            }
        }
        else {
            // Example: directory b under path "a" recurses with path "a/b", so its file c.txt
            // becomes entry "a/b/c.txt".
            if (!path.isEmpty()) path = path + "/";
            zipDir(x, path + x.getName(), z, filter);
        }
    }

    private static final FileFilter ACCEPT_ALL = new FileFilter() {
        public boolean accept(File pathname) {
            return true;
        }
    };


    private static void zipDir(File x, String path, ZipOutputStream z, FileFilter filter) throws IOException {
        for (File x2 : x.listFiles()) {
            zip(x2, path, z, filter);
        }
    }

    /**
     * Each directory's contents go in at the archive root, without the directory's own name.
     */
    public static void zipDirectories(File archive, List<File> dirs) throws IOException {
        zipDirectories(archive, dirs, ACCEPT_ALL);
    }

    public static void zipDirectories(File archive, List<File> dirs, FileFilter filter) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File dir : dirs) {
                zipDir(dir, "", z, filter);
            }
        }
    }

    public static void zipDirectoryIncludeName(File archive, File dir) throws IOException {
        zipDirectoryIncludeName(archive, dir, ACCEPT_ALL);
    }

    /**
     * Entries start with dir's own name, so dir "a" holding c.txt yields entry "a/c.txt".
     */
    public static void zipDirectoryIncludeName(File archive, File dir, FileFilter filter) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive))) {
            zipDir(dir, dir.getName(), z, filter);
        }
    }

    public static void jarDirectories(File archive, List<File> dirs) throws IOException {
        jarDirectories(archive, dirs, ACCEPT_ALL);
    }

    /**
     * Uses the same entry layout as zipDirectories, written through a JarOutputStream.
     */
    public static void jarDirectories(File archive, List<File> dirs, FileFilter filter) throws IOException {
        try (JarOutputStream z = new JarOutputStream(new FileOutputStream(archive))) {
            for (File dir : dirs) {
                zipDir(dir, "", z, filter);
            }
        }
    }

}
