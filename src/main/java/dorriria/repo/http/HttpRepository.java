/*
 * Mirrors parts of a release repository over HTTP into local files and directories. Each fetch
 * method builds a URL from the base URL, the element key's library path and a fixed layout, then
 * passes it to download. download treats a URL ending in "/" as a directory: it asks the server
 * for a JSON list of entry names, creates the local directory and recurses into each entry.
 * childFile keeps every listed name inside its target directory.
 */
package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.FileUtil;
import dorriria.util.HttpUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.json.simple.parser.ParseException;

public class HttpRepository extends AbstractReleaseRepository {

    private final String universe;
    private final String baseUrl;

    public HttpRepository(String universe, String baseUrl) {
        this.universe = universe;
        this.baseUrl = baseUrl;
    }

    public String getUniverse() {
        return universe;
    }

    public String getUri() {
        return baseUrl;
    }

    /**
     * Fetch the complete module main release
     */
    @Override
    public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
        String path = key.asLibraryPath() + "release/" + conf.asDirectoryName() + "/main/";
        // The path's trailing "/" makes download treat this as a directory.
        String url = baseUrl + path;
        download(url, artifactDir);
    }

    /**
     * Fetch a component.
     */
    @Override
    public void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException {
        // The file is placed directly under releaseDir, using the filename as given.
        File file = new File(releaseDir, filename);
        String path = key.asLibraryPath() + "release/" + filename;
        String url = baseUrl + path;
        download(url, file);
    }

    /**
     * Fetch the metadata directory
     */
    public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
        String path = key.asLibraryPath() + "meta/";
        String url = baseUrl + path;
        download(url, metaDir);
    }

    /**
     * Listed names that end in "/" continue the recursion as subdirectories; other names are
     * fetched as single files with HttpUtil.get.
     */
    private void download(String url, File file) throws RepositoryPluginException {
        if (url.endsWith("/")) {
            file.mkdirs();
            List<String> files = listDirectory(url);
            for (String f : files) {
                download(url + f, childFile(file, f));
            }
        }
        else {
            try {
                HttpUtil.get(url, file);
            }
            catch (IOException e) {
                throw new RepositoryPluginException("Problem downloading file : " + url + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Resolves the listed name and rejects it unless its canonical path lies under dir. Example:
     * dir /r/meta with name "../x" resolves to /r/x, which does not start with "/r/meta/", so a
     * RepositoryPluginException is thrown. Adding the separator keeps /r/metadata from passing as
     * a child of /r/meta.
     */
    private static File childFile(File dir, String name) throws RepositoryPluginException {
        File child = new File(dir, name);
        try {
            String base = dir.getCanonicalPath();
            String path = child.getCanonicalPath();
            if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                throw new RepositoryPluginException("Invalid file name in directory listing: " + name);
            }
        }
        catch (IOException e) {
            throw new RepositoryPluginException("Problem resolving file : " + name + "\n" + e.getMessage());
        }
        return child;
    }

    @SuppressWarnings("unchecked")
    private List<String> listDirectory(String url) throws RepositoryPluginException {
        // The listing is requested from the directory URL with a "?json" query and must parse as a
        // JSON array of names.
        url = url + "?json";
        try {
            return (List<String>) HttpUtil.getJson(url);
        }
        catch (IOException e) {
            throw new RepositoryPluginException("Problem listing directory : " + url + "\n" + e.getMessage());
        }
        catch (ParseException e) {
            throw new RepositoryPluginException("Invalid json from: " + url);
        }
    }

    public FileFilter getFileFilter() {
        return FileUtil.FILEFILTER_ALL;
    }
}
