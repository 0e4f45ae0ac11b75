package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.core.TextColours;
import ai.resourcepack.engine.core.hook.ProtectionCheck;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;
import ai.resourcepack.engine.libs.dialogruntime.ItemBytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Everything common to the things a piece can add that open to a screen and keep what is in
 * them: opening one, keeping its contents and state in persistent data so a restart loses
 * nothing, ticking it while it is in use or beside a hopper, and giving its contents back when
 * it is broken. What each one does is left to the subclass.
 *
 * <p>Not all of these are blocks. A piece on an item frame is found by an {@link Interaction}
 * over it rather than by the block, so each anchor knows where it is, where its data lives, and
 * whether it is still there and whose thread owns it, and everything else treats them alike.
 */
public abstract class PieceMachines<S, L extends PieceMachines.Live<S>> implements Listener {

	/**
	 * What a finder turns into, and what {@link PieceMachines#openBlock} takes. Public so
	 * another piece can use this without naming its anchor.
	 */
	public record BlockMachine<S>(S spec, ContentId piece, String title) {
	}

	/** Write the items at most this often while one is dirty, in ticks. */
	private static final int SAVE_EVERY = 100;

	/** How often a hopper touching one is served, in ticks. */
	private static final int HOPPER_EVERY = 8;

	protected final Plugin plugin;
	private final String name;

	/**
	 * What a piece stands on: a block, or the hitbox over an item frame. Everything here reads
	 * off this rather than from the thing it happened to be found by.
	 *
	 * @see BlockAnchor
	 * @see HitboxAnchor
	 */
	public interface Anchor {

		/** Nothing else in any world has this. */
		String id();

		/** Where it is ticked and where its screen is opened. */
		Location centre();

		/** The block it stands in. */
		Block block();

		/** Where what is in it is remembered, across a restart. */
		PersistentDataContainer data();

		NamespacedKey key(Plugin plugin, String name);

		/** Whether it is still there. */
		boolean present();

		/** Whether this thread may run it. */
		boolean owned();

		/** Runs the task every tick on the thread that owns it. */
		Tasks.Handle everyTick(Plugin plugin, Runnable tick);

		/** The hitbox it stands on, or {@code null} if it is not one. */
		default Interaction hitbox() {
			return null;
		}
	}

	/** A block: remembered in its chunk, ticked where it stands. */
	static final class BlockAnchor implements Anchor {

		private final Block block;

		BlockAnchor(Block block) {
			this.block = block;
		}

		@Override
		public String id() {
			// The world's id keeps equal coordinates in different worlds apart.
			return block.getWorld().getUID() + "/" + position();
		}

		private String position() {
			return block.getX() + "_" + block.getY() + "_" + block.getZ();
		}

		@Override
		public Location centre() {
			return block.getLocation().add(0.5, 0.5, 0.5);
		}

		@Override
		public Block block() {
			return block;
		}

		@Override
		public PersistentDataContainer data() {
			return block.getChunk().getPersistentDataContainer();
		}

		@Override
		public NamespacedKey key(Plugin plugin, String name) {
			// Every block in a chunk shares the chunk's container, so the key carries the
			// position. For example, name "oven" at 10, 64, -3 gives "oven/10_64_-3".
			return new NamespacedKey(plugin, name + "/" + position());
		}

		@Override
		public boolean present() {
			// An arithmetic shift floors, so it gives the chunk even for negative coordinates. For
			// example, x = -1 gives chunk -1 and x = 17 gives chunk 1.
			return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
		}

		@Override
		public boolean owned() {
			return Tasks.owns(centre());
		}

		@Override
		public Tasks.Handle everyTick(Plugin plugin, Runnable tick) {
			return Tasks.atTimer(plugin, centre(), tick, 1, 1);
		}
	}

	/**
	 * Something stood on as an item frame is: an {@link Interaction} over it, ticked on the
	 * hitbox's own thread and remembered on the hitbox itself.
	 */
	static final class HitboxAnchor implements Anchor {

		private final Interaction hitbox;

		HitboxAnchor(Interaction hitbox) {
			this.hitbox = hitbox;
		}

		/** The hitbox's own id. */
		@Override
		public String id() {
			return hitbox.getUniqueId().toString();
		}

		@Override
		public Location centre() {
			return hitbox.getLocation().add(0, 0.5, 0);
		}

		@Override
		public Block block() {
			return hitbox.getLocation().getBlock();
		}

		@Override
		public PersistentDataContainer data() {
			return hitbox.getPersistentDataContainer();
		}

		@Override
		public NamespacedKey key(Plugin plugin, String name) {
			// The hitbox has its own container, so the bare name cannot clash.
			return new NamespacedKey(plugin, name);
		}

		@Override
		public boolean present() {
			// Looked up again by id, because a removed hitbox leaves this reference behind. A
			// missing or invalid entity counts as gone.
			Entity found = Bukkit.getEntity(hitbox.getUniqueId());
			return found instanceof Interaction && found.isValid();
		}

		@Override
		public boolean owned() {
			return Tasks.owns(hitbox);
		}

		/** Runs on the hitbox's own thread. */
		@Override
		public Tasks.Handle everyTick(Plugin plugin, Runnable tick) {
			return Tasks.onTimer(plugin, hitbox, tick, 1, 1);
		}

		@Override
		public Interaction hitbox() {
			return hitbox;
		}
	}

	/** One of these on a block, ready to be opened or adopted. */
	record Found<S>(Anchor anchor, S spec, ContentId piece, String title) {
	}

	/** One that is open, or woken and being ticked. */
	public abstract static class Live<S> implements InventoryHolder {
		/** What it stands on. */
		final Anchor anchor;
		/** The piece it belongs to. */
		final ContentId piece;
		/** Where it stands, taken once when it is made. */
		final Location at;
		/** What it is, replaced whenever it is woken again. */
		S spec;
		Inventory inventory;
		Tasks.Handle ticker;
		boolean dirty;
		/** Dirty ticks since it last wrote its items down, reset when they are written. */
		int sinceSave;
		/** Ticks since a hopper was last served. */
		int sinceHopper;
		/** Done with, and no longer ticked. */
		boolean finished;
		Live(Anchor anchor, ContentId piece, S spec) {
			this.anchor = anchor;
			this.piece = piece;
			this.spec = spec;
			at = anchor.centre();
		}
		@Override
		public Inventory getInventory() {
			return inventory;
		}
	}

	/** Each one open or woken, by its anchor's id. */
	private final Map<String, L> live = new ConcurrentHashMap<>();

	/** How one of these is found on a block, tried in order. */
	private final List<Function<Block, Optional<Found<S>>>> finders = new ArrayList<>();

	/** The screen art to show in place of the title, for a spec that names a screen. */
	private Function<ContentId, Optional<String>> screens;

	PieceMachines(Plugin plugin, String name) {
		this.plugin = plugin;
		this.name = name;
	}

	void finder(Function<Block, Optional<Found<S>>> finder) {
		finders.add(finder);
	}

	/** Adds a way of finding one of these on a block. */
	public void blockFinder(Function<Block, Optional<BlockMachine<S>>> finder) {
		finder(block -> finder.apply(block).map(found ->
				new Found<>(new BlockAnchor(block), found.spec(), found.piece(), found.title())));
	}

	/** Opens the one on a block for a player, and says whether it opened. */
	public boolean openBlock(Player player, Block block, S spec, ContentId piece, String title) {
		return open(player, new BlockAnchor(block), spec, piece, title);
	}

	/** What was inside the one on a block that was broken, to be given back. */
	public List<ItemStack> removedBlock(Block block) {
		return removed(new BlockAnchor(block));
	}

	void screens(Function<ContentId, Optional<String>> screens) {
		this.screens = screens;
	}

	/** How many slots one has. */
	protected abstract int slotCount();

	/** What shows it. */
	protected abstract InventoryType screenType();

	/** A fresh one, before its contents and state are restored. */
	protected abstract L make(Anchor anchor, ContentId piece, S spec);

	/** Where it has got to, to be saved, or null if there is nothing to save. */
	protected abstract int[] state(L one);

	/** Brings saved state back into a fresh one. */
	protected abstract void restore(L one, int[] state);

	/** Does one tick of work, and says whether anything changed. */
	protected abstract boolean step(L one);

	/** Draws it for one of the people looking at it. */
	protected abstract void show(HumanEntity viewer, L one);

	/** Whether nothing in it is going on, so it can stop being ticked. */
	protected abstract boolean idle(L one);

	/** Whether saved state and contents still have work to do, so it is worth waking. */
	protected abstract boolean working(int[] state, ItemStack[] contents);

	/** Which screen this spec names, or null for none. */
	protected abstract ContentId screenOf(S spec);

	// Defaulted rather than left abstract, so a subclass overrides only the ones it needs.

	/** Something to do after each tick and after it is woken. */
	protected void afterStep(L one) {
	}

	/** Reads anything of its own back when it is woken. */
	protected void readExtra(L one, PersistentDataContainer data) {
	}

	/** Writes anything of its own when it is saved. */
	protected void writeExtra(L one, PersistentDataContainer data) {
	}

	/** Called when it is broken; {@code one} is null if it was not live. */
	protected void broken(Anchor anchor, L one) {
	}

	// Where a hopper can reach it, and what it may move in or out.

	protected abstract int[] slotsFacing(HopperSide side);

	protected abstract boolean canInsert(L one, int slot, ItemStack stack);

	protected abstract boolean canExtract(L one, int slot, ItemStack stack);

	private NamespacedKey slotsKey(Anchor anchor) {
		return anchor.key(plugin, name);
	}

	private NamespacedKey stateKey(Anchor anchor) {
		return anchor.key(plugin, name + "-state");
	}

	/** Whether any contents or state are saved for it, without reading them. */
	boolean holdsAnything(Anchor anchor) {
		PersistentDataContainer data = anchor.data();
		return data.has(slotsKey(anchor), PersistentDataType.BYTE_ARRAY)
				|| data.has(stateKey(anchor), PersistentDataType.INTEGER_ARRAY);
	}

	/** The live one on this anchor, or null if there is none. */
	protected L liveAt(Anchor anchor) {
		return live.get(anchor.id());
	}

	/** The state saved for it, or null if none was. */
	protected int[] keptState(Anchor anchor) {
		return anchor.data().get(stateKey(anchor), PersistentDataType.INTEGER_ARRAY);
	}

	// --- Opening it ---

	/** Opens one and shows it to the player. Returns whether it was. */
	boolean open(Player player, Anchor anchor, S spec, ContentId piece, String title) {
		L one = wake(anchor, spec, piece, title);
		if (one == null) {
			// What is in it could not be read, so it is not opened empty and then written over.
			player.sendMessage(ChatColor.RED + "What is in this could not be read, so it was not opened."
					+ " Nothing in it has been touched.");
			return false;
		}
		// A refused screen leaves it woken; it keeps ticking until tick finds it idle and
		// unwatched.
		if (player.openInventory(one.inventory) == null) {
			return false;
		}
		show(player, one);
		return true;
	}

	/**
	 * Wakes one without anyone opening it: because a hopper is beside it, or because its saved
	 * contents and state still have work to do.
	 */
	void adopt(Anchor anchor, S spec, ContentId piece, String title) {
		if (live.containsKey(anchor.id())) return;
		boolean hopper = PieceHoppers.beside(anchor.block());
		if (!hopper && !holdsAnything(anchor)) return;
		ItemStack[] slots = readSlots(anchor);
		// Unreadable contents are never woken, so nothing empty gets saved over them.
		if (slots == null) return;
		if (hopper || working(keptState(anchor), slots)) {
			wake(anchor, spec, piece, title);
		}
	}

	/** The live one on this anchor, made and started ticking if there is none; null if its contents could not be read. */
	private L wake(Anchor anchor, S spec, ContentId piece, String title) {
		L one = live.get(anchor.id());
		if (one != null) {
			// Only the spec is refreshed; the piece and the screen title stay as first made.
			one.spec = spec;
			return one;
		}
		ItemStack[] slots = readSlots(anchor);
		if (slots == null) {
			return null;
		}
		one = make(anchor, piece, spec);
		one.inventory = Bukkit.createInventory(one, screenType(), screenTitle(spec, title));
		one.inventory.setContents(slots);
		int[] state = keptState(anchor);
		if (state != null) {
			restore(one, state);
		}
		readExtra(one, anchor.data());
		// Put in the map before the ticker starts, so forget can always find and remove it.
		live.put(anchor.id(), one);
		L ticking = one;
		one.ticker = anchor.everyTick(plugin, () -> tick(ticking));
		afterStep(one);
		return one;
	}

	/** The screen art for the spec's screen if there is one, otherwise the coloured title. */
	private String screenTitle(S spec, String fallback) {
		ContentId screen = screenOf(spec);
		if (screen != null && screens != null) {
			Optional<String> art = screens.apply(screen);
			if (art.isPresent()) return art.get();
		}
		return TextColours.colour(fallback);
	}

	/**
	 * The saved contents, sized to {@link #slotCount()}: empty if nothing is saved, and null if
	 * what is saved could not be read.
	 */
	private ItemStack[] readSlots(Anchor anchor) {
		byte[] bytes = anchor.data().get(slotsKey(anchor), PersistentDataType.BYTE_ARRAY);
		// Extra saved items beyond slotCount are dropped, and missing ones stay null. For example,
		// five saved into three slots keeps the first three.
		ItemStack[] slots = new ItemStack[slotCount()];
		if (bytes == null) {
			return slots;
		}
		try {
			ItemStack[] read = ItemBytes.read(bytes);
			System.arraycopy(read, 0, slots, 0, Math.min(slots.length, read.length));
		} catch (IOException e) {
			plugin.getLogger().severe("Did not open " + anchor.id()
					+ ": its contents are " + e.getMessage());
			return null;
		}
		return slots;
	}

	// --- Ticking ---

	private void tick(L one) {
		// Forgotten before closing: closing fires onClose, which returns once finished is set.
		// Without that it would save over data that no longer stands.
		if (!one.anchor.present()) {
			forget(one);
			close(one);
			return;
		}
		if (step(one)) {
			one.dirty = true;
		}
		// Served on every eighth tick since it woke: ticks 8, 16, 24, and so on.
		if (++one.sinceHopper >= HOPPER_EVERY) {
			one.sinceHopper = 0;
			if (PieceHoppers.serve(one, this)) one.dirty = true;
		}
		for (HumanEntity viewer : one.inventory.getViewers()) {
			show(viewer, one);
		}
		afterStep(one);
		// Counts only while dirty, because the increment is skipped otherwise. A change is written
		// after at most 100 dirty ticks.
		if (one.dirty && ++one.sinceSave >= SAVE_EVERY) {
			save(one);
		}
		// Stops ticking when nobody is looking, nothing is going on and no hopper is beside it.
		if (one.inventory.getViewers().isEmpty() && idle(one) && !PieceHoppers.beside(one.anchor.block())) {
			save(one);
			forget(one);
		}
	}

	/** Writes the contents, state and anything extra into the anchor's data. */
	protected final void save(L one) {
		PersistentDataContainer data = one.anchor.data();
		ItemStack[] slots = one.inventory.getContents();
		// Empty contents remove the key rather than storing empty bytes, so holdsAnything then
		// depends on state alone.
		if (!ItemBytes.anything(slots)) {
			data.remove(slotsKey(one.anchor));
		} else {
			try {
				data.set(slotsKey(one.anchor), PersistentDataType.BYTE_ARRAY, ItemBytes.write(slots));
			} catch (IOException | RuntimeException e) {
				// The last saved contents are kept rather than writing nothing.
				plugin.getLogger().severe("Could not save " + one.anchor.id()
						+ ": " + e.getMessage() + ". The last saved contents are kept.");
			}
		}
		int[] state = state(one);
		if (state == null) data.remove(stateKey(one.anchor));
		else data.set(stateKey(one.anchor), PersistentDataType.INTEGER_ARRAY, state);
		writeExtra(one, data);
		one.dirty = false;
		one.sinceSave = 0;
	}

	private void forget(L one) {
		one.finished = true;
		// Removes only if this exact one is still mapped, so a newer live one under the same id is
		// kept.
		live.remove(one.anchor.id(), one);
		if (one.ticker != null) {
			one.ticker.cancel();
			one.ticker = null;
		}
	}

	private void close(L one) {
		// A copy, because closing a view takes it out of the list while it is read.
		for (HumanEntity viewer : new ArrayList<>(one.inventory.getViewers())) {
			viewer.closeInventory();
		}
	}

	// --- Putting it away, and closing the server ---

	@EventHandler(priority = EventPriority.MONITOR)
	public void onClose(InventoryCloseEvent event) {
		if (!(event.getInventory().getHolder() instanceof Live)) {
			return;
		}
		// The holder may be a Live from another PieceMachines listener. The containsValue check
		// below keeps this from saving one that is not in this map.
		L one = (L) event.getInventory().getHolder();
		// A view is also closed when what it shows is gone; saving then would write an empty
		// inventory over the contents.
		if (one.finished || !one.anchor.present() || !one.anchor.owned()) {
			return;
		}
		if (live.containsValue(one)) {
			save(one);
		}
	}

	/** Saves and stops a live one whose chunk is going away. */
	void unload(Anchor anchor) {
		L one = live.get(anchor.id());
		if (one != null) {
			save(one);
			forget(one);
			close(one);
		}
	}

	/** Takes everything out of one that was broken and clears what was saved for it, returning the items. */
	List<ItemStack> removed(Anchor anchor) {
		L one = live.get(anchor.id());
		ItemStack[] slots;
		if (one != null) {
			// The ticker is cancelled before the inventory is emptied.
			forget(one);
			// Each stack is cloned, so what is returned stays the same whether or not getContents
			// gave back the inventory's own stacks.
			slots = one.inventory.getContents().clone();
			for (int i = 0; i < slots.length; i++) {
				slots[i] = slots[i] == null ? null : slots[i].clone();
			}
			one.inventory.clear();
			close(one);
		} else {
			slots = readSlots(anchor);
			if (slots == null) {
				plugin.getLogger().severe("Something was broken whose contents could not be read: "
						+ anchor.id());
				// The saved keys are still removed below, so nothing comes back from unreadable
				// contents.
				slots = new ItemStack[0];
			}
		}
		// Runs while the saved keys still exist, so a subclass can still read them.
		broken(anchor, one);
		PersistentDataContainer data = anchor.data();
		data.remove(slotsKey(anchor));
		data.remove(stateKey(anchor));
		List<ItemStack> out = new ArrayList<>();
		for (ItemStack slot : slots) {
			if (present(slot)) out.add(slot);
		}
		return out;
	}

	/** Saves and closes every live one. */
	public void closeAll() {
		// A copy, because forgetting one takes it out of the map while it is read.
		for (L one : new ArrayList<>(live.values())) {
			// A vanished anchor is not written to; it is only stopped.
			if (one.anchor.present()) save(one);
			forget(one);
			close(one);
		}
	}

	// --- Hoppers placed beside one ---

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPlace(BlockPlaceEvent event) {
		if (ProtectionCheck.isProbe(event)) return;
		if (!PieceHoppers.isHopper(event.getBlockPlaced())) return;
		for (Block next : PieceHoppers.neighbours(event.getBlockPlaced())) {
			find(next).ifPresent(found ->
					adopt(found.anchor(), found.spec(), found.piece(), found.title()));
		}
	}

	private Optional<Found<S>> find(Block block) {
		for (Function<Block, Optional<Found<S>>> finder : finders) {
			Optional<Found<S>> found = finder.apply(block);
			if (found.isPresent()) return found;
		}
		return Optional.empty();
	}

	// --- Chunks loading and unloading ---

	@EventHandler
	public void onChunkLoad(ChunkLoadEvent event) {
		adoptBlocks(event.getChunk());
	}

	/** Saves and stops the block anchors in a chunk that is unloading; other anchors are left alone. */
	@EventHandler
	public void onChunkUnload(ChunkUnloadEvent event) {
		for (L one : new ArrayList<>(live.values())) {
			// Hitboxes are entities and are not stopped with the chunk here.
			if (!(one.anchor instanceof BlockAnchor)) continue;
			Block block = one.anchor.block();
			if (block.getWorld().equals(event.getWorld())
					&& block.getX() >> 4 == event.getChunk().getX()
					&& block.getZ() >> 4 == event.getChunk().getZ()) {
				unload(one.anchor);
			}
		}
	}

	/** Adopts the block anchors in every loaded chunk; not done on Folia. */
	public void adoptLoadedBlocks() {
		if (Tasks.folia()) return;
		for (World world : Bukkit.getWorlds()) {
			for (Chunk chunk : world.getLoadedChunks()) adoptBlocks(chunk);
		}
	}

	private void adoptBlocks(Chunk chunk) {
		// Both keys, since either the contents or the state may be saved without the other.
		String prefix = name + "/";
		String stateName = name + "-state/";
		for (NamespacedKey key : new ArrayList<>(chunk.getPersistentDataContainer().getKeys())) {
			// NamespacedKey(plugin, ...) uses the lower-cased plugin name as namespace, so only
			// keys made here match.
			if (!key.getNamespace().equals(plugin.getName().toLowerCase(Locale.ROOT))) continue;
			String path = key.getKey();
			String position = path.startsWith(prefix) ? path.substring(prefix.length())
					: path.startsWith(stateName) ? path.substring(stateName.length()) : null;
			if (position == null) continue;
			// Negative coordinates use "-", not "_". For example, "10_64_-3" splits into exactly
			// three parts.
			String[] parts = position.split("_");
			if (parts.length != 3) continue;
			try {
				Block block = chunk.getWorld().getBlockAt(Integer.parseInt(parts[0]),
						Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				find(block).ifPresent(found ->
						adopt(found.anchor(), found.spec(), found.piece(), found.title()));
			} catch (NumberFormatException ignored) {
				// Some other stored key that merely shares the prefix.
			}
		}
	}

	static boolean present(ItemStack stack) {
		return stack != null && !stack.getType().isAir() && stack.getAmount() > 0;
	}

	/** Where a hopper touching a piece stands. */
	enum HopperSide { ABOVE, SIDE, BELOW }
}
