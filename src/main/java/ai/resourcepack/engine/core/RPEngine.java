package ai.resourcepack.engine.core;

import ai.resourcepack.engine.api.Armor;
import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.Feature;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.MobSkills;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.api.Music;
import ai.resourcepack.engine.api.Overlays;
import ai.resourcepack.engine.api.Packs;
import ai.resourcepack.engine.api.Puppets;
import ai.resourcepack.engine.api.Scoreboards;
import ai.resourcepack.engine.api.ShaderObjects;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.TextEffectInfo;
import ai.resourcepack.engine.api.TextEffects;
import ai.resourcepack.engine.api.Transitions;
import ai.resourcepack.engine.api.Vfx;
import ai.resourcepack.engine.core.armor3d.Armor3dAssets;
import ai.resourcepack.engine.core.bedrock.Bedrock;
import ai.resourcepack.engine.core.armor3d.Armor3dCatalogue;
import ai.resourcepack.engine.core.armor3d.Armor3dDefinitions;
import ai.resourcepack.engine.core.armor3d.Armor3dItems;
import ai.resourcepack.engine.core.armor3d.ArmorImpl;
import ai.resourcepack.engine.core.armor3d.Wardrobe;
import ai.resourcepack.engine.core.armor3d.WornArmour;
import ai.resourcepack.engine.core.command.CosmeticCommands;
import ai.resourcepack.engine.core.command.AdjustCommands;
import ai.resourcepack.engine.core.command.EngineCommand;
import ai.resourcepack.engine.core.command.MusicCommands;
import ai.resourcepack.engine.core.command.ObjectCommands;
import ai.resourcepack.engine.core.command.QuickCommands;
import ai.resourcepack.engine.core.command.ScoreboardCommands;
import ai.resourcepack.engine.core.command.SpawnerCommands;
import ai.resourcepack.engine.core.command.TextEffectCommands;
import ai.resourcepack.engine.core.command.TransitionCommands;
import ai.resourcepack.engine.core.command.VarCommands;
import ai.resourcepack.engine.core.command.VfxCommands;
import ai.resourcepack.engine.core.config.ConfigMigrations;
import ai.resourcepack.engine.core.content.ContentLoader;
import ai.resourcepack.engine.core.cosmetic.CosmeticDefinitions;
import ai.resourcepack.engine.core.cosmetic.Cosmetics;
import ai.resourcepack.engine.core.cosmetic.CosmeticsImpl;
import ai.resourcepack.engine.core.dialog.DialogsImpl;
import ai.resourcepack.engine.core.emote.EmoteStore;
import ai.resourcepack.engine.core.emote.PuppetRuntime;
import ai.resourcepack.engine.core.emote.SkinCache;
import ai.resourcepack.engine.core.dialog.HiddenButtonAssets;
import ai.resourcepack.engine.core.distribution.StudioContent;
import ai.resourcepack.engine.core.distribution.StudioPackMirror;
import ai.resourcepack.engine.core.entity.CustomEntities;
import ai.resourcepack.engine.core.entity.MobDefinitions;
import ai.resourcepack.engine.core.entity.Spawners;
import ai.resourcepack.engine.core.font.ChatIcons;
import ai.resourcepack.engine.core.font.FontAssets;
import ai.resourcepack.engine.core.font.IconDefinitions;
import ai.resourcepack.engine.core.font.IconsImpl;
import ai.resourcepack.engine.core.font.OverlayRuntime;
import ai.resourcepack.engine.core.font.RankTagWearers;
import ai.resourcepack.engine.core.item.ItemDefinitions;
import ai.resourcepack.engine.core.item.ItemsImpl;
import ai.resourcepack.engine.core.model.BoundModels;
import ai.resourcepack.engine.core.model.ModelAdjust;
import ai.resourcepack.engine.core.model.ModelDefinitions;
import ai.resourcepack.engine.core.model.ModelPlacementListener;
import ai.resourcepack.engine.core.model.RigAnimator;
import ai.resourcepack.engine.core.model.RigTags;
import ai.resourcepack.engine.core.music.MusicDefinitions;
import ai.resourcepack.engine.core.music.MusicRuntime;
import ai.resourcepack.engine.core.object.ObjectCatalogue;
import ai.resourcepack.engine.core.object.ObjectDefinitions;
import ai.resourcepack.engine.core.object.ObjectItems;
import ai.resourcepack.engine.core.object.ObjectRuntime;
import ai.resourcepack.engine.core.object.ShaderObjectsImpl;
import ai.resourcepack.engine.core.pack.PackBuilder;
import ai.resourcepack.engine.core.pack.PackFiles;
import ai.resourcepack.engine.core.pack.PlainPack;
import ai.resourcepack.engine.core.pack.ShaderClashWatch;
import ai.resourcepack.engine.core.recipe.RecipeGuards;
import ai.resourcepack.engine.core.scoreboard.ScoreboardDefinitions;
import ai.resourcepack.engine.core.scoreboard.ScoreboardRuntime;
import ai.resourcepack.engine.core.serve.HeldElsewhere;
import ai.resourcepack.engine.core.serve.PackDelivery;
import ai.resourcepack.engine.core.serve.PacksImpl;
import ai.resourcepack.engine.core.skill.SkillDefinitions;
import ai.resourcepack.engine.core.skill.SkillRuntime;
import ai.resourcepack.engine.core.sound.SoundsImpl;
import ai.resourcepack.engine.core.textfx.ChatTextEffects;
import ai.resourcepack.engine.core.textfx.TextEffectAssets;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;
import ai.resourcepack.engine.core.textfx.TextEffectDefinitions;
import ai.resourcepack.engine.core.textfx.TextEffectIds;
import ai.resourcepack.engine.core.textfx.TextEffectShaders;
import ai.resourcepack.engine.core.transition.TransitionCatalogue;
import ai.resourcepack.engine.core.transition.TransitionRuntime;
import ai.resourcepack.engine.core.version.Compatibility;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.core.vfx.VfxAssets;
import ai.resourcepack.engine.core.vfx.VfxCatalogue;
import ai.resourcepack.engine.core.vfx.VfxDefinitions;
import ai.resourcepack.engine.core.vfx.VfxRuntime;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin: creates the engine's parts and joins them, loads the content packs and builds the pack at
 * start and on {@code /rp reload}, and stops the parts in reverse order.
 */
public final class RPEngine extends JavaPlugin implements Host {

    /** What the last load read, for each area to parse as it joins. */
    private LoadReport report = LoadReport.of(Map.of(), List.of(), List.of());
    /** What the last load read, before any build's diagnostics were added to it. */
    private LoadReport loaded = report;
    /** Builds the resource packs at the end of each load; areas register their PackContributor on it. */
    private PackBuilder packBuilder;
    /** The packs the last build gave, as players are sent them. */
    private volatile List<BuiltPack> packs = List.of();
    /** The packs each player holds from elsewhere, shared by the Packs api and the sending. */
    private final HeldElsewhere heldElsewhere = new HeldElsewhere();
    private PacksImpl packsApi;
    /** Serves the packs and sends them to players. */
    private PackDelivery delivery;
    /** The folder Studio publishes this server's pack into, and the entries the Studio folders hold. */
    private StudioPackMirror mirror;
    private final StudioContent studio = new StudioContent();
    private ObjectCatalogue objectCatalogue;
    private ObjectRuntime objectRuntime;
    /** The custom items and the named sounds; each load parses them anew. */
    private ItemsImpl items;
    private final SoundsImpl sounds = new SoundsImpl();
    /** The icons, the HUDs with each player's values, who wears which rank tag, and the sidebars. */
    private final IconsImpl icons = new IconsImpl();
    private final OverlayRuntime overlays = new OverlayRuntime(icons);
    private final RankTagWearers tagWearers = new RankTagWearers();
    private ChatIcons chatIcons;
    private ScoreboardRuntime scoreboards;
    /** The Text Effects, and the palette index each content-folder one keeps across restarts. */
    private TextEffectCatalogue textEffects;
    private TextEffectIds textEffectIds;
    /** The VFX, and what plays them. */
    private VfxCatalogue vfxCatalogue;
    private VfxRuntime vfx;
    /** The music, and what plays the transitions. */
    private MusicRuntime music;
    private TransitionRuntime transitions;
    /** The 3D armour sets, the cosmetics, and what shows them on their wearers; armourAvailable where the server has items' models. */
    private Armor3dCatalogue armour;
    private Cosmetics cosmetics;
    private WornArmour wornArmour;
    private boolean armourAvailable;
    /** The custom mobs, and the spawners that keep them standing. */
    private CustomEntities customEntities;
    /** The rigs the custom mobs wear. */
    private BoundModels boundModels;
    /** The Bedrock pack of each build, and the rigged mobs drawn for Bedrock players. */
    private Bedrock bedrock;
    /** The emotes, and the puppets that play them. */
    private EmoteStore emotes;
    private PuppetRuntime puppets;
    private Spawners spawners;
    /** The skills of the custom mobs. */
    private SkillRuntime skills;
    /** The dialogs, and the Quick Actions key they sit on. */
    private DialogsImpl dialogs;
    /** The models players put down, and the furnaces, brewers and stations among them. */
    private ModelPlacementListener placement;

    @Override
    public void onEnable() {
        Spawning.owner(this);
        saveDefaultConfig();
        try {
            ConfigMigrations.run(getDataFolder().toPath().resolve("config.yml"), getLogger()::info);
        } catch (IOException | IllegalArgumentException e) {
            getLogger().log(Level.SEVERE, "config.yml could not be updated: " + e.getMessage(), e);
        }
        ShaderClashWatch shaderClashes = new ShaderClashWatch(this, new ShaderClashWatch.Host() {
            public boolean mergeEnabled() { return getConfig().getBoolean("shaders.merge", true); }
            public boolean notifyPlayers() { return getConfig().getBoolean("shaders.notify-players", true); }
        });
        getServer().getPluginManager().registerEvents(shaderClashes, this);
        packBuilder = new PackBuilder(getDataFolder().toPath(), getLogger(), shaderClashes);
        packsApi = new PacksImpl(new PacksImpl.Host() {
            public List<BuiltPack> sent() { return packs; }
            public List<BuiltPack> readable() { return packs; }
            public String defaultBundle() { return PackBuilder.MAIN; }
            public void marksChanged(UUID player) { delivery.marksChanged(player); }
        }, heldElsewhere);
        getServer().getServicesManager().register(Packs.class, packsApi, this, ServicePriority.Normal);
        items = new ItemsImpl(this);
        getServer().getServicesManager().register(Items.class, items, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Sounds.class, sounds, this, ServicePriority.Normal);
        packBuilder.register("sounds", sounds);
        delivery = new PackDelivery(this, heldElsewhere, packBuilder::sourceOf);
        RecipeGuards.register(this, items);
        Compatibility compatibility = new Compatibility(getServer().getBukkitVersion());
        mirror = new StudioPackMirror(getDataFolder().toPath().resolve("content"), getDataFolder().toPath());
        objectCatalogue = new ObjectCatalogue(studio::objects);
        objectRuntime = new ObjectRuntime(this, objectCatalogue,
                compatibility.has(Feature.CUSTOM_MODEL_DATA_COMPONENT) ? new ObjectItems() : null);
        getServer().getPluginManager().registerEvents(objectRuntime, this);
        getServer().getServicesManager().register(ShaderObjects.class, new ShaderObjectsImpl(objectRuntime), this, ServicePriority.Normal);
        chatIcons = new ChatIcons(this, icons, () -> true);
        // A player who turned the pack down has no panel glyphs; a server that cannot hide scores draws no panels.
        scoreboards = new ScoreboardRuntime(this, icons, overlays, delivery::declined,
                () -> compatibility.has(Feature.HIDDEN_SCORES));
        getServer().getPluginManager().registerEvents(chatIcons, this);
        getServer().getPluginManager().registerEvents(overlays, this);
        getServer().getPluginManager().registerEvents(scoreboards, this);
        getServer().getServicesManager().register(Icons.class, icons, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Overlays.class, overlays, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Scoreboards.class, scoreboards, this, ServicePriority.Normal);
        packBuilder.register("fonts", new FontAssets());
        textEffects = new TextEffectCatalogue(studio::textEffects);
        textEffectIds = new TextEffectIds(getDataFolder().toPath().resolve("text-effect-ids.properties"),
                TextEffectShaders.get().maxEffects());
        textEffectIds.load(getLogger());
        textEffects.install();
        getServer().getPluginManager().registerEvents(new ChatTextEffects(textEffects,
                () -> getConfig().getBoolean("chat.text-effects", true)), this);
        getServer().getServicesManager().register(TextEffects.class, textEffects, this, ServicePriority.Normal);
        vfxCatalogue = new VfxCatalogue(studio::vfx);
        vfx = new VfxRuntime(this, vfxCatalogue, compatibility.has(Feature.CUSTOM_MODEL_DATA_COMPONENT),
                // Until the delivery tells which pack a game loaded, a player who turned none down holds them all.
                (player, id) -> !delivery.declined(player.getUniqueId()),
                // A play cast by nobody has no values to read.
                (player, name) -> player == null ? Optional.empty() : overlays.value(player, name));
        getServer().getServicesManager().register(Vfx.class, vfx, this, ServicePriority.Normal);
        music = new MusicRuntime(this, sounds);
        getServer().getPluginManager().registerEvents(music, this);
        getServer().getServicesManager().register(Music.class, music, this, ServicePriority.Normal);
        transitions = new TransitionRuntime(this, new TransitionCatalogue(studio::transitions),
                // Until the delivery tells which pack a game loaded, a player who turned none down holds them all.
                (player, id) -> !delivery.declined(player.getUniqueId()));
        getServer().getPluginManager().registerEvents(transitions, this);
        getServer().getServicesManager().register(Transitions.class, transitions, this, ServicePriority.Normal);
        armour = new Armor3dCatalogue(studio::armour);
        armourAvailable = compatibility.has(Feature.CUSTOM_MODEL_DATA_COMPONENT);
        Armor3dItems armourItems = new Armor3dItems(this);
        getServer().getServicesManager().register(Armor.class,
                new ArmorImpl(armour, armourItems, new Wardrobe(armourItems), armourAvailable), this, ServicePriority.Normal);
        cosmetics = new Cosmetics(this);
        getServer().getPluginManager().registerEvents(cosmetics, this);
        getServer().getServicesManager().register(ai.resourcepack.engine.api.Cosmetics.class,
                new CosmeticsImpl(cosmetics, armourAvailable), this, ServicePriority.Normal);
        wornArmour = new WornArmour(this, armour, armourItems, cosmetics);
        customEntities = new CustomEntities(this, items, RigTags.persistent(this), sounds);
        boundModels = new BoundModels(this);
        customEntities.bound(boundModels);
        packBuilder.register("rigs", boundModels);
        bedrock = new Bedrock(this);
        boundModels.watch(bedrock);
        getServer().getPluginManager().registerEvents(bedrock, this);
        SkinCache skinCache = new SkinCache();
        emotes = new EmoteStore(skinCache);
        packBuilder.register("puppets", emotes);
        // Puppet parts are drawn by item models, which games before 1.21.4 cannot name.
        puppets = new PuppetRuntime(this, emotes, skinCache,
                () -> compatibility.has(Feature.CUSTOM_MODEL_DATA_COMPONENT), this::buildPacks);
        getServer().getServicesManager().register(Puppets.class, puppets, this, ServicePriority.Normal);
        customEntities.modernItems(compatibility.has(Feature.CUSTOM_MODEL_DATA_COMPONENT));
        getServer().getPluginManager().registerEvents(customEntities, this);
        getServer().getServicesManager().register(Mobs.class, customEntities, this, ServicePriority.Normal);
        skills = new SkillRuntime(this, new SkillRuntime.Host() {
            public Mobs mobs() { return customEntities; }
            public Vfx vfx() { return vfx; }
            public Sounds sounds() { return sounds; }
            public Items items() { return items; }
            public boolean tint(Entity entity, int rgb, long ticks) { return customEntities.tint(entity, rgb, ticks); }
            public int level(Entity entity) { return customEntities.level(entity); }
            public double levelPower(Entity entity) {
                return customEntities.idOf(entity).map(id -> customEntities.optionsOf(id)
                        .levelPower(customEntities.level(entity))).orElse(1.0);
            }
            public String faction(Entity entity) { return customEntities.factionOf(entity); }
            public Optional<Entity> spawn(Location at, ContentId mob, int level) { return customEntities.spawn(at, mob, level); }
            public boolean boneVisible(Entity body, String bone, boolean visible) { return customEntities.boneVisible(body, bone, visible); }
            public boolean swapModel(Entity body, ContentId model) { return customEntities.swapModel(body, model); }
            public boolean defaultState(Entity body, MobState state, String animation) {
                return customEntities.defaultState(body, state, animation);
            }
        });
        getServer().getPluginManager().registerEvents(skills, this);
        customEntities.hooks(skills);
        getServer().getServicesManager().register(MobSkills.class, skills, this, ServicePriority.Normal);
        spawners = new Spawners(this, customEntities);
        dialogs = new DialogsImpl(this, icons, overlays::values);
        getServer().getPluginManager().registerEvents(dialogs, this);
        getServer().getPluginManager().registerEvents(dialogs.quick(), this);
        placement = new ModelPlacementListener(this, this, items, sounds, icons, getConfig().getBoolean("models.protection-check", false));
        EngineCommand rp = new EngineCommand(this);
        // The areas of /rp, one a line; /rp help lists them in this order.
        rp.add(new ObjectCommands(objectRuntime));
        rp.add(new ScoreboardCommands(scoreboards));
        rp.add(new VarCommands(overlays));
        rp.add(new TextEffectCommands(textEffects));
        rp.add(new VfxCommands(vfxCatalogue, vfx));
        rp.add(new MusicCommands(music));
        rp.add(new TransitionCommands(transitions));
        rp.add(new CosmeticCommands(cosmetics, wornArmour,
                armourAvailable ? null : "Cosmetics need Minecraft 1.21.4 or newer on the server."));
        rp.add(new SpawnerCommands(spawners, customEntities));
        rp.add(new QuickCommands(dialogs));
        rp.add(new AdjustCommands(new ModelAdjust(this, this, new RigAnimator(), placement, placement::shapeOf)));
        getCommand("rp").setExecutor(rp);
        getCommand("rp").setTabCompleter(rp);
        load();
        // After the load, so that the objects already in the world are found in the catalogue.
        objectRuntime.start();
        // After the load, so that the machines already in the world are found among the loaded models.
        placement.enable();
        wornArmour.start();
        // On the first tick, once the worlds are loaded, so that sprites left from an earlier run are swept.
        Tasks.global(this, vfx::start);
        Tasks.global(this, puppets::start);
        // After the load, so that the mobs already in the world are found among the loaded ones.
        customEntities.start();
        skills.start();
        // On the first tick, once the worlds are loaded, so that each spawner finds its world.
        Tasks.global(this, spawners::start);
        // Other plug-ins often write their packs once the server runs: look again, and rebuild if one changed.
        shaderClashes.scanLater(ShaderClashWatch.SECOND_SCAN_DELAY_TICKS, changed -> { if (changed) buildPacks(); });
    }

    @Override
    public void onDisable() {
        if (placement != null) placement.disable();
        if (dialogs != null) dialogs.close();
        if (spawners != null) spawners.stop();
        if (skills != null) skills.stop();
        // On Folia the disabling thread may not touch entities, so the puppets' displays are left to the sweep at start.
        if (puppets != null) puppets.stop(Regions.folia());
        if (customEntities != null) customEntities.stop();
        if (bedrock != null) bedrock.stop();
        if (wornArmour != null) wornArmour.stop();
        if (transitions != null) transitions.stopAll();
        if (music != null) music.shutdown();
        if (vfx != null) vfx.stop();
        TextEffectCatalogue.uninstall();
        if (scoreboards != null) scoreboards.shutdown();
        overlays.shutdown();
        if (objectRuntime != null) objectRuntime.stop();
        if (delivery != null) delivery.stop();
        if (packBuilder != null) packBuilder.shutdown();
    }

    /** Reads config.yml and every content pack, and hands the result to each part. */
    public void load() {
        reloadConfig();
        Path data = getDataFolder().toPath();
        report = ContentLoader.load(data.resolve("content"), data.resolve(PlainPack.UNPACKED), getLogger());
        note(studio.load(data.resolve("content")));
        ItemDefinitions itemDefinitions = ItemDefinitions.parse(report);
        items.replace(itemDefinitions);
        packBuilder.register("items", itemDefinitions);
        note(itemDefinitions.diagnostics());
        note(sounds.replace(report));
        ObjectDefinitions.Result objects = ObjectDefinitions.parse(report);
        objectCatalogue.replaceAuthored(objects);
        note(objects.diagnostics());
        IconDefinitions.Result loadedIcons = IconDefinitions.parse(report);
        icons.replace(loadedIcons);
        tagWearers.replace(loadedIcons);
        note(loadedIcons.diagnostics());
        note(overlays.replace(report));
        ScoreboardDefinitions.Result boards = ScoreboardDefinitions.parse(report);
        scoreboards.replace(boards);
        note(boards.diagnostics());
        chatIcons.offerAll();
        TextEffectDefinitions.Result effects = TextEffectDefinitions.parse(report, this::readContent);
        // In id order, so that newcomers take their indices the same way on every start.
        // The palette slots the Studio's effects draw in are taken last.
        TextEffectShaders shaders = TextEffectShaders.get();
        Set<Integer> studioSlots = new HashSet<>();
        for (TextEffectInfo studioEffect : studio.textEffects().values()) {
            for (int i = 0; i < shaders.maxEffects(); i++) if (shaders.color(i).equalsIgnoreCase(studioEffect.color())) studioSlots.add(i);
        }
        Map<ContentId, Integer> indices = textEffectIds.assign(new TreeSet<>(effects.effects().keySet()), studioSlots);
        textEffectIds.save(getLogger());
        Map<ContentId, TextEffectInfo> effectInfos = new HashMap<>();
        effects.effects().forEach((id, effect) -> {
            Integer index = indices.get(id);
            if (index != null) effectInfos.put(id, new TextEffectInfo(id, effect.name(), TextEffectShaders.get().color(index),
                    TextEffectInfo.Source.CONTENT, effect.preset().orElse(null)));
        });
        textEffects.replaceAuthored(effectInfos);
        packBuilder.register("text-effects", new TextEffectAssets(effects.effects(), indices, PackBuilder.FORMAT));
        note(effects.diagnostics());
        vfx.maxSprites(getConfig().getInt("vfx.max-sprites", VfxRuntime.DEFAULT_MAX_SPRITES));
        VfxDefinitions.Result loadedVfx = VfxDefinitions.parse(report, this::readContent);
        vfxCatalogue.replaceAuthored(loadedVfx.effects());
        packBuilder.register("vfx", new VfxAssets(loadedVfx.effects(), vfx.supported()));
        note(loadedVfx.diagnostics());
        MusicDefinitions.Result loadedMusic = MusicDefinitions.parse(report, sounds.table());
        music.replace(loadedMusic);
        note(loadedMusic.diagnostics());
        PackFiles packFiles = new PackFiles(report);
        Armor3dDefinitions.Result sets = Armor3dDefinitions.parse(report, packFiles);
        armour.replaceAuthored(sets.sets());
        packBuilder.register("armor3d", new Armor3dAssets(sets, armourAvailable));
        note(sets.diagnostics());
        CosmeticDefinitions.Result worn = CosmeticDefinitions.parse(report, packFiles);
        cosmetics.replace(worn.cosmetics());
        // Cosmetics are baked as sets are; a source model dropped from the pack goes by its baked set's id.
        Map<String, String> cosmeticModels = new HashMap<>();
        worn.models().forEach((id, model) -> cosmeticModels.put(worn.baked().get(id).set().id(), model));
        packBuilder.register("cosmetics", new Armor3dAssets(
                new Armor3dDefinitions.Result(Map.of(), worn.baked(), cosmeticModels, List.of()), armourAvailable));
        note(worn.diagnostics());
        note(boundModels.replace(report, packFiles));
        note(emotes.replace(report, packFiles));
        MobDefinitions.Result mobs = MobDefinitions.parse(report);
        customEntities.options(mobs.options(), mobs.tables());
        customEntities.replace(mobs.entities());
        note(mobs.diagnostics());
        SkillDefinitions.Result loadedSkills = SkillDefinitions.parse(report, skills.names());
        skills.replace(loadedSkills);
        note(loadedSkills.diagnostics());
        Spawners.Result loadedSpawners = Spawners.parse(report);
        spawners.replace(loadedSpawners);
        note(loadedSpawners.diagnostics());
        note(dialogs.replace(report));
        packBuilder.register("dialogs", new HiddenButtonAssets(dialogs.ids()));
        ModelDefinitions.Result models = ModelDefinitions.parse(report, this::readContent);
        placement.replace(models);
        note(models.diagnostics());
        loaded = report;
        // Last, so that it holds what every area registered in this load.
        buildPacks();
    }

    /** The text of a file in the content folder, for a definition's {@code file:}; null when there is none. */
    private String readContent(String path) {
        Path content = getDataFolder().toPath().resolve("content").normalize();
        Path file = content.resolve(path).normalize();
        try {
            return file.startsWith(content) && Files.isRegularFile(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Logs what an area found wrong in this load, and keeps it with the load's report. */
    private void note(List<Diagnostic> found) {
        for (Diagnostic diagnostic : found) {
            getLogger().log(diagnostic.error() ? Level.SEVERE : Level.WARNING, diagnostic.toString());
        }
        List<Diagnostic> all = new ArrayList<>(report.diagnostics());
        all.addAll(found);
        report = LoadReport.of(report.packs(), report.definitions(), all);
    }

    /** Builds the resource packs from the last load, keeps them, and fires the PackBuildEvent. */
    private void buildPacks() {
        PackBuilder.Result built = packBuilder.build(report, getConfig());
        List<Diagnostic> diagnostics = new ArrayList<>(loaded.diagnostics());
        diagnostics.addAll(built.diagnostics());
        report = LoadReport.of(loaded.packs(), loaded.definitions(), diagnostics);
        packs = built.packs();
        bedrock.export(PackBuilder.MAIN, packs.stream().filter(pack -> pack.bundle().equals(PackBuilder.MAIN)).findFirst().orElse(null),
                items, boundModels.rigs());
        icons.installed();
        delivery.update(packs);
        getServer().getPluginManager().callEvent(packsApi.rebuilt());
    }

    /** The packs the last build gave, one a bundle; a PackBuildEvent follows each new build. */
    public List<BuiltPack> packs() {
        return packs;
    }

    /** Where areas register their PackContributor: {@code packBuilder().register("vfx", new VfxAssets(...))}. */
    public PackBuilder packBuilder() {
        return packBuilder;
    }

    /** The packs each player holds from elsewhere. */
    public HeldElsewhere heldElsewhere() {
        return heldElsewhere;
    }

    /** The folder Studio publishes this server's pack into. */
    public StudioPackMirror mirror() {
        return mirror;
    }

    /** What the last load read. */
    public LoadReport report() {
        return report;
    }

    @Override
    public NamespacedKey key(String name) {
        return new NamespacedKey(this, name);
    }
}
