package com.belvonor.cloudphone.ui.phone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.ui.setting.MainFragment;
import com.belvonor.cloudphone.ui.widget.HasTextAndImageButton;
import com.belvonor.cloudphone.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPhoneActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start(app);
        // CALL_PHONE is granted because a tap on the service phone starts an ACTION_CALL intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Screens.login("demo", "demo1234");
    }

    @After
    public void tearDown() throws Exception {
        // Drop the cached client, whatever host it was built for.
        StandIn.start(app);
        ApiClient.getNewClient();
    }

    private static String text(SelectPhoneActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTabShowsContactsToDialAndMineTabTheAccount() throws Exception {
        ActivityController<SelectPhoneActivity> controller = Robolectric.buildActivity(SelectPhoneActivity.class).setup();
        SelectPhoneActivity screen = controller.get();
        assertEquals("云手机", text(screen, R.id.toolbar_title));
        // The contacts arrive from the backend after setup, so the test waits until the phone text
        // is filled.
        waitFor(() -> "TEL:400-800-1234".equals(text(screen, R.id.customer_service_phone)));
        assertEquals("QQ:123456789", text(screen, R.id.jump_qq));

        screen.findViewById(R.id.customer_service_phone).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
        screen.findViewById(R.id.jump_qq).performClick();
        // The QQ tap starts a view intent whose data ends with the key parameter, percent-encoded.
        assertEquals(true, shadowOf(screen).getNextStartedActivity().getDataString().endsWith("k%3DstandinAndroidKey"));

        // Mine tab: the account page, whose pay popup has the contacts the home tab fetched.
        screen.findViewById(R.id.rd_mind).performClick();
        // The account page's views exist only once the mine tab's fragment has been attached, so
        // the test waits for them.
        waitFor(() -> screen.findViewById(R.id.user_name_tv) != null);
        assertEquals("demo", text(screen, R.id.user_name_tv));
        screen.findViewById(R.id.pay_phone).performClick();
        // The pay popup's phone is the number without the TEL: prefix the home tab shows.
        assertEquals("400-800-1234", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone)).getText().toString());

        // Recreated (a rotation), it keeps one fragment per tab, one of them shown.
        controller.recreate();
        List<Fragment> tabs = new ArrayList<>(controller.get().getSupportFragmentManager().getFragments());
        // Fragments of other types are dropped, so that the count covers only the two tab
        // fragments.
        tabs.removeIf(f -> !(f instanceof PhoneListFragment || f instanceof MainFragment));
        assertEquals(2, tabs.size());
        assertEquals(1, tabs.stream().filter(f -> !f.isHidden()).count());
    }

    @Test
    public void imageAndTextButtonShowsItsText() {
        // The text comes from the attribute set, and the button must put it in its bt_text child.
        HasTextAndImageButton button = new HasTextAndImageButton(app, Robolectric.buildAttributeSet().addAttribute(R.attr.text, "首页").build());
        assertEquals("首页", ((TextView) button.findViewById(R.id.bt_text)).getText().toString());
    }

    @Test
    public void withoutContactsTheTapsDoNothing() throws Exception {
        // No server reachable and nothing saved yet.
        PreferenceUtil.put(app, "current_http_ip", "standin.invalid");
        // The client is rebuilt after the host preference changes, so that its calls go to the
        // unresolvable host.
        ApiClient.getNewClient();
        SelectPhoneActivity screen = Robolectric.buildActivity(SelectPhoneActivity.class).setup().get();
        screen.findViewById(R.id.customer_service_phone).performClick();
        screen.findViewById(R.id.jump_qq).performClick();
        // With no contacts loaded, neither tap starts anything, and the phone text stays the bare
        // TEL: prefix.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("TEL:", text(screen, R.id.customer_service_phone));
    }
}
