/*
 * Adapts the engine's wardrobe store to the public cosmetics interface, turning its string ids
 * into ContentId values and back. Methods that take a player return false, an empty Optional or an
 * empty collection when the player or the store is null, rather than calling the store. Every
 * lookup goes through the private find, which hands the id's string form to the store's
 * lower-casing lookup. Stored ids that ContentId.parse rejects are dropped from the returned lists
 * and maps.
 */
package ai.resourcepack.engine.core.cosmetic;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.CosmeticInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;

/// The [ai.resourcepack.engine.api.Cosmetics] a running engine hands
/// out, delegating to [Cosmetics], which may be absent.
public final class CosmeticsImpl implements ai.resourcepack.engine.api.Cosmetics {

    private final ai.resourcepack.engine.core.cosmetic.Cosmetics cosmetics;

    /// Whether cosmetics can be worn.
    private final boolean available;

    /// @param cosmetics what does it, or `null`
    /// @param available whether cosmetics can be worn
    public CosmeticsImpl(ai.resourcepack.engine.core.cosmetic.Cosmetics cosmetics, boolean available) {
        this.cosmetics = cosmetics;
        this.available = available;
    }

    @Override
    public boolean available() {
        // A null store makes cosmetics unavailable even when the flag passed in was true.
        return available && cosmetics != null;
    }

    @Override
    public List<ContentId> ids() {
        List<ContentId> ids = new ArrayList<>();
        if (cosmetics != null) {
            for (String id : cosmetics.all().keySet()) {
                ContentId.parse(id).ifPresent(ids::add);
            }
        }
        return ids;
    }

    @Override
    public Optional<CosmeticInfo> info(ContentId id) {
        Cosmetic cosmetic = find(id);
        return cosmetic == null ? Optional.empty() : Optional.of(new CosmeticInfo(id, cosmetic.name(), cosmetic.slot()));
    }

    @Override
    public boolean wear(Player player, ContentId id) {
        Cosmetic cosmetic = find(id);
        // available() also covers a null store, so the store call below cannot hit null.
        // Permission is not checked here; mayWear is the separate check.
        if (player == null || cosmetic == null || !available()) return false;
        cosmetics.wear(player, cosmetic);
        return true;
    }

    @Override
    public Optional<ContentId> remove(Player player, String slot) {
        if (player == null || slot == null || cosmetics == null) return Optional.empty();
        String gone = cosmetics.remove(player, slot);
        // If the removed id does not parse, the slot is still emptied and stored, but the caller
        // gets an empty Optional.
        return gone == null ? Optional.empty() : ContentId.parse(gone);
    }

    @Override
    public List<ContentId> clear(Player player) {
        List<ContentId> gone = new ArrayList<>();
        if (player == null || cosmetics == null) return gone;
        for (String id : cosmetics.clear(player)) {
            ContentId.parse(id).ifPresent(gone::add);
        }
        return gone;
    }

    @Override
    public Map<String, ContentId> wearing(Player player) {
        Map<String, ContentId> on = new LinkedHashMap<>();
        if (player != null && cosmetics != null) {
            cosmetics.worn(player).forEach((slot, id) -> ContentId.parse(id).ifPresent(c -> on.put(slot, c)));
        }
        return on;
    }

    @Override
    public boolean mayWear(Player player, ContentId id) {
        Cosmetic cosmetic = find(id);
        return player != null && cosmetic != null && ai.resourcepack.engine.core.cosmetic.Cosmetics.mayWear(player, cosmetic);
    }

    private Cosmetic find(ContentId id) {
        // The store lower-cases this string before looking it up.
        return id == null || cosmetics == null ? null : cosmetics.find(id.toString());
    }
}
