/*
 * Keeps a JSON object as one serialized StringBuilder plus a tree of index nodes, so single keys
 * can be inserted, replaced or removed by editing the text in place instead of serializing again.
 * buildIndexedJsonString writes the text and the tree in one pass. applyChange merges a JSONObject
 * through doApplyChange, which splices the text and then calls adjustLength to resize nodes up the
 * tree and shift later siblings. Offsets are stored relative to the enclosing node, so
 * calculateAbsolutePos walks the parents to the root to find a position. Text and index must be
 * edited together, because each offset depends on the characters before it.
 */
package com.obrorio.android.configuration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text+Index IndexedJSONString data structure. It's used for memory-efficient storage of JSON strings
 * It behaves like JSON mutable tree (allowing any updates on node level, including deletions)
 *
 * Currently it's not synchronized
 */
public class IndexedJsonString {
    /**
     * Serialized JSON that every index offset points into; it is changed only together with the
     * matching index update.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Root of the index tree; its parent is null and its offsets count from position 0 of text.
     */
    private final ValueIndex rootIndex = new ValueIndex();

    // builds empty Indexed string
    public IndexedJsonString() {
        // Serializes an empty object, giving the text {} and a root with isJsonObject set and no
        // children.
        try {
            buildIndexedJsonString(text, new JSONObject(), rootIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts any value buildIndexedJsonString handles: null, JSONObject, String, or any other
     * object, which is written with its toString form.
     */
    public IndexedJsonString(Object jsonData) throws JSONException {
        buildIndexedJsonString(text, jsonData, rootIndex);
    }

    /**
     * Appends rawValue's JSON form to sb and records it in rootIndex, recursing into JSONObject
     * values. Offsets are relative to saveLen, the length of sb at entry, so the same routine can
     * build a detached subtree in a fresh builder for later splicing. Example: {"a":1,"b":"x"} is
     * written as {"a" : 1,"b" : "x"}; pair b gets parentStartOffset 8, valueOffset 7 and length
     * 10, and the root length is 19.
     */
    public static void buildIndexedJsonString(StringBuilder sb, Object rawValue, ValueIndex rootIndex) throws JSONException {
        int saveLen = sb.length();

        // Only the JSONObject branch sets the flag to true; null, strings and all other values are
        // indexed as atomic.
        rootIndex.isJsonObject = false; // let's be optimistic

        if (rawValue == null || rawValue == JSONObject.NULL) {
            sb.append("null");
        } else if (rawValue instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) rawValue;
            rootIndex.isJsonObject = true;
            {
                boolean isFirst = true;

                sb.append("{");

                // Keys follow the JSONObject's iteration order, and children is a LinkedHashMap,
                // so map order matches the order of the pairs in the text; adjustLength relies on
                // this to find later siblings.
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();

                        KeyValuePairIndex keyValueIndex = new KeyValuePairIndex();
                        keyValueIndex.parent = rootIndex;
                        // Taken before the comma is appended, so a pair's range begins with its
                        // separating comma.
                        keyValueIndex.parentStartOffset = sb.length() - saveLen;
                        keyValueIndex.key = key;

                        int localSaveLen = sb.length();

                        String escStr = escapeString(key);

                        if (!isFirst)
                            sb.append(",");

                            {
                                sb.append("\"");
                                sb.append(escStr);
                                sb.append("\" : ");
                            }

                        // Distance from the pair start to its value: 6 for a first pair such as
                        // "a" : and 7 for ,"b" : because of the comma.
                        keyValueIndex.valueOffset = sb.length() - localSaveLen;

                        isFirst = false;
                        rootIndex.children.put(key, keyValueIndex);

                        keyValueIndex.valueIndex = new ValueIndex();
                        keyValueIndex.valueIndex.parent = keyValueIndex;
                        // The recursive call resets saveLen, so the child's offsets are measured
                        // from the child's own start.
                        buildIndexedJsonString(sb, jsonObject.get(key), keyValueIndex.valueIndex);

                        // Set after the recursive call so the pair length includes the whole
                        // nested value.
                        keyValueIndex.length = sb.length() - localSaveLen;
                }
                
                sb.append("}");
            }
        } else if (rawValue instanceof String) {
            sb.append("\"");
            sb.append(escapeString(rawValue.toString()));
            sb.append("\"");
        } else {
            // Numbers, booleans and any other type, such as a JSONArray, are written with their
            // toString form and indexed as one atomic value.
            sb.append(rawValue);
        }

        // Total characters appended for this value, including braces and nested pairs.
        rootIndex.length = sb.length() - saveLen;
    }

    /**
     * Apply change to current JSONObject
     * @param dataObject null, JSONObject other value (which should be stored in atomic way)
     * @throws JSONException
     */
    public void applyChange(JSONObject dataObject) throws JSONException {
        // Merges dataObject into the root object. Passing null reaches the removal branch with no
        // parent pair and throws IllegalStateException.
        doApplyChange(dataObject, rootIndex );
    }

    /**
     * Sums the relative offsets up to the root: a value adds its pair's valueOffset, a pair adds
     * its parentStartOffset, and the root value adds 0. Example: value "x" above is at 7 + 8 + 0 =
     * 15. A null argument also yields 0.
     */
    private static int calculateAbsolutePos(IndexNode index) {
        int result = 0;

        if (index == null)
            result = 0;
        else if (index instanceof ValueIndex) {
            ValueIndex current = (ValueIndex) index;

            if (current.parent == null)
                return 0;

            int parentPrecedingOffset = current.parent.valueOffset;

            return (parentPrecedingOffset + calculateAbsolutePos(current.parent));
        } else {
            KeyValuePairIndex current = (KeyValuePairIndex) index;
            int parentPrecedingOffset = current.parentStartOffset;
            return (parentPrecedingOffset + calculateAbsolutePos(current.parent));
        }

        return result;
    }

    /**
     * Dispatches on the new value. Null removes the enclosing pair. A JSONObject is merged key by
     * key, or replaces a value that is not an object. Any other value replaces the value text.
     * Each branch edits text first and then calls adjustLength, so ancestor lengths and later
     * sibling offsets follow.
     */
    private void doApplyChange(Object dataObject, ValueIndex index) throws JSONException {
        KeyValuePairIndex parentIndex = index.parent;

        if (dataObject == null || dataObject == JSONObject.NULL) {
            if (parentIndex == null) {
                throw new IllegalStateException("unable to remove the parent node");
            }

            // The pair's range includes its leading comma, so deleting length characters removes
            // the comma, key and value together.
            int absolutePos = calculateAbsolutePos(parentIndex);

            {
                text.delete(absolutePos, absolutePos + parentIndex.length);
                // Runs before the map removal because adjustLength finds the pair among its
                // parent's children to shift the siblings after it; removing it first would leave
                // their offsets unshifted. The pair's own length ends at 0.
                adjustLength(parentIndex, -parentIndex.length);
                parentIndex.parent.children.remove(parentIndex.key);

                Iterator<java.util.Map.Entry<String, KeyValuePairIndex>> iterator = parentIndex.parent.children.entrySet().iterator();

                // Only the first remaining pair needs a check: if the deleted pair was first, the
                // new first pair still begins with a comma. Overwriting that comma with a space
                // keeps every length and offset unchanged.
                if (iterator.hasNext()) {
                    int nextPos = calculateAbsolutePos(iterator.next().getValue());

                    // remove the leading comma if the first remaining node starts with it
                    if (text.charAt(nextPos) == ',') {
                        // do it inplace
                        text.replace(nextPos, nextPos+1, " ");
                    }
                }
            }
        } else if (dataObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) dataObject;

            // A value that is not an object, replaced by an object, is rebuilt as a detached
            // subtree and swapped in whole, so the old value's index is dropped.
            if (!index.isJsonObject) {
                StringBuilder atomicSubtree = new StringBuilder();
                ValueIndex newIndex = new ValueIndex();

                buildIndexedJsonString(atomicSubtree, dataObject, newIndex);
                int pos = calculateAbsolutePos(index);

                {
                    text.delete(pos, pos + index.length);
                    text.insert(pos, atomicSubtree.toString());

                    index.parent.valueIndex = newIndex;
                    newIndex.parent = index.parent;

                    int oldLen = index.length;
                    int newLen = newIndex.length;
                    // newIndex, now the pair's valueIndex, is given the old length so
                    // adjustLength's delta brings it to newLen while adding the same delta to
                    // every ancestor.
                    index.parent.valueIndex.length = oldLen;  // to keep adjustLength consistent
                    adjustLength(index.parent.valueIndex, -oldLen + newLen);
                }
            } else {
                // Keys present in both are merged recursively; new keys whose value is null or
                // JSONObject.NULL are skipped, since there is nothing to remove.
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    KeyValuePairIndex pairIndex = index.children.get(key);

                    if (pairIndex != null) {
                        doApplyChange(jsonObject.get(key), pairIndex.valueIndex);
                    } else if (jsonObject.get(key) != null && jsonObject.get(key) != JSONObject.NULL) {
                        // handle insertion correctly
                        StringBuilder atomicSubtree = new StringBuilder();
                        ValueIndex newIndex = new ValueIndex();

                        buildIndexedJsonString(atomicSubtree, jsonObject.get(key), newIndex);

                        StringBuilder insertString = new StringBuilder();

                        // TODO optimize when things are inserted at the end
                        if (index.children.size() != 0) {
                            // Inserted pairs use ", " and "\": " instead of the "," and "\" : "
                            // written by buildIndexedJsonString; valueOffset is taken from this
                            // string, so the offsets match the text either way.
                            insertString.append(", ");
                        }
                        insertString.append("\"");
                        insertString.append(escapeString(key));
                        insertString.append("\": ");

                        atomicSubtree.insert(0, insertString.toString());

                        // The insertion point is this object's closing brace, so the new pair
                        // comes last in both the text and the LinkedHashMap, and sibling order
                        // stays aligned.
                        int pos = index.length - 1 + calculateAbsolutePos(index);

                        {
                            text.insert(pos, atomicSubtree.toString());
                            KeyValuePairIndex newPair = new KeyValuePairIndex();
                            // Relative offset of the old closing brace from the object start,
                            // which is where the new pair now begins.
                            newPair.parentStartOffset = index.length - 1;
                            newPair.parent = index;
                            // Starting at 0 lets adjustLength set the full inserted length and add
                            // it to this object and every ancestor in one pass. No later siblings
                            // exist to shift because the new key is put last in the map.
                            newPair.length = 0; // parent can take care
                            newPair.valueIndex = newIndex;
                            newIndex.parent = newPair;
                            newPair.valueOffset = insertString.length();
                            newPair.key = key;

                            index.children.put(key, newPair);

                            adjustLength(newPair, atomicSubtree.length());
                        }
                    }
                }
            }
        } else { // atomic value
            // Only a value held by a pair can be replaced atomically; the root has no pair to
            // attach a new value to.
            if (parentIndex == null) {
                throw new IllegalStateException("unable to substitute the parent node");
            }

            StringBuilder atomicSubtree = new StringBuilder();
            ValueIndex newIndex = new ValueIndex();
            buildIndexedJsonString(atomicSubtree, dataObject, newIndex);
            int pos = calculateAbsolutePos(index);
            {
                // The key and comma are untouched, so only lengths change and no sibling start
                // moves except through adjustLength.
                text.replace(pos, pos + index.length, atomicSubtree.toString());
                int oldLen = index.length;
                int newLen = newIndex.length;
                newIndex.parent = index.parent;
                index.parent.valueIndex = newIndex;
                // Same trick as the object branch. Example: replacing 1 with "abc" gives oldLen 1
                // and newLen 5, so delta 4 is added to the value, its pair and every enclosing
                // node.
                newIndex.length = oldLen; // to keep adjustLength consistent
                adjustLength(newIndex, -oldLen + newLen);
            }
        }
    }

    /**
     * Adds delta to a value's length and passes it to the pair holding it. Recursion stops at the
     * root, whose parent is null, and at once when delta is 0.
     */
    private void adjustLength(ValueIndex node, int delta) {
        if (node == null || delta == 0)
            return;

        node.length += delta;
        adjustLength(node.parent, delta);
    }

    /**
     * Adds delta to a pair, then shifts parentStartOffset of every sibling after it in the
     * LinkedHashMap, which matches text order, then continues up through the enclosing value.
     * Siblings before it keep their offsets because they start before the change.
     */
    private void adjustLength(KeyValuePairIndex node, int delta) {
        if (node == null || delta == 0)
            return;

        node.length += delta;
        boolean found = false;
        for (KeyValuePairIndex child: node.parent.children.values()) {
            if (child == node) {
                found = true;
                continue;
            }

            if (found) {
                child.parentStartOffset += delta;
            }
        }
        adjustLength(node.parent, delta);
    }


    @Override
    public String toString() {
        return text.toString();
    }

    // for tests and debugging
    String toDebugIndexString() {
        return rootIndex.toDebugString(2);
    }

    /**
     * Shared length field and debug dump for both node kinds; debugId is taken from a counter
     * shared by all nodes the first time a node is printed.
     */
    private abstract static class IndexNode {
        int length;
        static int debugIdCounter = 0;
        Integer debugId;

        public String toDebugString(int offset) {
            StringBuilder sb = new StringBuilder();

            if (debugId == null) {
                debugId = ++debugIdCounter;
            }

            String offsetStr = debugOffset(offset);

            sb.append(offsetStr);
            // Recomputed by walking the parents, so the dump shows the effective absolute position
            // rather than a stored one.
            sb.append(calculateAbsolutePos(this));
            sb.append(";\n");
            sb.append(offsetStr);
            sb.append("length=");
            sb.append(length);
            sb.append(";\n");
            sb.append(offsetStr);
            sb.append("debugId=");
            sb.append(debugId);
            sb.append(";\n");

            return sb.toString();
        }

        protected String debugOffset(int offset) {
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<offset; i++)
                sb.append(".");

            return sb.toString();
        }
    }

    /**
     * Index of one "key" : value pair, with offsets relative to the enclosing object's start.
     */
    private static class KeyValuePairIndex extends IndexNode {
        ValueIndex parent;
        int parentStartOffset;

        String key;
        /**
         * Characters from the pair's start to its value, counting any leading comma and the quoted
         * key.
         */
        int valueOffset; // in case key exists

        ValueIndex valueIndex;

        @Override
        public String toDebugString(int offset) {
            StringBuilder sb = new StringBuilder(super.toDebugString(offset));

            String offsetStr = debugOffset(offset);
            sb.append(offsetStr);
            sb.append("parent.debugId=");
            sb.append(parent == null ? "null" : parent.debugId);
            sb.append(";\n");
            sb.append(offsetStr);
            sb.append("parentStartOffset=");
            sb.append(parentStartOffset);
            sb.append(";\n");
            sb.append(offsetStr);
            sb.append("key=");
            sb.append(key);
            sb.append(";\n");
            sb.append(offsetStr);
            sb.append("valueOffset=");
            sb.append(valueOffset);
            sb.append(";\n");
            sb.append(offsetStr);
            sb.append("valueIndex=\n").append(valueIndex.toDebugString(offset+2)).append(";\n");

            return sb.toString();
        }
    }

    /**
     * Index of one serialized value; only objects have children, keyed by the unescaped key.
     */
    private static class ValueIndex extends IndexNode {
        boolean isJsonObject; // todo put the bit into length / optimize for memory
        KeyValuePairIndex parent;
        LinkedHashMap<String, KeyValuePairIndex> children = new LinkedHashMap<String, KeyValuePairIndex>();

        @Override
        public String toDebugString(int offset) {
            StringBuilder sb = new StringBuilder(super.toDebugString(offset));

            String offsetStr = debugOffset(offset);

            sb.append(offsetStr);
            sb.append("isJsonObject=");
            sb.append(isJsonObject);
            sb.append(";\n");

            sb.append(offsetStr);
            sb.append("parent.debugId=");
            sb.append(parent == null ? "null" : parent.debugId);
            sb.append(";\n");

            for (Map.Entry<String, KeyValuePairIndex> pair: children.entrySet()) {
                sb.append(offsetStr);
                sb.append("child=\n");

                sb.append(pair.getValue().toDebugString(offset+2));
            }

            return sb.toString();
        }
    }

    /**
     * Very simple routine to correctly escape all special characters
     * @param origString original string
     * @return escaped string
     */
    public static String escapeString(String origString) {
        // Quote, backslash and slash get a backslash prefix, and common control characters use
        // their short escapes; all other characters above 0x1f, non-ASCII included, pass through
        // unchanged.
        StringBuilder sb = new StringBuilder();
        int len = origString.length();
        for (int i=0;i<len;i++) {
            char c = origString.charAt(i);

            switch (c) {
                case '\"':
                case '\\':
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c <= 0x1f) {
                        sb.append(String.format("\\u%04x", (int)c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }

        return sb.toString();
    }


}
