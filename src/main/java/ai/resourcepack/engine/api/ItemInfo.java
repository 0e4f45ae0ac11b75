package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Map;

/**
 * A custom item as the registry describes it ({@link Items#info}).
 *
 * @param id             the item
 * @param parts          each part slot, in order, with the part items it accepts
 * @param vanillaRecipes whether the item may stand in for its base material in vanilla recipes
 */
public record ItemInfo(ContentId id, Map<String, List<ContentId>> parts, boolean vanillaRecipes) {
}
