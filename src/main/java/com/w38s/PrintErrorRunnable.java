/*
 * Runs on the UI thread after a print job's write fails: it closes the printer's output stream,
 * input stream and socket in that order, then shows the exception message as an error toast.
 */
package com.w38s;

import com.w38s.utils.Toaster;

import java.io.IOException;

class PrintErrorRunnable implements Runnable {
    final PrintJobThread printJob;
    final IOException exception;

    PrintErrorRunnable(PrintJobThread printJob, IOException e)
    {
        this.printJob = printJob;
        exception = e;
    }

    @Override
    public void run() {
        printJob.confirmListener.dialogListener.activity.printer.closeOutputStream();
        printJob.confirmListener.dialogListener.activity.printer.closeInputStream();
        printJob.confirmListener.dialogListener.activity.printer.closeSocket();
        Toaster.make(printJob.confirmListener.dialogListener.activity.context, exception.getMessage(), android.widget.Toast.LENGTH_SHORT, Toaster.ERROR).show();
    }
}
