/*
 * Keeps a HashMap from key to node beside the node chain that LinkedEntryMap builds, so lookupNode
 * answers from this index instead of walking nodes. putIfAbsent appends a node and indexes it, and
 * remove calls super.remove before dropping the index entry, so the key stays indexed for the
 * whole superclass call.
 */
package app.collect;

import java.util.HashMap;
import java.util.Map;

public class CacheMap extends LinkedEntryMap {
    private final HashMap map = new HashMap();

    @Override
    protected LinkedEntryMap.Node lookupNode(Object key) {
        return (LinkedEntryMap.Node) this.map.get(key);
    }

    public boolean contains(Object key) {
        return this.map.containsKey(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        LinkedEntryMap.Node existingEntry = lookupNode(key);
        // A key already present keeps its node: the new value is discarded and the stored value is
        // returned.
        if (existingEntry != null)
            return existingEntry.value;
        this.map.put(key, appendNode(key, value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        Object ret = super.remove(key);
        this.map.remove(key);
        return ret;
    }

    // Returns the entry linked before the one stored for the key.
    public Map.Entry getEntry(Object key) {
        if (contains(key)) {
            return ((LinkedEntryMap.Node) this.map.get(key)).previous;
        }else {
            return null;
        }
    }
}
