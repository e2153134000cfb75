/*
 * The built-in provider for http. Each url yields a new HttpRepository with null as its first
 * argument, and getWorkingCopy returns null for every folder.
 */
package dorriria.repo.http;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;

import java.io.File;

/**
 * The built-in "http" provider. Http has no working copies.
 */
public class HttpRepositoryProvider extends AbstractRepositoryProvider {

    @Override
    public IRepository getRepository(String url) {
        return new HttpRepository(null, url);
    }

    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) {
        return null;
    }
}
