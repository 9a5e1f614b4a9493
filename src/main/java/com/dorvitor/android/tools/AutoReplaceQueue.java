package com.dorvitor.android.tools;

import java.util.LinkedList;

/**
 * Class that implements a LinkedList with a size limit. If the list is full, when the add() 
 * method is called, the oldest element is removed and the new element is added to the queue.
 * 
 */
public class AutoReplaceQueue<T> extends LinkedList<T> {

	/**
	 * ID needed for serialization
	 */
	private static final long serialVersionUID = 5696690254013578776L;
	/** Maximum allowed size for this queue*/
	private int maxCapacity;

	/**
	 * Constructor
	 * 
	 * @param capacity
	 */
	public AutoReplaceQueue(int capacity) {
		this.maxCapacity = capacity;
	}

	@Override
	public boolean add(T object) {
		// Evicts from the head, which holds the oldest element. A capacity of 0 or less still
		// keeps one element. Inherited methods such as addFirst bypass this limit.
		if (size() >= maxCapacity) {
			poll();
		}
		return super.add(object);
	}

}
