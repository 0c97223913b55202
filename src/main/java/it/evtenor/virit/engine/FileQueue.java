/*
 * Keeps the most recent file paths up to a fixed capacity, 1024 by default, dropping the oldest
 * entry when a new one overflows it.
 */
package it.evtenor.virit.engine;

import java.util.LinkedList;

public class FileQueue {

	private LinkedList<String> list;
	private int size;

	public FileQueue() {
		this(1024);
	}

	public FileQueue(int size) {
		this.list = new LinkedList<String>();
		this.size = size;
	}

	public int size() {
		return this.list.size();
	}

	/**
	 * With a capacity of zero or below, each added item is removed at once, so the queue stays
	 * empty.
	 */
	public void add(String item) {
		this.list.add(item);

		if (this.list.size() > this.size)
			this.list.removeFirst();
	}

	public boolean contain(String item) {
		return this.list.contains(item);
	}

	public void clear() {
		this.list.clear();
	}
}
