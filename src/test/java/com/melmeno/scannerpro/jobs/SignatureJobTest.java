package com.melmeno.scannerpro.jobs;

import static com.melmeno.scannerpro.Jobs.click;
import static com.melmeno.scannerpro.Jobs.home;
import static com.melmeno.scannerpro.Jobs.next;
import static com.melmeno.scannerpro.Jobs.open;
import static com.melmeno.scannerpro.Jobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melmeno.scannerpro.DocPreviewActivity;
import com.melmeno.scannerpro.Jobs;
import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.data.MyDocData;
import com.melmeno.scannerpro.signature.DocSignatureActivity;
import com.melmeno.scannerpro.util.MyDocManager;
import com.melmeno.scannerpro.util.MySignatureManager;
import com.scanlibrary.office.OfficeUtils;
import com.scanlibrary.util.BitmapUtils;
import com.scanlibrary.util.FileUtils;
import com.scanlibrary.util.PdfUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

/** J: signatures, made and placed on PDF pages. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobTest {

    @Before
    public void setUp() {
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        MySignatureManager.getInstance().updateAllDataList();
    }

    /** A PDF in the library made by the app's PdfUtils, one white page per entry, with the given text. */
    private static File pdf(String name, String... pages) {
        File file = null;
        for (String text : pages) {
            Bitmap page = BitmapFactory.decodeFile(Jobs.page(name, text).getPath()).copy(Bitmap.Config.ARGB_8888, true);
            if (file == null) {
                file = PdfUtils.imgTransformPdfKeepImgSize(page, name);
            } else {
                PdfUtils.insertNewPageToPdfTail(file.getPath(), page);
            }
        }
        MyDocManager.getInstance().setNeedReloadAllSDCardDocData(true);
        return file;
    }

    /** A saved signature: a black scribble on a transparent ground, as a PNG in the signature folder. */
    private static File signature(String name) {
        Bitmap bitmap = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setStrokeWidth(14);
        new Canvas(bitmap).drawLine(20, 120, 380, 40, pen);
        return FileUtils.writeSignatureJPGFile(name + ".png", bitmap);
    }

    /** pixels darker than the paper */
    private static int dark(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (Color.red(b.getPixel(x, y)) < 100) n++;
            }
        }
        return n;
    }

    /**
     * J1: Tools → signature, a two-page PDF from the list, its second page, the saved signature placed, Save:
     * the signed page is a new one-page PDF at the head of the library, opened in DocPreviewActivity.
     */
    @Test
    public void signAPdf() {
        File contract = pdf("contract", "PAGE ONE", "PAGE TWO");
        signature("mine");
        click(home(), R.id.toolsButtonSignature);
        Activity list = open(next());
        click(Jobs.item((RecyclerView) list.findViewById(R.id.recyclerView), 0));
        Activity pages = open(next());
        final RecyclerView pageList = (RecyclerView) pages.findViewById(R.id.pdf_list_view);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageList.getAdapter().getItemCount() == 2;
            }
        });
        click(Jobs.item(pageList, 1));
        final Activity sign = open(next());
        assertTrue(sign instanceof DocSignatureActivity);
        click(sign, R.id.btn_save);
        Jobs.untilFinished(sign);
        Intent preview = next();
        assertEquals(DocPreviewActivity.class.getName(), preview.getComponent().getClassName());
        MyDocData signed = MyDocManager.getInstance().getCurrentEditDoc();
        assertNotEquals(contract, signed.getDocFile());
        assertEquals(signed, MyDocManager.getInstance().getDocDataList().get(0));
        assertEquals(1, signed.getPageCount());
        Bitmap page = OfficeUtils.pdfToBitmapByIndex(0, signed.getDocFile());
        Bitmap original = OfficeUtils.pdfToBitmapByIndex(1, contract);
        assertTrue(dark(page) > dark(original) + 100);
    }

    /** pixels of the signature colour 009 (blue) */
    private static int blue(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                if (Color.blue(c) > Color.red(c) + 80) n++;
            }
        }
        return n;
    }

    /**
     * J2: a PDF opened from the home page, its page in DocPageDetailActivity, Signature, the saved signature in
     * blue, Save there and Save on the page: the page of the PDF now bears the blue signature.
     */
    @Test
    public void signOnePage() {
        File lease = pdf("lease", "THE LEASE");
        signature("mine");
        click(home(), R.id.rl_pdf_preview1);
        Activity preview = open(next());
        final RecyclerView pageList = (RecyclerView) preview.findViewById(R.id.recyclerView);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageList.getAdapter().getItemCount() == 1;
            }
        });
        click(Jobs.item(pageList, 0));
        Intent started = next();
        final Activity detail = open(started);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(detail, "mPageBitmap") != null;
            }
        });
        click(detail, R.id.buttonSignature);
        Intent signing = next();
        final Activity sign = open(signing);
        click(sign, R.id.signature_color_009);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sign.findViewById(R.id.loadingView).getVisibility() != View.VISIBLE;
            }
        });
        click(sign, R.id.btn_save);
        Jobs.untilFinished(sign);
        Jobs.answer(detail, signing, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        click(detail, R.id.tv_save);
        Jobs.untilFinished(detail);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(1, PdfUtils.getPdfPageCount(lease));
        assertTrue(blue(OfficeUtils.pdfToBitmapByIndex(0, lease)) > 100);
    }
}
