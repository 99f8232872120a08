package com.belvonor.cloudphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvonor.cloudphone.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Steps the tests of the account screens share. */
public final class Screens {

    private Screens() {
    }

    /** Logs a stand-in user in through the login screen, as the app does, leaving its prefs set; gives the phone screen's intent. */
    public static Intent login(String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        AppTest.forgetLastClick();
        login.findViewById(R.id.login).performClick();
        Intent[] phone = new Intent[1];
        AppTest.waitFor(() -> {
            for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".PhoneActivity")) {
                    phone[0] = next;
                    return true;
                }
            }
            return false;
        });
        return phone[0];
    }

    /** The text of the latest toast (utilcode draws it in its own view), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : texts(toast.getView());
    }

    /** All the texts under a view, joined by newlines. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(out.length() > 0 ? "\n" : "").append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Clicks the view showing exactly this text under root. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        found.get(0).performClick();
    }
}
