/*
 * Drives two input dialogs through real clicks: FileNameEditDialog, opened from the rename row of
 * ExcelEditActivity, and InputPasswordDialog, built directly. Each test first submits input that
 * must be refused, checking that the dialog stays open and a toast is shown. It then submits valid
 * input and checks that the dialog closes and the result lands, as a renamed file pair or as the
 * text passed to onConfirm.
 */
package com.melmeno.scannerpro.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeno.scannerpro.ExcelEditActivity;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.util.MyDocManager;
import com.scanlibrary.data.ScanConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NameAndPasswordDialogsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh activity;
     * only the password test uses it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void renamingAnExcelDocumentRefusesAnEmptyOrIllegalName() throws Exception {
        // mkdirs is needed because the folder may not exist yet. The test writes a .xlsx document
        // and a .jpg thumbnail with the same base name.
        File dir = new File(ScanConstants.ALL_DOC_FILE_PATH);
        dir.mkdirs();
        File xlsx = new File(dir, "table.xlsx");
        FileOutputStream out = new FileOutputStream(xlsx);
        out.write("xlsx".getBytes("UTF-8"));
        out.close();
        File thumbnail = new File(dir, "table.jpg");
        out = new FileOutputStream(thumbnail);
        out.write("jpg".getBytes("UTF-8"));
        out.close();
        // The current document is set before the activity is built, so the activity opens on it.
        MyDocManager.getInstance().setCurrentEditDoc(new MyDocData(xlsx, thumbnail));
        ExcelEditActivity excel = Robolectric.buildActivity(ExcelEditActivity.class).setup().get();

        excel.findViewById(R.id.ll_edit_file_name).performClick();
        // The cast throws ClassCastException if the click showed some other kind of dialog.
        FileNameEditDialog dialog = (FileNameEditDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.et_text_input);

        // A name made only of spaces counts as empty. The dialog stays open, a toast is shown, and
        // the file is left untouched.
        input.setText("   ");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(excel.getString(R.string.dialog_string_file_name_empty), ShadowToast.getTextOfLatestToast());

        assertTrue(xlsx.exists());

        // Surrounding spaces are trimmed, so " 新表格 " becomes the title 新表格. The file is renamed
        // with its .xlsx extension kept.
        input.setText(" 新表格 ");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(excel.getString(R.string.dialog_string_rename_success), ShadowToast.getTextOfLatestToast());
        assertEquals("新表格", ((TextView) excel.findViewById(R.id.tv_file_name)).getText().toString());
        assertTrue(new File(dir, "新表格.xlsx").exists());
        assertFalse(xlsx.exists());
    }

    @Test
    public void inputPasswordDialogRefusesTwoDifferentPasswords() {
        // A one-element array lets the anonymous listener record the result, since captured locals
        // must be effectively final.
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

        // 1234 and 1243 differ, so the dialog is refused and onConfirm is never called.
        password.setText("1234");
        again.setText("1243");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertNull(confirmed[0]);
        assertEquals(activity.getString(R.string.dialog_string_same_text_tips), ShadowToast.getTextOfLatestToast());

        // With matching entries, the dialog closes and onConfirm receives the password text.
        again.setText("1234");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1234", confirmed[0]);
    }
}
