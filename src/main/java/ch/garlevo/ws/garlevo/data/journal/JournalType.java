/*
 * Numeric frequency ids, with a map built once when the enum loads that turns a stored id back
 * into its constant; toString yields the id, so WEEKLY prints "2".
 */
package ch.garlevo.ws.garlevo.data.journal;

import java.util.HashMap;
import java.util.Map;

public enum JournalType {
    UNDEFINED(0),
    DAILY(1),
    WEEKLY(2),
    BIWEEKLY(3),
    MONTHLY(4),
    BIMONTHLY(5);

    private static final Map<Integer, JournalType> valuesById = new HashMap<Integer, JournalType>();

    static {
        for (JournalType type : JournalType.values()) {
            valuesById.put(type.id, type);
        }
    }

    /**
     * Returns null for an id with no constant, such as 6, or for a null id.
     */
    public static JournalType lookUpById(Integer id) {
        return valuesById.get(id);
    }

    public int id;

    private JournalType(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
