package com.belvonor.cloudphone;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.belvonor.cloudphone.utils.PreferenceUtil;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private final PhoneApp app = (PhoneApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.stopRefreshToken();
        RxJavaPlugins.reset();
    }

    private String token() {
        return PreferenceUtil.getPrefToken(app).getRaw();
    }

    @Test
    public void tokenIsRefreshedAtOnceThenEveryEightMinutes() throws Exception {
        List<String> standIn = StandIn.start(app);
        Screens.login("demo", "demo1234");
        TestScheduler clock = new TestScheduler();
        // The hook is installed after login, so the login calls ran on the real io scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);

        String first = token();
        app.startRefreshToken();
        waitFor(() -> !first.equals(token()));
        String second = token();
        // The test clock runs the timer's ticks in advanceTimeBy: none before eight minutes.
        clock.advanceTimeBy(7, TimeUnit.MINUTES);
        // The sleep and the trivial waitFor give any refresh fired by the 7-minute advance time to
        // store its token before the equality check.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(second, token());
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        waitFor(() -> !second.equals(token()));
        // Exactly two 200 responses are expected: the immediate refresh and the one at eight
        // minutes.
        waitFor(() -> standIn.stream().filter(l -> l.equals("[standin] POST /api/tunny/token/refresh -> 200")).count() == 2);
    }
}
