package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EntityDrop;
import ai.resourcepack.engine.api.EntityInfo;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.event.MobSpawnEvent;
import ai.resourcepack.engine.api.event.MobStateChangeEvent;
import ai.resourcepack.engine.api.event.ModelPlaceEvent;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.model.BoundModels;
import ai.resourcepack.engine.core.model.RigTags;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.core.version.Vanilla;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Custom mobs: a real vanilla mob of a chosen type wearing a bound model
 * rig, its animation states resolved by a {@link MobBrain}.
 *
 * <p>Three behaviours ride on the wrapper:
 * <ul>
 *   <li><b>death</b> — the death clip plays on the released parts, which
 *       are discarded when it ends;</li>
 *   <li><b>naturals</b> — spawn chances replace natural vanilla spawns
 *       with custom mobs;</li>
 *   <li><b>eggs</b> — a tagged spawn egg places the mob on the clicked
 *       block.</li>
 * </ul>
 */
public final class CustomEntities implements Listener, Mobs {

    /** Presence-loop period in ticks. */
    static final int PERIOD = 2;
    /** Upper bound, in ticks, on a death clip's hold. */
    static final int DEATH_CAP = 100;
    /** Below this speed (blocks/tick, measured over {@link #PERIOD}) a mob is idle. */
    static final double MOVING = 0.015;
    /** Above this speed it is running. */
    static final double RUNNING = 0.18;
    /** Ticks a wearer turns red for (a hurt blink, not a bleed). */
    static final int FLASH_TICKS = 6;
    /** The hurt tint: a light red. */
    static final int FLASH_RGB = 0xFF6464;
    /** Viewer-list refresh period for boss bars, in game ticks. */
    static final int BAR_VIEWERS_EVERY = 10;

    /** Vanilla mob types that draw the bow natively — ranged AI rides them. */
    static final Set<String> BOW_TYPES = Set.of("SKELETON", "STRAY", "BOGGED");

    private final Plugin plugin;
    private final Items items;
    private BoundModels bound;
    private final RigTags tags;
    private final Sounds sounds;
    private final NamespacedKey idKey;
    private final NamespacedKey eggKey;
    /**
     * Replaced whole by replace; each lookup reads one snapshot.
     */
    private volatile Map<ContentId, EntityInfo> entities = Map.of();

    /** Per-mob options, swapped whole on load. */
    private volatile Map<ContentId, MobOptions> options = Map.of();

    /** Named loot tables that mob loot can refer to. */
    private volatile Map<ContentId, MobLoot.Table> tables = Map.of();

    /** The persisted level beside the mob's id. */
    private final NamespacedKey levelKey;

    /** The persisted per-mob animation remaps beside the mob's id. */
    private final NamespacedKey statesKey;

    /**
     * Written by the global timer and by region threads. Removal while tick iterates the values is
     * allowed.
     */
    private final Map<UUID, Living> living = new ConcurrentHashMap<>();
    /**
     * Parts finishing a death clip, keyed by the dead mob's UUID.
     */
    private final Map<UUID, List<ItemDisplay>> dying = new ConcurrentHashMap<>();
    /** Per-region ticking of custom mobs (Folia-correct presence loop). */
    private Regions.Fanout<Living> looking;

    private Tasks.Handle task;
    /**
     * Null when the modern item surface is absent. Bow shooters and hidden equipment need it.
     */
    private MobItems modern;

    /** Marks custom shots with the damage they deal. */
    private final NamespacedKey shotKey;

    /**
     * Rebuilt by replace from mobs whose spawning chance is above 0.
     */
    private volatile List<EntityInfo> natural = List.of();

    /** The persisted name-tag marker: the session writing the mob's tag. */
    private final NamespacedKey nameTagKey;

    /** This boot's nonce: name tags left by another boot are orphans. */
    private final String session = UUID.randomUUID().toString();

    /** Measures a model's top, for the name-tag height. */
    private volatile ToDoubleFunction<EntityInfo> modelTops = info -> 0.0;

    /** Host hooks for spawning, looking and loot conditions. */
    private volatile MobHooks hooks = MobHooks.NONE;

    /** Per-mob runtime state of a tracked mob. */
    private static final class Living {

        final LivingEntity entity;
        final ContentId id;
        /** State resolution: the presence loop feeds it, one-shots trigger it. */
        final MobBrain brain = new MobBrain();
        /** Last sampled horizontal position, to measure speed over {@code PERIOD}. */
        double lastX;
        double lastZ;
        /**
         * False until the first sample, so the first speed reads 0.
         */
        boolean seen;
        MobState shown;
        /**
         * False until show has run once. Clearing it makes the next show fire a change event.
         */
        boolean showing;
        /**
         * 0 means no ambient sound is scheduled yet.
         */
        long nextAmbient;
        long nextStep;
        /**
         * 0 when no named clip is held.
         */
        long heldUntil;
        long flashUntil;
        long nextShot;
        BossBar bar;
        long nextBarViewers;
        /** The mob's own name tag. */
        final MobNameTag tag;
        /**
         * Null or empty when no remaps are set.
         */
        EnumMap<MobState, String> remapped;

        Living(LivingEntity entity, ContentId id, MobNameTag tag) {
            this.entity = entity;
            this.id = id;
            this.tag = tag;
        }
    }

    public CustomEntities(Plugin plugin, Items items,
                          RigTags tags, Sounds sounds) {
        this.plugin = plugin;
        this.items = items;
        this.tags = tags;
        this.sounds = sounds;
        this.idKey = new NamespacedKey(plugin, "entity");
        this.eggKey = new NamespacedKey(plugin, "entity-egg");
        this.shotKey = new NamespacedKey(plugin, "entity-shot");
        this.nameTagKey = new NamespacedKey(plugin, "entity-name-tag");
        this.levelKey = new NamespacedKey(plugin, "entity-level");
        this.statesKey = new NamespacedKey(plugin, "entity-states");
    }

    /** Installs the per-mob options and the loot tables. */
    public void options(Map<ContentId, MobOptions> loaded, Map<ContentId, MobLoot.Table> dropTables) {
        // Both maps are copied, so later changes to the caller's maps do not reach the running
        // mobs. A null map means none.
        options = loaded == null ? Map.of() : Map.copyOf(loaded);
        tables = dropTables == null ? Map.of() : Map.copyOf(dropTables);
    }

    /** The options of a mob; {@link MobOptions#NONE} when unconfigured. */
    public MobOptions optionsOf(ContentId id) {
        MobOptions found = id == null ? null : options.get(id);
        return found == null ? MobOptions.NONE : found;
    }

    /** The level a mob's persistent data carries (1 when unlevelled). */
    @Override
    public int level(Entity entity) {
        Integer level = entity == null ? null
                : entity.getPersistentDataContainer()
                .get(levelKey, PersistentDataType.INTEGER);
        return level == null ? 1 : level;
    }

    /** Installs the host hooks. */
    public void hooks(MobHooks hooks) {
        this.hooks = hooks == null ? MobHooks.NONE : hooks;
    }

    /** The host's model-top measure for the name-tag height. */
    public void modelTops(ToDoubleFunction<EntityInfo> tops) {
        modelTops = tops == null ? info -> 0.0 : tops;
    }

    /** A fresh tracking record carrying its own private name tag. */
    private Living living(LivingEntity body, ContentId id) {
        return new Living(body, id, new MobNameTag(plugin, nameTagKey, session));
    }

    /** Enables modern dressing when the host offers the modern item surface. */
    public void modernItems(boolean available) { this.modern = available ? new MobItems() : null; }

    /** Injects the bound-model renderer. */
    public void bound(BoundModels bound)         { this.bound    = bound; }

    /** Integration point: swap in what the loaders produced. */
    public void replace(Map<ContentId, EntityInfo> loaded) {
        this.entities = loaded == null ? Map.of() : Map.copyOf(loaded);
        List<EntityInfo> spawning = new ArrayList<>();
        for (EntityInfo info : entities.values()) {
            // Mobs with no spawning rule, or a chance of 0, never enter the natural list.
            if (info.spawning().isPresent() && info.spawning().get().chance() > 0) {
                spawning.add(info);
            }
        }
        this.natural = List.copyOf(spawning);
    }

    /** Integration point: start the presence loop and adopt loaded mobs. */
    public void start() {
        this.looking = new Regions.Fanout<>(plugin);
        task = Tasks.globalTimer(plugin, this::tick, PERIOD, PERIOD);
        // Already-loaded mobs predate every listener: adopt them now.
        Regions.loaded(plugin, LivingEntity.class, this::adopt);
        // Name tags left behind by an earlier boot are removed.
        Regions.loaded(plugin, TextDisplay.class, this::reapNameTag);
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
        if (looking != null) { looking.clear(); }
        // Parts still finishing a death clip belong to no mob: discard them.
        if (!Regions.folia()) for (List<ItemDisplay> parts : dying.values()) bound.discard(parts);
        dying.clear();
        // Name tags are plain entities: the world survives the plugin
        // and keeps a stranded tag hovering. Live ones go with it.
        for (Living mob : living.values()) {
            hideBar(mob);
            if (!Regions.folia()) mob.tag.remove();
        }
        living.clear();
    }

    @Override
    public java.util.Collection<ContentId> ids() {
        List<ContentId> sorted = new java.util.ArrayList<>(entities.keySet());
        sorted.sort(ContentId::compareTo);
        // A sorted, unmodifiable copy.
        return List.copyOf(sorted);
    }

    @Override
    public Optional<EntityInfo> info(ContentId id) {
        return id == null ? Optional.empty() : Optional.ofNullable(entities.get(id));
    }

    @Override
    public Optional<ContentId> idOf(Entity entity) {
        if (entity == null) return Optional.empty();
        String raw = entity.getPersistentDataContainer()
                .get(idKey, PersistentDataType.STRING);
        return ContentId.parse(raw);
    }

    // ---- Spawning -----------------------------------------------------------

    @Override
    public Optional<Entity> spawn(Location where, ContentId id) {
        return spawn(where, id, false, 0);
    }

    @Override
    public Optional<Entity> spawn(Location where, ContentId id, int level) {
        return spawn(where, id, false, level);
    }

    public void spawnAt(Location where, ContentId id, int level, int count,
                        java.util.function.IntConsumer done) {
        Tasks.nowAt(plugin, where, () -> {
            int made = 0;
            ThreadLocalRandom random = ThreadLocalRandom.current();
            for (int i = 0; i < count; i++) {
                Location at = where.clone();
                if (i > 0) {
                    at.add(random.nextDouble(-1.5, 1.5), 0, random.nextDouble(-1.5, 1.5));
                }
                if (spawn(at, id, false, level).isPresent()) made++;
            }
            done.accept(made);
        });
    }

    private Optional<Entity> spawn(Location where, ContentId id,
                                   boolean natural, int asked) {
        Optional<EntityInfo> found = info(id);
        if (where == null || where.getWorld() == null || found.isEmpty()) return Optional.empty();
        EntityInfo info = found.get();
        EntityType type;
        try {
            type = EntityType.valueOf(info.type());
        } catch (IllegalArgumentException gone) {
            return Optional.empty();     // not this build's entity
        }
        Class<? extends Entity> kind = type.getEntityClass();
        if (kind == null) return Optional.empty();
        MobOptions extra = optionsOf(id);
        // An asked level is capped at 1000. Otherwise the level is levelMin plus a uniform roll up
        // to levelMax, so min 2 and max 5 give 2 to 5. Equal or inverted bounds yield levelMin
        // alone.
        int rolled = asked > 0 ? Math.min(1000, asked) : extra.levelMin()
                + (extra.levelMax() > extra.levelMin() ? ThreadLocalRandom.current()
                .nextInt(extra.levelMax() - extra.levelMin() + 1) : 0);
        // Listeners may cancel the whole spawn or set their own level
        // before the mob exists.
        MobSpawnEvent spawning = new MobSpawnEvent(id, info, where, Math.max(1, rolled), natural);
        plugin.getServer().getPluginManager().callEvent(spawning);
        if (spawning.isCancelled()) return Optional.empty();
        int level = spawning.level();
        // Tagging, attributes and the despawn policy go through the callback given to
        // Spawning.spawn. The steps after it work on the entity that call returns, and only living
        // entities are tracked.
        Entity mob = Spawning.spawn(where.getWorld(), where, kind, spawned -> configure(spawned, id, info, natural, extra, level));
        if (mob instanceof LivingEntity body) {
            // This must run before dress and mount. It removes every passenger and the vehicle, so
            // anything seated by dress or mount would be lost if the order were swapped.
            unjockey(body);
            applyHeight(body, info);
            // configure only raised the max-health base, and current health keeps its vanilla
            // value until it is set here. For example, a zombie raised to 100 max health would
            // otherwise spawn at 20.
            if (info.health() > 0 || extra.perLevel("health") != 0) body.setHealth(maxHealth(body));
            arm(body, info);
            equip(body, info, extra);
            dress(body, info);
            mount(body, id, extra);
            Living tracked = living(body, id);
            living.put(mob.getUniqueId(), tracked);
            // The spawn-in clip plays once, then the idle layer takes over.
            oneShot(tracked, MobState.SPAWN);
            hooks.spawned(body, id);
        }
        return Optional.of(mob);
    }

    /** Tags the entity and applies its name, despawn policy and attributes. */
    private void configure(Entity mob, ContentId id, EntityInfo info, boolean natural, MobOptions extra, int level) {
        mob.getPersistentDataContainer()
                .set(idKey, PersistentDataType.STRING, id.toString());
        if (level > 1) mob.getPersistentDataContainer().set(levelKey, PersistentDataType.INTEGER, level);
        for (String tag : info.tags()) mob.addScoreboardTag(tag);
        // The display name, with installed text effects and colour codes.
        info.name().ifPresent(name -> mob.setCustomName(ChatColor.translateAlternateColorCodes('&',
                ai.resourcepack.engine.core.textfx.TextEffectCatalogue.formatInstalled(name))));
        mob.setCustomNameVisible(info.name().isPresent() && info.nameVisible());
        mob.setSilent(info.silent());
        // Despawn policy: natural mobs despawn far away; chunk mobs vanish on
        // unload; everything else stays.
        String despawn = extra.despawn().orElse(natural ? "natural" : "never");
        mob.setPersistent(!despawn.equals("chunk"));
        if (mob instanceof Mob vanilla) vanilla.setRemoveWhenFarAway(despawn.equals("natural"));
        if (!(mob instanceof LivingEntity body)) return;
        body.setCanPickupItems(false);
        if (!info.ai()) body.setAI(false);
        EntityEquipment equipment = body.getEquipment();
        if (equipment != null) equipment.clear();
        // The manifest base (or the vanilla base when only a per-level bonus
        // is set), scaled by the rolled level.
        double health = extra.scaled("health", info.health() > 0 ? info.health()
                : extra.perLevel("health") != 0 ? baseOf(body, Vanilla.maxHealth()) : 0, level);
        if (health > 0) setBase(body, Vanilla.maxHealth(), Math.min(1024, health));
        double damage = extra.scaled("damage", info.damage() > 0 ? info.damage()
                : extra.perLevel("damage") != 0 ? baseOf(body, Vanilla.attribute("attack_damage")) : 0, level);
        if (damage > 0) setBase(body, Vanilla.attribute("attack_damage"), damage);
        // A chosen speed multiplies the vanilla base speed.
        double speedFactor = info.speed() + Math.max(0, level - 1) * extra.perLevel("speed");
        if (speedFactor != 1.0 && speedFactor > 0) {
            Attribute speed = Vanilla.attribute("movement_speed").orElse(null);
            AttributeInstance instance = speed == null ? null : body.getAttribute(speed);
            if (instance != null) instance.setBaseValue(instance.getBaseValue() * speedFactor);
        }
        // -1 marks armor as unset. Armor is scaled from max(0, armor) whenever an armor value or
        // per-level armor is configured, then capped at 30. A negative toughness is likewise left
        // alone.
        double armor = extra.armor() >= 0 || extra.perLevel("armor") != 0
                ? extra.scaled("armor", Math.max(0, extra.armor()), level) : -1,
               toughness = extra.armorToughness();
        if (armor >= 0) setBase(body, Vanilla.attribute("armor"), Math.min(30, armor));
        if (toughness >= 0) setBase(body, Vanilla.attribute("armor_toughness"), toughness);
        if (extra.collidable != null) body.setCollidable(extra.collidable);
        if (extra.gravity != null) body.setGravity(extra.gravity);
        if (info.knockbackResistance() > 0) {
            setBase(body, Vanilla.attribute("knockback_resistance"), info.knockbackResistance());
        }
        if (info.followRange() > 0) {
            setBase(body, Vanilla.attribute("follow_range"), info.followRange());
        }
    }

    /** Gives a bow shooter its hidden bow, which never drops. */
    private void arm(LivingEntity body, EntityInfo info) {
        // bowShooter requires modern, so hiddenBow is reached only when modern is set.
        if (!bowShooter(info)) return;
        EntityEquipment equipment = body.getEquipment();
        if (equipment == null) return;
        equipment.setItemInMainHand(modern.hiddenBow());
        equipment.setItemInMainHandDropChance(0.0f);
    }

    /**
     * Configured equipment: never dropped by vanilla and, on modelled mobs,
     * hidden through the modern item surface. Modelled mobs without that
     * surface wear nothing.
     */
    private void equip(LivingEntity body, EntityInfo info, MobOptions extra) {
        EntityEquipment equipment = body.getEquipment();
        if (equipment == null || extra.equipment().isEmpty()) return;
        boolean modelled = info.model().isPresent() || info.carrier().isPresent();
        // A modelled mob without the modern surface wears nothing at all.
        if (modelled && modern == null) return;
        for (Map.Entry<String, MobOptions.Equip> worn : extra.equipment().entrySet()) {
            // A bow shooter's main hand holds its bow.
            if (worn.getKey().equals("hand") && bowShooter(info)) continue;
            ItemStack stack = dropStack(worn.getValue().item, 1);
            if (stack == null) {
                plugin.getLogger().warning("equipment: " + worn.getValue().item + " is no item.");
                continue;
            }
            if (modelled) stack = modern.hidden(stack);
            switch (worn.getKey()) {
                case "head" -> { equipment.setHelmet(stack); equipment.setHelmetDropChance(0); }
                case "chest" -> { equipment.setChestplate(stack); equipment.setChestplateDropChance(0); }
                case "legs" -> { equipment.setLeggings(stack); equipment.setLeggingsDropChance(0); }
                case "feet" -> { equipment.setBoots(stack); equipment.setBootsDropChance(0); }
                case "offhand" -> { equipment.setItemInOffHand(stack); equipment.setItemInOffHandDropChance(0); }
                default -> { equipment.setItemInMainHand(stack); equipment.setItemInMainHandDropChance(0); }
            }
        }
    }

    /** Spawns the configured mount and seats the mob on it. */
    private void mount(LivingEntity body, ContentId id, MobOptions extra) {
        if (extra.mount().isEmpty()) return;
        String written = extra.mount().get().toLowerCase(Locale.ROOT);
        // "minecraft:" names are vanilla; other names try a custom mob first
        // (bare ones in this mob's namespace), then a vanilla type.
        Entity mount = null;
        // "minecraft:horse" is vanilla and "pack:rider" is custom. A bare "horse" tries this mob's
        // namespace first, then the vanilla type HORSE.
        Optional<ContentId> custom = written.startsWith("minecraft:")
                ? Optional.empty()
                : written.indexOf(':') > 0 ? ContentId.parse(written)
                        : ContentId.of(id.namespace(), written);
        if (custom.isPresent() && entities.containsKey(custom.get())
                && !custom.get().equals(id)) {
            mount = spawn(body.getLocation(), custom.get(), false, 0).orElse(null);
        } else {
            try {
                EntityType type = EntityType.valueOf(written.toUpperCase(
                        Locale.ROOT).replace("MINECRAFT:", ""));
                if (type.isSpawnable()) {
                    mount = body.getWorld().spawnEntity(body.getLocation(), type);
                    mount.setPersistent(true);
                }
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("mount: " + written + " (" + id
                        + ") is no custom mob and no vanilla mob.");
            }
        }
        if (mount != null) mount.addPassenger(body);
    }

    // ---- Ranged shooters ----------------------------------------------------

    /** A vanilla bow shooter with ranged AI, drawing the hidden bow {@link #arm} gives it. */
    private boolean bowShooter(EntityInfo info) {
        return modern != null && info.ranged().isPresent() && info.ai() && BOW_TYPES.contains(info.type());
    }

    /** Clears what natural spawning added: baby variants, jockeys. */
    private static void unjockey(LivingEntity body) {
        if (body instanceof Ageable grown) grown.setAdult();
        // The passenger list is copied because removing passengers changes it.
        for (org.bukkit.entity.Entity rider : List.copyOf(body.getPassengers())) {
            body.removePassenger(rider);
            rider.remove();
        }
        org.bukkit.entity.Entity mount = body.getVehicle();
        if (mount != null) {
            body.leaveVehicle();
            mount.remove();
        }
    }

    /** Scales the hitbox so its height matches the manifest {@code height}. */
    private static void applyHeight(LivingEntity body, EntityInfo info) {
        if (info.height() <= 0 || body.getHeight() <= 0) return;
        // A 3.0 manifest height on a 1.95 hitbox gives a scale of about 1.54.
        double scale = Math.max(0.0625, Math.min(16, info.height() / body.getHeight()));   // the attribute's own range
        setBase(body, Vanilla.attribute("scale"), scale);
    }

    /** A base-attribute value, zero when the entity lacks it. */
    private static double baseOf(LivingEntity body, Optional<Attribute> attribute) {
        Attribute found = attribute.orElse(null);
        AttributeInstance instance = found == null ? null : body.getAttribute(found);
        return instance == null ? 0 : instance.getBaseValue();
    }

    /** Writes a base-attribute value, silently skipping absent attributes. */
    private static void setBase(LivingEntity body, Optional<Attribute> attribute, double value) {
        Attribute found = attribute.orElse(null);
        AttributeInstance instance = found == null ? null : body.getAttribute(found);
        if (instance != null) instance.setBaseValue(value);
    }

    /** The max-health attribute's current value, 20 when absent. */
    private static double maxHealth(LivingEntity body) {
        Attribute max = Vanilla.maxHealth().orElse(null);
        AttributeInstance instance = max == null ? null : body.getAttribute(max);
        return instance == null ? 20 : instance.getValue();
    }

    /** Dresses a mob in its carrier rig or its item model. */
    private void dress(LivingEntity body, EntityInfo info) {
        if (info.carrier().isPresent()) {
            String rigId = info.carrier().get();
            ItemStack whole = carrierStack(rigId);
            Function<String, ItemStack> partItem = this::carrierStack;
            if (whole == null) return;
            bound.dress(body, rigId, whole, partItem,
                    info.scale(), info.turn(), info.headBone().orElse(null));
            if (info.glowing()) for (var part : bound.parts(body)) part.setGlowing(true);
            return;
        }
        if (info.model().isPresent()) dressAs(body, info, info.model().get());
    }

    /** Dresses a mob in an item model's rig; false when the item is unknown
     *  or the rig could not be bound. */
    private boolean dressAs(LivingEntity body, EntityInfo info, ContentId model) {
        ItemStack whole = items.create(model).orElse(null);
        if (whole == null) return false;
        String rigId = model.toString();
        // Each part is a one-item clone of the whole model, wearing the part's model.
        Function<String, ItemStack> partItem = partName -> {
            ItemStack stack = whole.clone();
            stack.setAmount(1);
            ContentId.parse(partName).ifPresent(part -> items.wearModel(stack, part));
            return stack;
        };
        boolean dressed = bound.dress(body, rigId, whole, partItem,
                info.scale(), info.turn(), info.headBone().orElse(null));
        if (dressed && info.glowing()) for (var part : bound.parts(body)) part.setGlowing(true);
        return dressed;
    }

    /** A paper stack carrying the rig's tag. */
    private ItemStack carrierStack(String model) {
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            tags.write(meta, List.of(model));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    // ---- The presence loop --------------------------------------------------

    /** Drops mobs that left the world and looks at the rest in their own regions. */
    private void tick() {
        for (Living mob : living.values()) {
            if (!mob.entity.isValid()) {
                living.remove(mob.entity.getUniqueId());
                hideBar(mob);
                mob.tag.remove();                  // its mob left the world
                continue;
            }
            looking.on(mob, mob.entity, this::look);
        }
    }

    private void look(Living mob) {
        LivingEntity body = mob.entity;
        if (!body.isValid() || body.isDead()) return;
        Location at = body.getLocation();
        double speed = 0;
        if (mob.seen) {
            double dx = at.getX() - mob.lastX, dz = at.getZ() - mob.lastZ;
            // Speed is horizontal blocks per tick over the last PERIOD: 0.5 blocks in 2 ticks is
            // 0.25, which is above RUNNING. The first look has no sample yet and reads as
            // standing.
            speed = Math.sqrt(dx * dx + dz * dz) / PERIOD;
        }
        mob.seen = true;
        mob.lastX = at.getX();
        mob.lastZ = at.getZ();
        // Drift below the threshold counts as standing; a chasing mob that
        // moves at all counts as running.
        boolean moving = speed > MOVING;
        boolean chasing = body instanceof Mob foe && foe.getTarget() != null;
        // This reads as speed above RUNNING, or moving while holding a target.
        boolean running = speed > RUNNING || moving && chasing;

        EntityInfo info = entities.get(mob.id);
        long now = body.getWorld().getGameTime();
        if (info != null) {
            // A held clip keeps the body until its hold ends.
            MobState desired = MobState.loop(running, moving,
                    animations(mob, info)).orElse(null);
            // The brain is consulted only after any hold has ended, so a clip started by
            // play(Entity, String, double) keeps the rig until heldUntil. When that hold has just
            // run out, heldUntil is still non-zero, so the current state is shown again even if
            // the brain reports no change. This replaces the held clip; heldUntil then returns to
            // 0, so it happens once.
            if (now >= mob.heldUntil && (mob.brain.tick(now, desired) || mob.heldUntil != 0)) {
                mob.heldUntil = 0;
                show(mob, info, mob.brain.showing(), false);
            }
            sounds(mob, info, now, moving, running);
            info.bossBar().ifPresent(bar -> showBar(mob, bar, now));
            // Bow shooters fire through their vanilla bow AI and are converted in onShootBow. This
            // timer serves every other ranged mob with AI.
            if (info.ranged().isPresent() && info.ai() && !bowShooter(info) && now >= mob.nextShot) {
                aimAndShoot(mob, info, info.ranged().get(), now);
            }
        }
        hooks.looked(body, mob.id, info, now);
        // The tag's height guess: the first part's height above the feet,
        // or the hitbox when the mob wears no parts.
        List<ItemDisplay> parts = bound.parts(body);
        double guess = parts.isEmpty() ? body.getHeight()
                : parts.get(0).getLocation().getY() - at.getY();
        mob.tag.look(body, !parts.isEmpty(), () -> nameHeight(body, info), guess, now);
    }

    /**
     * The name tag's height above the feet: the rig's name bone, else the
     * measured model top plus a margin, else the hitbox height plus the
     * same margin.
     */
    private double nameHeight(LivingEntity body, EntityInfo info) {
        if (info != null) {
            String rig = info.carrier().orElse(info.model()
                    .map(ContentId::toString).orElse(null));
            double bone = bound.nameBone(rig);
            if (!Double.isNaN(bone)) return bone * info.scale();
            double top = modelTops.applyAsDouble(info);
            // The margin is 0.275 blocks, so a model top of 2.0 at scale 1.5 puts the tag at
            // 3.275.
            if (top > 0) return top * info.scale() + MobNameTag.GAP;
        }
        return body.getHeight() + MobNameTag.GAP;
    }

    // ---- Boss bars ----------------------------------------------------------

    /** Tracks the mob's health and nearby viewers on its vanilla boss bar. */
    private void showBar(Living mob, EntityInfo.BossBar spec, long now) {
        LivingEntity body = mob.entity;
        if (mob.bar == null) {
            MobOptions extra = optionsOf(mob.id);
            java.util.List<BarFlag> flags = new java.util.ArrayList<>();
            if (extra.barFog) flags.add(BarFlag.CREATE_FOG);
            if (extra.barDarken) flags.add(BarFlag.DARKEN_SKY);
            if (extra.barMusic) flags.add(BarFlag.PLAY_BOSS_MUSIC);
            mob.bar = Bukkit.createBossBar(barTitle(body, mob.id),
                    BarColor.valueOf(spec.color()), BarStyle.valueOf(spec.style()),
                    flags.toArray(BarFlag[]::new));
        }
        double max = maxHealth(body);
        mob.bar.setProgress(Math.max(0, Math.min(1,
                max <= 0 ? 0 : body.getHealth() / max)));
        // Viewers and title refresh on a slower cadence than the progress.
        if (now < mob.nextBarViewers) return;
        mob.nextBarViewers = now + BAR_VIEWERS_EVERY;
        mob.bar.setTitle(barTitle(body, mob.id));
        // The range is squared to match distanceSquared, so a range of 16 compares against 256.
        double range = spec.range() * spec.range();
        Location at = body.getLocation();
        for (Player player : body.getWorld().getPlayers()) {
            boolean near = player.getLocation().distanceSquared(at) <= range;
            boolean showing = mob.bar.getPlayers().contains(player);
            if (near && !showing) mob.bar.addPlayer(player);
            else if (!near && showing) mob.bar.removePlayer(player);
        }
        // The loop above sees only players in the mob's world. This pass drops viewers who went
        // offline or changed world.
        for (Player shown : List.copyOf(mob.bar.getPlayers())) {
            if (!shown.isOnline() || shown.getWorld() != body.getWorld()) {
                mob.bar.removePlayer(shown);
            }
        }
    }

    /** The title: the mob's name, or a tidy id when unnamed. */
    private static String barTitle(LivingEntity body, ContentId id) {
        String name = body.getCustomName();
        if (name != null && !name.isEmpty()) return name;
        String path = id.path().replace('_', ' ').replace('-', ' ');
        return path.isEmpty() ? id.toString() : Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    /** Drops the bar from its viewers and the world. */
    private static void hideBar(Living mob) {
        if (mob.bar == null) return;
        mob.bar.removeAll();
        mob.bar.setVisible(false);
        mob.bar = null;
    }

    /**
     * Shoots at the mob's target when it is alive, in the same world, in
     * range and in sight; players outside survival and adventure are spared.
     */
    private void aimAndShoot(Living mob, EntityInfo info,
                              EntityInfo.Ranged shot, long now) {
        if (!(mob.entity instanceof Mob foe)) return;
        LivingEntity target = foe.getTarget();
        if (target == null || !target.isValid() || target.isDead()
                || target.getWorld() != mob.entity.getWorld()) return;
        if (target instanceof Player aimed && aimed.getGameMode() != GameMode.SURVIVAL
                && aimed.getGameMode() != GameMode.ADVENTURE) {
            return;
        }
        if (target.getLocation().distance(mob.entity.getLocation()) > shot.range()) return;
        if (!mob.entity.hasLineOfSight(target)) return;
        Location eye = mob.entity.getEyeLocation();
        Vector to = target.getEyeLocation().toVector().subtract(eye.toVector());
        // A near-zero vector cannot be normalized into a direction.
        if (to.lengthSquared() < 1.0e-6) return;
        // Cooldown seconds become ticks, at least 5: 1.5 s waits 30 ticks, and 0.1 s is raised to
        // 5. The cooldown is set before shooting, so a launch that fails still waits.
        mob.nextShot = now + Math.max(5, Math.round(shot.cooldown() * 20));
        shoot(mob, info, shot, to, false, null);
    }

    /**
     * Launches the configured projectile toward {@code toward}; thrown kinds
     * get an up-bias unless the direction is already arced. A
     * {@code replacing} arrow is a vanilla bow's own shot, reused as ours.
     * Arrows cannot be picked up; every shot carries its damage, plays the
     * attack state and the {@code attack} sound. Returns the projectile, or
     * null when the host cannot launch one.
     */
    private Projectile shoot(Living mob, EntityInfo info,
                              EntityInfo.Ranged shot, Vector toward,
                              boolean arced, Projectile replacing) {
        LivingEntity body = mob.entity;
        String kind = shot.projectile();
        boolean thrown = kind.equals("arrow") || kind.equals("trident") || kind.equals("snowball");
        Vector direction = toward.clone();
        if (thrown && !arced) {
            // The up-bias scales with horizontal distance to offset gravity.
            double flat = Math.sqrt(direction.getX() * direction.getX()
                    + direction.getZ() * direction.getZ());
            // The bias is 0.2 per block of horizontal distance, so a target 10 blocks away gets +2
            // on Y before normalizing. Fireballs and skulls fly straight and get none.
            direction.setY(direction.getY() + flat * 0.2);
        }
        direction.normalize();
        Projectile fired;
        try {
            switch (kind) {
                case "snowball" -> fired = body.launchProjectile(
                        Snowball.class, direction.multiply(1.5));
                case "trident" -> fired = body.launchProjectile(
                        Trident.class, direction.multiply(1.6));
                case "small_fireball" -> {
                    SmallFireball ball = body.launchProjectile(SmallFireball.class);
                    ball.setDirection(direction);
                    fired = ball;
                }
                case "fireball" -> {
                    LargeFireball ball = body.launchProjectile(LargeFireball.class);
                    ball.setDirection(direction);
                    ball.setIsIncendiary(false);
                    fired = ball;
                }
                case "wither_skull" -> {
                    WitherSkull skull = body.launchProjectile(WitherSkull.class);
                    skull.setDirection(direction);
                    fired = skull;
                }
                // Any unrecognised projectile name fires as an arrow. A replacing bow shot is
                // returned as it is, without a new launch.
                default -> fired = replacing != null ? replacing
                        : body.launchProjectile(Arrow.class, direction.multiply(1.6));
            }
        } catch (RuntimeException noPort) {
            return null;                         // the host cannot throw this
        }
        if (fired instanceof AbstractArrow bowShot) {
            bowShot.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        }
        // This mark is what onShotHit reads for the damage, what onAttack uses to skip a second
        // attack clip, and what onShotExplode uses to keep blocks intact.
        fired.getPersistentDataContainer().set(shotKey, PersistentDataType.DOUBLE, shot.damage());
        oneShot(mob, MobState.ATTACK);
        if (info.sounds().containsKey("attack")) {
            play(body, info.sounds().get("attack"));
        }
        return fired;
    }

    /**
     * A custom mob drew a bow: its shot becomes the configured projectile,
     * keeping the drawn arrow itself when that projectile is an arrow.
     */
    @org.bukkit.event.EventHandler(ignoreCancelled = true)
    public void onShootBow(org.bukkit.event.entity.EntityShootBowEvent event) {
        Living mob = living.get(event.getEntity().getUniqueId());
        EntityInfo info = mob == null ? null : entities.get(mob.id);
        if (info == null || info.ranged().isEmpty()
                || !(event.getProjectile() instanceof Projectile theirs)) return;
        EntityInfo.Ranged shot = info.ranged().get();
        boolean keep = shot.projectile().equals("arrow");
        // The bow's velocity is already an aimed arc, hence arced is true. When the configured
        // projectile is an arrow, the drawn arrow itself comes back and the event keeps it. A null
        // result leaves the vanilla arrow in place.
        Projectile fired = shoot(mob, info, shot, theirs.getVelocity(), true, keep ? theirs : null);
        if (fired != null && fired != theirs) event.setProjectile(fired);
    }

    /** A marked shot lands: it deals its configured damage. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.NORMAL,
            ignoreCancelled = true)
    public void onShotHit(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Projectile shot)) return;
        Double damage = shot.getPersistentDataContainer()
                .get(shotKey, PersistentDataType.DOUBLE);
        // A stored damage of 0 or less leaves the vanilla damage.
        if (damage != null && damage > 0) event.setDamage(damage);
    }

    /** A custom shot going off destroys no blocks. */
    @org.bukkit.event.EventHandler(ignoreCancelled = true)
    public void onShotExplode(org.bukkit.event.entity.EntityExplodeEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(shotKey, PersistentDataType.DOUBLE)) {
            event.blockList().clear();
        }
    }

    // ---- Hurt flash ----------------------------------------------------------

    /** Turns the wearer red for a few ticks; snaps back after the last hit. */
    private void flash(Living mob, EntityInfo info) {
        if (!info.hurtFlash()) return;
        long now = mob.entity.getWorld().getGameTime();
        // Only the first hit paints and schedules. Further hits inside the window just push
        // flashUntil back, and the scheduled check re-arms itself.
        boolean red = mob.flashUntil > now;
        mob.flashUntil = now + FLASH_TICKS;
        if (red) return;                  // already blinking: just extend
        for (ItemDisplay part : bound.parts(mob.entity)) paint(part, FLASH_RGB, info);
        unflashLater(mob, info, FLASH_TICKS);
    }

    /**
     * Restores the parts once the tint's deadline has passed; a deadline
     * extended in the meantime re-arms the wait.
     */
    private void unflashLater(Living mob, EntityInfo info, long delay) {
        Tasks.onLater(plugin, mob.entity, () -> {
            long now = mob.entity.getWorld().getGameTime();
            if (mob.flashUntil > now) {
                // This waits out the remaining ticks; a deadline pushed 4 ticks past now waits 4
                // more.
                unflashLater(mob, info, mob.flashUntil - now);
                return;
            }
            for (ItemDisplay part : bound.parts(mob.entity)) paint(part, -1, info);
        }, () -> {}, Math.max(1, delay));
    }

    /**
     * Tints a managed mob's parts for the given ticks; each call extends the
     * deadline. False when the mob is not managed.
     */
    public boolean tint(Entity entity, int rgb, long ticks) {
        Living mob = entity == null ? null : living.get(entity.getUniqueId());
        EntityInfo info = mob == null ? null : entities.get(mob.id);
        if (info == null) return false;
        long now = mob.entity.getWorld().getGameTime();
        // Math.max keeps a longer deadline that is already running.
        mob.flashUntil = Math.max(mob.flashUntil, now + Math.max(1, ticks));
        // The colour is masked to its low 24 bits, so the value passed to paint is never negative
        // and never means clear.
        for (ItemDisplay part : bound.parts(mob.entity)) paint(part, rgb & 0xFFFFFF, info);
        unflashLater(mob, info, Math.max(1, ticks));
        return true;
    }

    /** Tints a part: rig parts through their item when the modern surface is
     *  there, others through the glow colour. A negative colour clears. */
    private void paint(ItemDisplay part, int rgb, EntityInfo info) {
        boolean tinted = rgb >= 0;
        // Rig parts take the colour through their item, the -1 clear included. The glow colour is
        // used only for other parts.
        if (modern != null && bound.rigPart(part)) {
            part.setItemStack(modern.tint(part.getItemStack(), rgb));
            return;
        }
        if (tinted) {
            part.setGlowColorOverride(Color.fromRGB(rgb));
            part.setGlowing(true);
        } else {
            part.setGlowColorOverride(null);
            // This restores the manifest's glow rather than simply turning glow off.
            part.setGlowing(info.glowing());
        }
    }

    // ---- States and sounds ---------------------------------------------------

    /** Shows a state's clip, or stops the rig when it has none; announces
     *  changes with a {@link MobStateChangeEvent}. */
    private void show(Living mob, EntityInfo info, MobState state, boolean restart) {
        String animation = state == null ? null : animations(mob, info).get(state);
        if (animation == null) bound.stop(mob.entity);
        else bound.play(mob.entity, animation, restart || state.oneShot());
        MobState was = mob.shown;
        // A restart counts as a change even for the same state, so the event fires again.
        boolean changed = !mob.showing || was != state || restart;
        mob.shown = state;
        mob.showing = true;
        if (changed) {
            mob.entity.getServer().getPluginManager()
                    .callEvent(new MobStateChangeEvent(mob.entity, mob.id, was, state));
        }
    }

    /** Plays a one-shot state for its clip's length (death capped at
     *  {@link #DEATH_CAP}); false without a clip or when the brain refuses. */
    private boolean oneShot(Living mob, MobState state) {
        EntityInfo info = entities.get(mob.id);
        if (info == null) return false;
        String animation = animations(mob, info).get(state);
        if (animation == null) return false;
        double seconds = bound.animationSeconds(mob.entity, animation);
        if (seconds < 0) return false;
        // Clip length becomes ticks, at least 1: 1.6 s holds 32 ticks. DEATH is cut at DEATH_CAP.
        long ticks = Math.max(1, Math.round(seconds * 20));
        if (state == MobState.DEATH) ticks = Math.min(ticks, DEATH_CAP);
        if (!mob.brain.trigger(state, mob.entity.getWorld().getGameTime(), ticks)) return false;
        // A one-shot clears any hold set by play(Entity, String, double).
        mob.heldUntil = 0;
        show(mob, info, state, true);
        return true;
    }

    /** Ambient sounds every 8 to 20 seconds while a player is near; step
     *  sounds while walking on the ground, faster when running. */
    private void sounds(Living mob, EntityInfo info, long now, boolean moving, boolean running) {
        if (info.sounds().isEmpty()) return;
        String ambient = info.sounds().get("ambient");
        if (ambient != null) {
            // The first ambient sound is only scheduled, not played. nextInt(160, 400) gives 160
            // to 399 ticks, which is 8 to just under 20 seconds.
            if (mob.nextAmbient == 0) {
                mob.nextAmbient = now + ThreadLocalRandom.current().nextInt(160, 400);
            } else if (now >= mob.nextAmbient) {
                mob.nextAmbient = now + ThreadLocalRandom.current().nextInt(160, 400);
                if (anybodyNear(mob.entity)) play(mob.entity, ambient);
            }
        }
        String step = info.sounds().get("step");
        if (step != null && moving && mob.entity.isOnGround() && now >= mob.nextStep) {
            // Steps are 6 ticks apart while running and 9 while walking.
            mob.nextStep = now + (running ? 6 : 9);
            play(mob.entity, step);
        }
    }

    /** Whether a player is within 24 blocks. */
    private static boolean anybodyNear(LivingEntity body) {
        Location at = body.getLocation();
        for (Player player : body.getWorld().getPlayers()) {
            // 576 is 24 squared.
            if (player.getLocation().distanceSquared(at) < 576) return true;
        }
        return false;
    }

    /** A custom sound when the name is a known sound id, else a vanilla sound key. */
    private void play(LivingEntity body, String sound) {
        // A name that parses as an id but is no registered custom sound goes to the world as a
        // vanilla sound key.
        Optional<ContentId> id = ContentId.parse(sound);
        if (id.isPresent() && sounds.info(id.get()).isPresent()) {
            sounds.playFrom(body, id.get());
            return;
        }
        body.getWorld().playSound(body.getLocation(), sound, SoundCategory.HOSTILE, 1, 1);
    }

    // ---- Loading -------------------------------------------------------------

    /** Starts tracking a tagged mob that came from disk; stale display
     *  passengers mean its rig must be dressed anew. */
    private void adopt(Entity entity) {
        if (!(entity instanceof LivingEntity body) || entity.isDead()) return;
        Optional<ContentId> id = idOf(entity);
        if (id.isEmpty() || living.containsKey(entity.getUniqueId())) return;
        EntityInfo info = entities.get(id.get());
        // The rig is dressed again only when upgrade removed a stale display passenger.
        if (info != null && upgrade(body)) dress(body, info);
        Living adopted = living(body, id.get());
        // Remaps are read before the record becomes visible to the presence loop.
        readRemaps(adopted);
        living.put(entity.getUniqueId(), adopted);
    }

    /** Removes display passengers that are not current parts; true when any went. */
    private boolean upgrade(LivingEntity body) {
        boolean had = false;
        for (Entity passenger : List.copyOf(body.getPassengers())) {
            // Any display passenger the renderer does not list as a current part of this body
            // counts as stale.
            if (passenger instanceof ItemDisplay && bound.parts(body).stream()
                    .noneMatch(part -> part.getUniqueId().equals(passenger.getUniqueId()))) {
                passenger.remove();
                had = true;
            }
        }
        return had;
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Name-tag displays from another session are removed and never adopted.
            if (!reapNameTag(entity)) adopt(entity);
        }
    }

    /** Removes a name tag written by another session; true when it did. */
    boolean reapNameTag(Entity entity) {
        // Returns false for entities that are not tags and for this session's own tags.
        if (!MobNameTag.isTag(entity, nameTagKey) || MobNameTag.ours(entity, nameTagKey, session)) return false;
        entity.remove();
        return true;
    }

    // ---- Damage and targeting ------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Living mob = living.get(event.getEntity().getUniqueId());
        if (mob == null || event.getFinalDamage() <= 0) return;
        EntityInfo info = entities.get(mob.id);
        if (info != null) flash(mob, info);
        // A killing blow leaves the clip and sound to the death handler.
        if (mob.entity.getHealth() - event.getFinalDamage() <= 0) return;
        oneShot(mob, MobState.HURT);
        if (info != null && info.sounds().containsKey("hurt")) {
            play(mob.entity, info.sounds().get("hurt"));
        }
    }

    /** Invincibility and per-cause damage factors; a factor of zero or less cancels. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onModifiedDamage(EntityDamageEvent event) {
        // Invincibility and damage factors come only from options, so without any options no event
        // needs the id lookup.
        if (options.isEmpty()) return;
        Optional<ContentId> id = idOf(event.getEntity());
        if (id.isEmpty()) return;
        MobOptions extra = optionsOf(id.get());
        String cause = event.getCause().name();
        // The void and kill commands still reach invincible mobs.
        if (extra.invincible() && !cause.equals("VOID") && !cause.equals("KILL") && !cause.equals("SUICIDE")) {
            event.setCancelled(true);
            return;
        }
        double factor = extra.modifier(cause);
        if (factor == 1) return;
        if (factor <= 0) {
            event.setCancelled(true);
            // A cancelled fire or lava hit also clears the fire ticks, so the mob stops burning.
            if (cause.startsWith("FIRE") || cause.equals("LAVA")) event.getEntity().setFireTicks(0);
            return;
        }
        // A factor of 0.5 halves the damage; a factor of exactly 1 returned earlier.
        event.setDamage(event.getDamage() * factor);
    }

    /** Mobs of one faction do not target each other. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (options.isEmpty() || event.getTarget() == null) return;
        String mine = factionOf(event.getEntity());
        // A mob without a faction does not cancel. Two mobs of one faction do not target each
        // other.
        if (mine != null && mine.equals(factionOf(event.getTarget()))) event.setCancelled(true);
    }

    /** The faction of a custom mob, or null. */
    public String factionOf(Entity entity) {
        Optional<ContentId> id = idOf(entity);
        return id.isEmpty() ? null : optionsOf(id.get()).faction().orElse(null);
    }

    /** A player killed by a custom mob gets one of its kill messages. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (options.isEmpty()) return;
        Player dead = event.getEntity();
        Entity killer = killerOf(dead);
        Optional<ContentId> id = idOf(killer);
        if (id.isEmpty() || !(killer instanceof LivingEntity killerBody)) return;
        List<String> lines = optionsOf(id.get()).killMessages();
        if (lines.isEmpty()) return;
        // The killer's custom name is used first, else the tidied id that barTitle produces.
        String mob = killer.getCustomName() != null ? killer.getCustomName() : barTitle(killerBody, id.get());
        String line = lines.get(ThreadLocalRandom.current().nextInt(lines.size()))
                .replace("<target.name>", dead.getName())
                .replace("{player}", dead.getName())
                .replace("<caster.name>", mob)
                .replace("{mob}", mob);
        event.setDeathMessage(ChatColor.translateAlternateColorCodes('&', line));
    }

    /** Fire-immune mobs take no fire damage and stop burning. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFireDamage(EntityDamageEvent event) {
        switch (event.getCause()) {
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> {
                Optional<ContentId> id = idOf(event.getEntity());
                if (id.isPresent() && info(id.get()).map(EntityInfo::fireImmune).orElse(false)) {
                    event.setCancelled(true);
                    event.getEntity().setFireTicks(0);
                }
            }
            default -> { }
        }
    }

    /** A custom mob that dealt damage plays its attack state and sound. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // Custom shots already played the attack when they were fired.
        if (damager.getPersistentDataContainer().has(shotKey, PersistentDataType.DOUBLE)) return;
        if (damager instanceof Projectile thrown && thrown.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        Living mob = damager == null ? null : living.get(damager.getUniqueId());
        if (mob == null) return;
        Runnable act = () -> {
            oneShot(mob, MobState.ATTACK);
            EntityInfo info = entities.get(mob.id);
            if (info != null && info.sounds().containsKey("attack")) {
                play(mob.entity, info.sounds().get("attack"));
            }
        };
        // This runs inline when the current thread owns the attacker's region. Otherwise it runs
        // on the attacker's own scheduler, since the damage event may fire outside that region.
        if (Tasks.owns(mob.entity)) act.run();
        else Tasks.on(plugin, mob.entity, act);
    }

    // ---- Death and loot ------------------------------------------------------

    /**
     * Replaces the drops with the mob's loot, fires the engine's death event,
     * stops tracking and lets the released parts finish the death clip.
     */
    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        LivingEntity body = event.getEntity();
        Optional<ContentId> id = idOf(body);
        if (id.isEmpty()) return;
        EntityInfo info = entities.get(id.get());
        if (info != null) {
            // Vanilla drops are replaced only when the id still has loaded info. An id without
            // info keeps vanilla drops and experience, but still gets the engine's death event.
            event.getDrops().clear();
            MobOptions extra = optionsOf(id.get());
            if (extra.loot != null) {
                Entity killer = killerOf(body);
                MobLoot.Loot loot = MobLoot.roll(extra.loot, tables, id.get(),
                        condition -> hooks.condition(body, killer, condition), ThreadLocalRandom.current());
                for (Map.Entry<String, Integer> item : loot.items) {
                    // Split the amount into stacks the item allows.
                    int left = item.getValue();
                    // Amounts are split by the item's max stack size: 100 of a 64-stack item drop
                    // as 64 and 36. An unknown item stops the loop for that entry.
                    while (left > 0) {
                        ItemStack stack = dropStack(item.getKey(), 1);
                        if (stack == null) break;
                        int count = Math.min(left, stack.getMaxStackSize());
                        stack.setAmount(count);
                        event.getDrops().add(stack);
                        left -= count;
                    }
                }
                // The loot's xp is added to the configured or manifest xp.
                event.setDroppedExp(loot.xp + xpRoll(extra, info));
                for (String command : loot.commands) Regions.console(plugin, lootCommand(command, body, killer));
            } else {
                event.getDrops().addAll(roll(info.drops()));
                event.setDroppedExp(xpRoll(extra, info));
            }
            // Vanilla drop chances were set to 0 when the mob was equipped, so this separate roll
            // is the only way equipment drops.
            for (MobOptions.Equip worn : extra.equipment().values()) {
                if (worn.dropChance > 0 && ThreadLocalRandom.current().nextDouble() < worn.dropChance) {
                    ItemStack stack = dropStack(worn.item, 1);
                    if (stack != null) event.getDrops().add(stack);
                }
            }
            if (info.sounds().containsKey("death")) play(body, info.sounds().get("death"));
        }
        body.getServer().getPluginManager().callEvent(new ai.resourcepack.engine.api.event.EntityDeathEvent(
                body, id.get(), body.getKiller(), event.getDrops()));
        Living mob = living.remove(body.getUniqueId());
        if (mob != null) {
            hideBar(mob);
            mob.tag.remove();
        }
        // Name-tag passengers go before the parts are released.
        for (Entity passenger : List.copyOf(body.getPassengers())) {
            if (MobNameTag.isTag(passenger, nameTagKey)) passenger.remove();
        }
        // The record is already out of the living map, so the presence loop can no longer show a
        // loop state over the death clip. oneShot needs only the record itself. The clip starts
        // while the parts are still bound to the body, before bound.release hands them back.
        boolean animating = mob != null && oneShot(mob, MobState.DEATH);
        List<ItemDisplay> parts = bound.release(body);
        for (Entity passenger : List.copyOf(body.getPassengers())) {
            // Any other display passenger that is not a released part goes with the body.
            if (passenger instanceof ItemDisplay && !parts.contains(passenger)) passenger.remove();
        }
        // Without parts there is nothing left to finish. Without a death clip the parts are
        // discarded at once.
        if (parts.isEmpty()) return;
        if (!animating) {
            bound.discard(parts);
            return;
        }
        // The released parts finish the death clip, then go.
        double seconds = bound.animationSeconds(body, animations(mob, info).get(MobState.DEATH));
        // This uses the same cap as oneShot: a 3.2 second clip holds 64 ticks, and a 7 second one
        // is cut to 100.
        long ticks = Math.max(1, Math.min(DEATH_CAP, Math.round(seconds * 20)));
        UUID key = body.getUniqueId();
        // The entry lets stop() reach parts still playing. The delayed task discards only what it
        // can still remove from the map.
        dying.put(key, parts);
        Tasks.atLater(plugin, body.getLocation(), () -> {
            List<ItemDisplay> left = dying.remove(key);
            if (left != null) bound.discard(left);
        }, ticks);
    }

    /** Experience: the configured range when set, else the manifest's value. */
    private static int xpRoll(MobOptions extra, EntityInfo info) {
        // An xpMax not above xpMin means no range, so the manifest xp is used. Bounds of 3 and 7
        // give 3 to 7.
        if (extra.xpMax <= extra.xpMin) return info.xp();
        return extra.xpMin + ThreadLocalRandom.current().nextInt(extra.xpMax - extra.xpMin + 1);
    }

    /** The player killer, else the last damager (a projectile's shooter), else null. */
    static Entity killerOf(LivingEntity body) {
        if (body.getKiller() != null) return body.getKiller();
        if (!(body.getLastDamageCause() instanceof EntityDamageByEntityEvent last)) return null;
        Entity damager = last.getDamager();
        if (damager instanceof Projectile thrown && thrown.getShooter() instanceof Entity shooter) return shooter;
        return damager;
    }

    /** Fills a loot command's placeholders; a leading slash is dropped. */
    private static String lootCommand(String command, LivingEntity body, Entity killer) {
        Location at = body.getLocation();
        String killerName = killer == null ? "" : killer.getName();
        String out = command
                .replace("<trigger.name>", killerName)
                .replace("{killer}", killerName)
                .replace("<trigger.uuid>", killer == null ? "" : killer.getUniqueId().toString())
                .replace("<caster.name>", body.getName())
                .replace("<caster.uuid>", body.getUniqueId().toString())
                .replace("<caster.l.w>", at.getWorld() == null ? "" : at.getWorld().getName())
                .replace("<caster.l.x>", String.valueOf(at.getBlockX()))
                .replace("<caster.l.y>", String.valueOf(at.getBlockY()))
                .replace("<caster.l.z>", String.valueOf(at.getBlockZ()))
                .replace("<&sc>", ";");
        // Console commands are sent without the leading slash.
        return out.startsWith("/") ? out.substring(1) : out;
    }

    /** Rolls the manifest drops. */
    private List<ItemStack> roll(List<EntityDrop> drops) {
        List<ItemStack> out = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (EntityDrop drop : drops) {
            // A chance of 1 or more always drops; 0.25 drops on about a quarter of rolls.
            if (drop.chance() < 1 && random.nextDouble() >= drop.chance()) continue;
            // The count runs from min to max inclusive, and a count of 0 or less drops nothing.
            int count = drop.min() + (drop.max() > drop.min() ? random.nextInt(drop.max() - drop.min() + 1) : 0);
            // The count is split into stacks the item allows, as loot is.
            for (ItemStack stack; count > 0 && (stack = dropStack(drop.item(), 1)) != null; count -= stack.getAmount()) {
                stack.setAmount(Math.min(count, stack.getMaxStackSize()));
                out.add(stack);
            }
        }
        return out;
    }

    /** An item by name: a custom item, a rig carrier for the studio namespace,
     *  or a vanilla material; null when none fits. */
    private ItemStack dropStack(String item, int count) {
        Optional<ContentId> id = ContentId.parse(item);
        // Ids outside the minecraft namespace try the custom items, and only the studio namespace
        // falls back to a carrier paper. Minecraft ids and bare names go to
        // Material.matchMaterial.
        if (id.isPresent() && !"minecraft".equals(id.get().namespace())) {
            Optional<ItemStack> made = items.create(id.get(), count);
            if (made.isPresent()) return made.get();
            if (!"studio".equals(id.get().namespace())) return null;
            ItemStack paper = carrierStack(id.get().path());
            paper.setAmount(count);
            return paper;
        }
        Material material = Material.matchMaterial(item);
        return material != null && material.isItem() ? new ItemStack(material, count) : null;
    }

    // ---- Vanilla interactions ------------------------------------------------

    /** Only name tags and leads reach a custom mob, and only where its options allow. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        Optional<ContentId> id = idOf(event.getRightClicked());
        if (id.isEmpty()) return;
        ItemStack held = event.getHand() == EquipmentSlot.OFF_HAND
                ? event.getPlayer().getInventory().getItemInOffHand()
                : event.getPlayer().getInventory().getItemInMainHand();
        Material type = held == null ? Material.AIR : held.getType();
        MobOptions extra = optionsOf(id.get());
        // This reads as a name tag with renaming allowed, or a lead with leashing allowed. Any
        // other item, or an empty hand, cancels the interaction.
        boolean allowed = type == Material.NAME_TAG && !extra.prevents("rename")
                || type == Material.LEAD && !extra.prevents("leash");
        if (!allowed) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (idOf(event.getMother()).isPresent() || idOf(event.getFather()).isPresent()) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        if (idOf(event.getEntity()).isPresent()) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (idOf(event.getEntity()).isPresent()) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (idOf(event.getEntity()).isPresent()) event.setCancelled(true);
    }

    /** Sunlight and other sourceless fire spare mobs that do not burn; fire
     *  from an entity or block spares only the fire-immune. */
    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        Optional<ContentId> id = idOf(event.getEntity());
        if (id.isEmpty()) return;
        // For fire from an entity or block, only fire immunity spares the mob. For sourceless fire
        // such as daylight, both mobs that do not burn and fire-immune ones are spared.
        boolean sourced = event instanceof EntityCombustByEntityEvent || event instanceof EntityCombustByBlockEvent;
        boolean spared = info(id.get())
                .map(found -> sourced ? found.fireImmune() : !found.burns() || found.fireImmune())
                .orElse(false);
        if (spared) event.setCancelled(true);
    }

    // ---- Natural spawning ----------------------------------------------------

    /** A natural vanilla spawn some custom mob may replace: decided a tick later. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNaturalSpawn(CreatureSpawnEvent event) {
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        if (reason != CreatureSpawnEvent.SpawnReason.NATURAL
                && reason != CreatureSpawnEvent.SpawnReason.CHUNK_GEN) return;
        List<EntityInfo> rules = natural;
        if (rules.isEmpty()) return;
        LivingEntity spawned = event.getEntity();
        String type = spawned.getType().name();
        String kind = SpawnRules.kind(spawned.getClass());
        List<EntityInfo> could = new ArrayList<>();
        for (EntityInfo info : rules) {
            if (SpawnRules.replaces(info.spawning().get(), type, kind, kindOf(info.type()))) could.add(info);
        }
        if (could.isEmpty()) return;
        // At MONITOR the spawn is settled, and the swap runs a tick later on the mob's own
        // scheduler. Every candidate that could replace this type is collected now; place and
        // chance are judged then.
        Tasks.onLater(plugin, spawned, () -> replaceNatural(spawned, could), () -> {}, 1);
    }

    /** Replaces the vanilla mob with the first candidate, in random order,
     *  whose place, chance and chunk cap allow it, plus its group. */
    private void replaceNatural(LivingEntity vanilla, List<EntityInfo> could) {
        // Skips a mob that left the world in the meantime, already carries an id, or got a custom
        // name during that tick.
        if (!vanilla.isValid() || vanilla.isDead() || idOf(vanilla).isPresent()
                || vanilla.getCustomName() != null) return;
        Location at = vanilla.getLocation();
        Block block = at.getBlock();
        String biome;
        try {
            biome = ((Keyed) block.getBiome()).getKey().toString();
        } catch (RuntimeException unkeyed) {
            biome = "";
        }
        int light = block.getLightLevel();
        long time = at.getWorld().getTime();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<EntityInfo> shuffled = new ArrayList<>(could);
        Collections.shuffle(shuffled, random);
        for (EntityInfo info : shuffled) {
            EntityInfo.Spawning rules = info.spawning().get();
            if (!SpawnRules.where(rules, at.getWorld().getName(), biome, light, time)
                    || random.nextDouble() >= rules.chance()) continue;
            int already = countInChunk(at, info.id());
            if (already >= rules.maxPerChunk()) continue;
            int group = rules.minGroup() + (rules.maxGroup() > rules.minGroup()
                    ? random.nextInt(rules.maxGroup() - rules.minGroup() + 1) : 0);
            // The group is clamped to what the chunk cap allows: min 2, max 4, cap 5 and 3 already
            // present give at most 2. already is below the cap here, so the result is at least 1.
            group = Math.max(1, Math.min(group, rules.maxPerChunk() - already));
            for (Entity rider : List.copyOf(vanilla.getPassengers())) rider.remove();
            // The vanilla mob and its riders go once a candidate is chosen. A custom spawn that
            // then fails is not retried with the next candidate.
            vanilla.remove();
            // These spawns pass natural as true, so configure defaults their despawn policy to
            // "natural".
            spawn(at.clone(), info.id(), true, 0);
            for (int i = 1; i < group; i++) {
                Location beside = besides(at, random);
                if (beside != null) spawn(beside, info.id(), true, 0);
            }
            return;
        }
    }

    /** How many mobs of this id the location's chunk holds. */
    private int countInChunk(Location at, ContentId id) {
        String wanted = id.toString();
        int count = 0;
        for (Entity entity : at.getChunk().getEntities()) {
            if (wanted.equals(entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING))) count++;
        }
        return count;
    }

    /** A free standing spot within two blocks and in the same chunk; null
     *  after four misses. */
    private static Location besides(Location at, ThreadLocalRandom random) {
        for (int attempt = 0; attempt < 4; attempt++) {
            Location tried = at.clone().add(random.nextInt(-2, 3), 0, random.nextInt(-2, 3));
            // Shifting by 4 gives the chunk coordinate, which keeps group members inside the chunk
            // whose cap was counted.
            if (tried.getBlockX() >> 4 != at.getBlockX() >> 4
                    || tried.getBlockZ() >> 4 != at.getBlockZ() >> 4) continue;
            for (int dy = 0; dy <= 1; dy++) {
                Block feet = tried.getBlock().getRelative(0, dy, 0);
                // A spot needs passable feet and head blocks over a solid floor. It is tried at
                // the same level and one block up.
                if (feet.isPassable() && feet.getRelative(0, 1, 0).isPassable()
                        && feet.getRelative(0, -1, 0).getType().isSolid()) {
                    Location out = feet.getLocation().add(0.5, 0, 0.5);
                    out.setYaw(random.nextFloat() * 360);
                    return out;
                }
            }
        }
        return null;
    }

    /** The spawn kind of a vanilla type name; "other" when unknown. */
    private static String kindOf(String type) {
        try {
            Class<? extends Entity> kind = EntityType.valueOf(type).getEntityClass();
            return kind == null ? "other" : SpawnRules.kind(kind);
        } catch (IllegalArgumentException unknown) {
            return "other";
        }
    }

    // ---- Spawn eggs ----------------------------------------------------------

    /** A tagged spawn egg of the mob's vanilla type (pig when it has none). */
    @Override
    public Optional<ItemStack> egg(ContentId id, int amount) {
        Optional<EntityInfo> found = info(id);
        if (found.isEmpty()) return Optional.empty();
        EntityInfo info = found.get();
        // The egg material is the type plus "_SPAWN_EGG", e.g. ZOMBIE_SPAWN_EGG. The amount is
        // clamped to 1..64.
        Material egg = Material.matchMaterial(info.type() + "_SPAWN_EGG");
        if (egg == null || !egg.isItem()) egg = Material.PIG_SPAWN_EGG;
        ItemStack stack = new ItemStack(egg, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            String name = info.name().map(n -> ChatColor.translateAlternateColorCodes('&', n)).orElse(id.path());
            meta.setDisplayName(ChatColor.RESET + name + ChatColor.RESET + " Spawn Egg");
            meta.setLore(List.of(ChatColor.GRAY + id.toString()));
            // This key, not the material, is what eggOf reads.
            meta.getPersistentDataContainer().set(eggKey, PersistentDataType.STRING, id.toString());
            stack.setItemMeta(meta);
        }
        return Optional.of(stack);
    }

    /** The mob id an egg carries. */
    private Optional<ContentId> eggOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return Optional.empty();
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return Optional.empty();
        return ContentId.parse(meta.getPersistentDataContainer().get(eggKey, PersistentDataType.STRING));
    }

    /** A tagged egg used on a block spawns its mob on the face clicked; the
     *  vanilla use is always cancelled. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEgg(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) return;
        Optional<ContentId> id = eggOf(event.getItem());
        if (id.isEmpty()) return;
        // This must be read before setCancelled, which in Bukkit also sets useItemInHand to DENY.
        // Read afterwards, the use would always look refused.
        boolean refused = event.useItemInHand() == Event.Result.DENY;
        event.setCancelled(true);
        Block clicked = event.getClickedBlock();
        if (refused || event.getAction() != Action.RIGHT_CLICK_BLOCK || clicked == null) return;
        Block at = clicked.getRelative(event.getBlockFace());
        ModelPlaceEvent ask = new ModelPlaceEvent(event.getPlayer(), id.get(), at, event.getItem());
        Bukkit.getPluginManager().callEvent(ask);
        if (ask.isCancelled()) return;
        Location where = at.getLocation().add(0.5, 0, 0.5);
        where.setYaw(event.getPlayer().getLocation().getYaw() + 180);   // facing the player
        if (spawn(where, id.get()).isPresent() && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            ItemStack used = event.getItem();
            // One egg is used up only after a spawn went through, and never in creative.
            used.setAmount(used.getAmount() - 1);
        }
    }

    /** A tagged egg used on a mob does nothing. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEggOnMob(PlayerInteractEntityEvent event) {
        ItemStack held = event.getHand() == EquipmentSlot.OFF_HAND
                ? event.getPlayer().getInventory().getItemInOffHand()
                : event.getPlayer().getInventory().getItemInMainHand();
        if (eggOf(held).isPresent()) event.setCancelled(true);
    }

    /** Dispensers do not use tagged eggs. */
    @EventHandler(ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (eggOf(event.getItem()).isPresent()) event.setCancelled(true);
    }

    /** Swaps a managed mob's rig onto another item model and shows its
     *  current state on the new rig; false when the mob or model is unknown
     *  or the rig could not be bound. */
    public boolean swapModel(Entity entity, ContentId model) {
        Living mob = entity == null ? null : living.get(entity.getUniqueId());
        EntityInfo info = mob == null ? null : entities.get(mob.id);
        if (info == null || model == null || items.create(model).isEmpty()) return false;
        boolean dressed = dressAs(mob.entity, info, model);
        if (dressed) { // present the freshly dressed rig immediately
            // Clearing showing makes show announce the state again on the new rig.
            mob.showing = false;
            show(mob, info, mob.brain.showing(), true);
        }
        return dressed;
    }

    /** Plays a named clip and holds it for the given seconds, or for the
     *  clip's own length when seconds is not positive. */
    @Override
    public boolean play(Entity entity, String animation, double seconds) {
        Living mob = entity == null ? null : living.get(entity.getUniqueId());
        if (mob == null || animation == null) return false;
        double length = seconds > 0 ? seconds : bound.animationSeconds(entity, animation);
        if (length < 0 || !bound.play(entity, animation, true)) return false;
        // The hold is measured in game ticks, and the presence loop leaves the rig alone until it
        // ends.
        mob.heldUntil = entity.getWorld().getGameTime() + Math.max(1, Math.round(length * 20));
        return true;
    }

    // ---- State control -------------------------------------------------------

    /** The state a managed mob is currently showing; empty when untracked. */
    @Override
    public java.util.Optional<MobState> state(Entity entity) {
        Living mob = entity == null ? null : living.get(entity.getUniqueId());
        return mob == null ? java.util.Optional.empty() : java.util.Optional.ofNullable(mob.brain.showing());
    }

    /** Plays a {@link MobState}: one-shots hold for their clip's length,
     *  other states show at once. */
    @Override
    public boolean play(Entity entity, MobState state) {
        Living mob = entity == null ? null : living.get(entity.getUniqueId());
        if (mob == null || state == null) return false;
        if (state.oneShot()) return oneShot(mob, state);
        EntityInfo info = entities.get(mob.id);
        if (info == null || !animations(mob, info).containsKey(state)) return false;
        show(mob, info, state, true);
        return true;
    }

    /** The manifest states with this mob's persisted remaps on top. */
    private static Map<MobState, String> animations(Living mob, EntityInfo info) {
        // Without remaps the manifest map is returned as it is. Otherwise a merged copy is
        // returned, in which the remaps win.
        if (mob == null || mob.remapped == null || mob.remapped.isEmpty()) return info.animations();
        EnumMap<MobState, String> out = new EnumMap<>(MobState.class);
        out.putAll(info.animations());
        out.putAll(mob.remapped);
        return out;
    }

    /** Rebinds a state at runtime; persisted beside the mob's id so it
     *  survives chunk unloads; a live loop restarts at once. Null clears. */
    public boolean defaultState(Entity entity, MobState state, String animation) {
        Living mob = entity == null ? null : living.get(entity.getUniqueId());
        if (mob == null || state == null) return false;
        if (mob.remapped == null) mob.remapped = new EnumMap<>(MobState.class);
        if (animation == null) mob.remapped.remove(state);
        else mob.remapped.put(state, animation.trim());
        // Remaps are persisted as key=value pairs joined by ';', the format readRemaps splits.
        StringBuilder written = new StringBuilder();
        mob.remapped.forEach((key, value) -> {
            if (!written.isEmpty()) written.append(';');
            written.append(key.key()).append('=').append(value);
        });
        if (written.isEmpty()) entity.getPersistentDataContainer().remove(statesKey);
        else entity.getPersistentDataContainer().set(statesKey, PersistentDataType.STRING, written.toString());
        EntityInfo info = entities.get(mob.id);
        // Only a live loop restarts. One-shots pick up the new clip on their next trigger.
        if (info != null && mob.shown == state && !state.oneShot()) show(mob, info, state, true);
        return true;
    }

    /** A loaded mob's persisted remaps, read back from its PDC. */
    private void readRemaps(Living mob) {
        String written = mob.entity.getPersistentDataContainer().get(statesKey, PersistentDataType.STRING);
        if (written == null || written.isEmpty()) return;
        mob.remapped = new EnumMap<>(MobState.class);
        for (String pair : written.split(";")) {
            int eq = pair.indexOf('=');
            // Pairs with no key before '=' or with an unknown state are dropped.
            if (eq > 0) MobState.parse(pair.substring(0, eq))
                    .ifPresent(state -> mob.remapped.put(state, pair.substring(eq + 1)));
        }
    }

    /** Shows/hides a bone's parts in place; false when no part carries it. */
    public boolean boneVisible(Entity entity, String bone, boolean visible) {
        if (bound == null) return false;
        List<ItemDisplay> parts = bound.boneParts(entity, bone);
        // A view range of 0 hides the parts for everyone, and 1.0 shows them again.
        for (ItemDisplay part : parts) part.setViewRange(visible ? 1.0f : 0.0f);
        return !parts.isEmpty();
    }

    public static String describe(EntityInfo entity) {
        StringBuilder said = new StringBuilder(entity.type().toLowerCase(Locale.ROOT));
        if (entity.health() > 0) said.append(" \u00b7 ").append(trim(entity.health())).append(" hp");
        if (entity.scale() != 1) said.append(" \u00b7 ").append(trim(entity.scale())).append("x");
        if (!entity.animations().isEmpty()) said.append(" \u00b7 ").append(entity.animations().size()).append(" anim");
        entity.model().ifPresent(model -> said.append(" \u00b7 ").append(model));
        return said.toString();
    }

    private static String trim(double value) {
        // Whole values print without decimals and others at one decimal: 20.0 prints as "20" and
        // 1.25 as "1.3".
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.valueOf(Math.round(value * 10) / 10.0);
    }

}
