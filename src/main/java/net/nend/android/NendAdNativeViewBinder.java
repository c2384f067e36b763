/*
 * Holds eight view resource ids and one label string, all fixed by the constructor. Each getter
 * returns its field unchanged, and nothing here checks an id or the label, so an unset id or a
 * null label passes through as given.
 */
package net.nend.android;

/**
 * The view ids of an app's ad layout, looked up in each item view, and the PR label to show.
 */
public class NendAdNativeViewBinder {
    private final int adImageId;
    private final int logoImageId;
    private final int titleId;
    private final int contentId;
    private final int promotionNameId;
    private final int promotionUrlId;
    private final int prId;
    private final int actionId;
    private final String prText;

    /**
     * Arguments follow the field order, and all eight ids share the int type, so swapping two of
     * them still compiles; pass them by position with care.
     */
    public NendAdNativeViewBinder(int adImageId, int logoImageId, int titleId, int contentId, int promotionNameId,
                                  int promotionUrlId, int prId, int actionId, String prText) {
        this.adImageId = adImageId;
        this.logoImageId = logoImageId;
        this.titleId = titleId;
        this.contentId = contentId;
        this.promotionNameId = promotionNameId;
        this.promotionUrlId = promotionUrlId;
        this.prId = prId;
        this.actionId = actionId;
        this.prText = prText;
    }

    public int getAdImageId() {
        return adImageId;
    }

    public int getLogoImageId() {
        return logoImageId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getContentId() {
        return contentId;
    }

    public int getPromotionNameId() {
        return promotionNameId;
    }

    public int getPromotionUrId() {
        return promotionUrlId;
    }

    public int getPrId() {
        return prId;
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * Returns null when the constructor was given null.
     */
    public String getPrText() {
        return prText;
    }
}
