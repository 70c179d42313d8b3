/*
 * Serializes a JSON value into a StringBuilder the caller owns and indexes each value with
 * absolute offsets into that text, keeping all index nodes in one LinkedList ordered by start
 * position. applyChange merges a new value into an existing node by dispatching to
 * removeIndexNode, addIndexNode and atomicUpdateOfIndexNode. Each of these edits the text and then
 * walks the whole list, growing enclosing nodes, shifting nodes after the edit and dropping or
 * splicing in nodes, so the stored offsets match the text again. The builder, node tree and list
 * have to be passed together on every call.
 */
package com.obrorio.android.configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for building IndexedJsonString. It takes plain text string and builds index on top of it.
 * IndexedJsonString allows fast atomic mutations and field seeks into the root text
 */
public class IndexedJsonUtils {
    /**
     * Appends rawValue to sb, records its offsets in rootIndex, and recurses into each key of a
     * JSONObject. keyStartInclusive is set by the caller before the comma, or left at 0, so length
     * spans comma, key and value while valueLength covers only the value. Example: {"a":1,"b":2}
     * becomes {"a" : 1,"b" : 2}; b starts at 8 with its value at 15, valueLength 1 and length 8,
     * and the root length is 17.
     */
    public static void buildIndexedJsonString(StringBuilder sb, Object rawValue, IndexNode rootIndex, LinkedList<IndexNode> indexContainer) throws JSONException {
        rootIndex.valueStartInclusive = sb.length();
        rootIndex.isJsonObject = rawValue instanceof JSONObject;

        // Added before its children, so the list is in pre-order, which is ascending start order.
        indexContainer.add(rootIndex);

        if (rawValue == null || rawValue == JSONObject.NULL) {
            sb.append("null");
        } else if (rawValue instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) rawValue;

            {
                boolean isFirst = true;

                sb.append("{");

                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();

                    IndexNode keyValueIndex = new IndexNode();
                    keyValueIndex.parent = rootIndex;
                    // Taken before the comma is appended, so removing the node also removes its
                    // separator.
                    keyValueIndex.keyStartInclusive = sb.length();
                    keyValueIndex.childKey = key;

                    String escStr = escapeString(key);

                    if (!isFirst)
                        sb.append(",");

                    isFirst = false;

                    {
                        sb.append("\"");
                        sb.append(escStr);
                        sb.append("\" : ");
                    }

                    // children is a HashMap; text order is tracked only by the offsets, never by
                    // map order.
                    rootIndex.children.put(key, keyValueIndex);

                    buildIndexedJsonString(sb, jsonObject.get(key), keyValueIndex, indexContainer);
                }

                sb.append("}");
            }
        } else if (rawValue instanceof String) {
            sb.append("\"");
            sb.append(escapeString(rawValue.toString()));
            sb.append("\"");
        } else {
            sb.append(rawValue);
        }

        // When keyStartInclusive was left at 0 and sb started empty, as for the root or a subtree
        // built in addIndexNode, the two lengths are equal.
        rootIndex.valueLength = sb.length() - rootIndex.valueStartInclusive;
        rootIndex.length = sb.length() - rootIndex.keyStartInclusive;
    }

    /**
     * Null removes the node. An atomic value overwrites an atomic node in place, but replaces an
     * object node by removing it and adding the value under the same key, which moves it to the
     * end of its parent. A JSONObject turns an atomic node into an empty object the same way and
     * then merges each key, adding missing ones and recursing into existing ones. On the root, a
     * null or atomic value makes removeIndexNode throw IllegalStateException.
     */
    public static void applyChange(StringBuilder stringBuilder, IndexNode indexNode, LinkedList<IndexNode> indexList, Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            removeIndexNode(stringBuilder, indexNode, indexList);
        } else if (value instanceof JSONObject == false) {
            if (!indexNode.isJsonObject) {
                atomicUpdateOfIndexNode(stringBuilder, indexNode, indexList, value);
            } else {
                IndexNode parent = indexNode.parent;
                String childKey = indexNode.childKey;

                removeIndexNode(stringBuilder, indexNode, indexList);

                addIndexNode(stringBuilder, parent, indexList, childKey, value);
            }
        } else { // jsonobject
            JSONObject jsonObject = (JSONObject) value;

            if (!indexNode.isJsonObject) {
                IndexNode parent = indexNode.parent;
                String childKey = indexNode.childKey;

                removeIndexNode(stringBuilder, indexNode, indexList);
                // indexNode now refers to the new empty object, so the key loop below adds into
                // it.
                indexNode = addIndexNode(stringBuilder, parent, indexList, childKey, new JSONObject());
            }

            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();

                IndexNode childIndexNode = indexNode.children.get(key);
                if (childIndexNode == null) {
                    // opt returns JSONObject.NULL for a null entry; for a missing key this writes
                    // the text null rather than removing anything.
                    addIndexNode(stringBuilder, indexNode, indexList, key, jsonObject.opt(key));
                } else {
                    applyChange(stringBuilder, childIndexNode, indexList, jsonObject.opt(key));
                }
            }
        }
    }

    /**
     * Deletes the node's whole range, comma included, then checks every indexed node against the
     * original end of that range. Nodes that start before it and reach its end are ancestors and
     * shrink; nodes starting at or inside it and ending by that end are the node and its
     * descendants and leave the list; later nodes shift left. Example: removing a from {"a" :
     * 1,"b" : 2} deletes 1..8, turns the leading comma into a space, shrinks the root from 17 to
     * 10 and moves b's value from 15 to 8.
     */
    static void removeIndexNode(StringBuilder stringBuilder, IndexNode indexNode, LinkedList<IndexNode> indexList) {
        if (indexNode.parent == null) {
            throw new IllegalStateException("cannot remove the root node, are you sane?");
        }

        indexNode.parent.children.remove(indexNode.childKey);

        stringBuilder.delete(indexNode.keyStartInclusive, indexNode.keyStartInclusive + indexNode.length);

        // if the node was the first child and the following node starts with a comma - remove it
        if (stringBuilder.charAt(indexNode.keyStartInclusive - 1) == '{' && indexNode.keyStartInclusive<stringBuilder.length() && stringBuilder.charAt(indexNode.keyStartInclusive) == ',') {
            // Overwriting with a space keeps the text length, so no offset changes for it.
            stringBuilder.replace(indexNode.keyStartInclusive, indexNode.keyStartInclusive+1,  " ");
        }

        // Built from the offsets before deletion, which the loop below still compares against.
        int end = indexNode.keyStartInclusive + indexNode.length;

        for (ListIterator<IndexNode> it = indexList.listIterator(); it.hasNext();) {
            IndexNode currentNode = it.next();

            if (currentNode.keyStartInclusive<indexNode.keyStartInclusive) {
                if (currentNode.keyStartInclusive + currentNode.length >= end) {
                    // contains delete range
                    currentNode.length -= indexNode.length;
                    currentNode.valueLength -= indexNode.length;
                }
            } else if (currentNode.keyStartInclusive + currentNode.length <= end) {
                it.remove();
            } else {
                currentNode.keyStartInclusive -= indexNode.length;
                currentNode.valueStartInclusive -= indexNode.length;
            }
        }
    }

    // TODO optimize add into the end of the string
    static IndexNode addIndexNode(StringBuilder stringBuilder, IndexNode parent, LinkedList<IndexNode> indexList, String childKey, Object value) throws JSONException {
        // Builds the value in a separate builder with its own list, so its offsets start at 0,
        // then rebases them to the insertion point and splices both text and nodes in.
        if (!parent.isJsonObject) {
            throw new IllegalArgumentException("Cannot add a key into a non-json node");
        }

        StringBuilder tmp = new StringBuilder();

        IndexNode indexNode = new IndexNode();
        LinkedList<IndexNode> tmpIndexList = new LinkedList<IndexNode>();

        buildIndexedJsonString(tmp, value, indexNode, tmpIndexList);

        String escapedKey = escapeString(childKey);

        {
            StringBuilder insertStr = new StringBuilder();
            {
                insertStr.append("\"");
                insertStr.append(escapedKey);
                insertStr.append("\" : ");
            }

            // A comma is needed only when the parent already has pairs; the new key is registered
            // after this check.
            if (parent.children.size() > 0) {
                insertStr.insert(0, ',');
            }

            // Position of the parent's closing brace, so the new pair becomes its last pair.
            int pos = parent.keyStartInclusive + parent.length - 1;

            for (IndexNode node : tmpIndexList) {
                // tmp holds only the value, so each subtree node moves by pos plus the key prefix.
                node.keyStartInclusive += insertStr.length() + pos;
                node.valueStartInclusive += insertStr.length() + pos;
            }

            // Widens the new node back over its comma and key, leaving valueStartInclusive on the
            // value. Example: adding c=3 to {"a" : 1} uses pos 8 and the 7-character prefix ,"c" :
            // , giving key start 8, value start 15, length 8 and valueLength 1.
            indexNode.keyStartInclusive -= insertStr.length();
            indexNode.length += insertStr.length();

            stringBuilder.insert(pos, insertStr);
            stringBuilder.insert(pos + insertStr.length(), tmp);

            indexNode.childKey = childKey;
            indexNode.parent = parent;

            parent.children.put(childKey, indexNode);

            // the new nodes are spliced into the index list before the first node located at or after the insertion point
            boolean alreadyAdded = false;

            for (ListIterator<IndexNode> it = indexList.listIterator(); it.hasNext(); ) {
                IndexNode currentNode = it.next();

                // Nodes starting before pos grow only if they enclose it; a sibling ending exactly
                // at pos, like a above ending at 8, keeps its length.
                if (currentNode.keyStartInclusive < pos) {
                    if (currentNode.keyStartInclusive + currentNode.length > pos) {
                        currentNode.length += insertStr.length() + tmp.length();
                        currentNode.valueLength += insertStr.length() + tmp.length();
                    }
                } else {
                    if (!alreadyAdded && currentNode.keyStartInclusive >= pos) {
                        // Stepping back puts the cursor before currentNode, so add places the new
                        // nodes ahead of it in start order; they are not visited again and so are
                        // not shifted a second time.
                        it.previous();

                        for (IndexNode insNode : tmpIndexList) {
                            it.add(insNode);
                        }

                        it.next();

                        // invariant it.next() = currentNode
                        alreadyAdded = true;
                    }

                    // Every node at or after pos moves right by the full inserted length, prefix
                    // plus value.
                    if (currentNode.keyStartInclusive >= pos) {
                        currentNode.keyStartInclusive += insertStr.length() + tmp.length();
                        currentNode.valueStartInclusive += insertStr.length() + tmp.length();
                    }
                }
            }

            // No node started at or after pos, so the new nodes belong at the end of the list.
            if (!alreadyAdded) {
                for (IndexNode insNode : tmpIndexList) {
                    indexList.add(insNode);
                }
            }
        }
        return indexNode;
    }

    /**
     * Overwrites only the value text of an atomic node, leaving key and comma in place. The size
     * change goes to every node that starts at or before this node and extends past its start,
     * which covers the node itself and its ancestors, and every node starting after it is shifted.
     * Example: replacing 1 with "xyz" writes 5 characters over 1, so delta is 4. Only a Java null
     * is rejected; JSONObject.NULL is written with its toString form.
     */
    static void atomicUpdateOfIndexNode(StringBuilder stringBuilder, IndexNode indexNode, LinkedList<IndexNode> indexList, Object rawValue) {
        if (rawValue == null)
            throw new IllegalStateException("use removeIndexNode instead");
        else if (rawValue instanceof JSONObject)
            throw new IllegalStateException("not supported");
        else if (indexNode.isJsonObject)
            throw new IllegalStateException("only for atomic updates");
        else {
            String substitution;

            if (rawValue instanceof String) {
                substitution = "\"" + escapeString(rawValue.toString()) + "\"";
            } else {
                substitution = rawValue.toString();
            }

            stringBuilder.replace(indexNode.valueStartInclusive, indexNode.valueStartInclusive + indexNode.valueLength, substitution);
            if (indexNode.valueLength != substitution.length()) {
                int delta = substitution.length() - indexNode.valueLength;

                for (ListIterator<IndexNode> itr = indexList.listIterator(); itr.hasNext(); ) {
                    IndexNode current = itr.next();

                    if (current.keyStartInclusive <= indexNode.keyStartInclusive) {
                        // contains change node
                        if (current.keyStartInclusive + current.length > indexNode.keyStartInclusive) {
                            current.length += delta;
                            current.valueLength += delta;
                        }

                    } else if (current.keyStartInclusive > indexNode.keyStartInclusive) {
                        // behind change node
                        current.keyStartInclusive += delta;
                        current.valueStartInclusive += delta;
                    }
                }
            }
        }
    }

    /**
     * Index entry with absolute offsets: keyStartInclusive starts at any leading comma,
     * valueStartInclusive at the value, length spans the whole entry and valueLength only the
     * value.
     */
    public static class IndexNode {
        boolean isJsonObject;
        String childKey;
        int keyStartInclusive;
        int valueStartInclusive;
        int length; // length of the total node
        int valueLength; // length of the value node

        IndexNode parent;
        Map<String, IndexNode> children = new HashMap<String, IndexNode>();

        /**
         * The parent is printed only in its identity form, so the dump does not recurse back down
         * through the parent's children.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("superToString=");
            sb.append(superToString());
            sb.append(";");

            sb.append("keyStartInclusive=");
            sb.append(keyStartInclusive);
            sb.append(";");

            sb.append("valueStartInclusive=");
            sb.append(valueStartInclusive);
            sb.append(";");

            sb.append("length=");
            sb.append(length);
            sb.append(";");

            sb.append("valueLength=");
            sb.append(valueLength);
            sb.append(";");

            sb.append("parent.superToString=");
            sb.append(parent == null ? "null" : parent.superToString());
            sb.append(";");

            sb.append("childKey=");
            sb.append(childKey);
            sb.append(";");

            sb.append("isJsonObject=");
            sb.append(isJsonObject);
            sb.append(";");

            for (Map.Entry<String, IndexNode> entry : children.entrySet()) {
                sb.append("child.");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().toString());
            }

            return sb.toString();
        }

        /**
         * Exposes Object.toString so a node can be named by identity without its full dump.
         */
        public String superToString() {
            return super.toString();
        }
    }

    /**
     * Very simple routine to escape all special characters correctly
     *
     * @param origString original string
     * @return escaped string
     */
    private static String escapeString(String origString) {
        StringBuilder sb = new StringBuilder();
        int len = origString.length();
        for (int i = 0; i < len; i++) {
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
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }

        return sb.toString();
    }
}
