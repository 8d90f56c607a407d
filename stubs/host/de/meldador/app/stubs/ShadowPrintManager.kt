/*
 * Stand-in for the device's print spooler (android.print.PrintManager has no service under
 * Robolectric). Registered in robolectric.properties: print() lays the document out and has the
 * adapter write it into a spool file, as the spooler would, and keeps the job's name and bytes.
 */
package de.meldador.app.stubs

import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.io.File

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val spool = File.createTempFile("spool", ".pdf")
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE).use { fd ->
                    documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, null, object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<out PageRange>) { jobs += printJobName to spool.readBytes() }
                    })
                }
            }
        }, null)
        documentAdapter.onFinish()
        spool.delete()
        return null
    }

    companion object {
        /** Spooled jobs: name and the bytes the adapter wrote. */
        val jobs = mutableListOf<Pair<String, ByteArray>>()

        @Resetter @JvmStatic fun reset() = jobs.clear()
    }
}
