/*
 * Keeps several values per key by storing a LinkedList under each HashMap key, and counts every
 * key/value link in pairCount. put, removeOne, removePair, clear and the pair iterator's remove
 * each adjust pairCount as they change the lists, so getSize only stays in step when lists change
 * through these methods, while slowSize recounts from the lists. The inherited size() still counts
 * keys. iterator() flattens the map into Pair objects, walking keys in HashMap order and each
 * key's values in insertion order.
 */
package com.dalberex.internal.session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class MultiMap extends HashMap {

	private int pairCount = 0;
	
	public MultiMap() {
		super();
	}

	public MultiMap(int initialCapacity) {
		super(initialCapacity);
	}

	public MultiMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Removes all of the keys, values, and pairs from
	 * this map.
	 */
	public void clear() {
		// Each list is emptied before the map is cleared, so a list obtained earlier through get()
		// ends up empty too rather than keeping its old values.
		Set entries = entrySet();
		Iterator it = entries.iterator();
	
    	while (it.hasNext()) {
    		Map.Entry pair = (Map.Entry)it.next();
    		
    		Collection values = (Collection)pair.getValue();
    		values.clear();
    	}
        pairCount = 0;
    	super.clear();
	}

	/**
	 * Returns the number of pairs (key/value links) in this map. If
	 * a single key is mapped to 50 values, that counts for 50 pairs, not 1.
	 */
	public int getSize() {
		return pairCount;
	}
	
	/**
	 * getSize() is maintained as pairs are added and removed;
	 * this counts the pairs manually instead.
	 */
	public int slowSize() {
		// Sums each key's list length; an empty list left behind by removeOne adds zero.
		int size = 0;

		Collection coll;
		for (Iterator it = entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			coll = (Collection)entry.getValue();
			size += coll.size();
		}

		return size;
	}

	public boolean containsValue(Object value) {
		Set entries = entrySet();

		if (entries == null)
			return false;
		
    	Iterator it = entries.iterator();
    	while (it.hasNext()) {
    		Map.Entry keyValuePair = (Map.Entry)it.next();
    		
    		Collection values = (Collection)keyValuePair.getValue();
    		if (values.contains(value)) {
    			return true;
    		}
    	}
		return false;
	}

	public Object put(Object key, Object value) {
		// get gives the stored list, or null for a new key, in which case a list is created and
		// stored. Duplicate values are kept and each counts as one pair. The return is always
		// null, never a previous value.
		LinkedList values = (LinkedList)get(key);
		if (values == null) {
			values = new LinkedList();
			super.put(key, values);
		}
		
		values.addLast(value);
		pairCount++;
		
		return null;
	}

	/**
	 * Removes one of the values for the given key.
	 * If there are multiple values for the given key,
	 * the earliest added value will be removed.
	 * The key itself stays in the map.
	 * 
	 * @return the value removed, or null if there was none.
	 */
	public Object removeOne(Object key) {
		LinkedList values = (LinkedList)get(key);
		if (values == null) {
			return null;
		}
		
		try {
			// removeFirst takes the earliest added value, and pairCount drops only when a value
			// was actually taken. A stored null value comes back as null, the same as no value.
			Object toReturn = values.removeFirst();
			pairCount--; 
			return toReturn;
		} catch (NoSuchElementException e) {
			// happens if the key has no values left.
			return null;
		}
	}

	/**
	 * Removes an occurence of the key/value pair from
	 * the map.
	 * If what you want to remove appears more than once,
	 * one of the occurrences will be removed.
	 * If the last value for that key is removed, then
	 * the key is also removed.
	 */
	public Object removePair(Object key, Object item) {
		Collection v = (Collection)get(key);
		if (v == null) {
			return null;
		}
		
		// Only the first equal element goes, and pairCount drops only if one was found. The passed
		// item is returned whenever the key exists, even if it was not in the list.
		if (v.remove(item)) {
			pairCount--;
		}
		
		// This also removes a key whose list had already been emptied by removeOne.
		if (v.isEmpty()) {
			remove(key);
		}
		
		return item;
	}
	
    // Returns an iterator over all (key, value) pairs as Pair objects.
    public Iterator iterator() {
    	return new PairIterator(this);
    }
    

    /**
     * Walks the entry set lazily: valueIterator stays null until the first hasNext or next, and
     * advance moves to the next key whenever the current list is used up, which also skips empty
     * lists.
     */
    private class PairIterator implements Iterator {
        private MultiMap map;
        private Set entries;
        private Iterator entryIterator;

        // current key and associated values we are iterating over
        private Object currentKey;
        private Collection currentValues;
        private Iterator valueIterator;

        PairIterator(MultiMap map) {
        	this.map = map;
            this.entries = map.entrySet();
            this.entryIterator = entries.iterator();
        }
        
    	/**
    	 * Are there any more (key, value) pairs in the list?
    	 */
    	public boolean hasNext() {
    		try {
    			if (valueIterator == null) {
    				advance();
    			}
    			// Because this can move to a new key, remove must come straight after next; a
    			// hasNext in between that crosses to another key leaves valueIterator on a list
    			// that has returned nothing yet.
    			while (!valueIterator.hasNext()) {
    				advance();
    			}
    			return true;
    		} catch (NoSuchElementException e) {
    			// we iterated to the end and had no more values.
    			return false;
    		}
    	}

    	// Get the next entry, move the iterators along.
    	// Throws an unchecked exception if we hit the end.
    	private void advance() {
    		// At the end of the entries this throws; hasNext turns that into false, while next
    		// lets it reach the caller as Iterator requires.
    		if (entryIterator.hasNext()) {
    			Map.Entry pair = (Map.Entry)entryIterator.next();
    			currentKey = pair.getKey();
    			currentValues = (Collection)pair.getValue();
    			valueIterator = currentValues.iterator();
    		} else {
    			throw new NoSuchElementException("No more elements");
    		}
    	}

    	/**
    	 * Gets the next element in the list.
    	 */
    	public Object next() {
    		if (valueIterator == null) {
    			advance();
    		}
    		while (!valueIterator.hasNext()) {
    			advance();
    		}
    		
    		return new Pair(currentKey, valueIterator.next());
    	}

    	/**
    	 * Removes the last returned (key, value) pair.
    	 * If that was the last value of its key, the key is removed too.
    	 */
    	public void remove() {
    		if (valueIterator == null) {
    			return;
    		}

			// Changing the map only through valueIterator and entryIterator keeps both iterators
			// usable; calling the map's own remove here would make the entry iterator throw
			// ConcurrentModificationException.
			valueIterator.remove();
			map.pairCount--;
    		if (currentValues.size() == 0) {
    			// remove the key
    			entryIterator.remove();
        		// now, is there another key?
        		if (entryIterator.hasNext()) {
        			// get it ready for next()
        			Map.Entry pair = (Map.Entry)entryIterator.next();
        			currentKey = pair.getKey();
        			currentValues = (Collection)pair.getValue();
        			valueIterator = currentValues.iterator();
        		} else {
        			// valueIterator stays on the empty list, so the next hasNext calls advance,
        			// finds no entries and returns false.
        			currentKey = null;
        		}
    		}
    	}
    }
}
