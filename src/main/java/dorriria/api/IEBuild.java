package dorriria.api;

/**
 * The program as plug-ins see it.
 */
public interface IEBuild {
}
