/* Stand-in machinery for the server: the base of the behaviours behind Things' proxies. */
package standin;

public class Behaviour {
    /** The proxy this behaviour serves. */
    protected Object self;
    /** The proxy's stored values. */
    protected Things thing;

    public Object self() { return self; }

    public Things thing() { return thing; }

    /** Whether another object is the same thing (identity, unless a behaviour says otherwise). */
    public boolean same(Object other) { return other == self; }

    public int sameHash() { return System.identityHashCode(self); }

    /** What the proxy's toString prints. */
    public String describe() { return getClass().getSimpleName(); }
}
