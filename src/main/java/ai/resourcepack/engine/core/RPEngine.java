package ai.resourcepack.engine.core;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.Feature;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.Overlays;
import ai.resourcepack.engine.api.Packs;
import ai.resourcepack.engine.api.Scoreboards;
import ai.resourcepack.engine.api.ShaderObjects;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.core.command.EngineCommand;
import ai.resourcepack.engine.core.command.ObjectCommands;
import ai.resourcepack.engine.core.command.ScoreboardCommands;
import ai.resourcepack.engine.core.command.VarCommands;
import ai.resourcepack.engine.core.config.ConfigMigrations;
import ai.resourcepack.engine.core.content.ContentLoader;
import ai.resourcepack.engine.core.font.ChatIcons;
import ai.resourcepack.engine.core.font.FontAssets;
import ai.resourcepack.engine.core.font.IconDefinitions;
import ai.resourcepack.engine.core.font.IconsImpl;
import ai.resourcepack.engine.core.font.OverlayRuntime;
import ai.resourcepack.engine.core.font.RankTagWearers;
import ai.resourcepack.engine.core.item.ItemDefinitions;
import ai.resourcepack.engine.core.item.ItemsImpl;
import ai.resourcepack.engine.core.object.ObjectCatalogue;
import ai.resourcepack.engine.core.object.ObjectDefinitions;
import ai.resourcepack.engine.core.object.ObjectItems;
import ai.resourcepack.engine.core.object.ObjectRuntime;
import ai.resourcepack.engine.core.object.ShaderObjectsImpl;
import ai.resourcepack.engine.core.pack.PackBuilder;
import ai.resourcepack.engine.core.pack.PlainPack;
import ai.resourcepack.engine.core.pack.ShaderClashWatch;
import ai.resourcepack.engine.core.recipe.RecipeGuards;
import ai.resourcepack.engine.core.scoreboard.ScoreboardDefinitions;
import ai.resourcepack.engine.core.scoreboard.ScoreboardRuntime;
import ai.resourcepack.engine.core.serve.HeldElsewhere;
import ai.resourcepack.engine.core.serve.PackDelivery;
import ai.resourcepack.engine.core.serve.PacksImpl;
import ai.resourcepack.engine.core.sound.SoundsImpl;
import ai.resourcepack.engine.core.version.Compatibility;
import ai.resourcepack.engine.core.version.Spawning;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin: creates the engine's parts and joins them, loads the content packs and builds the pack at
 * start and on {@code /rp reload}, and stops the parts in reverse order.
 */
public final class RPEngine extends JavaPlugin implements Host {

    /** What the last load read, for each area to parse as it joins. */
    private LoadReport report = LoadReport.of(Map.of(), List.of(), List.of());
    /** Builds the resource packs at the end of each load; areas register their PackContributor on it. */
    private PackBuilder packBuilder;
    /** The packs the last build gave, as players are sent them. */
    private volatile List<BuiltPack> packs = List.of();
    /** The packs each player holds from elsewhere, shared by the Packs api and the sending. */
    private final HeldElsewhere heldElsewhere = new HeldElsewhere();
    private PacksImpl packsApi;
    /** Serves the packs and sends them to players. */
    private PackDelivery delivery;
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
        delivery = new PackDelivery(this, heldElsewhere);
        RecipeGuards.register(this, items);
        Compatibility compatibility = new Compatibility(getServer().getBukkitVersion());
        // No Studio entries are supplied yet.
        objectCatalogue = new ObjectCatalogue(Map::of);
        objectRuntime = new ObjectRuntime(this, objectCatalogue,
                compatibility.has(Feature.CUSTOM_MODEL_DATA_COMPONENT) ? new ObjectItems() : null);
        getServer().getPluginManager().registerEvents(objectRuntime, this);
        getServer().getServicesManager().register(ShaderObjects.class, new ShaderObjectsImpl(objectRuntime), this, ServicePriority.Normal);
        chatIcons = new ChatIcons(this, icons, () -> true);
        // TODO plain boards
        scoreboards = new ScoreboardRuntime(this, icons, overlays, player -> false,
                () -> compatibility.has(Feature.HIDDEN_SCORES));
        getServer().getPluginManager().registerEvents(chatIcons, this);
        getServer().getPluginManager().registerEvents(overlays, this);
        getServer().getPluginManager().registerEvents(scoreboards, this);
        getServer().getServicesManager().register(Icons.class, icons, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Overlays.class, overlays, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Scoreboards.class, scoreboards, this, ServicePriority.Normal);
        packBuilder.register("fonts", new FontAssets());
        EngineCommand rp = new EngineCommand(this);
        // The areas of /rp, one a line; /rp help lists them in this order.
        rp.add(new ObjectCommands(objectRuntime));
        rp.add(new ScoreboardCommands(scoreboards));
        rp.add(new VarCommands(overlays));
        getCommand("rp").setExecutor(rp);
        getCommand("rp").setTabCompleter(rp);
        load();
        // After the load, so that the objects already in the world are found in the catalogue.
        objectRuntime.start();
        // Other plug-ins often write their packs once the server runs: look again, and rebuild if one changed.
        shaderClashes.scanLater(ShaderClashWatch.SECOND_SCAN_DELAY_TICKS, changed -> { if (changed) buildPacks(); });
    }

    @Override
    public void onDisable() {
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
        // Last, so that it holds what every area registered in this load.
        buildPacks();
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
        List<Diagnostic> diagnostics = new ArrayList<>(report.diagnostics());
        diagnostics.addAll(built.diagnostics());
        report = LoadReport.of(report.packs(), report.definitions(), diagnostics);
        packs = built.packs();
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

    /** What the last load read. */
    public LoadReport report() {
        return report;
    }

    @Override
    public NamespacedKey key(String name) {
        return new NamespacedKey(this, name);
    }
}
