/*
 * Serves as a base for Kotlin function references that stores an arity and acts as its own
 * reflected object. equals and toString set the reflected field to this the first time they need
 * it. toString then prints a fixed "function name (Kotlin reflection is not available)" text, or a
 * constructor message.
 */
package unnamed;

import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionBase;

public abstract class ReflectiveCallable extends MemberReference implements FunctionBase, Reflectable, Cancellable {
    public final int arity;

    @Override
    public final int getArity() {
        return this.arity;
    }

    public ReflectiveCallable(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        // Only the lowest bit of flags reaches the superclass, passed as a boolean.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.arity = arity;
    }

    public ReflectiveCallable(int arity, Class owner, String name, String signature, int flags) {
        this(arity, CallableReference.NO_RECEIVER, owner, name, signature, flags, 0);
    }

    public final Reflectable computeReflected() {
        return this;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ReflectiveCallable) {
            MemberReference that = (ReflectiveCallable) other;
            // Two references are equal only when their name, signature, receiver and reflected
            // objects all match.
            return this.name.equals(that.name) && this.signature.equals(that.signature) && this.receiver.equals(that.receiver) && getReflected().equals(that.getReflected());
        }
        if (other instanceof Reflectable) {
            // Against any other Reflectable, equality is handed to that object's equals, with this
            // reference as the reflected value.
            Reflectable reflected = this.reflected;
            if (reflected == null) {
                computeReflected();
                this.reflected = this;
                reflected = this;
            }
            return other.equals(reflected);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        getReflected();
        // Combines the reflected object, name and signature with multiplier 31. The receiver is
        // left out, which still agrees with equals, because equal references get equal hashes.
        return (getReflected().hashCode() * 31 + this.name.hashCode()) * 31 + this.signature.hashCode();
    }

    @Override
    public final String toString() {
        Reflectable reflected = this.reflected;
        if (reflected == null) {
            computeReflected();
            this.reflected = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }

        String name = this.name;
        // "<init>" is the JVM name for a constructor, so constructors get their own message.
        if ("<init>".equals(name)) {
            return "constructor (Kotlin reflection is not available)";
        }

        return Strings.concat("function ", name, " (Kotlin reflection is not available)");
    }
}
