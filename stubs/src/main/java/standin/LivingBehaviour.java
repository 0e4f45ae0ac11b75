/* Stand-in for the server's living entities: health, damage and death with its event. */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class LivingBehaviour extends EntityBehaviour {
    protected double health = 20;
    protected Player killer;

    public LivingBehaviour(EntityType type, Location location, UUID uuid) { super(type, location, uuid); }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        this.health = health;
        if (health <= 0) die();
    }

    public void damage(double amount) { damage(amount, null); }

    public void damage(double amount, Entity source) {
        if (removed || health <= 0) return;
        if (source instanceof Player player) killer = player;
        setHealth(Math.max(0, health - amount));
    }

    /** Death: the entity leaves the world. */
    protected void die() { remove(); }

    public Player getKiller() { return killer; }

    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }

    public boolean isDead() { return removed || health <= 0; }
}
