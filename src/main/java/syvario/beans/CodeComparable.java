package syvario.beans;

/**
 * Ordering used by CodeElementList.insertionSort.
 */
public interface CodeComparable {
    /**
     * Takes Object, not a type parameter, so implementers cast obj1 themselves.
     */
    public int compareTo(Object obj1);
}
