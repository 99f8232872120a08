// Stand-in for the BadgeView library (q.rorbin.badgeview): a view drawing a red count badge over a target view; only the members this app calls.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The badge is placed in the overlay of the target's parent (or of the target itself when it is
 * a ViewGroup without a parent) and kept over the target's bounds, so the target's layout is not
 * touched. Number 0 draws nothing, a negative number draws a plain dot, above 99 shows "99+".
 */
public class QBadgeView extends View implements Badge {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect container = new Rect();
    private final Rect badgeBounds = new Rect();
    private final RectF badgeRect = new RectF();

    private View target;
    private ViewGroup host;
    private int number;
    private int gravity = Gravity.END | Gravity.TOP;
    private float gravityOffset;
    private float padding;
    private boolean showShadow = true;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(11));
        padding = dp(4);
        gravityOffset = dp(1);
    }

    /**
     * Binding adds this view to the overlay of the target's parent, or of the target itself, and
     * leaves the view tree as it is. The real QBadgeView instead takes the target out of its
     * parent and puts a new container, holding both the target and the badge, in its place.
     */
    public Badge bindTarget(View target) {
        if (host != null) {
            host.getOverlay().remove(this);
        }
        this.target = target;
        host = target.getParent() instanceof ViewGroup ? (ViewGroup) target.getParent()
                : target instanceof ViewGroup ? (ViewGroup) target : null;
        if (host != null) {
            host.getOverlay().add(this);
        }
        target.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeOverTarget());
        placeOverTarget();
        return this;
    }

    private void placeOverTarget() {
        if (target == null) {
            return;
        }
        if (host == target) {
            layout(0, 0, target.getWidth(), target.getHeight());
        } else {
            layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        }
        invalidate();
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offset, boolean isDpValue) {
        gravityOffset = isDpValue ? dp(offset) : offset;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? dp(padding) : padding;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        invalidate();
        return this;
    }

    /** The text drawn inside the badge: empty for a dot, null when nothing is drawn. */
    private String badgeText() {
        if (number == 0) {
            return null;
        }
        if (number < 0) {
            return "";
        }
        return number > 99 ? "99+" : String.valueOf(number);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = badgeText();
        if (text == null) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        int height;
        int width;
        if (text.isEmpty()) {
            height = width = (int) (padding * 2);
        } else {
            height = (int) (textHeight + padding * 2);
            width = Math.max(height, (int) (textPaint.measureText(text) + padding * 2));
        }
        container.set(0, 0, getWidth(), getHeight());
        int absGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
        Gravity.apply(absGravity, width, height, container, (int) gravityOffset,
                (int) gravityOffset, badgeBounds);
        badgeRect.set(badgeBounds);
        if (showShadow) {
            backgroundPaint.setShadowLayer(dp(1), 0, dp(1), 0x55000000);
        } else {
            backgroundPaint.clearShadowLayer();
        }
        float radius = height / 2f;
        canvas.drawRoundRect(badgeRect, radius, radius, backgroundPaint);
        if (!text.isEmpty()) {
            float baseline = badgeRect.centerY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, badgeRect.centerX(), baseline, textPaint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
