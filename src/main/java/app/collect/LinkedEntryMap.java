/*
 * Keeps key-value entries in a doubly linked chain in insertion order, with first and last as its
 * only state. lookupNode walks from first and appendNode links at the tail; putIfAbsent and remove
 * are built on those two, and subclasses can override them. An entry's value never changes once
 * linked, so replacing a value means remove followed by putIfAbsent.
 */
package app.collect;

import java.util.Map;

/**
 * A map whose entries are linked in insertion order. Lookups walk the links; CacheMap adds a hash
 * index.
 */
public class LinkedEntryMap {
    private Node first;
    private Node last;

    protected Node lookupNode(Object key) {
        Node node = first;
        // Each step compares with equals on the stored key, so a lookup costs one step per entry
        // and the first match from the head wins.
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    // Links a new entry after the last one.
    protected Node appendNode(Object key, Object value) {
        Node node = new Node(key, value);
        if (last == null) {
            first = node;
        } else {
            last.next = node;
            node.previous = last;
        }
        last = node;
        return node;
    }

    /**
     * Returns the value already stored for the key, or adds the entry and returns null.
     */
    public Object putIfAbsent(Object key, Object value) {
        Node node = lookupNode(key);
        // An existing entry is kept and the new value is dropped. A stored null value also returns
        // null, so null does not tell a fresh add from an entry already present.
        if (node != null) {
            return node.value;
        }
        appendNode(key, value);
        return null;
    }

    /**
     * Unlinks the entry for the key and returns its value, or null when there is none.
     */
    public Object remove(Object key) {
        Node node = lookupNode(key);
        if (node == null) {
            return null;
        }
        // Both neighbours are relinked, and first or last moves when the removed node sat at an
        // end; the removed node keeps its own links.
        if (node.previous == null) {
            first = node.next;
        } else {
            node.previous.next = node.next;
        }
        if (node.next == null) {
            last = node.previous;
        } else {
            node.next.previous = node.previous;
        }
        return node.value;
    }

    public static class Node implements Map.Entry {
        final Object key;
        final Object value;
        Node next;
        Node previous;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        // Entries are read-only.
        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException();
        }
    }
}
