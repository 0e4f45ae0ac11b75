package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Optional, immutable configuration for {@link Puppets#spawn(org.bukkit.Location,
 * PuppetOptions)}. Build with {@link #builder()}.
 */
public final class PuppetOptions {

    /** The all-default options. */
    public static final PuppetOptions DEFAULT = builder().build();

    private final String skin;
    private final Boolean slim;
    private final Set<UUID> audience;
    private final String name;

    private PuppetOptions(Builder b) {
        this.skin = b.skin;
        this.slim = b.slim;
        // Set.copyOf gives an unmodifiable copy with no defined iteration order, so later calls on
        // the same builder do not change options that are already built.
        this.audience = b.audience == null ? null : Set.copyOf(b.audience);
        this.name = b.name;
    }

    /** A fresh builder with every field unset. */
    public static Builder builder() {
        return new Builder();
    }

    /** The custom skin key, or {@code null} for none. */
    public String skin() {
        return skin;
    }

    /** The slim/classic override, or {@code null} for none. */
    public Boolean slim() {
        return slim;
    }

    /** The initial audience (players who can see the puppet), or {@code null} when unset. */
    public Set<UUID> audience() {
        return audience;
    }

    /** The text above the head, or {@code null} for no name. */
    public String name() {
        return name;
    }

    /** Mutable builder for {@link PuppetOptions}. */
    public static final class Builder {
        private String skin;
        private Boolean slim;
        private Set<UUID> audience;
        private String name;

        private Builder() {
        }

        /**
         * Use a custom skin key. A {@code null} or blank key clears it.
         */
        public Builder skin(String key) {
            // Blank keys such as "  " are stored as null, the same as no skin.
            this.skin = key == null || key.isBlank() ? null : key;
            return this;
        }

        /**
         * Override the skin signature: {@code true} for slim, {@code false} for
         * classic, or {@code null} for no override.
         */
        public Builder slim(Boolean slim) {
            // Three states: true, false, or null for no override.
            this.slim = slim;
            return this;
        }

        /** Only these players can see the puppet; {@code null} clears the audience. */
        public Builder audience(Collection<? extends Player> players) {
            if (players == null) {
                this.audience = null;
                return this;
            }
            // Duplicate players collapse to one UUID and null entries are skipped. An empty
            // collection gives an empty audience, which differs from null (unset).
            Set<UUID> ids = new LinkedHashSet<>();
            for (Player p : players) {
                if (p != null) ids.add(p.getUniqueId());
            }
            this.audience = ids;
            return this;
        }

        /** The name shown above the head, or {@code null}/empty for none. */
        public Builder name(String name) {
            // Only the empty string is cleared; a blank name like " " is kept as given.
            this.name = name == null || name.isEmpty() ? null : name;
            return this;
        }

        /** Builds the options. */
        public PuppetOptions build() {
            return new PuppetOptions(this);
        }
    }
}
