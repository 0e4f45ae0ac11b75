package ai.resourcepack.engine.core.textfx;

import ai.resourcepack.engine.api.TextEffectInfo;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Formats {@code :effect[text]:} tags in chat while enabled.
 *
 * <p>Each tag checks the sender's permission. A server with its own chat formatting can call
 * {@link TextEffectCatalogue#formatInstalled} instead. */
public final class ChatTextEffects implements Listener {

    /** Holders of this permission may use every Text Effect. */
    public static final String ALL = "rpengine.chat.effects.all";
    /** The prefix of a per-effect permission: {@code rpengine.chat.effects.<path>}. */
    public static final String PREFIX = "rpengine.chat.effects.";

    private final TextEffectCatalogue effects;
    private final BooleanSupplier enabled;

    public ChatTextEffects(TextEffectCatalogue effects, BooleanSupplier enabled) {
        this.effects = effects;
        this.enabled = enabled;
    }

    /** The permission required to send the given effect. */
    public static String permission(TextEffectInfo effect) {
        // The namespace is dropped and slashes become dots, so "fx/wave" in any namespace needs
        // rpengine.chat.effects.fx.wave, and the same path in two namespaces shares one
        // permission.
        return PREFIX + effect.id().path().replace('/', '.').toLowerCase(Locale.ROOT);
    }

    /** Whether the player may send this effect. {@code .all} allows everything. */
    public static boolean allowed(Player player, TextEffectInfo effect) {
        return player.hasPermission(ALL) || player.hasPermission(permission(effect));
    }

    /**
     * LOW runs before NORMAL and later handlers, so they see the formatted message; cancelled
     * messages are left as they are.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Returns early unless the feature is on and the message might hold a tag, so plain chat
        // is never run through format.
        if (!enabled.getAsBoolean() || !TextEffectTags.mightMatch(event.getMessage())) return;
        Player player = event.getPlayer();
        // Only the effects this sender has permission for are applied.
        event.setMessage(effects.format(event.getMessage(),
                effect -> allowed(player, effect)));
    }
}
