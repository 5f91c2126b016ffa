/*
 * Stand-in for the share module's ShareApplication: the application that implements it tells the
 * module the authority of its FileProvider.
 */
package cl.json;

public interface ShareApplication {
    String getFileProviderAuthority();
}
