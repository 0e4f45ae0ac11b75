package ai.resourcepack.engine.api;

/**
 * The registration capability backing namespace claims.
 */
public interface ContentRegistration {

    /**
     * Claims a namespace for one content source.
     *
     * @param namespace namespace name
     * @param source content source being registered
     * @return claim result
     */
    ClaimResult claim(String namespace, ContentSource source);

}
