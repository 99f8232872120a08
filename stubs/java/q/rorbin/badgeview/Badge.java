// Stand-in for the BadgeView library (q.rorbin.badgeview): the chainable badge settings; only the members this app calls.
package q.rorbin.badgeview;

public interface Badge {
    Badge setShowShadow(boolean showShadow);

    Badge setGravityOffset(float offset, boolean isDpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeGravity(int gravity);

    Badge setBadgeNumber(int number);
}
