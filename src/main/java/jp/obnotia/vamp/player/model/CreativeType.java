package jp.obnotia.vamp.player.model;

/**
 * Resource kind of a companion: none, a static image, or an HTML landing page.
 */
final class CreativeType {
    /**
     * Only int values. The private constructor keeps this class as a holder of constants.
     */
    static final int NONE = 0;
    static final int STATIC = 1;
    static final int HTML = 2;

    private CreativeType() {
    }
}
