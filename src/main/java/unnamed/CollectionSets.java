/*
 * Kotlin-style set helpers that build new insertion-ordered sets rather than changing their
 * inputs, sizing each LinkedHashSet up front for the expected count.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public abstract class CollectionSets extends SharedUtils {
   public static LinkedHashSet plus(Set set, String element) {
      LinkedHashSet result = new LinkedHashSet<>(MapsKt.mapCapacity(set.size() + 1));
      result.addAll(set);
      // An element already in the set is not added again, so the result keeps the original size.
      result.add(element);
      return result;
   }

   public static LinkedHashSet plus(Set set, Collection elements) {
      int size = elements.size();
      LinkedHashSet result = new LinkedHashSet<>(MapsKt.mapCapacity(set.size() + size));
      result.addAll(set);
      CollectionUtils.addAll(elements, result);
      return result;
   }

   public static Set setOf(Object... elements) {
      int length = elements.length;
      if (length != 0) {
         int i = 0;
         // Zero elements give the shared empty set, one gives Collections.singleton, and more give
         // a LinkedHashSet where duplicates keep their first position.
         if (length != 1) {
            LinkedHashSet result = new LinkedHashSet<>(MapsKt.mapCapacity(elements.length));
            int count = elements.length;
            for (; i < count; i++) {
               result.add(elements[i]);
            }

            return result;
         }

         Set single = Collections.singleton(elements[0]);
         return single;
      }

      return SetsKt.emptySet();
   }
}
