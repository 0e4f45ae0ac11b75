package ai.resourcepack.engine.api;

import java.util.Optional;

/**
 * A dialog of the {@code dialogs/} definitions, as the game reads it.
 *
 * @param id          the content id
 * @param name        what the dialog is called where it is listed, such as the Quick Actions key
 * @param permission  the permission a player needs to see it, when any
 * @param json        the game's dialog definition, as JSON; {@code {name}} placeholders are filled per player
 * @param quickAction how it sits on the game's Quick Actions key, when it does
 */
public record DialogInfo(ContentId id, String name, Optional<String> permission, String json,
                         Optional<QuickAction> quickAction) {

    /**
     * A dialog's place on the Quick Actions key.
     *
     * @param label    the key's name for it; {@code null} to use the dialog's name
     * @param launcher whether the key always opens a launcher for it rather than a copy drawn for each player
     */
    public record QuickAction(String label, boolean launcher) {
    }
}
