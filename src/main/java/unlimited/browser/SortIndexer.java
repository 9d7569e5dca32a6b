package unlimited.browser;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Gives the order in which to list file names: by name, ignoring case;
 * names that differ only in case are ordered by their exact spelling.
 */
public class SortIndexer {

	/** Returns a permutation: names[order[0]], names[order[1]], ... are in order. */
	public static int[] sortOrder(final String[] names) {
		// A null array gives an empty order. A null element inside it throws NullPointerException
		// in the comparator.
		if (names == null)
			return new int[0];
		Integer[] order = new Integer[names.length];
		for (int i = 0; i < order.length; i++)
			order[i] = Integer.valueOf(i);
		Arrays.sort(order, new Comparator() {
			public int compare(Object a, Object b) {
				String s = names[((Integer) a).intValue()];
				String t = names[((Integer) b).intValue()];
				int c = s.compareToIgnoreCase(t);
				// Falling back to compareTo gives "Readme" and "readme" a fixed order, so equal
				// results come only from identical names.
				return c != 0 ? c : s.compareTo(t);
			}
		});
		int[] result = new int[order.length];
		for (int i = 0; i < result.length; i++)
			result[i] = order[i].intValue();
		return result;
	}
}
