package ai.resourcepack.engine.core.edit;

/** A reason an edit cannot proceed. */
final class EditException extends Exception {

    /**
     * Exception is Serializable, so a fixed version id is declared.
     */
    private static final long serialVersionUID = 1L;

    EditException(String message) {
        super(message);
    }
}
