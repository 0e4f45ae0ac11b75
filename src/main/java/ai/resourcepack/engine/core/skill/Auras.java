/*
 * Runs a named aura on one target: the on-start lines run once, then a repeating timer on the
 * target runs the on-tick lines each interval until time or charges run out, the target dies or
 * becomes invalid, or the runtime generation changes; then the on-end lines run and the timer
 * cancels itself. RUNNING shares each aura's counters with its timer, so casting the same aura
 * again refreshes it instead of starting a second timer.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.LivingEntity;

/** Timer-driven auras: repeat {@code OnTick} on their own timer until duration or charges run out. */
final class Auras {
    private Auras() {
    }

    /**
     * Keyed by target UUID plus aura name; slot 0 holds ticks left and slot 1 charges left.
     */
    private static final Map<String, long[]> RUNNING = new ConcurrentHashMap<>();

    static boolean start(SkillRuntime runtime, SkillCastImpl cast, LivingEntity target) {
        String name = cast.string("auraname", "aura", "aura", "name", "n", "buffname", "debuffname");
        long duration = Math.max(1L, Math.round(cast.number("duration", 200.0, "d", "ticks",
                "t")));
        long interval = Math.max(1L, Math.round(cast.number("interval", 20.0, "i")));
        int charges = cast.integer("charges", 0, "c");
        String key = target.getUniqueId() + "/" + name;
        String source = cast.context.mob + " aura " + name;
        List<SkillLine> onStart = runtime.inline(cast.raw("onstart", "os", "onstartskill"), source);
        List<SkillLine> onTick = runtime.inline(cast.raw("ontick", "ot", "ontickskill"), source);
        List<SkillLine> onEnd = runtime.inline(cast.raw("onend", "oe", "onendskill"), source);
        long[] existing = RUNNING.get(key);
        if (existing != null) {
            existing[0] = duration;
            // The running timer holds this same array, so the refresh takes effect on its next
            // run; a charge count of zero or less keeps the old charges.
            existing[1] = charges > 0 ? charges : existing[1];
            return true;
        }
        // No positive charge count means unlimited charges, stored as Long.MAX_VALUE.
        long[] left = {duration, charges > 0 ? charges : Long.MAX_VALUE};
        RUNNING.put(key, left);
        SkillContext context = cast.context.child(List.of(target));
        runtime.execute(context, onStart, 0);
        int gen = runtime.generation;
        Tasks.Handle[] handle = new Tasks.Handle[1];
        handle[0] = Tasks.onTimer(runtime.plugin, target, () -> {
            boolean over = gen != runtime.generation || !target.isValid() || target.isDead() || left[0] <= 0 || left[1] <= 0;
            if (over) {
                // The two-argument remove deletes the entry only while it still maps to this
                // aura's own array.
                RUNNING.remove(key, left);
                if (gen == runtime.generation && target.isValid()) {
                    context.run.executed = 0;
                    runtime.execute(context, onEnd, 0);
                }
                if (handle[0] != null) handle[0].cancel();
                return;
            }
            // The end check runs before the decrement: with duration 200 and interval 20, ticks
            // run at 200, 180, …, 20 left, which is ten on-tick runs, and the eleventh timer run
            // ends the aura; with 3 charges only three ticks run.
            left[0] -= interval;
            left[1] -= 1;
            context.run.executed = 0;
            runtime.execute(context, onTick, 0);
        }, interval, interval);
        return true;
    }
}
