/*
 * Exercises APIUtils against the Bmob store in three areas: device registration at launch, user
 * registration with password login, and removal of an expired VIP order. Callbacks add their
 * results to answers. idle() runs the main looper after each batch of calls, so the callbacks have
 * run before the assertions read answers in order.
 */
package com.melmeno.scannerpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melmeno.scannerpro.data.bmob.PayOrder;
import com.melmeno.scannerpro.data.bmob.PayUser;
import com.melmeno.scannerpro.data.bmob.UserByDeviceID;
import com.scanlibrary.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

@RunWith(RobolectricTestRunner.class)
public class APIUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device id is computed once per test instance from the application context.
     */
    private final String deviceId = DeviceIDUtil.getUniqueDeviceID(app);
    private final List<Object> answers = new ArrayList<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LaunchActivity's registration of a new device. */
    private void launch() {
        // A first launch gets null and saves the device. Later launches get the saved record back,
        // so nothing is saved again.
        APIUtils.getBmobDeviceInfo(deviceId, app, new APIUtils.OnGetUserDeviceListener() {
            @Override
            public void onGetUserDevice(UserByDeviceID userByDeviceID) {
                answers.add(userByDeviceID);
                if (userByDeviceID == null) {
                    // The device is saved with a fixed time string and region.
                    APIUtils.saveDeviceInfoToServer(deviceId, "2024-01-01_10:00:00", "China");
                }
            }
        });
        idle();
    }

    private List<PayOrder> ordersOfDevice() {
        final List<PayOrder> orders = new ArrayList<>();
        BmobQuery<PayOrder> query = new BmobQuery<>();
        // Finds every order stored for this device; the listener copies the list into orders, and
        // idle() lets it run before returning.
        query.addWhereEqualTo("deviceID", deviceId);
        query.findObjects(new FindListener<PayOrder>() {
            @Override
            public void done(List<PayOrder> list, BmobException e) {
                orders.addAll(list);
            }
        });
        idle();
        return orders;
    }

    @Test
    public void newDeviceIsRegisteredOnceAndFoundNextTime() {
        // Three launches: the first gets null, the second the saved record with a use count of 1,
        // and the third the same objectId, so the device is stored once.
        launch();
        launch();
        launch();
        assertNull(answers.get(0));
        UserByDeviceID device = (UserByDeviceID) answers.get(1);
        assertEquals(deviceId, device.getDeviceID());
        assertEquals(1, device.getAppUseTimes());
        // The brand string contains the API level the test runs at.
        assertTrue(device.getBrand().contains("_API=35_"));
        assertEquals(device.getObjectId(), ((UserByDeviceID) answers.get(2)).getObjectId());
    }

    @Test
    public void registeredUserLogsInOnlyWithTheRightPassword() {
        APIUtils.RegisterCallback register = new APIUtils.RegisterCallback() {
            @Override
            public void registerSuccess(PayUser payUser) {
                answers.add(payUser.getObjectId());
            }

            @Override
            public void registerFailed() {
                answers.add("register failed");
            }
        };
        APIUtils.loginCallback login = new APIUtils.loginCallback() {
            @Override
            public void loginSuccess(PayUser payUser) {
                answers.add("in " + payUser.getUserName());
            }

            @Override
            public void loginFailed() {
                answers.add("login failed");
            }
        };
        // Registering stores the user's objectId in shared preferences and marks the app logged
        // in.
        APIUtils.register(app, "zhang", "secret1", register);
        idle();
        String userId = (String) answers.get(0);
        assertEquals(userId, APIUtils.getUserIdFromSharedPredernce(app));
        assertTrue(APIUtils.isLogin(app));

        // Three logins are queued before one idle(). Answers 1 to 3 follow call order: right
        // password, wrong password, unknown user.
        APIUtils.login(app, "zhang", "secret1", login);
        APIUtils.login(app, "zhang", "secret2", login);
        APIUtils.login(app, "li", "secret1", login);
        idle();
        assertEquals("in zhang", answers.get(1));
        assertEquals("login failed", answers.get(2));
        assertEquals("login failed", answers.get(3));
    }


    @Test
    public void expiredVipRecordIsCleared() {
        // The expiry is one hour before now, in seconds.
        String overdue = String.valueOf(System.currentTimeMillis() / 1000 - 3600);
        PayOrder order = new PayOrder();
        order.setDeviceID(deviceId);
        order.setOverduTimestamp(overdue);
        order.setOrderType("3");
        order.save(null);
        // The same order is written locally as well; the hidden file holds "<timestamp>_<type>",
        // e.g. overdue + "_3".
        APIUtils.saveOrderInfoToLocal(app, overdue, "3");
        idle();
        assertEquals(overdue + "_3", VIPUtils.readOverdueTimeFromHiddenFile());
        assertEquals(1, ordersOfDevice().size());

        // The check sees that the expiry has passed. It clears the VIP flag, sets the local
        // preference and the hidden file to "", and deletes the device's cloud order.
        APIUtils.checkIsVIPUser(app);
        idle();
        assertFalse(APIUtils.isIsVIP());
        assertEquals("", SharedPreferencesUtil.getString(app, "LOCAL_SP_VIP_INFO", null));
        assertEquals("", VIPUtils.readOverdueTimeFromHiddenFile());
        assertTrue(ordersOfDevice().isEmpty());
    }
}
