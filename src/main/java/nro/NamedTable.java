package nro;

import java.util.Hashtable;

/**
 * A table of game data kept under a name, such as "VSKILL" for the skills.
 */
public final class NamedTable extends Hashtable<Object, Object> {
    public final String name;

    /**
     * The name is fixed at creation; entries go in through the Hashtable methods.
     */
    public NamedTable(String name) {
        this.name = name;
    }
}
