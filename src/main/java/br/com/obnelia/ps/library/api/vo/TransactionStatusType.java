package br.com.obnelia.ps.library.api.vo;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Enum of transaction statuses.
 */
public enum TransactionStatusType {
    APPROVED, REPROVED, WAITING;

    /**
     * Color transaction history.
     *
     * @return color transaction history.
     */
    public int getColor(Context context) {
        return context.getResources().getColor(colorHistoryId);
    }

    /**
     * Dark color transaction history.
     *
     * @return dark color transaction history.
     */
    public int getColorDark(Context context) {
        return context.getResources().getColor(colorHistoryDetailId);
    }

    /**
     * Drawable transaction history.
     *
     * @return drawable transaction history.
     */
    public Drawable getDrawableHistory(Context context) {
        return context.getResources().getDrawable(drawableHistoryId);
    }

    /**
     * Drawable transaction history detail.
     *
     * @return drawable transaction history detail.
     */
    public Drawable getDrawableHistoryDetail(Context context) {
        Drawable drawable = context.getResources().getDrawable(drawableHistoryDetailId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    /**
     * Resource String.
     *
     * @param context {@link android.content.Context}
     * @return Resource String.
     */
    public String getString(Context context) {
        return context.getString(stringResourceId);
    }

    /**
     * Reference string resource.
     */
    private int stringResourceId;

    /**
     * Reference drawable transaction history.
     */
    private int drawableHistoryId;

    /**
     * Reference drawable transaction history detail.
     */
    private int drawableHistoryDetailId;

    /**
     * Reference color transaction history.
     */
    private int colorHistoryId;

    /**
     * Reference dark color transaction history.
     */
    private int colorHistoryDetailId;

    TransactionStatusType() {
    }

    /**
     * Construct with reference to color and drawable transaction history.
     *
     * @param stringResourceId
     * @param drawableHistoryId
     * @param drawableHistoryDetailId
     * @param colorHistoryId
     * @param colorHistoryDetailId
     */
    TransactionStatusType(int stringResourceId, int drawableHistoryId, int drawableHistoryDetailId, int colorHistoryId, int colorHistoryDetailId) {
        this.stringResourceId = stringResourceId;
        this.drawableHistoryId = drawableHistoryId;
        this.drawableHistoryDetailId = drawableHistoryDetailId;
        this.colorHistoryId = colorHistoryId;
        this.colorHistoryDetailId = colorHistoryDetailId;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TransactionStatusType{");
        sb.append("stringResourceId=").append(stringResourceId);
        sb.append(", drawableHistoryId=").append(drawableHistoryId);
        sb.append(", drawableHistoryDetailId=").append(drawableHistoryDetailId);
        sb.append(", colorHistoryId=").append(colorHistoryId);
        sb.append(", colorHistoryDetailId=").append(colorHistoryDetailId);
        sb.append('}');
        return sb.toString();
    }
}
