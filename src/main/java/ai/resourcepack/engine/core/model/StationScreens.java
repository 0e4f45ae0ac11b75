package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ModelInfo;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/**
 * Opens a crafting station's own screen for a player. The crafting and enchanting tables are
 * opened directly; the others are looked up by reflection, first as a Paper {@code open*} method
 * and then as a {@code MenuType}, so a server that has neither simply refuses.
 */
public final class StationScreens {

	/**
	 * Only static methods; no instances.
	 */
	private StationScreens() {
	}

	/** Whether this server can open that screen at all. */
	static boolean available(ModelInfo.Station station) {
		// The crafting and enchanting tables need no lookup and always count as available.
		if (!needsLookup(station)) return true;
		return paperMethod(station) != null || menuType(station) != null;
	}

	/** Opens it, with the title given where the screen takes one, and says whether that happened. */
	public static boolean open(Player player, ModelInfo.Station station, Location at, String title) {
		switch (station) {
			case CRAFTING_TABLE:
				// With force set to true, the screen opens even with no real table at that
				// location.
				return player.openWorkbench(at, true) != null;
			case ENCHANTING_TABLE:
				return player.openEnchanting(at, true) != null;
			default:
				try {
					Method paper = paperMethod(station);
					if (paper != null) {
						return paper.invoke(player, at, true) != null;
					}
					Object type = menuType(station);
					if (type == null) return false;
					// The only path that uses the title. The open* methods take none.
					Method create = Class.forName("org.bukkit.inventory.MenuType$Typed")
							.getMethod("create", HumanEntity.class, String.class);
					Object view = create.invoke(type, player, title);
					HumanEntity.class.getMethod("openInventory",
							InventoryView.class).invoke(player, view);
					return true;
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					return false;
				}
		}
	}

	private static boolean needsLookup(ModelInfo.Station station) {
		return station != ModelInfo.Station.CRAFTING_TABLE && station != ModelInfo.Station.ENCHANTING_TABLE;
	}

	/** The {@code open*(Location, boolean)} method for the station, or null if the server has none. */
	private static Method paperMethod(ModelInfo.Station station) {
		String name;
		switch (station) {
			case ANVIL: name = "openAnvil"; break;
			case STONECUTTER: name = "openStonecutter"; break;
			case SMITHING_TABLE: name = "openSmithingTable"; break;
			case GRINDSTONE: name = "openGrindstone"; break;
			case LOOM: name = "openLoom"; break;
			case CARTOGRAPHY_TABLE: name = "openCartographyTable"; break;
			default: return null;
		}
		try {
			// Missing on servers without these methods, which then fall back to MenuType.
			return HumanEntity.class.getMethod(name, Location.class, boolean.class);
		} catch (NoSuchMethodException | LinkageError e) {
			return null;
		}
	}

	/** The {@code MenuType} for the station, or null if the server has none. */
	private static Object menuType(ModelInfo.Station station) {
		String field;
		switch (station) {
			case ANVIL: field = "ANVIL"; break;
			case STONECUTTER: field = "STONECUTTER"; break;
			// Field names follow MenuType's own naming, which differs from the station name for
			// smithing.
			case SMITHING_TABLE: field = "SMITHING"; break;
			case GRINDSTONE: field = "GRINDSTONE"; break;
			case LOOM: field = "LOOM"; break;
			case CARTOGRAPHY_TABLE: field = "CARTOGRAPHY_TABLE"; break;
			default: return null;
		}
		try {
			return Class.forName("org.bukkit.inventory.MenuType").getField(field).get(null);
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
	}
}
