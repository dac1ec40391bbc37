/*
 * Moves elements into collections and filters lists in place, using sources and predicates the
 * caller supplies. copyInto hands a Collection source to addAll in one call and walks any other
 * Iterable item by item. removeWhere compacts RandomAccess lists by index and removes from other
 * lists through their iterator.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableIterable;

// CollectionUtils: Управление коллекциями.
public abstract class CollectionUtils extends BaseCollectionUtils {

    // -------------------------------------------------------------------------
    // СТАТИЧЕСКИЕ МЕТОДЫ
    // -------------------------------------------------------------------------

    /**
     * Добавление всех элементов источника в коллекцию.
     * @param array Источник элементов.
     * @param function Коллекция-приёмник.
     */
    public static void copyInto(Iterable array, AbstractCollection function) {
        if (array instanceof Collection) {
            function.addAll((Collection) array);
        } else {
            for (Object item : array) {
                function.add(item);
            }
        }
    }

    /**
     * Удаление элементов списка, для которых функция вернула true.
     * @param array Список.
     * @param function Функция.
     */
    public static void removeWhere(List array, NoteThrottleCheck function) {
        // Lists without RandomAccess are filtered through their iterator, so each removal goes
        // through Iterator.remove and no index lookups are made.
        if (!(array instanceof RandomAccess)) {
            // A read-only Kotlin collection (mapped, but not a MutableIterable) is rejected
            // through throwCce before anything is removed.
            if ((array instanceof KMappedMarker) && !(array instanceof KMutableIterable)) {
                TypeIntrinsics.throwCce(array, "kotlin.collections.MutableIterable");
                throw null;  // should not happen
            }
            Iterator iterator = array.iterator();
            while (iterator.hasNext()) {
                if (((Boolean) function.transform(iterator.next())).booleanValue()) {
                    iterator.remove();
                }
            }
            return;
        }
        // For RandomAccess lists, each kept element (predicate false) is copied down to the write
        // index indexCurrent in one pass, and the leftover tail is cut afterwards. For [a,b,c,d]
        // with b and d dropped, c moves to index 1 and indexCurrent ends at 2, so indices 3 and 2
        // are removed. An empty list gives indexLast -1, skips the pass and removes nothing.
        int indexLast = array.size() - 1;
        int indexFirst = 0;
        if (indexLast >= 0) {
            int indexCurrent = 0;
            while (true) {
                Object element = array.get(indexFirst);
                if (!((Boolean) function.transform(element)).booleanValue()) {
                    if (indexCurrent != indexFirst) {
                        array.set(indexCurrent, element);
                    }
                    indexCurrent++;
                }
                if (indexFirst == indexLast) {
                    break;
                }
                indexFirst++;
            }
            indexFirst = indexCurrent;
        }
        if (indexFirst < array.size()) {
            // The tail is removed from the last index downward, so each removal takes the final
            // element and no later elements have to shift.
            int indexRemove = array.size() - 1;
            if (indexFirst <= indexRemove) {
                while (true) {
                    array.remove(indexRemove);
                    if (indexRemove == indexFirst) {
                        break;
                    }
                    indexRemove--;
                }
            }
        }
    }
}
