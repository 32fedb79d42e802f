package com.melmeno.scannerpro.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.melmeno.scannerpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NameAndPasswordDialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fileNameEditDialogRefusesAnEmptyOrIllegalName() {
        final List<String> names = new ArrayList<>();
        FileNameEditDialog dialog = new FileNameEditDialog(activity);
        dialog.setBtnClickLstener(new FileNameEditDialog.OnClickListener() {
            @Override
            public void onConfirm(String newName) {
                names.add(newName);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        dialog.showSoftKeyboard();
        EditText input = (EditText) dialog.findViewById(R.id.et_text_input);

        input.setText("   ");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_string_file_name_empty), ShadowToast.getTextOfLatestToast());

        input.setText("a/b");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_string_file_name_illegal), ShadowToast.getTextOfLatestToast());
        assertTrue(names.isEmpty());

        input.setText(" 合同 2024 ");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("合同 2024", names.get(0));
    }

    @Test
    public void inputPasswordDialogRefusesTwoDifferentPasswords() {
        final String[] confirmed = new String[1];
        InputPasswordDialog dialog = new InputPasswordDialog(activity);
        dialog.setBtnClickLstener(new InputPasswordDialog.OnClickListener() {
            @Override
            public void onConfirm(String text) {
                confirmed[0] = text;
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        EditText password = (EditText) dialog.findViewById(R.id.et_text_password);
        EditText again = (EditText) dialog.findViewById(R.id.et_text_password_confirm);

        password.setText("1234");
        again.setText("1243");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertNull(confirmed[0]);
        assertEquals(activity.getString(R.string.dialog_string_same_text_tips), ShadowToast.getTextOfLatestToast());

        again.setText("1234");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1234", confirmed[0]);
    }
}
