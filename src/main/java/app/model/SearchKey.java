/*
 * Immutable search key holding items, a separator, a score range, a name and a label, hashed from
 * the separator, label and name only.
 */
package app.model;

import java.util.List;

public class SearchKey {
    private final List items;
    private final char separator;
    private final double minScore;
    private final double maxScore;
    private final String name;
    private final String label;

    public SearchKey(List items, char separator, double minScore, double maxScore, String name, String label) {
        this.items = items;
        this.separator = separator;
        this.minScore = minScore;
        this.maxScore = maxScore;
        this.name = name;
        this.label = label;
    }

    /**
     * Folds with 31 starting from 0: separator ',' (44) gives 31*(31*44 + label.hashCode()) +
     * name.hashCode(), wrapping on int overflow; a null label or name throws NullPointerException.
     */
    public static int hashKey(char separator, String label, String name) {
        int key = 0;
        key = 31 * key + separator;
        key = 31 * key + label.hashCode();
        key = 31 * key + name.hashCode();
        return key;
    }

    public List getItems() {
        return items;
    }

    public double getMaxScore() {
        return maxScore;
    }

    /**
     * Matches hashKey for the same three fields, so callers can get the hash without an instance;
     * items and scores do not affect it.
     */
    @Override
    public int hashCode() {
        return hashKey(separator, label, name);
    }
}
