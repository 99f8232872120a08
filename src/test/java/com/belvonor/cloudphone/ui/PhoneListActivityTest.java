/*
 * Tests the ways a cloud phone gets picked: a full run from StartActivity through the float menu's
 * switch entry and the Mine page's links, an account with a single phone, and SelectPhoneDialog on
 * its own. next() pops the intent a screen started last, checks its class and builds that
 * activity, so screens are chained by hand. Phone.log() sizes are taken as marks before each
 * connect and passed to PhoneScreen.sent. The backend's own log lines show which phone a login
 * connected to.
 */
package com.belvonor.cloudphone.ui;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.AppTest;
import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.StartActivity;
import com.belvonor.cloudphone.ui.login.LoginActivity;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;
import com.belvonor.cloudphone.ui.phone.SelectPhoneActivity;
import com.belvonor.cloudphone.ui.setting.MineActivity;
import com.belvonor.cloudphone.ui.widget.SelectPhoneDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Popping consumes the intent, so a later call on the same screen sees the start after it;
        // if nothing was started, next is null and getComponent throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private MineActivity mine(PhoneActivity phone) throws Exception {
        // Resets AppTest's last-click record before each menu tap, since this helper runs more
        // than once in a test.
        AppTest.forgetLastClick();
        PhoneScreen.menu(phone, phone.getString(R.string.float_menu_setting));
        return next(phone, MineActivity.class);
    }

    @Test
    public void theMenuAndMinePageOpenMyPhonesTheLocalListAndHelp() throws Exception {
        // The returned list is the backend's log, searched below for the connect line.
        List<String> backend = StandIn.start(app);
        // No overlay permission: the ball stays inside the phone screen.
        ShadowSettings.setCanDrawOverlays(false);
        // The agree button of the first dialog is tapped, then the negative button of the
        // AlertDialog that follows.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advances the main looper by three seconds before checking that LoginActivity was
        // started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        int mark = Phone.log().size();
        ActivityController<PhoneActivity> controller = PhoneScreen.open(Screens.login("demo", "demo1234"));
        PhoneActivity phone = controller.get();
        // Ready once the phone screen has logged a "16" after the mark and its wait view is gone.
        waitFor(() -> PhoneScreen.sent(mark, "16") && phone.findViewById(R.id.wait_view).getVisibility() == View.GONE);

        // The float menu's 切换云机 lists my phones; the second one picked, the phone screen connects to it.
        PhoneScreen.menu(phone, phone.getString(R.string.float_menu_replace));
        PhoneListActivity list = next(phone, PhoneListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Two phones are listed; the second row shows "云手机11", and its PhoneParams id is "11".
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("云手机11", ((TextView) rows.getChildAt(1).findViewById(R.id.phone_vm_info)).getText().toString());
        rows.getChildAt(1).performClick();
        Intent picked = shadowOf(list).getNextStartedActivity();
        assertEquals("11", ((PhoneParams) picked.getParcelableExtra("key_phone_params")).id);
        // A new mark, so only messages sent after the switch count.
        int switched = Phone.log().size();
        // The pick is delivered as a new intent to the running PhoneActivity instead of building
        // another one.
        controller.newIntent(picked);
        waitFor(() -> backend.contains("[standin] phone 11 connect by demo") && PhoneScreen.sent(switched, "16"));

        // The Mine page's 切换手机, 本地手机绑定 and 帮助中心.
        MineActivity mine = mine(phone);
        mine.findViewById(R.id.switch_phone).performClick();
        // Only the started class is checked here; this PhoneListActivity is not built.
        assertEquals(PhoneListActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        mine.findViewById(R.id.binding_phone).performClick();
        next(mine, PhoneList2Activity.class);
        mine.findViewById(R.id.help).performClick();
        SelectPhoneActivity help = next(mine, SelectPhoneActivity.class);
        // The help screen fills in the service number once the backend answers, so the test polls
        // for it.
        waitFor(() -> "TEL:400-800-1234".equals(((TextView) help.findViewById(R.id.customer_service_phone)).getText().toString()));

        // The contacts the help home stored serve the Mine page's 续费 popup.
        mine(phone).findViewById(R.id.pay_phone).performClick();
        // The popup shows the number without the "TEL:" prefix the help screen displays.
        assertEquals("400-800-1234", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void myOnlyPhoneIsOpenedAtOnce() throws Exception {
        StandIn.start(app);
        // This account has a single phone, "2", which the list opens without any tap.
        Screens.login("trial", "trial1234");
        PhoneListActivity list = Robolectric.buildActivity(PhoneListActivity.class).setup().get();
        // peek waits without consuming, so the following get still returns the same intent.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("2", ((PhoneParams) shadowOf(list).getNextStartedActivity().getParcelableExtra("key_phone_params")).id);
    }

    @Test
    public void selectPhoneDialogListsThePhonesAndGivesThePick() {
        // A plain activity only hosts the dialog and supplies its window manager.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Fully qualified because Phone is already imported from the core package; the two phones
        // differ only in vm_info.
        com.belvonor.cloudphone.data.Phone one = new com.belvonor.cloudphone.data.Phone(), two = new com.belvonor.cloudphone.data.Phone();
        one.vm_info = "云手机1";
        two.vm_info = "云手机11";
        List<com.belvonor.cloudphone.data.Phone> picked = new ArrayList<>();
        SelectPhoneDialog dialog = new SelectPhoneDialog(screen, screen.getWindowManager(), Arrays.asList(one, two), picked::add);
        dialog.show();
        // Idling the main looper lets the list lay out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = dialog.findViewById(R.id.phone_rv);
        assertEquals(2, rows.getChildCount());
        assertEquals("云手机11", ((TextView) rows.getChildAt(1).findViewById(R.id.phone_name_tv)).getText().toString());
        rows.getChildAt(1).performClick();
        dialog.findViewById(R.id.determine_bt).performClick();
        // The pick reaches the callback only on the determine button, and exactly once, as the
        // second phone.
        assertEquals(Arrays.asList(two), picked);
    }
}
