package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

public abstract class IterableUtils extends BaseFlow {
    /**
     * No items gives the shared empty list, and one item gives a singleton list. Only two or more
     * items produce a new ArrayList.
     */
    public static List collectToList(Sequence itemSource) {
        Iterator it = itemSource.iterator();
        if (!it.hasNext()) {
            return CollectionsKt.emptyList();
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return SharedUtils.singletonListOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }

    // A collection gives its size, as a capacity guess; any other iterable gives 10.
    public static int sizeOrDefault(Iterable iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
