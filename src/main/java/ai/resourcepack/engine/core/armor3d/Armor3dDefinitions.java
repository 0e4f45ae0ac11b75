/*
 * Turns each ARMOR3D definition in a load report into a baked 3D armour set, gathering diagnostics
 * as it goes. For each definition, parse warns about unknown keys and finds the .bbmodel model in
 * the pack files through ModelSources. It then reads the model with Armor3dBlockbench and bakes it
 * with Armor3dBaker. The definition is skipped when the model is missing, cannot be read or yields
 * no pieces. Result holds three maps keyed by set id, in definition order: the sets, their baked
 * form, and the paths of consumable source models, which Armor3dAssets drops from the pack.
 */
package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.item.ModelSources;
import ai.resourcepack.engine.core.pack.PackFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reads authored 3D armour definitions into baked sets: their {@code .bbmodel} models resolved
 * and read, their keys checked.
 */
public final class Armor3dDefinitions {

  /** A set's known keys; any other key gets a warning. */
  private static final Set<String> KEYS = Set.of("name", "model", "displays", "shaders", "shader-helmet");

  private Armor3dDefinitions() {}

  /** What parsing produced, by set id, and its diagnostics. */
  public record Result(
      Map<String, Armor3dSet> sets,
      Map<String, Armor3dBaker.Baked> baked,
      Map<String, String> models,
      List<Diagnostic> diagnostics) {

    /**
     * Used when there is no load report, so callers never see a null result.
     */
    public static Result empty() {
      return new Result(Map.of(), Map.of(), Map.of(), List.of());
    }
  }

  /**
   * Warnings never stop a set, but each error path skips it with continue. A later definition that
   * bakes to an id already seen replaces the earlier entry in sets and baked. Its models entry is
   * replaced only when its own model is consumable.
   */
  public static Result parse(LoadReport loaded, PackFiles files) {
    if (loaded == null) return Result.empty();
    Map<String, Armor3dSet> sets = new LinkedHashMap<>();
    Map<String, Armor3dBaker.Baked> baked = new LinkedHashMap<>();
    Map<String, String> models = new LinkedHashMap<>();
    List<Diagnostic> diagnostics = new ArrayList<>();
    for (ContentDefinition definition : loaded.definitions(ContentKind.ARMOR3D)) {
      DefinitionNode body = definition.body();
      String origin = definition.origin();
      String namespace = definition.id().namespace();
      String key = definition.id().path();
      // Each unknown key only earns a warning; the known keys are still read as usual.
      for (String written : body.keys()) {
        if (!KEYS.contains(written)) {
          diagnostics.add(
              Diagnostic.warning(
                  origin,
                  key,
                  written + " is not a 3D armour setting, so it was ignored."
                      + " A set takes name, model, displays, shaders and shader-helmet."));
        }
      }
      // Without a model key, the definition's own path names the model. For example, an id
      // ns:knight looks for the .bbmodel named knight in namespace ns.
      String model = body.string("model").orElse(key);
      Optional<ModelSources.Found> found =
          ModelSources.find(namespace, model, ".bbmodel", path -> files.read(namespace, path));
      if (found.isEmpty()) {
        diagnostics.add(
            Diagnostic.error(
                origin,
                key,
                "No model at "
                    + ModelSources.describe(namespace, model, ".bbmodel")
                    + ". A 3D armour set is a Blockbench project with cubes in groups named after"
                    + " the bones."));
        continue;
      }
      // The diagnostics list is passed in, so the reader reports its own problems there; an empty
      // result only means this set is skipped.
      Optional<Armor3dBlockbench.Source> source =
          Armor3dBlockbench.read(found.get().bytes(), origin, key, diagnostics);
      if (source.isEmpty()) continue;
      // displays and shaders default to true and shader-helmet defaults to false. shaderHelmet is
      // forced to false when shaders is false, so shaders: false with shader-helmet: true bakes
      // without a shader helmet and gets the warning below.
      boolean displays = body.bool("displays").orElse(true);
      boolean shaders = body.bool("shaders").orElse(true);
      boolean shaderHelmet = shaders && body.bool("shader-helmet").orElse(false);
      // shader-helmet has no effect without shaders.
      if (!shaders && body.bool("shader-helmet").orElse(false)) {
        diagnostics.add(
            Diagnostic.warning(
                origin,
                key,
                "shader-helmet is ignored with shaders: false, so the helmet is the game's head"
                    + " item."));
      }
      // Without shaders and displays only the helmet is visible.
      if (!shaders && !displays) {
        diagnostics.add(
            Diagnostic.warning(
                origin,
                key,
                "With shaders: false and displays: false nobody sees more of this set than the"
                    + " helmet."));
      }
      // The baker gets the effective flags, not the raw keys, so a shader-helmet that was ignored
      // never reaches it.
      Armor3dBaker.Baked set =
          Armor3dBaker.bake(
              namespace,
              key,
              body.string("name").orElse(null),
              source.get(),
              displays,
              shaderHelmet,
              shaders);
      // Helmet mesh faces are only drawn with shader-helmet.
      boolean meshHelmet =
          source.get().quads().stream().anyMatch(q -> q.piece() == Armor3dSet.Piece.HELMET);
      if (meshHelmet && !shaderHelmet) {
        diagnostics.add(
            Diagnostic.warning(
                origin,
                key,
                "The helmet has mesh faces, which only the client's shaders can draw, but the"
                    + " helmet is the game's head item. Add shader-helmet: true to draw them, or"
                    + " they are left out."));
      }
      // Display entities cannot show mesh faces.
      if (displays && !source.get().quads().isEmpty()) {
        diagnostics.add(
            Diagnostic.warning(
                origin,
                key,
                "The model has mesh faces, which only the client's shaders draw: viewers shown"
                    + " display entities see the set without them. Use cubes, or displays: false."));
      }
      // This check comes after baking because the pieces are only known from the baked set.
      // Warnings already added for this definition stay in the list even though the set is
      // dropped.
      if (set.set().pieces().isEmpty()) {
        diagnostics.add(
            Diagnostic.error(
                origin,
                key,
                "The model has no cubes on any bone, so the set has no pieces. Name its groups "
                    + Armor3dBaker.BONES.keySet()
                    + "."));
        continue;
      }
      // A set with pieces besides the helmet that the shaders cannot draw is worth a warning.
      boolean body3d = set.set().pieces().keySet().stream().anyMatch(p -> p != Armor3dSet.Piece.HELMET);
      // A helmet-only set gets no shader warning here, even when baking reported a shaderProblem.
      if (set.shaderProblem() != null && body3d) {
        diagnostics.add(
            Diagnostic.warning(
                origin,
                key,
                "This set cannot be drawn by the client's own shaders ("
                    + set.shaderProblem()
                    + "), so "
                    + (displays
                        ? "every viewer is shown display entities instead."
                        : "with displays: false nobody sees more of it than the helmet.")));
      }
      sets.put(set.set().id(), set.set());
      baked.put(set.set().id(), set);
      // Consumable models are recorded so the pack can drop them.
      if (found.get().consumable()) models.put(set.set().id(), found.get().path());
    }
    // The three maps are unmodifiable views over local maps that nothing else keeps, and the
    // diagnostics are copied into an immutable list.
    return new Result(
        Collections.unmodifiableMap(sets),
        Collections.unmodifiableMap(baked),
        Collections.unmodifiableMap(models),
        List.copyOf(diagnostics));
  }
}
