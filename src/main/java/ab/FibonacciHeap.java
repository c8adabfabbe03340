package ab;

import java.util.PriorityQueue;

/**
 * Min-heap of nodes ordered by key; any node can be removed. Nodes with equal keys come out in
 * the order they were inserted.
 */
public class FibonacciHeap
{
	public static class Node
	{
		private long lKey;
		private long lSequence;

		public Node(long lKey)
		{
			this.lKey = lKey;
		}

		public long getKey()
		{
			return lKey;
		}
	}

	private long lInserted;
	/**
	 * Ties on the key are broken by the insertion sequence. For example, two nodes inserted with
	 * key 5 come out first-inserted first.
	 */
	private PriorityQueue<Node> pqNodes = new PriorityQueue<Node>(11, (n1, n2) ->
		n1.lKey != n2.lKey ? Long.compare(n1.lKey, n2.lKey) : Long.compare(n1.lSequence, n2.lSequence));

	public void insert(Node n, long lKey)
	{
		n.lKey = lKey;
		// Each insert gets a new sequence. A node must not be inserted while it is already in the
		// heap, and its key must not change there, or the order breaks.
		n.lSequence = lInserted++;
		pqNodes.add(n);
	}

	/**
	 * The node with the smallest key, left in place, or null when empty.
	 */
	public Node min()
	{
		return pqNodes.peek();
	}

	public Node deleteMin()
	{
		return pqNodes.poll();
	}

	public void delete(Node n)
	{
		// Node does not override equals, so this removes exactly this node, by identity.
		pqNodes.remove(n);
	}
}
