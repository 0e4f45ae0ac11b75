package ai.resourcepack.engine.core.pack;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.LoadReport;

import java.util.Optional;

/**
 * A source of extra pack content. Each contributor writes zip-relative paths through its own
 * Contribution. read stays empty unless the implementation overrides it, so a contributor cannot
 * rely on seeing earlier writes.
 */
public interface PackContributor {

    /** Add tree nodes under plain zip relative keys ({@code assets/...}). Use {@link Contribution#has}
     *  to see whether a path is already occupied. */
    void contribute(Bundle model, LoadReport report, Contribution out);

    /** Write surface scoped to one contributor. */
    interface Contribution {
        /** Writes a zip relative key. */
        void add(String relativePath, byte[] bytes);

        /** True when this path is already held. */
        boolean has(String relativePath);

        /** The bytes at a zip path, or empty; empty unless overridden. */
        default java.util.Optional<byte[]> read(String zipPath) { return java.util.Optional.empty(); }

        /** Bytes from a source, or empty. */
        java.util.Optional<byte[]> source(String sourcePath, String destinationPath);

        /** Removes a path. */
        void drop(String relativePath);

        /** Declares an overlay directory for the given pack format range; does nothing unless overridden. */
        default void overlay(String directory, int minFormat, int maxFormat) {}

        /** A non-fatal event mirrored into the load report. */
        void warn(String code, String scope, String message);

        /** An error event mirrored into the load report. */
        void error(String code, String scope, String message);
    }
}
