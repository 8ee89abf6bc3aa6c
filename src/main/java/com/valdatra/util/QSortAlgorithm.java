package com.valdatra.util;

import java.util.Vector;

/**
 * Quick sort of a Vector in place. Elements that implement Sortable are ordered by their compare
 * method, others by their natural order.
 */
public class QSortAlgorithm {

	public void sort(Vector v) throws Exception {
		sort(v, 0, v.size() - 1);
	}

	protected void sort(Vector v, int low, int high) {
		if (low >= high)
			return;
		Object pivot = v.elementAt((low + high) / 2);
		int i = low;
		int j = high;
		while (i <= j) {
			while (compare(v.elementAt(i), pivot) < 0)
				i++;
			while (compare(v.elementAt(j), pivot) > 0)
				j--;
			if (i <= j) {
				Object swap = v.elementAt(i);
				v.setElementAt(v.elementAt(j), i++);
				v.setElementAt(swap, j--);
			}
		}
		sort(v, low, j);
		sort(v, i, high);
	}

	protected int compare(Object m, Object n) {
		if (m instanceof Sortable)
			return ((Sortable) m).compare(m, n);
		return ((Comparable) m).compareTo(n);
	}
}
