package syvario.beans;

import java.util.Vector;

/**
 * Base of the bean lists: the elements in a Vector.
 */
public class SyvarioList {

    protected Vector vList = new Vector();

    public int size() {
        return vList.size();
    }

    public boolean isNull(String s) {
        // Treats null and "" alike.
        return s == null || s.length() == 0;
    }

    /**
     * Takes a copy of v, so that sorting this list leaves v's order alone.
     */
    public void setList(Vector v) {
        // The clone is shallow. The elements are shared with v, and only the order is separate.
        vList = (Vector) v.clone();
    }
}
