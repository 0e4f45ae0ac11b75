package ai.resourcepack.engine.api;

/**
 * One keyframe of an animated channel: a bone's rotation, position or scale at one moment of an
 * animation ({@link PuppetAnimation}).
 */
public final class Keyframe {
}
