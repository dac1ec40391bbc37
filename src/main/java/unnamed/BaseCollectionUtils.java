package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/**
 * The kotlin.collections list, array and map functions the app calls through CollectionUtils,
 * handing on to CollectionsKt and ArraysKt where the shapes match.
 */
public abstract class BaseCollectionUtils {

    // An empty array gives the shared empty list; otherwise a fixed-size view of the array.
    public static List listOf(Object[] elements) {
        return elements.length > 0 ? ArraysKt.asList(elements) : CollectionsKt.emptyList();
    }

    // The non-null elements in order, in a new ArrayList.
    public static ArrayList listOfNotNull(Object[] elements) {
        return ArraysKt.filterNotNullTo(elements, new ArrayList());
    }

    public static IntRange indices(Collection collection) {
        return new IntRange(0, collection.size() - 1);
    }

    public static ArrayList plus(Collection collection, Object element) {
        ArrayList result = new ArrayList(collection.size() + 1);
        result.addAll(collection);
        result.add(element);
        return result;
    }

    public static ArrayList plus(Collection collection, Iterable elements) {
        if (!(elements instanceof Collection)) {
            ArrayList result = new ArrayList(collection);
            CollectionsKt.addAll(result, elements);
            return result;
        }
        ArrayList result = new ArrayList(collection.size() + ((Collection) elements).size());
        result.addAll(collection);
        result.addAll((Collection) elements);
        return result;
    }

    // The source comes first here: every element of elements is added to target.
    public static boolean addAll(Iterable elements, Collection target) {
        return CollectionsKt.addAll(target, elements);
    }

    public static Collection toCollection(Iterable elements, Collection target) {
        return CollectionsKt.toCollection(elements, target);
    }

    public static List toList(Iterable elements) {
        return CollectionsKt.toList(elements);
    }

    public static Set toSet(Iterable elements) {
        return CollectionsKt.toSet(elements);
    }

    public static List take(Iterable elements, int n) {
        return CollectionsKt.take(elements, n);
    }

    public static List takeLast(List elements, int n) {
        return CollectionsKt.takeLast(elements, n);
    }

    public static List sorted(Iterable elements) {
        return CollectionsKt.sorted(elements);
    }

    public static List sortedWith(Iterable elements, Comparator comparator) {
        return CollectionsKt.sortedWith(elements, comparator);
    }

    // Throws NoSuchElementException when there is no element.
    public static Object first(Iterable elements) {
        return CollectionsKt.first(elements);
    }

    public static Object firstOrNull(List elements) {
        return CollectionsKt.firstOrNull(elements);
    }

    // Throws NoSuchElementException for an empty list.
    public static Object last(List elements) {
        return CollectionsKt.last(elements);
    }

    // The greatest element by its natural order, or null when there is none.
    public static Comparable maxOrNull(Iterable elements) {
        Iterator iterator = elements.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Comparable max = (Comparable) iterator.next();
        while (iterator.hasNext()) {
            Comparable next = (Comparable) iterator.next();
            if (max.compareTo(next) < 0) {
                max = next;
            }
        }
        return max;
    }

    /**
     * mask is the default-argument mask of the call: bit 1 leaves out the prefix, bit 2 the
     * postfix and bit 5 the transform, whatever is passed for them. There is no limit. Without a
     * transform an element prints through String.valueOf.
     */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix,
            CharSequence postfix, ResultTransformer transform, int mask) {
        return CollectionsKt.joinToString(elements, separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : function(transform));
    }

    // Each byte goes through transform, joined by separator.
    public static String joinToString(byte[] bytes, CharSequence separator, ResultTransformer transform) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", function(transform));
    }

    public static Map mapOf(ObjectPair[] pairs) {
        LinkedHashMap result = new LinkedHashMap(MapsKt.mapCapacity(pairs.length));
        for (ObjectPair pair : pairs) {
            result.put(pair.first, pair.second);
        }
        return result;
    }

    /**
     * A later pair with the same key replaces the value but keeps the first place. No pairs give
     * the shared empty map and one pair a map that cannot be changed.
     */
    public static Map toMap(Iterable pairs) {
        LinkedHashMap result = new LinkedHashMap();
        for (Object item : pairs) {
            ObjectPair pair = (ObjectPair) item;
            result.put(pair.first, pair.second);
        }
        if (result.isEmpty()) {
            return MapsKt.emptyMap();
        }
        if (result.size() == 1) {
            Map.Entry entry = (Map.Entry) result.entrySet().iterator().next();
            return Collections.singletonMap(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static Function1 function(ResultTransformer transform) {
        return transform == null ? null : (Function1) value -> (CharSequence) transform.transform(value);
    }
}
