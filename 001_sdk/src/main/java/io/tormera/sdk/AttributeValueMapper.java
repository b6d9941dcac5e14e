/*
 * Builds a structural copy of nested maps, collections and object arrays, while every other value
 * is returned as the same reference.
 */
package io.tormera.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class AttributeValueMapper {
    // Copies maps, collections and arrays recursively; arrays become lists.
    public static final Object deepCopy(Object obj) {
        Collection arrayList;
        if (obj instanceof Map) {
            Map map = (Map) obj;
            Iterable<Map.Entry> iterableEntrySet = map.entrySet();
            // The entry count goes through mapCapacity and is raised to at least 16, so 3 entries
            // give capacity 16. LinkedHashMap keeps the source iteration order.
            Map linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterableEntrySet, 10)), 16));
            for (Map.Entry entry : iterableEntrySet) {
                // Keys are reused as they are. Only values are copied, and null values stay null.
                Object key = entry.getKey();
                Object value = entry.getValue();
                Pair pair = TuplesKt.to(key, value == null ? null : deepCopy(value));
                linkedHashMap.put(pair.getFirst(), pair.getSecond());
            }
            return linkedHashMap;
        } else if (obj instanceof Collection) {
            Iterable iterable = (Iterable) obj;
            arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (Object element : iterable) {
                arrayList.add(element == null ? null : deepCopy(element));
            }
        } else if (!(obj instanceof Object[])) {
            return obj;
        } else {
            Object[] array = (Object[]) obj;
            arrayList = new ArrayList(array.length);
            for (Object element : array) {
                arrayList.add(element == null ? null : deepCopy(element));
            }
        }
        return arrayList;
    }
}
