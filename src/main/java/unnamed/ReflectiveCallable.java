package unnamed;

public abstract class ReflectiveCallable extends s3 implements NamedFunction, Reflectable, Cancellable {
    public final int arity;

    @Override
    public final int getArity() {
        return this.arity;
    }

    public ReflectiveCallable(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.arity = arity;
    }

    public ReflectiveCallable(int arity, Class owner, String name, String signature, int flags) {
        this(arity, r3.c, owner, name, signature, flags, 0);
    }

    public final Reflectable computeReflected() {
        tl.a.getClass();
        return this;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ReflectiveCallable) {
            s3 that = (ReflectiveCallable) other;
            return this.f.equals(that.f) && this.g.equals(that.g) && this.d.equals(that.d) && e().equals(that.e());
        }
        if (other instanceof ReflectiveCallable) {
            Reflectable reflected = this.c;
            if (reflected == null) {
                computeReflected();
                this.c = this;
                reflected = this;
            }
            return other.equals(reflected);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        e();
        return (e().hashCode() * 31 + this.f.hashCode()) * 31 + this.g.hashCode();
    }

    @Override
    public final String toString() {
        Reflectable reflected = this.c;
        if (reflected == null) {
            computeReflected();
            this.c = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }

        String name = this.f;
        if ("<init>".equals(name)) {
            return "constructor (Kotlin reflection is not available)";
        }

        return Strings.concat("function ", name, " (Kotlin reflection is not available)");
    }
}
