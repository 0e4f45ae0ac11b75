/*
 * Orders the packs for a server's stack: main first, then rigs and ownRig only when main exists,
 * then pushed; null arguments are skipped, and the result is an unmodifiable list.
 */
package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;

import java.util.ArrayList;
import java.util.List;

public final class ServerStack {

    private ServerStack() {
    }

    public static List<BuiltPack> of(final BuiltPack main, final BuiltPack rigs,
                                     final BuiltPack ownRig, final BuiltPack pushed) {
        final List<BuiltPack> stack = new ArrayList<>(4);
        if (main != null) {
            stack.add(main);
            if (rigs != null) stack.add(rigs);
            if (ownRig != null) stack.add(ownRig);
        }
        if (pushed != null) stack.add(pushed);
        return List.copyOf(stack);
    }
}
