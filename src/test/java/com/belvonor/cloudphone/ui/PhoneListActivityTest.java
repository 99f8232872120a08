package com.belvonor.cloudphone.ui;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvonor.cloudphone.PhoneParams;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.Screens;
import com.belvonor.cloudphone.StandIn;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.belvonor.cloudphone.ui.phone.PhoneScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneListActivityTest {

    @Test
    public void myPhonesAreListedAndATapOpensThatPhone() throws Exception {
        List<String> backend = StandIn.start(RuntimeEnvironment.getApplication());
        Screens.login("demo", "demo1234");
        PhoneListActivity list = Robolectric.buildActivity(PhoneListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("云手机1", ((TextView) rows.getChildAt(0).findViewById(R.id.phone_vm_info)).getText().toString());

        rows.getChildAt(0).performClick();
        Intent phone = shadowOf(list).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        PhoneParams params = phone.getParcelableExtra("key_phone_params");
        assertEquals("1", params.id);
        assertEquals(StandIn.HOST, params.ip);
        assertEquals(standin.CloudPhone.CONTROL_PORT, params.cport);
        assertEquals(standin.CloudPhone.DATA_PORT, params.dport);
        PhoneScreen.openConnected(phone);
        assertTrue(backend.contains("[standin] phone 1 connect by demo"));
    }
}
