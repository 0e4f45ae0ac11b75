/*
 * Checks mob skills from the skills content in a running server, and the skill line parser and
 * registry on their own. Server tests spawn content mobs through the Mobs service, set them
 * fighting or casting through MobSkills, then read the player's messages, health and targets after
 * set numbers of ticks. Parser tests feed SkillParser single lines, conditions, inline lists and
 * long-form maps, then compare the parts or error text it returns.
 */
package ai.resourcepack.engine.core.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MobSkills;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkillsTest {

    @Test
    void aMobsSkillsFireInOrderOverTicks(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            // The unknown mechanic is reported as a diagnostic, while the warden below still
            // spawns and acts.
            assertTrue(running.plugin.report().diagnostics().stream()
                    .anyMatch(d -> d.toString().contains("There is no mechanic notamechanic.")));
            Player alex = running.server.join("Alex");
            LivingEntity warden = spawn(running, "warden", alex.getLocation());
            List<String> sent = running.sent(alex);
            // Cleared so only the fight's messages count; the list is live, so later reads see new
            // lines.
            sent.clear();
            running.run("hit Alex 5");
            // The hit fires the warden's two message lines at once, before any tick.
            assertEquals(List.of("Ouch, Alex!", "The warden roars!"), sent);
            running.run("tick 10");
            // Ten ticks on, the first delayed damage takes 3 of the player's 20 health, leaving
            // 17; ten more bring the particle line and 2 more, leaving 15.
            assertEquals("hurt 3.0 by Warden, 17.0 health left", sent.get(2));
            running.run("tick 10");
            assertTrue(sent.get(3).startsWith("particle flame x8 at"), sent.get(3));
            assertEquals("hurt 2.0 by Warden, 15.0 health left", sent.get(4));
            // The negated condition kept the summon back: the player hit it.
            assertEquals(2, alex.getWorld().getLivingEntities().size());
            // Forty more ticks let a later timed line fire.
            running.run("tick 40");
            assertTrue(sent.contains("The warden stirs"), sent.toString());
            assertEquals(35, warden.getHealth());
        }
    }

    @Test
    void anInlineSkillRunsItsLinesOverTicks(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            spawn(running, "mage", alex.getLocation());
            List<String> sent = running.sent(alex);
            sent.clear();
            running.run("hit Alex 1");
            assertEquals(List.of("hi"), sent);
            running.run("tick 10");
            // The message fires on the hit and the damage ten ticks later: 20 less 2 leaves 18.
            assertEquals(List.of("hi", "hurt 2.0 by Mage, 18.0 health left"), sent);
        }
    }

    @Test
    void aConditionOnACasterVariableHoldsOnceItIsSet(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            spawn(running, "mage", alex.getLocation());
            // Forty ticks on their own never set the variable; once the hit sets it, the condition
            // holds within 20 ticks.
            running.run("tick 40");
            assertFalse(running.sent(alex).contains("x is 1"));
            running.run("hit Alex 1", "tick 20");
            assertTrue(running.sent(alex).contains("x is 1"), running.sent(alex).toString());
        }
    }

    @Test
    void aThreatTableRetargetsAMobWithoutSkillLines(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            Player bob = running.server.join("Bob");
            Mob brute = (Mob) spawn(running, "brute", alex.getLocation());
            // The second player deals ten times the damage, so within 20 ticks the mob turns to
            // him though its target was set to the first.
            brute.damage(1, alex);
            brute.damage(10, bob);
            brute.setTarget(alex);
            running.run("tick 20");
            assertEquals(bob, brute.getTarget());
        }
    }

    @Test
    void throwFromOriginPushesAwayFromTheHandedPlace(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            // The dummy faces +Z two blocks behind Alex; the place handed on lies two blocks in front of him.
            LivingEntity dummy = spawn(running, "dummy", alex.getLocation().add(0, 0, -2));
            skills(running).cast(dummy, "fling", alex);
            // A negative Z velocity means the player was pushed toward the dummy, away from the
            // place ahead of him.
            assertTrue(alex.getVelocity().getZ() < 0, alex.getVelocity().toString());
        }
    }

    @Test
    void aDashedRangeRollsWithinIt(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            skills(running).cast(spawn(running, "dummy", alex.getLocation()), "bite", alex);
            // Only a 4 or 5 point roll passes, leaving 16 or 15 of 20 health.
            assertTrue(alex.getHealth() == 15 || alex.getHealth() == 16, "health " + alex.getHealth());
        }
    }

    @Test
    void anIgnoreListIsTrimmedAndTakesMinecraftNames(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            running.sent(alex).clear();
            skills(running).cast(spawn(running, "dummy", alex.getLocation()), "hail", alex);
            // The hail cast leaves the player out, so its message never reaches them.
            assertFalse(running.sent(alex).contains("Hail"));
        }
    }

    @Test
    void playersInConeTakesOnlyPlayers(@TempDir Path folder) {
        try (Running running = new Running(folder, "skills")) {
            Player alex = running.server.join("Alex");
            LivingEntity dummy = spawn(running, "dummy", alex.getLocation().add(0, 0, -2));
            LivingEntity zombie = (LivingEntity) alex.getWorld().spawnEntity(alex.getLocation().add(0, 0, 1), EntityType.ZOMBIE);
            skills(running).cast(dummy, "sweep", alex);
            // Only the player takes the sweep's 2 damage; the zombie keeps its 20.
            assertEquals(18, alex.getHealth());
            assertEquals(20, zombie.getHealth());
        }
    }

    @Test
    void aLineReadsInEveryPart() {
        // One line holding every part: mechanic with args, targeter, ~on trigger, two conditions,
        // a chance and a health range.
        SkillLine line = SkillParser.parse("Damage {a=5;Amount2=x; fire} @Target{r=3} ~onTimer:40 ?~!isplayer{t=1} "
                + "?incombat 0.5 <50% once").line;
        assertEquals("damage", line.mechanic);
        // Arg keys are lowered and trimmed while values keep their case, and a bare word is stored
        // under the empty key.
        assertEquals(Map.of("a", "5", "amount2", "x", "", "fire"), line.args.values);
        assertEquals("target{r=3}", line.targeter.toString());
        // ~onTimer:40 gives the trigger name, lowered and without on, and its argument.
        assertEquals("timer", line.trigger.name);
        assertEquals("40", line.trigger.arg);
        SkillLine.Cond first = line.conditions.get(0);
        // ?~! marks a condition as checked on the trigger and negated; with no action given, it
        // reads true.
        assertTrue(first.negate && first.onTrigger);
        assertEquals("isplayer{t=1}", first.toString());
        assertEquals("true", first.action);
        assertEquals("incombat", line.conditions.get(1).ref.name);
        assertEquals(0.5, line.chance);
        // <50% once reads as a percent range with 50 as its high end, applied once.
        assertTrue(line.health.once && line.health.range.percent && line.health.range.high == 50);
    }

    @Test
    void aLineThatDoesNotReadSaysWhy() {
        assertEquals("Unbalanced braces, brackets or quotes.", SkillParser.parse("damage{a=5").error);
        // A line that starts with a targeter is refused, and so is an unknown trailing word.
        assertEquals("A skill line starts with its mechanic.", SkillParser.parse("@self damage").error);
        assertEquals("Do not know what soon is.", SkillParser.parse("damage @self soon").error);
    }

    @Test
    void conditionsInlineSkillsAndLongFormsRead() {
        // The negated health condition carries castinstead as its action and other as that
        // action's argument.
        SkillLine.Cond cond = SkillParser.condition("!health{h=<50%} castinstead other", false).line.conditions.get(0);
        assertTrue(cond.negate);
        assertEquals("castinstead", cond.action);
        assertEquals("other", cond.actionArg);
        // An unknown action word makes the condition fail to read.
        assertFalse(SkillParser.condition("incombat maybe", false).ok());
        // Only dashes at the top level split the list; the dash inside a - b and the minus in -5
        // stay.
        assertEquals(List.of("damage{a=-5}", "message{m=a - b} @self"),
                SkillParser.inline("[ - damage{a=-5} - message{m=a - b} @self ]"));
        // The long form becomes one line: the targeter, ~on plus the trigger name, and ? before
        // each condition. With no mechanic the result is null.
        assertEquals("damage{amount=5} @trigger ~onDamaged ?incombat", SkillParser.longForm(Map.of(
                "mechanic", "damage", "amount", 5, "targeter", "@trigger", "trigger", "Damaged", "conditions",
                List.of("incombat"))));
        assertNull(SkillParser.longForm(Map.of("amount", 5)));
    }

    @Test
    void theRegistryKnowsAliasesAndTheWaits() {
        SkillRegistry registry = new SkillRegistry();
        // A mechanic that does nothing, registered as damage with the alias d.
        registry.mechanic((context, line, targets) -> { }, "damage", "d");
        // Names are compared trimmed and ignoring case, and an alias matches its mechanic.
        assertTrue(registry.same(" D", "damage", false));
        assertFalse(registry.same("delay", "damage", false));
        // wait and delay are known without being registered, in any case. No targeter was
        // registered, so self is not found.
        assertTrue(registry.mechanic("wait") && registry.mechanic("DELAY"));
        assertNull(registry.findTargeter("self"));
    }

    private static LivingEntity spawn(Running running, String mob, Location at) {
        return (LivingEntity) running.server.getServicesManager().load(Mobs.class)
                .spawn(at, ContentId.parse("demo:" + mob).orElseThrow()).orElseThrow();
    }

    private static MobSkills skills(Running running) {
        return running.server.getServicesManager().load(MobSkills.class);
    }
}
