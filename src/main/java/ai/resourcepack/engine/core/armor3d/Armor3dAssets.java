package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PackContributor;

import java.util.Map;

/** Adds baked 3D armour files, and the shaders they need, to the pack. */
public final class Armor3dAssets implements PackContributor {

  private final Armor3dDefinitions.Result sets;
  private final boolean enabled;

  public Armor3dAssets(Armor3dDefinitions.Result sets, boolean enabled) {
    this.sets = sets;
    this.enabled = enabled;
  }

  @Override
  public void contribute(Bundle bundle, LoadReport loaded, PackContributor.Contribution into) {
    if (!enabled) return;
    boolean shaded = false;
    for (Armor3dBaker.Baked baked : sets.baked().values()) {
      // Sets from namespaces the bundle does not include add nothing and drop nothing.
      if (!bundle.namespaces().contains(baked.namespace())) continue;
      for (Map.Entry<String, byte[]> file : baked.files().entrySet()) {
        into.add(file.getKey(), file.getValue());
      }
      // The set's overlay files, copied into every shader range's directory.
      for (Armor3dShaders.Range range : Armor3dShaders.RANGES) {
        for (Map.Entry<String, byte[]> file : baked.overlayFiles().entrySet()) {
          into.add(range.directory() + "/" + file.getKey(), file.getValue());
        }
      }
      // The flag stays true once any included set has overlay files.
      shaded |= !baked.overlayFiles().isEmpty();
      // The source model is dropped from the pack once baked.
      String model = sets.models().get(baked.set().id());
      if (model != null) {
        // The recorded path may or may not start with assets/. For example,
        // assets/armor/knight.bbmodel in namespace a becomes assets/a/armor/knight.bbmodel.
        String within = model.startsWith("assets/") ? model.substring("assets/".length()) : model;
        into.drop("assets/" + baked.namespace() + "/" + within);
      }
    }
    // Shader files and overlays for each range, only when some set has overlay files.
    if (shaded) {
      for (Armor3dShaders.Range range : Armor3dShaders.RANGES) {
        for (Map.Entry<String, byte[]> file : Armor3dShaders.files(range).entrySet()) {
          into.add(range.directory() + "/" + file.getKey(), file.getValue());
        }
        // Each range directory is registered as an overlay that applies only to its own span of
        // pack formats.
        into.overlay(range.directory(), range.minFormat(), range.maxFormat());
      }
    }
  }
}
