package unnamed;

import java.util.Comparator;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A sequence step chosen by kind: 0 keeps the elements for which the ResultTransformer answers
 * true, 2 sorts with the Comparator, 3 maps each element through the ResultTransformer. Nothing
 * runs until the sequence is iterated; kind 2 then reads the whole source first.
 */
public final class FilteredSequence implements Sequence {
    public final int kind;
    public final Sequence source;
    public final Object function;

    public FilteredSequence(int kind, Sequence source, Object function) {
        this.kind = kind;
        this.source = source;
        this.function = function;
    }

    @Override
    public Iterator iterator() {
        switch (this.kind) {
            case 0:
                ResultTransformer predicate = (ResultTransformer) this.function;
                return SequencesKt.filter(this.source, (Function1) value -> (Boolean) predicate.transform(value)).iterator();
            case 2:
                return SequencesKt.sortedWith(this.source, (Comparator) this.function).iterator();
            default:
                ResultTransformer transform = (ResultTransformer) this.function;
                return SequencesKt.map(this.source, (Function1) transform::transform).iterator();
        }
    }
}
