/*
 * Abstract hook for removing whatever is cached under a given URL.
 */
package ch.admin.babs.alertswiss.shared.cap;

public abstract class CacheRemover {

    public abstract void removeUrlFromCache(String url);

}
