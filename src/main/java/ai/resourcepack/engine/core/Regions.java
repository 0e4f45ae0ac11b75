package ai.resourcepack.engine.core;

import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Region-aware helpers. Without Folia the work runs straight away; on Folia it is handed to the
 * scheduler that owns the data it touches.
 */
public final class Regions {

  private Regions() {}

  /** {@code true} when this server is Folia. */
  public static boolean folia() {
    return Tasks.folia();
  }

  /** Runs {@code work} on the global region, in place when already there. */
  public static void global(Plugin plugin, Runnable work) {
    if (Tasks.global()) {
      work.run();
    } else {
      Tasks.global(plugin, work);
    }
  }

  /**
   * Teleports {@code entity}. On Folia the teleport is scheduled and the result is always
   * {@code true}.
   */
  public static boolean move(Entity entity, Location to) {
    if (!Tasks.folia()) {
      return entity.teleport(to);
    }
    Tasks.teleport(entity, to);
    return true;
  }

  /** Removes {@code entity}, routing it to the region that owns it. */
  public static void remove(Plugin plugin, Entity entity) {
    if (entity == null) return;
    if (Tasks.owns(entity)) {
      entity.remove();
    } else {
      Tasks.on(plugin, entity, entity::remove);
    }
  }

  /** Removes {@code entity}, using the providing plugin when it has to be scheduled. */
  public static void remove(Entity entity) {
    if (entity == null || Tasks.owns(entity)) {
      if (entity != null) entity.remove();
      return;
    }
    remove(JavaPlugin.getProvidingPlugin(Regions.class), entity);
  }

  /**
   * Dispatches {@code command} as the console, hopping to the global region first on Folia.
   * Returns whether it was accepted; when it had to be scheduled the result is {@code true}.
   */
  public static boolean console(Plugin plugin, String command) {
    // Off Folia, or when already on the global region, the command runs here and its real result
    // is returned.
    if (Tasks.folia() && !Tasks.global()) {
      Tasks.global(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
      return true;
    }
    return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
  }

  /**
   * Runs {@code work} on every player, each on the scheduler that owns them, and passes to
   * {@code then} how many returned {@code true} once all are done.
   *
   * <p>A player whose task is retired or never scheduled still counts towards completion.
   * {@code then} is called once, on the global region on Folia and on the calling thread
   * otherwise.
   */
  public static void each(
      Plugin plugin,
      Collection<? extends Player> players,
      Predicate<Player> work,
      IntConsumer then) {
    if (!Tasks.folia()) {
      int counted = 0;
      for (Player player : players) {
        if (work.test(player)) counted++;
      }
      then.accept(counted);
      return;
    }
    // Copied so the countdown size and the loop both use the same players, even if the given
    // collection changes.
    List<Player> all = new ArrayList<>(players);
    if (all.isEmpty()) {
      // Then still runs exactly once, with zero, so a caller waiting on it is never left without
      // an answer.
      Tasks.global(plugin, () -> then.accept(0));
      return;
    }
    // Counts down once per player: after its task, when the task is retired, or when nothing was
    // scheduled.
    AtomicInteger left = new AtomicInteger(all.size());
    AtomicInteger counted = new AtomicInteger();
    Runnable one =
        () -> {
          // Only the decrement that reaches zero schedules then, so it runs once even when players
          // finish on different threads.
          if (left.decrementAndGet() == 0) Tasks.global(plugin, () -> then.accept(counted.get()));
        };
    for (Player player : all) {
      Tasks.Handle handle =
          Tasks.onLater(
              plugin,
              player,
              () -> {
                // Finally marks the player done even when work throws, so one failing player
                // cannot hold back then.
                try {
                  if (work.test(player)) counted.incrementAndGet();
                } finally {
                  one.run();
                }
              },
              one,
              1L);
      // Nothing was scheduled, so this player is done at once.
      if (handle == Tasks.Handle.NONE) one.run();
    }
  }

  /** Hands every loaded {@code type} entity to {@code found}, each on the region that owns it. */
  public static <T extends Entity> void loaded(
      Plugin plugin, Class<T> type, Consumer<T> found) {
    if (!Tasks.folia()) {
      for (World world : Bukkit.getWorlds()) {
        for (T entity : world.getEntitiesByClass(type)) found.accept(entity);
      }
      return;
    }
    loadedChunks(
        plugin,
        chunk -> {
          for (Entity entity : chunk.getEntities()) {
            if (type.isInstance(entity)) found.accept(type.cast(entity));
          }
        });
  }

  /**
   * Hands every loaded chunk to {@code found}, each on the region that owns it. On Folia a chunk
   * that has unloaded before its turn is skipped.
   */
  public static void loadedChunks(Plugin plugin, Consumer<Chunk> found) {
    for (World world : Bukkit.getWorlds()) {
      for (Chunk chunk : world.getLoadedChunks()) {
        if (!Tasks.folia()) {
          found.accept(chunk);
          continue;
        }
        // Coordinates are taken now because the chunk may unload before the task runs.
        int x = chunk.getX();
        int z = chunk.getZ();
        // Shifting by 4 turns chunk coordinates into block coordinates at the chunk's corner, so
        // the task lands on the owning region. For example, chunk 3 starts at block 48.
        Tasks.at(
            plugin,
            new Location(world, x << 4, 0.0, z << 4),
            () -> {
              if (world.isChunkLoaded(x, z)) found.accept(world.getChunkAt(x, z));
            });
      }
    }
  }

  /**
   * Coalesces scheduled work per item: while work for an item is pending, further requests for it
   * are dropped.
   */
  public static final class Fanout<T> {
    private final Plugin plugin;
    private final Set<T> pending = ConcurrentHashMap.newKeySet();

    public Fanout(Plugin plugin) {
      this.plugin = plugin;
    }

    /** Runs {@code work} on the region that owns {@code anchor}, dropping calls for {@code item} until it has. */
    public void on(T item, Entity anchor, Consumer<T> work) {
      if (anchor == null) return;
      // Already on the owning thread, work runs at once and pending is neither checked nor
      // changed.
      if (Tasks.owns(anchor)) {
        work.accept(item);
        return;
      }
      // Add returns false when the item is already pending, which is how a repeated request gets
      // dropped.
      if (!pending.add(item)) return;
      Tasks.Handle handle =
          Tasks.onLater(
              plugin,
              anchor,
              () -> {
                // Cleared before work runs, so a request made from inside work schedules again
                // instead of being dropped.
                pending.remove(item);
                work.accept(item);
              },
              () -> pending.remove(item),
              1L);
      // Nothing was scheduled and no callback will clear the item, so it is freed here. Otherwise
      // every later request for it would be dropped.
      if (handle == Tasks.Handle.NONE) pending.remove(item);
    }

    /** As {@link #on}, for work owned by a location rather than an entity. */
    public void at(T item, Location anchor, Consumer<T> work) {
      if (anchor == null || anchor.getWorld() == null) return;
      if (Tasks.owns(anchor)) {
        work.accept(item);
        return;
      }
      if (!pending.add(item)) return;
      Tasks.at(plugin, anchor, () -> {
        pending.remove(item);
        work.accept(item);
      });
    }

    /** Forgets every item still pending. */
    public void clear() {
      pending.clear();
    }
  }
}
