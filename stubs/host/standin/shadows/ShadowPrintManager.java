// Stand-in for the host's print service and printer: under Robolectric PrintManager has no service (print() logs
// "Feature android.software.print not available" and does nothing). This shadow takes the job as the print
// spooler does: it lays the document out and has the app's PrintDocumentAdapter write all its pages into a file,
// which is what the printer got (lastPrinted()).
package standin.shadows;

import android.os.Bundle;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static final List<File> printed = new ArrayList<>();

    public static synchronized File lastPrinted() {
        return printed.isEmpty() ? null : printed.get(printed.size() - 1);
    }

    public static synchronized void reset() {
        printed.clear();
    }

    @Implementation
    protected PrintJob print(final String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final PrintAttributes layout = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("300dpi", "300dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // Layout and writing run at once on the calling thread, with no print dialog, where the
        // platform spooler runs the adapter later, after the user picks a printer.
        adapter.onStart();
        adapter.onLayout(null, layout, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printer_" + printed.size() + "_" + printJobName);
                final ParcelFileDescriptor destination;
                try {
                    destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                try {
                                    destination.close();
                                } catch (IOException ignored) {
                                }
                                synchronized (ShadowPrintManager.class) {
                                    printed.add(out);
                                }
                                adapter.onFinish();
                            }
                        });
            }
        }, new Bundle());
        // Always null, where the platform returns a PrintJob for the queued job on a device with a
        // print service.
        return null;
    }
}
