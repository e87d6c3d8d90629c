/*
 * One shared cache, reached through getInstance, mapping string ids to store.CachedValue entries;
 * a null id is ignored by put and gives null from get.
 */
package app.model;

public class ResultCache {

    private static final ResultCache instance = new ResultCache();
    /**
     * Built with 20 as its constructor argument.
     */
    private final androidx.collection.e_2 cache = new androidx.collection.e_2(20);

    /**
     * Package-private, so code outside this package goes through getInstance.
     */
    ResultCache(){}

    public static ResultCache getInstance() {
        return instance;
    }

    public store.CachedValue get(String id) {
        if (id == null) {
            return null;
        }
        return (store.CachedValue) cache.get(id);
    }

    public void put(String id, store.CachedValue value) {
        if (id == null) {
            return;
        }
        cache.put(id, value);
    }
}
