// Stand-in for the host's print service behind android.print.PrintManager, which Robolectric does not have
// (print() finds no service and drops the job): a Robolectric shadow that spools the job as the system's print
// dialog would, asking the app's PrintDocumentAdapter to lay out and write all pages into a file.
package standin.shadows;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static File lastPrinted;

    /** The document the last print job wrote (null if none was printed). */
    public static File lastPrinted() {
        return lastPrinted;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        lastPrinted = null;
        final File spool = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print/" + printJobName);
        spool.getParentFile().mkdirs();
        final PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("standin", "stand-in", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onStart();
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    ParcelFileDescriptor out = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    lastPrinted = spool;
                                }
                            });
                    out.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, null);
        adapter.onFinish();
        return null;
    }
}
