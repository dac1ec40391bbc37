/*
 * Two-argument function whose behaviour is picked by opId, with one shared instance for each id
 * from 0 to 4. Id 0, and any unknown id, adds the second argument to the first as a context
 * provider. Ids 1, 2 and 4 return the first argument, and ids 1 and 4 cast it first. Id 3 returns
 * null. Each case casts the second argument to JobBase.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public final class FunctionOp extends Lambda implements SuspendTwoArgFunction {

    public static final FunctionOp OP_APPLY = new FunctionOp(2, 0);

    public static final FunctionOp OP_TRUE = new FunctionOp(2, 1);

    public static final FunctionOp OP_RIGHT = new FunctionOp(2, 2);

    public static final FunctionOp OP_SKIP = new FunctionOp(2, 3);

    public static final FunctionOp OP_LEFT = new FunctionOp(2, 4);

    public final int opId;

    public FunctionOp(int arity, int opId) {
        super(arity);
        this.opId = opId;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.opId) {
            case 0:
                return ((ContextProvider) obj).plus((JobBase) obj2);
            case 1: {
                Boolean value = (Boolean) obj;
                // Unboxing throws on a null Boolean; otherwise the value is returned as it came
                // in.
                value.booleanValue();
                JobBase job = (JobBase) obj2;
                return value;
            }
            case 2: {
                // The cast only checks the second argument's type; its result is not used.
                JobBase job = (JobBase) obj2;
                return obj;
            }
            case 3:
                // Only a null first argument is accepted. Anything else goes to
                // UnexpectedValue.handle(), which throws. Otherwise returns null.
                if (obj == null) {
                    JobBase job = (JobBase) obj2;
                } else {
                    UnexpectedValue.handle();
                }
                return null;
            case 4: {
                // The cast rejects a first argument that is not a SlotArrays before it is
                // returned.
                SlotArrays slotArrays = (SlotArrays) obj;
                JobBase job = (JobBase) obj2;
                return slotArrays;
            }
            default:
                return ((ContextProvider) obj).plus((JobBase) obj2);
        }
    }
}
