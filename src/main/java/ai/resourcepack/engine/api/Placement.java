package ai.resourcepack.engine.api;

import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;

/**
 * A model standing in the world: its hitbox, which players use and break, and the display that
 * draws it.
 *
 * @param model   the model
 * @param hitbox  the hitbox
 * @param display the display
 */
public record Placement(ContentId model, Interaction hitbox, ItemDisplay display) {
}
