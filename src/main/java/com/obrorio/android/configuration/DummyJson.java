/*
 * Wraps one mutable org.json JSONObject and offers typed getters with defaults, converting between
 * Integer and Long where the stored number type differs from the one asked for. Every write goes
 * through set, which skips values deep-equal to the stored one and removes the key when given
 * null. Static helpers work on raw JSONObjects: deep cloning, cloning or comparing only the keys
 * picked by a "filter tree" of nested objects, walking, creating and pruning key paths, listing
 * paths removed between two trees, and merging an ordered list of layers where earlier layers win.
 * updateMergedJSON keeps such a merge in step when one layer changes.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrappers made by factory(JSONObject), and so those returned by getJson, share the nested
 * JSONObject instead of copying it, so writes through a child wrapper change this object's tree
 * too.
 */
public class DummyJson implements JsonInterface {
    
    
    // Type check for arrays
    private enum TypeCheck {
        /**
         * E_OK_INT and E_OK_LONG tell getArray which Integer/Long conversion to apply to elements;
         * E_OK_OTHER means elements are stored as they are.
         */
        E_OK_INT, E_OK_LONG, E_OK_OTHER
    }
    
    /**
     * The only state; toJSONObject hands out a deep copy, but setJson stores the caller's object
     * itself.
     */
    private JSONObject obj;
    
    /***
     * 
     * @param jsonStr String to parse into JSON
     * @throws JSONException on invalid JSON string
     */
    public DummyJson(final String jsonStr) throws JSONException {
        // factory(String) catches this exception and falls back to an empty instance, so factory
        // callers never see it.
        this.obj = new JSONObject(jsonStr);
    }
    
    public DummyJson() {
        this.obj = new JSONObject();
    }
    
    public DummyJson(JSONObject object) {
        // The object is kept by reference, not copied, so the caller and this wrapper see each
        // other's changes.
        this.obj = object;
    }
    
    @Override
    public JsonInterface cloneFiltered(final JSONObject filter) {
        // Checked JSONException (for example a filter value that is not an object) is rethrown
        // unchecked.
        try {
            return factory(cloneFiltered(obj, filter));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Filter semantics: null copies the whole source deeply, an empty object copies nothing,
     * otherwise only keys named in the filter are kept and each filter value must itself be an
     * object. Example: source {"a":{"x":1,"y":2},"b":3} with filter {"a":{"x":{}}} recurses into
     * "a" with {"x":{}}, keeps "x" because its filter is empty, and returns {"a":{"x":1}}.
     */
    private static JSONObject cloneFiltered(JSONObject source,
        JSONObject filter) throws JSONException {
        if (filter == null) {
            return (JSONObject)cloneJSON(source);
        }
        
        // Only a top-level empty filter means "nothing"; below the top, an empty filter value is
        // turned into null before recursing, so a leaf {} copies the whole subtree.
        if (filter.length() == 0) {
            return new JSONObject();
        }
        final JSONObject result = new JSONObject();
        
        @SuppressWarnings("unchecked")
        final Iterator<String> iter = filter.keys();
        while (iter.hasNext()) {
            final String key = iter.next();
            final Object value = source.opt(key);
            // Keys missing from the source are skipped; an explicit JSON null is not Java null and
            // is copied.
            if (value == null) {
                continue;
            }
            
            final JSONObject filterValue = filter.getJSONObject(key);
            
            if (value instanceof JSONObject) {
                JSONObject jsonValue = (JSONObject)value;
                result.put(key, cloneFiltered(jsonValue,
                    filterValue.length() == 0 ? null : filterValue));
            } else if (filterValue.length() > 0) {
                continue;
            } else if (value instanceof JSONArray) {
                // Arrays are deep-cloned so the result shares no mutable container with the
                // source; scalars are put directly.
                result.put(key, cloneJSON(value));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }
    
    @Override
    public String getString(String key, String defaultValue) {
        // get returns either a String found under the key or defaultValue, so the cast holds; a
        // JSON null or a number gives the default.
        return (String)get(key, defaultValue, String.class);
    }
    
    @Override
    public void setString(String key, String value) {
        set(key, value);
    }
    
    @Override
    public boolean contains(String key) {
        // Also true for a key holding JSON null, unlike the typed getters, which return the
        // default for it.
        return obj.has(key);
    }
    
    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        // A stored Long inside int range is narrowed; one outside it, or any non-integer value,
        // yields defaultValue.
        return (Integer)get(key, defaultValue, Integer.class);
    }
    
    @Override
    public void setInteger(final String key, final Integer value) {
        set(key, value);
    }
    
    @Override
    public Long getLong(String key, Long defaultValue) {
        return (Long)get(key, defaultValue, Long.class);
    }
    
    @Override
    public void setLong(final String key, final Long value) {
        set(key, value);
    }
    
    /**
     * factory(json) wraps the same instance, so the caller's JSONObject itself is stored; a
     * subclass overriding factory must still return a DummyJson or the cast fails.
     */
    @Override
    public void setJson(String key, JSONObject json) {
        set(key, ((DummyJson)factory(json)).obj);
    }
    
    @Override
    public void setArray(final String key, final JSONArray value) {
        set(key, value);
    }
    
    // defaultJSON must be null or a valid JSON string
    @Override
    public JsonInterface getJson(String key, String defaultJSON) {
        // Returns a wrapper sharing the nested object, so edits through it land in this tree. JSON
        // null counts as absent. A non-object value makes getJSONObject throw; that is logged, and
        // a non-null default then replaces the stored value. Example: with {"a":5}, getJson("a",
        // "{}") logs, stores {} under "a" and returns it. With a null default the result can be
        // null.
        JsonInterface result = null;
        if (obj.has(key) && obj.opt(key) != JSONObject.NULL) {
            try {
                result = factory(obj.getJSONObject(key));
            } catch (JSONException e) {
                logException(e);
            }
        }
        
        if (result == null && defaultJSON != null) {
            // An unparsable default is logged by factory and an empty object is stored instead.
            result = factory(defaultJSON);
            set(key, ((DummyJson)result).obj);
        }
        return result;
    }
    
    private void logException(Throwable e) {
        Logger.getRootLogger().createChildLogger(this).e(e);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getKeys() {
        // Copies the keys into a new HashSet, so changing the set does not touch obj; insertion
        // order is not kept.
        Iterator<String> iter = obj.keys();
        Set<String> keys = new HashSet<String>();
        while (iter.hasNext()) {
            keys.add(iter.next());
        }
        return keys;
    }
    
    @Override
    public <T> T[] getArray(final String key, final T[] defaultValue,
        final Class<T> clazz) {
        // Checks the element class before reading anything, so unsupported classes throw
        // IllegalArgumentException even when the key is missing.
        TypeCheck typeOK = arrayTypeCheckHelper(clazz);
        
        T[] result = null;
        if (obj.has(key)) {
            try {
                // Throws if the value is not an array; that is logged and defaultValue is
                // returned.
                JSONArray arr = obj.getJSONArray(key);
                // The array is created with the real component class, so storing an element of
                // another class (for example a Double when Integer is asked) throws
                // ArrayStoreException at the assignment below.
                result = (T[])Array.newInstance(clazz, arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    Object element = arr.get(i);
                    // JSON numbers may arrive as Integer or Long, so the element is converted to
                    // the requested one of the two; other classes are left unchanged.
                    if (element instanceof Integer
                        && typeOK == TypeCheck.E_OK_LONG) {
                        element = ((Integer)element).longValue();
                    } else if ((element instanceof Long)
                        && typeOK == TypeCheck.E_OK_INT) {
                        element = ((Long)element).intValue();
                    }
                    
                    result[i] = (T)element;
                }
            } catch (JSONException e) {
                logException(e);
            }
        }
        return result == null ? defaultValue : result;
    }
    
    /**
     * Follows each path segment through nested objects; a null or empty path returns root. Every
     * step, the last included, uses optJSONObject, so a missing key or a non-object value gives
     * null. Example: {"a":{"b":{}}} with {"a","b"} gives {}, while {"a":1} with {"a"} gives null.
     */
    public static Object getAtPath(JSONObject root, String[] path) {
        return getAtPath(root, path, 0);
    }
    
    private static Object getAtPath(JSONObject obj, String[] path, int idx) {
        // The path check comes first, so once the path is used up the current object is returned
        // even when it is null.
        if (path == null || idx >= path.length) {
            return obj;
        }
        if (obj == null) {
            return null;
        }
        return getAtPath(obj.optJSONObject(path[idx]), path, idx + 1);
    }
    
    /**
     * Used only as validation by setArray and appendArray, and as a conversion selector by
     * getArray.
     */
    private <T> TypeCheck arrayTypeCheckHelper(final Class<T> clazz) {
        TypeCheck typeOK;
        if (clazz == String.class || clazz == Double.class
            || clazz == Boolean.class) {
            typeOK = TypeCheck.E_OK_OTHER;
        } else if (clazz == Integer.class) {
            typeOK = TypeCheck.E_OK_INT;
        } else if (clazz == Long.class) {
            typeOK = TypeCheck.E_OK_LONG;
        } else {
            throw new IllegalArgumentException(
                "type is not supported for the arrays");
        }
        return typeOK;
    }
    
    @Override
    public <T> void setArray(String key, T[] values) {
        // The runtime component type is checked, so an Object[] holding Strings is rejected; a
        // null array throws NullPointerException.
        Class<?> clazz = values.getClass().getComponentType();
        arrayTypeCheckHelper(clazz);
        JSONArray result = new JSONArray();
        for (T value : values) {
            result.put(value);
        }
        set(key, result);
    }
    
    @Override
    public <T> void appendArray(String key, T value) {
        // A null value throws NullPointerException here.
        Class<?> clazz = value.getClass();
        arrayTypeCheckHelper(clazz);
        
        try {
            // A missing key or a non-array value yields null, so the key is replaced by a new
            // one-element array.
            JSONArray valueArray = obj.optJSONArray(key);
            // Appending to a copy leaves the stored array untouched until set swaps in the new
            // one, which then differs from the old value in set's comparison.
            JSONArray newArray = valueArray == null ? new JSONArray()
                : new JSONArray(valueArray.toString());
            newArray.put(value);
            set(key, newArray);
        } catch (JSONException e) {
            logException(e);
        }
    }
    
    @Override
    public Double getDouble(String key, Double defaultValue) {
        // The null default makes integral numbers fall through to getLong and get widened.
        // Example: a stored Integer 3 is not a Double, get returns null, getLong gives 3L, and the
        // result is 3.0.
        Double d = (Double)get(key, null, Double.class);
        if (d == null) {
            Long l = getLong(key, null);
            if (l == null) {
                d = defaultValue;
            } else {
                d = l.doubleValue();
            }
        }
        return d;
    }
    
    @Override
    public void setDouble(String key, Double value) {
        set(key, value);
    }
    
    /**
     * Returns pure JSON object (copy of internal data)
     * 
     * @return JSONObject
     */
    @Override
    public JSONObject toJSONObject() {
        // Deep copy, so changes by the caller do not reach obj.
        return (JSONObject)cloneJSON(obj);
    }
    
    // static helpers method
    
    public static ArrayList<String[]> getRemovedPaths(JSONObject old,
        JSONObject newJson) {
        // Lists each path present in old but missing from new, descending only where both sides
        // hold objects. Example: old {"a":{"b":1,"c":2},"d":3} and new {"a":{"b":1}} give
        // ["a","c"] and ["d"], in key iteration order.
        ArrayList<String[]> result = new ArrayList<String[]>();
        getRemovedPaths(new String[0], old, newJson, result);
        return result;
    }
    
    /**
     * Removes paths and parent paths which become empty after this removal. For
     * example removePathAndEmptyParents(json, { "a", "b", "c" }) performed on
     * { "a" : { "b" : { "c" : "value" } } } the result will be an empty json {
     * }
     * 
     * @param obj Original json object
     * @param path to remove with empty parent paths
     * @throws JSONException
     */
    public static void removePathAndEmptyParents(JSONObject obj, String[] path)
        throws JSONException {
        // An empty path is a no-op; a missing or non-object step on the way removes nothing.
        if (path.length == 0) {
            return;
        }
        if (path.length == 1) {
            obj.remove(path[0]);
        } else {
            JSONObject next = obj.optJSONObject(path[0]);
            
            if (next != null) {
                removePathAndEmptyParents(next,
                    Arrays.copyOfRange(path, 1, path.length));
                
                // Counts the child's remaining keys after the recursive removal; each level runs
                // this check after its callee, so emptiness cascades upward. A child that was
                // already empty is pruned too: {"a":{}} with path {"a","x"} becomes {}.
                @SuppressWarnings("unchecked")
                Iterator<String> iter = next.keys();
                int keysCounter = 0;
                while (iter.hasNext()) {
                    keysCounter++;
                    iter.next();
                }
                
                if (keysCounter == 0) {
                    obj.remove(path[0]);
                }
            }
        }
    }
    
    /**
     * Keeps index alignment with the input, filling null where a layer is null or has no object
     * under key, so toBeMergedIdx still addresses the same layer one level down.
     */
    private static JSONObject[] getJsonChildren(JSONObject[] objs, String key) {
        JSONObject[] result = new JSONObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            result[i] = objs[i] == null ? null : objs[i].optJSONObject(key);
        }
        return result;
    }
    
    /**
     * Unlike getJsonChildren, keeps any value type, including scalars, arrays and JSON null, as
     * getMergedJSON needs.
     */
    private static Object[] getChildren(Object[] objs, String key) {
        Object[] result = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            result[i] = objs[i] instanceof JSONObject
                ? ((JSONObject)objs[i]).opt(key) : null;
        }
        return result;
    }
    
    /**
     * Applies updatePart to layer toBeMerged[toBeMergedIdx] in place, updates rootMerged, treated
     * as the merge of all layers, for each touched key, and returns a changedPart holding the
     * recomputed merged values of those keys. JSON null in updatePart deletes the key from the
     * layer. Earlier layers win, as in getMergedJSON.
     */
    public static JSONObject updateMergedJSON(JSONObject rootMerged,
        JSONObject[] toBeMerged, int toBeMergedIdx, JSONObject updatePart,
        Logger logger) throws JSONException {
        JSONObject changedPart = new JSONObject();
        // Must be non-null; at nested levels this holds because an empty object is put into the
        // layer before recursing.
        JSONObject toBeChanged = toBeMerged[toBeMergedIdx];
        
        @SuppressWarnings("unchecked")
        Iterator<String> iter = updatePart.keys();
        
        while (iter.hasNext()) {
            String key = iter.next();
            
            Object oldRootVal = rootMerged.opt(key);
            Object oldToChangeVal = toBeChanged.opt(key);
            Object newVal = updatePart.opt(key);
            
            Object oVal = newVal;
            boolean doRecursionWithMerge = false;
            // Recursion is used only when the merged value and the new value are both objects and
            // no higher-priority layer holds a non-object under the key, since such a value would
            // mask this layer.
            if (oldRootVal instanceof JSONObject
                && oVal instanceof JSONObject) {
                doRecursionWithMerge = true;
                for (int i = 0; i < toBeMergedIdx; i++) {
                    Object o = toBeMerged[i] == null ? null
                        : toBeMerged[i].opt(key);
                    if (o != null && !(o instanceof JSONObject)) {
                        doRecursionWithMerge = false;
                        break;
                    }
                }
            }
            
            if (doRecursionWithMerge) {
                JSONObject oldToChangeObject = toBeMerged[toBeMergedIdx]
                    .optJSONObject(key);
                // Creating the empty layer object first lets getJsonChildren return a non-null
                // toBeChanged at the next level.
                if (oldToChangeObject == null) {
                    toBeMerged[toBeMergedIdx].put(key, new JSONObject());
                }
                changedPart.put(key,
                    updateMergedJSON((JSONObject)oldRootVal,
                        getJsonChildren(toBeMerged, key), toBeMergedIdx,
                        (JSONObject)newVal, logger));
            } else {
                // The layer is updated before the branches below, because they rebuild merged
                // values from the layers and must see the new value.
                if (oVal == JSONObject.NULL) {
                    toBeChanged.remove(key);
                } else {
                    toBeChanged.put(key, oVal);
                }
                // A key new to both the merge and the layer cannot be masked, so its value is
                // copied straight into both results; a deletion of a missing key changes nothing.
                if (oldRootVal == null && oldToChangeVal == null) {
                    if (oVal == JSONObject.NULL) {
                        // doing nothing
                    } else {
                        changedPart.put(key, cloneJSON(oVal));
                        rootMerged.put(key, cloneJSON(oVal));
                    }
                } else if (oldRootVal == null && oldToChangeVal != null) {
                    logger.e(new RuntimeException("unexpected behavior"));
                    // The layer had a value the merge lacked; after logging, the key's merge is
                    // rebuilt from all layers.
                    oVal = getMergedJSON(getChildren(toBeMerged, key));
                    rootMerged.put(key, oVal);
                    changedPart.put(key, cloneJSON(oVal));
                } else if (oldRootVal != null && oldToChangeVal == null) {
                    if (oVal == JSONObject.NULL) {
                        // doing nothing
                    } else {
                        // Another layer already supplies this key, so the merge is recomputed and
                        // may still show the earlier layer. Example: layers [{"k":1},{}], updating
                        // index 1 with {"k":2} leaves merged k as 1 and still reports k:1 in
                        // changedPart.
                        oVal = getMergedJSON(getChildren(toBeMerged, key));
                        rootMerged.put(key, oVal);
                        changedPart.put(key, cloneJSON(oVal));
                    }
                } else {
                    // When the old merged value and the layer value differ in class, rootMerged
                    // and changedPart are refreshed only if both the merged and the new value are
                    // objects; otherwise only the layer changed.
                    if (oldRootVal.getClass() != oldToChangeVal.getClass()) {
                        if (oldRootVal instanceof JSONObject
                            && newVal instanceof JSONObject) {
                            // doing recursion with change
                            // for both - changedPart and rootMerged
                            // for toBeMerged is no changes
                            oVal = (JSONObject)getMergedJSON(
                                getChildren(toBeMerged, key));
                            rootMerged.put(key, (JSONObject)oVal);
                            changedPart.put(key, cloneJSON(oVal));
                        }
                    } else {
                        // Same class: rebuilt from all layers, so a deletion shows the value of
                        // the remaining layers.
                        oVal = getMergedJSON(getChildren(toBeMerged, key));
                        rootMerged.put(key, oVal);
                        changedPart.put(key, cloneJSON(oVal));
                    }
                }
            }
        }
        return changedPart;
    }
    
    /**
     * returns merged (bottom-up) collision free json from many json objects
     * 
     * @param sources objects to merge, earlier ones take precedence
     * @throws JSONException
     */
    public static Object getMergedJSON(Object[] sources) throws JSONException {
        // The first non-null source decides the result type: a non-object is cloned and returned,
        // ignoring the rest; an object starts a merge in which later non-object sources are
        // skipped. Each key is merged recursively across all sources. Example:
        // [{"a":1,"b":{"x":1}}, {"a":2,"b":{"y":2},"c":3}] gives {"a":1,"b":{"x":1,"y":2},"c":3}.
        // All-null or empty input gives null.
        JSONObject result = null;
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            
            if (!(source instanceof JSONObject)) {
                if (result == null) {
                    return cloneJSON(source);
                } else {
                    continue;
                }
            }
            
            JSONObject o = (JSONObject)source;
            if (result == null) {
                result = new JSONObject();
            }
            
            @SuppressWarnings("unchecked")
            Iterator<String> iter = o.keys();
            
            while (iter.hasNext()) {
                String key = iter.next();
                // That key's merge already looked at every source through getChildren, so it is
                // not redone.
                if (result.has(key)) {
                    continue;
                }
                Object merged = getMergedJSON(getChildren(sources, key));
                result.put(key, merged);
            }
        }
        return result;
    }
    
    /**
     * Creates missing steps as empty objects and returns the deepest one; a non-object value on
     * the way is overwritten. Example: {"a":1} with {"a","b"} becomes {"a":{"b":{}}} and the inner
     * {} is returned.
     */
    public static JSONObject initPath(JSONObject root, String[] path)
        throws JSONException {
        return initPath(root, path, 0);
    }
    
    private static JSONObject initPath(JSONObject root, String[] path, int idx)
        throws JSONException {
        if (path == null || path.length - idx == 0) {
            return root;
        }
        String key = path[idx];
        
        JSONObject result = root.optJSONObject(key);
        
        if (result == null) {
            result = new JSONObject();
            root.put(key, result);
        }
        return initPath(result, path, idx + 1);
    }
    
    @Override
    public void removeChild(String key) {
        set(key, null);
    }
    
    /**
     * Returns true only when the stored content changed. A deep-equal value is not written, so the
     * stored instance is kept; note that Integer 1 and Long 1 differ by class and are rewritten.
     * null removes the key. A rejected put, such as a non-finite Double, is logged and returns
     * false.
     */
    protected boolean set(String key, Object value) {
        final Object oldValue = obj.opt(key);
        try {
            if (areJSONEqual(oldValue, value)) {
                return false;
            }
            if (value != null) {
                obj.put(key, value);
            } else {
                obj.remove(key);
            }
            
        } catch (JSONException e) {
            logException(e);
            return false;
        }
        return true;
    }
    
    /**
     * Never returns null: bad text is logged and an empty instance is returned.
     */
    protected JsonInterface factory(final String jsonStr) {
        try {
            return new DummyJson(jsonStr);
        } catch (JSONException e) {
            logException(e);
            return new DummyJson();
        }
    }
    
    protected JsonInterface factory(final JSONObject obj) {
        return new DummyJson(obj);
    }
    
    /**
     * Returns the value if it is of clazz, converts Integer to Long and in-range Long to Integer,
     * and otherwise gives defaultValue. Example: 5000000000L asked as Integer exceeds
     * Integer.MAX_VALUE and yields the default; JSON null also yields it.
     */
    private Object get(String key, final Object defaultValue,
        final Class<?> clazz) {
        Object result = defaultValue;
        if (obj.has(key)) {
            try {
                Object val = obj.get(key);
                
                if (!clazz.isInstance(val)) {
                    if (clazz == Integer.class && val instanceof Long) {
                        long longVal = (Long)val;
                        if (longVal < Integer.MIN_VALUE
                            || longVal > Integer.MAX_VALUE) {
                            val = result; // less or more than Integer capacity
                        } else {
                            val = (int)longVal;
                        }
                    } else if (clazz == Long.class && val instanceof Integer) {
                        val = ((Integer)val).longValue();
                    } else {
                        val = result;
                    }
                }
                
                result = val;
            } catch (JSONException e) {
                logException(e);
            }
        }
        return result;
    }
    
    /**
     * Non-container values come back unchanged; strings, boxed numbers, Booleans and JSON null are
     * immutable, so sharing them is harmless.
     */
    public static Object cloneJSON(final Object obj) {
        try {
            return doCloneJSON(obj);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Copies objects and arrays recursively, so the copy shares no JSONObject or JSONArray with
     * the source.
     */
    private static Object doCloneJSON(final Object source) throws JSONException {
        Object result;
        if (source instanceof JSONObject) {
            JSONObject cl = new JSONObject();
            JSONObject sourceObj = (JSONObject)source;
            @SuppressWarnings("unchecked")
            Iterator<String> iter = sourceObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = sourceObj.opt(key);
                if (value instanceof JSONObject
                    || value instanceof JSONArray) {
                    cl.put(key, doCloneJSON(value));
                } else {
                    cl.put(key, value);
                }
            }
            result = cl;
        } else if (source instanceof JSONArray) {
            JSONArray cl = new JSONArray();
            JSONArray sourceArray = (JSONArray)source;
            for (int i = 0; i < sourceArray.length(); i++) {
                Object value = sourceArray.get(i);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    cl.put(doCloneJSON(value));
                } else {
                    cl.put(value);
                }
            }
            result = cl;
        } else {
            result = source;
        }
        return result;
    }
    
    private static void getRemovedPaths(String[] root, JSONObject old,
        JSONObject newJson, ArrayList<String[]> result) {
        @SuppressWarnings("unchecked")
        Iterator<String> iter = old.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!newJson.has(key)) {
                String[] childRoot = Arrays.copyOf(root, root.length + 1);
                childRoot[root.length] = key;
                result.add(childRoot);
            } else {
                // A key whose value is an object on only one side, or on neither, is neither
                // reported nor descended into.
                JSONObject childOld = old.optJSONObject(key);
                JSONObject childNew = newJson.optJSONObject(key);
                if (childOld != null && childNew != null) {
                    String[] childRoot = Arrays.copyOf(root, root.length + 1);
                    childRoot[root.length] = key;
                    getRemovedPaths(childRoot, childOld, childNew, result);
                }
            }
        }
    }
    
    /**
     * Keys and strings are quoted without escaping, so this text is for reading and may not parse
     * as JSON.
     */
    public String toDebugString() {
        return convertJSONObjectToDirtyString(obj);
    }
    
    @Override
    public boolean isJson(final String key) {
        // False for arrays, scalars and JSON null, where has alone would be true.
        return obj.has(key) && obj.optJSONObject(key) != null;
    }
    
    @Override
    public void setBoolean(final String key, final Boolean value) {
        set(key, value);
    }
    
    @Override
    public Boolean getBoolean(final String key, final Boolean defaultValue) {
        return (Boolean)get(key, defaultValue, Boolean.class);
    }
    
    @Override
    public Object get(final String key, final Object defaultValue) {
        final Object result = obj.opt(key);
        if (result == null || result == JSONObject.NULL) {
            return defaultValue;
        }
        if (result instanceof JSONObject) {
            // defaultValue must be null or a String here because of the cast; the result is a
            // wrapper sharing the nested object.
            return getJson(key, (String)defaultValue);
        }
        if (result instanceof JSONArray) {
            return null; // TODO implement
        }
        return result;
    }
    
    @Override
    public String toJSONString() {
        // Proper JSON text with escaping, unlike toDebugString.
        return obj.toString();
    }
    
    public static String convertJSONObjectToDirtyString(final Object obj) {
        StringBuilder sb = new StringBuilder();
        appendJSONObjectDirtyString(sb, obj);
        return sb.toString();
    }
    
    private static void appendJSONObjectDirtyString(StringBuilder sb,
        final Object obj) {
        // Java null and JSON null both print as null; other scalars print through their toString.
        if (obj == null || obj == JSONObject.NULL) {
            sb.append("null");
        } else if (obj instanceof JSONObject) {
            JSONObject o = (JSONObject)obj;
            @SuppressWarnings("unchecked")
            Iterator<String> iter = o.keys();
            sb.append("{");
            boolean start = true;
            while (iter.hasNext()) {
                if (start) {
                    start = false;
                } else {
                    sb.append(", ");
                }
                final String key = iter.next();
                Object value = o.opt(key);
                sb.append("\"");
                sb.append(key);
                sb.append("\" : ");
                appendJSONObjectDirtyString(sb, value);
            }
            sb.append("}");
        } else if (obj instanceof JSONArray) {
            JSONArray a = (JSONArray)obj;
            sb.append("[");
            boolean start = true;
            for (int i = 0; i < a.length(); i++) {
                if (start) {
                    start = false;
                } else {
                    sb.append(", ");
                }
                appendJSONObjectDirtyString(sb, a.opt(i));
            }
            sb.append("]");
        } else if (obj instanceof String) {
            sb.append("\"");
            sb.append(obj);
            sb.append("\"");
        } else {
            sb.append(obj);
        }
    }
    
    /**
     * Checks 2 {@link JSONObject} for specified paths for equality. Returns
     * true, if both {@link JsonInterface} have identical values under specified
     * keys. Otherwise: false. Value identity will be recursively checked.
     * 
     * @param json the other object to compare with
     * @param paths {@link JSONObject} whose nested keys describe the paths
     *            to check for equality; an empty object marks a leaf path.
     * @return true if objects are equal by specified paths
     */
    @Override
    public boolean arePathsEqual(JsonInterface json, JSONObject paths) {
        // Only two DummyJson instances can be compared; any other implementation throws.
        if (!(json instanceof DummyJson)) {
            throw new RuntimeException("please implement");
        }
        
        try {
            return arePathsEqual(this.obj, ((DummyJson)json).obj, paths);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * paths uses the filter-tree shape: null compares the whole objects, an empty object compares
     * nothing, and a key with an empty child compares that value deeply. A missing side counts as
     * null. Example: src {"a":{"x":1,"y":2}}, dest {"a":{"x":1,"y":3}}: paths {"a":{"x":{}}} gives
     * true, paths {"a":{}} gives false.
     */
    private static boolean arePathsEqual(JSONObject src, JSONObject dest,
        JSONObject paths) throws JSONException {
        if (paths == null) { // all or nothing
            return areJSONEqual(src, dest);
        } else {
            if (paths.length() == 0) {
                return true;
            }
            
            @SuppressWarnings("unchecked")
            Iterator<String> iter = paths.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A paths value that is not an object throws, and the public method rethrows it
                // unchecked.
                JSONObject childPaths = paths.getJSONObject(key);
                Object val1 = src == null ? null : src.opt(key);
                Object val2 = dest == null ? null : dest.opt(key);
                if (childPaths.length() == 0) { // leaf
                    if (!areJSONEqual(val1, val2)) {
                        return false;
                    }
                }
                JSONObject childSrc = src == null ? null : src.optJSONObject(key);
                JSONObject childDest = dest == null ? null : dest.optJSONObject(key);
                // After a leaf compare this recursion gets an empty paths object and returns true,
                // so it only matters for non-leaf keys.
                boolean res = arePathsEqual(childSrc, childDest, childPaths);
                if (!res) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Deep structural equality: classes must match exactly, so Integer 1 and Long 1 differ, as do
     * JSON null and Java null at the top. Object key order is ignored; array order counts.
     */
    private static boolean areJSONEqual(Object o1, Object o2)
        throws JSONException {
        if (o1 == o2) {
            return true;
        } else if (o1 == null && o2 != null) {
            return false;
        } else if (o1 != null && o2 == null) {
            return false;
        } else if (o1.getClass() != o2.getClass()) {
            return false;
        }
        
        if (o1 instanceof JSONArray) {
            JSONArray a1 = (JSONArray)o1;
            JSONArray a2 = (JSONArray)o2;
            if (a1.length() != a2.length()) {
                return false;
            }
            for (int i = 0; i < a1.length(); i++) {
                if (!areJSONEqual(a1.get(i), a2.get(i))) {
                    return false;
                }
            }
            return true;
        }
        
        if (o1 instanceof JSONObject) {
            JSONObject j1 = (JSONObject)o1;
            JSONObject j2 = (JSONObject)o2;
            
            // Equal sizes plus every j1 key being in j2 mean both objects have the same key set.
            if (j1.length() != j2.length()) {
                return false;
            }
            
            @SuppressWarnings("unchecked")
            Iterator<String> iter = j1.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!j2.has(key)) {
                    return false;
                }
                Object val1 = j1.get(key);
                if (val1 == JSONObject.NULL) {
                    val1 = null;
                }
                Object val2 = j2.get(key);
                if (val2 == JSONObject.NULL) {
                    val2 = null;
                }
                if (!areJSONEqual(val1, val2)) {
                    return false;
                }
            }
            return true;
        }
        
        return o1.equals(o2);
    }
    
    public IndexedJsonString toIndexedString() throws JSONException {
        return new IndexedJsonString(obj);
    }
    
}
