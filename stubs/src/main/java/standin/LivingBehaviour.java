/* Stand-in for the server's living entities: attributes, health, damage with its events, death with its event and drops. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public class LivingBehaviour extends EntityBehaviour {
    protected double health = 20;
    protected Player killer;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public LivingBehaviour(EntityType type, Location location, UUID uuid) { super(type, location, uuid); }

    public double getHealth() { return health; }

    /**
     * Negative or over-maximum values are taken here; the server throws for them.
     */
    public void setHealth(double health) {
        this.health = health;
        if (health <= 0) die();
    }

    public void damage(double amount) { damage(amount, null); }

    /** Damage goes through its event first: listeners may change it or cancel it. */
    public void damage(double amount, Entity source) {
        if (removed || health <= 0) return;
        EntityDamageEvent event = source == null
            ? new EntityDamageEvent(entity(), EntityDamageEvent.DamageCause.CUSTOM, amount)
            : new EntityDamageByEntityEvent(source, entity(), EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        thing.value("LastDamageCause", event);
        if (source instanceof Player player) killer = player;
        setHealth(Math.max(0, health - event.getFinalDamage()));
    }

    /** Death: its event is fired, the entity leaves the world and its drops fall where it died. */
    protected void die() {
        // Drops start empty and experience at 0 here; the server fills in the entity's loot.
        EntityDeathEvent event = new EntityDeathEvent((LivingEntity) entity(), new ArrayList<>(), 0);
        getServer().getPluginManager().callEvent(event);
        remove();
        for (ItemStack drop : event.getDrops()) {
            WorldBehaviour.of(location.getWorld()).spawn(location, Item.class, item -> item.setItemStack(drop));
        }
    }

    /** Each attribute at its vanilla base (20 health, 0.23 speed, else 0) until set. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, key -> {
            String name = key.getKey().getKey();
            double[] base = {name.equals("max_health") ? 20 : name.equals("movement_speed") ? 0.23 : 0};
            return new AttributeInstance() {
                public double getBaseValue() { return base[0]; }

                public void setBaseValue(double value) { base[0] = value; }

                // Base value only: modifiers are ignored here, unlike the server.
                public double getValue() { return base[0]; }
            };
        });
    }

    public Player getKiller() { return killer; }

    /**
     * 1.62 is used for every entity here; the server uses each entity's own eye height.
     */
    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }

    public boolean isDead() { return removed || health <= 0; }
}
