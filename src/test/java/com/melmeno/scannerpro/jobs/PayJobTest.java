/*
 * Checks the VIP gates and purchase: home-page tools run for a number of free uses and then open
 * PayActivity, paying with either method fails and leaves the user unpaid, and a paid order
 * already stored in the cloud for this device makes the user VIP at start. VIP state lives in
 * static flags of APIUtils, so it is reset before and after every test. Screens are identified
 * through screen(), and cloud orders are read back with a Bmob query run to completion by idle().
 */
package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.app;
import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.idle;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.MainActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.conversion.DocListPdfToOfficeActivity;
import com.melmeno.scannerpro.data.bmob.PayOrder;
import com.melmeno.scannerpro.pay.PayActivity;
import com.melmeno.scannerpro.scan.CameraActivity;
import com.melmeno.scannerpro.scan.CameraExcelActivity;
import com.melmeno.scannerpro.util.APIUtils;
import com.melmeno.scannerpro.util.DeviceIDUtil;
import com.scanlibrary.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

/** Buying VIP and the VIP record, and the free-use gates in front of the paid tools. */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

    /**
     * Runs both before and after each test, because the VIP flags are static and would otherwise
     * carry into other tests.
     */
    @Before
    @After
    public void notVip() {
        APIUtils.setIsVIP(false);
        APIUtils.setUserPayedOnThisRunningTime(false);
    }

    /**
     * Names what an intent opens: null for no intent, the MIME type when no component is set (as
     * for the file picker), otherwise the target class name.
     */
    private static String screen(Intent intent) {
        return intent == null ? null : intent.getComponent() == null ? intent.getType() : intent.getComponent().getClassName();
    }

    /**
     * Collects every PayOrder in the cloud; idle() runs pending work so the query callback has
     * filled the list before it is returned.
     */
    private static List<PayOrder> orders() {
        final List<PayOrder> orders = new ArrayList<>();
        new BmobQuery<PayOrder>().findObjects(new FindListener<PayOrder>() {
            @Override
            public void done(List<PayOrder> list, BmobException e) {
                orders.addAll(list);
            }
        });
        idle();
        return orders;
    }

    /**
     * Taps pay, then the given payment method in the dialog that appears, waits until a new toast
     * is shown, and requires it to be the payment-failed toast.
     */
    private static void payFailsWith(Activity pay, final int button) {
        final int toasts = ShadowToast.shownToastCount();
        click(pay, R.id.ll_pay);
        click(ShadowDialog.getLatestDialog().findViewById(button));
        Jobs.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals("支付失败，请重试!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Five gated actions of the home page run, the sixth opens PayActivity instead; the user picks a plan and
     * pays by Alipay, then WeChat: the payment gateway is out of reach, the app says the payment failed and the
     * user stays unpaid.
     */
    @Test
    public void sixthGatedActionOpensPayWhereBuyingFails() {
        MainActivity home = Jobs.home();
        // The five taps all start the PDF picker, typed "application/pdf", using up the free
        // actions.
        for (int i = 0; i < 5; i++) {
            click(home, R.id.toolsButtonPDFEncryption);
            assertEquals("application/pdf", screen(next()));
        }
        // A sixth action, on another gated button, opens PayActivity instead of its tool, so the
        // count is shared between these home actions.
        click(home, R.id.toolsButtonTxtToPDF);
        Intent toPay = next();
        assertEquals(PayActivity.class.getName(), screen(toPay));
        // Only PayActivity was started, not the tool as well.
        assertNull(next());

        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, toPay).setup();
        PayActivity pay = controller.get();
        click(pay, R.id.ll_price_12_month);
        // Choosing the 12-month plan puts its price, ￥50, on the pay button.
        assertEquals("￥50", ((TextView) pay.findViewById(R.id.btn_pay)).getText().toString());
        payFailsWith(pay, R.id.btn_alipay);
        payFailsWith(pay, R.id.btn_wxpay);
        // Pausing and resuming after the failures must not turn the user into a VIP or finish the
        // screen.
        controller.pause().resume();

        assertFalse(APIUtils.isIsVIP());
        assertFalse(pay.isFinishing());
        // No VIP info is stored locally and no order reaches the cloud.
        assertEquals("", SharedPreferencesUtil.getString(app(), "LOCAL_SP_VIP_INFO", ""));
        assertTrue(orders().isEmpty());
    }

    /** The per-tool counters: PDF conversion, eraser, test paper (3 free uses each), table (2) → then PayActivity. */
    @Test
    public void eachToolPastItsFreeUsesOpensPay() {
        MainActivity home = Jobs.home();
        // Each row holds a button, its number of free uses and the screen those uses open.
        Object[][] tools = {
                {R.id.toolsButtonPDFToWord, 3, DocListPdfToOfficeActivity.class},
                {R.id.topButtonEraseHandWrite, 3, CameraActivity.class},
                {R.id.topButton_TestPaper, 3, CameraActivity.class},
                {R.id.toolsButtonScanExcel, 2, CameraExcelActivity.class},
        };
        for (Object[] tool : tools) {
            // For the PDF-to-Word row: three taps open the document list, the fourth opens
            // PayActivity. The counters are not reset between rows, so one tool's uses do not
            // spend another's.
            for (int i = 0; i < (Integer) tool[1]; i++) {
                click(home, (Integer) tool[0]);
                assertEquals(((Class<?>) tool[2]).getName(), screen(next()));
            }
            click(home, (Integer) tool[0]);
            assertEquals(PayActivity.class.getName(), screen(next()));
        }
    }

    /**
     * A paid, unexpired order of this phone in the cloud (written here, as a purchase leaves it) is restored at
     * the start: the used-up gates open and the profile shows the membership's end.
     */
    @Test
    public void paidOrderInTheCloudIsRestoredAndOpensTheGates() {
        // The membership ends 30 × 86400 = 2,592,000 seconds after now, kept in seconds as the
        // order stores it.
        long overdue = System.currentTimeMillis() / 1000 + 30 * 86400L;
        PayOrder order = new PayOrder();
        order.setDeviceID(DeviceIDUtil.getUniqueDeviceID(app()));
        order.setOrderType("2");
        order.setOverduTimestamp(String.valueOf(overdue));
        // Saves the order the way a purchase leaves it; idle() lets the save finish before the app
        // starts.
        order.save(null);
        idle();
        // Sets the counters to values the other tests show are used up, so only VIP status can
        // open these gates.
        SharedPreferencesUtil.putInt(app(), "TOTAL_SAVE_TIMES", 5);
        SharedPreferencesUtil.putInt(app(), "LOCAL_PDF_CONVERSION_USE_TIMES", 3);

        MainActivity home = Jobs.home();
        assertTrue(APIUtils.isIsVIP());
        // The restored VIP info is the end timestamp and the order type joined by "_".
        assertEquals(overdue + "_2", SharedPreferencesUtil.getString(app(), "LOCAL_SP_VIP_INFO", ""));
        click(home, R.id.toolsButtonPDFEncryption);
        assertEquals("application/pdf", screen(next()));
        click(home, R.id.toolsButtonPDFToWord);
        assertEquals(DocListPdfToOfficeActivity.class.getName(), screen(next()));

        click(home, R.id.settingButton);
        click(open(next()), R.id.tv_my_profile);
        Activity profile = open(next());
        // Formats the end date with the pattern the profile uses; the stored seconds are turned
        // into milliseconds for Date.
        String end = new SimpleDateFormat("yyyy年MM月dd日到期", Locale.getDefault()).format(new Date(overdue * 1000));
        assertEquals("我的会员：" + end, ((TextView) profile.findViewById(R.id.tv_vip_info)).getText().toString());
        // The VIP icon is shown on the profile.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_vip).getVisibility());
    }
}
