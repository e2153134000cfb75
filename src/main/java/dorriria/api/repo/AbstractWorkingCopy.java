package dorriria.api.repo;

import java.util.List;

/**
 * A project folder checked out from a source repository.
 */
public abstract class AbstractWorkingCopy {

	public abstract IRepository getRepository();

	public abstract void addIgnores(List<String> patterns);
}
