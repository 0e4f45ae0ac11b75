/*
 * Asks the running server by reflection what a bottle brews into with a given reagent. find
 * prefers DataRecipes, which queries the recipe manager's BREWING recipes, and falls back to
 * GameTable, the built-in PotionBrewing table. Each variant resolves every class, method and field
 * it needs once in its own find and returns null if any step fails, so a built instance holds all
 * its handles. Both use Stacks to turn Bukkit stacks into server stacks and back. Each mix call
 * fetches the server again, and returns null both when nothing brews and when a reflective call
 * fails.
 */
package ai.resourcepack.engine.core.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * The server's own brewing rules, reached by reflection: either the recipe manager's
 * {@code BREWING} recipes or the built-in {@code PotionBrewing} table.
 */
interface BrewingRules {

    /** The product, or {@code null} when this bottle does not brew from this reagent. */
    ItemStack mix(ItemStack bottle, ItemStack reagent);

    /** {@code true} for the recipe-manager lookup, {@code false} for the built-in table. */
    boolean sendsTotals();

    /** The recipe-manager lookup when the server has it, otherwise the built-in table; {@code null} when neither resolves. */
    static BrewingRules find() {
        // GameTable is tried only when DataRecipes.find returned null, so a null result here means
        // neither lookup resolved.
        BrewingRules data = DataRecipes.find();
        return data != null ? data : GameTable.find();
    }

    /** Converts between Bukkit and server item stacks by reflection. */
    final class Stacks {
        final Class<?> game;
        private final Method toGame;
        private final Method toBukkit;

        private Stacks(Class<?> game, Method toGame, Method toBukkit) {
            this.game = game;
            this.toGame = toGame;
            this.toBukkit = toBukkit;
        }

        static Stacks find() throws ReflectiveOperationException {
            Class<?> game = Class.forName("net.minecraft.world.item.ItemStack");
            Class<?> craft = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
            // asBukkitCopy is matched by name and a single parameter of any type; asNMSCopy is
            // looked up by its Bukkit ItemStack parameter, and getMethod throws if it is absent.
            for (Method method : craft.getMethods()) {
                if (method.getName().equals("asBukkitCopy") && method.getParameterCount() == 1) {
                    return new Stacks(game, craft.getMethod("asNMSCopy", ItemStack.class), method);
                }
            }
            // Reached only when no one-argument asBukkitCopy exists; both callers catch this and
            // return null.
            throw new NoSuchMethodException("asBukkitCopy");
        }

        Object toGame(ItemStack stack) throws ReflectiveOperationException {
            // Both conversion methods are static, so the receiver passed to invoke is null.
            return toGame.invoke(null, stack);
        }

        ItemStack toBukkit(Object stack) throws ReflectiveOperationException {
            return (ItemStack) toBukkit.invoke(null, stack);
        }

        static Object server() throws ReflectiveOperationException {
            // Calls getServer on Bukkit's server object to reach the underlying game server; it is
            // not cached and is fetched again on each mix.
            return Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
        }
    }

    /** The server's built-in {@code PotionBrewing} table, asked with {@code hasMix} and {@code mix}. */
    final class GameTable implements BrewingRules {
        private final Stacks stacks;
        private final Method potionBrewing;
        private final Method hasMix;
        private final Method mix;

        private GameTable(Stacks stacks, Method potionBrewing, Method hasMix, Method mix) {
            this.stacks = stacks;
            this.potionBrewing = potionBrewing;
            this.hasMix = hasMix;
            this.mix = mix;
        }

        static GameTable find() {
            try {
                Stacks stacks = Stacks.find();
                Class<?> table = Class.forName("net.minecraft.world.item.alchemy.PotionBrewing");
                return new GameTable(stacks,
                        Class.forName("net.minecraft.server.MinecraftServer").getMethod("potionBrewing"),
                        table.getMethod("hasMix", stacks.game, stacks.game),
                        table.getMethod("mix", stacks.game, stacks.game));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // Catching LinkageError and RuntimeException as well turns a missing class, a
                // failed link or any other resolution error into null.
                return null;
            }
        }

        @Override
        public ItemStack mix(ItemStack bottle, ItemStack reagent) {
            try {
                Object brewing = potionBrewing.invoke(Stacks.server());
                Object potion = stacks.toGame(bottle);
                Object ingredient = stacks.toGame(reagent);
                // Only a Boolean.TRUE answer goes on; false or a null result from hasMix means no
                // brew.
                if (!Boolean.TRUE.equals(hasMix.invoke(brewing, potion, ingredient))) {
                    return null;
                }
                // mix takes the ingredient first and the potion second, the reverse of the hasMix
                // call above; swapping them would pass the wrong stacks.
                return stacks.toBukkit(mix.invoke(brewing, ingredient, potion));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failure during the call is reported the same way as no brew, so the caller
                // cannot tell the two apart.
                return null;
            }
        }

        @Override
        public boolean sendsTotals() {
            return false;
        }
    }

    /**
     * Looks the pair up among the {@code BREWING} recipes of the server's recipe manager and
     * assembles the result of the recipe found.
     */
    final class DataRecipes implements BrewingRules {
        private final Stacks stacks;
        private final Method overworld;
        private final Method recipeAccess;
        private final Object type;
        private final Constructor<?> input;
        private final Method lookup;
        private final Method value;
        private final Method assemble;

        private DataRecipes(Stacks stacks, Method overworld, Method recipeAccess, Object type,
                            Constructor<?> input, Method lookup, Method value, Method assemble) {
            this.stacks = stacks;
            this.overworld = overworld;
            this.recipeAccess = recipeAccess;
            this.type = type;
            this.input = input;
            this.lookup = lookup;
            this.value = value;
            this.assemble = assemble;
        }

        static DataRecipes find() {
            try {
                Stacks stacks = Stacks.find();
                Class<?> inputClass = Class.forName("net.minecraft.world.item.crafting.BrewingInput");
                Class<?> recipeInput = Class.forName("net.minecraft.world.item.crafting.RecipeInput");
                Class<?> typeClass = Class.forName("net.minecraft.world.item.crafting.RecipeType");
                Class<?> levelClass = Class.forName("net.minecraft.world.level.Level");
                Class<?> manager = Class.forName("net.minecraft.world.item.crafting.RecipeManager");
                // All eight handles are resolved in this one expression, so a single missing
                // method or field makes the whole lookup null; BREWING is read as a static field.
                return new DataRecipes(stacks,
                        Class.forName("net.minecraft.server.MinecraftServer").getMethod("overworld"),
                        Class.forName("net.minecraft.server.level.ServerLevel").getMethod("recipeAccess"),
                        typeClass.getField("BREWING").get(null),
                        inputClass.getConstructor(stacks.game, stacks.game),
                        manager.getMethod("getRecipeFor", typeClass, recipeInput, levelClass),
                        Class.forName("net.minecraft.world.item.crafting.RecipeHolder").getMethod("value"),
                        Class.forName("net.minecraft.world.item.crafting.BrewingRecipe").getMethod("assemble", inputClass));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                return null;
            }
        }

        @Override
        public ItemStack mix(ItemStack bottle, ItemStack reagent) {
            try {
                // The bottle is converted first, then the reagent, and the same input object is
                // passed to both the lookup and assemble.
                Object made = input.newInstance(stacks.toGame(bottle), stacks.toGame(reagent));
                // The overworld level provides the recipe access and is also passed as the level
                // argument to getRecipeFor.
                Object level = overworld.invoke(Stacks.server());
                Optional<?> holder = (Optional<?>) lookup.invoke(recipeAccess.invoke(level), type, made, level);
                // An empty Optional from getRecipeFor means no BREWING recipe matches this bottle
                // and reagent.
                if (holder.isEmpty()) {
                    return null;
                }
                // value unwraps the holder into the recipe, whose assemble builds the product from
                // the same input used for the lookup.
                return stacks.toBukkit(assemble.invoke(value.invoke(holder.get()), made));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        @Override
        public boolean sendsTotals() {
            return true;
        }
    }
}
