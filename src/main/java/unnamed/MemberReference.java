/*
 * Serializable description of a member reference: receiver, owning class, name, signature and a
 * top-level flag, all fixed at construction. getReflected turns the owner into a declaration
 * container, choosing a package reference for top-level members and a class reference otherwise.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.PackageReference;

public abstract class MemberReference implements Reflectable, Serializable {

  public final Object receiver;
  public final Class owner;
  public final String name;
  public final String signature;
  public final boolean topLevel;
  public transient Reflectable reflected;

  public MemberReference(Object receiver, Class owner, String name, String signature, boolean topLevel) {
    this.receiver = receiver;
    this.owner = owner;
    this.name = name;
    this.signature = signature;
    this.topLevel = topLevel;
  }

  /**
   * The reflected field is neither read nor filled here. Top-level members get a new
   * PackageReference on every call.
   */
  public final ClassBasedDeclarationContainer getReflected() {
    boolean topLevel = this.topLevel;
    Class owner = this.owner;
    // A top-level member's owner is wrapped as a package instead of being looked up as a class.
    if (topLevel) {
      Reflection.reflectionFactory.getClass();
      return new PackageReference(owner, "");
    }
    // A non-top-level member resolves its owner through Reflection.classOf.
    return Reflection.classOf(owner);
  }
}
