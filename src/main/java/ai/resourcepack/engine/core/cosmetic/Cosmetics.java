package ai.resourcepack.engine.core.cosmetic;

import ai.resourcepack.engine.core.armor3d.Armor3dSet;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permissible;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/// What a player wears.
///
/// The cosmetic catalogue is replaced on reload; what each player wears
/// is kept in their persistent data as `slot=id` pairs and cached while
/// they are online. A worn id the catalogue no longer knows is skipped.
public final class Cosmetics implements Listener {

    /// Wear any cosmetic in the pack.
    public static final String ALL = "rpengine.cosmetic.all";

    /// The prefix of a per-cosmetic wear permission, followed by the
    /// id with its colon and slashes written as dots.
    public static final String WEAR_PREFIX = "rpengine.cosmetic.wear.";

    private final Plugin plugin;
    private final NamespacedKey key;

    /// Every known cosmetic under its id. Replaced on reload.
    private volatile Map<String, Cosmetic> known = Map.of();

    /// What each player wears, by slot, cached from their persistent data.
    private final Map<UUID, Map<String, String>> worn = new ConcurrentHashMap<>();

    /// @param plugin the plugin, for its persistent data key and its
    ///               scheduler
    public Cosmetics(Plugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "cosmetics");
    }

    /// Replace the catalogue. `null` empties it.
    public void replace(Map<String, Cosmetic> cosmetics) {
        // The map is kept as given, not copied, so the caller must not change it afterwards.
        this.known = cosmetics == null ? Map.of() : cosmetics;
    }

    /// Every known cosmetic, under its id. The caller must not mutate it.
    public Map<String, Cosmetic> all() {
        return known;
    }

    /// A cosmetic by its id, looked up in lower case, or `null` if there
    /// is none.
    public Cosmetic find(String id) {
        // Ids are lower-cased before lookup, so only lower-case catalogue keys can be found this
        // way.
        return id == null ? null : known.get(id.toLowerCase(Locale.ROOT));
    }

    /// Whether a player may put this cosmetic on: they hold [#ALL] or
    /// the cosmetic's own permission.
    public static boolean mayWear(Permissible who, Cosmetic cosmetic) {
        return who.hasPermission(ALL) || who.hasPermission(cosmetic.permission());
    }

    // <editor-fold desc="Wearing">

    /// What is worn on this player, by slot, as stored. Read from the
    /// player's data the first time it is asked for. The caller must
    /// not mutate it.
    public Map<String, String> worn(Player player) {
        // On a cache miss the player's data is read, for example when a player is asked about
        // before their join event is handled.
        return worn.computeIfAbsent(player.getUniqueId(), uuid -> read(player));
    }

    /// The sets of every worn cosmetic that still exists. An id the
    /// catalogue no longer knows is skipped.
    public List<Armor3dSet> setsOn(Player player) {
        Map<String, String> on = worn(player);
        if (on.isEmpty()) return List.of();
        List<Armor3dSet> sets = new ArrayList<>(on.size());
        // This holds one catalogue for the whole loop even if [#replace] runs meanwhile.
        Map<String, Cosmetic> catalogue = this.known;
        for (String id : on.values()) {
            Cosmetic cosmetic = catalogue.get(id);
            if (cosmetic != null) sets.add(cosmetic.set());
        }
        return sets;
    }

    /// Put a cosmetic on, replacing whatever its slot held, and store
    /// the wardrobe. Does not check permission.
    ///
    /// @return the id the slot held before, or `null` if it was empty
    public String wear(Player player, Cosmetic cosmetic) {
        // The cached maps are read-only, so changes are made on a copy and then adopted by
        // [#store].
        Map<String, String> next = new LinkedHashMap<>(worn(player));
        String was = next.put(cosmetic.slot(), cosmetic.id());
        store(player, next);
        return was;
    }

    /// Take off whatever is in `slotOrId` - a slot name or a worn
    /// cosmetic's id, matched ignoring case - and store the wardrobe.
    ///
    /// @return the id that was taken off, or `null` if nothing was
    public String remove(Player player, String slotOrId) {
        Map<String, String> next = new LinkedHashMap<>(worn(player));
        // Slots are stored lower-case, so a slot name matches ignoring case, as the id fallback
        // below does, and the first worn match in slot order wins.
        String gone = next.remove(slotOrId.toLowerCase(Locale.ROOT));
        if (gone == null) {
            for (Map.Entry<String, String> entry : next.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(slotOrId)) {
                    gone = entry.getValue();
                    next.remove(entry.getKey());
                    break;
                }
            }
        }
        // When nothing was taken off, neither the cache nor the player's data is touched.
        if (gone != null) store(player, next);
        return gone;
    }

    /// Take everything off. Returns what was worn; if that is nothing,
    /// nothing is stored.
    public List<String> clear(Player player) {
        List<String> gone = new ArrayList<>(worn(player).values());
        if (!gone.isEmpty()) store(player, Map.of());
        return gone;
    }

    /// Load a joining player's wardrobe into the cache.
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Joining always rereads the stored data, replacing any entry [#worn] cached earlier.
        worn.put(event.getPlayer().getUniqueId(), read(event.getPlayer()));
    }

    /// Drop a leaving player's cache; their data already holds the wardrobe.
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        worn.remove(event.getPlayer().getUniqueId());
    }
    // </editor-fold>

    /// Adopt a wardrobe in the cache, then write it to the player's
    /// persistent data on the thread that owns the player.
    private void store(Player player, Map<String, String> next) {
        // The cache takes the new wardrobe at once. The persistent write follows on the player's
        // thread, so reads see the change before it is stored.
        Map<String, String> fixed = Collections.unmodifiableMap(new LinkedHashMap<>(next));
        worn.put(player.getUniqueId(), fixed);
        // This is encoded now, so the task writes this wardrobe even if another change comes
        // before it runs.
        String text = encode(fixed);
        Tasks.now(plugin, player, () -> {
            // An empty wardrobe removes the key rather than storing an empty string.
            if (text.isEmpty()) player.getPersistentDataContainer().remove(key);
            else player.getPersistentDataContainer().set(key, PersistentDataType.STRING, text);
        });
    }

    /// @param player the player whose data is read
    /// @return what they wear, as stored. Unchecked against the
    ///         catalogue
    private Map<String, String> read(Player player) {
        String text = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return Collections.unmodifiableMap(decode(text));
    }

    /// Encode a wardrobe as `slot=id;slot=id`.
    static String encode(Map<String, String> worn) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : worn.entrySet()) {
            if (out.length() > 0) out.append(';');
            // For example, head on `rpengine:tophat` and back on `rpengine:cape` encode as
            // `head=rpengine:tophat;back=rpengine:cape`.
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }

    /// @param text what was read back from the player's data
    /// @return the wardrobe in it. A malformed pair is skipped
    static Map<String, String> decode(String text) {
        Map<String, String> worn = new LinkedHashMap<>();
        // A missing value and an empty one both decode to an empty wardrobe that can be changed.
        if (text == null || text.isEmpty()) return worn;
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            // The slot and the id must both be non-empty, so `=x`, `x=` and `x` are skipped. The
            // split is at the first `=`. When a slot repeats, the later pair wins.
            if (eq > 0 && eq < pair.length() - 1) worn.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return worn;
    }
}
