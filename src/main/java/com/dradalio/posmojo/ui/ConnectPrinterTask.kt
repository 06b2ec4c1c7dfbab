/*
 * Runs in an Anko background block to load the active printers, show or hide the printer status
 * bar on the UI thread, then build one PrinterAgent and one TemplateCommand per printer and start
 * each connection. The activity's printers, printerAgents and templateCommands lists are state
 * shared with the print tasks, which index them by the same position.
 */
package com.dradalio.posmojo.ui

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.dradalio.libs.posprinterservice.PrinterAgent
import com.dradalio.libs.posprinterservice.PrinterConnectionState
import com.dradalio.libs.posprinterservice.TemplateCommand
import com.dradalio.posmojo.R
import org.jetbrains.anko.AnkoAsyncContext

class ConnectPrinterTask(private val activity: CheckoutActivity) : (AnkoAsyncContext<CheckoutActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CheckoutActivity>) {
        // Replaces the activity's printer list; an empty result hides the status bar and the loop
        // below does nothing.
        activity.printers = activity.mPosPrinterRepository.findAllActivePrinter()
        if (activity.printers.size > 0) activity.runOnUiThread {
            activity.findViewById<AppCompatTextView>(R.id.v_printer_status).text = activity.getString(R.string.connecting_printer)
            activity.findViewById<LinearLayout>(R.id.v_printer_status_wrapper).visibility = View.VISIBLE
        } else activity.runOnUiThread {
            activity.findViewById<LinearLayout>(R.id.v_printer_status_wrapper).visibility = View.GONE
        }

        // One agent and one template command per active printer, kept at the same index
        for (i in 0 until activity.printers.size) {
            // Appends rather than replaces, so printerAgents[i] matches printers[i] only if
            // printerAgents and templateCommands start empty.
            activity.printerAgents.add(PrinterAgent(activity.baseContext, activity.printers[i]))
            activity.templateCommands.add(TemplateCommand(activity.baseContext, activity.appSetting.fontSizePrinting, activity.printerAgents[i]))
            activity.printerAgents[i].connectPrinter { activity.runOnUiThread {
                // Every printer writes to the same status view, so if two callbacks arrive
                // connected then failed, the text ends as failed.
                if (activity.printerAgents[i].connectState == PrinterConnectionState.connected)
                    activity.findViewById<AppCompatTextView>(R.id.v_printer_status).text = activity.getString(R.string.printer_connected)
                else
                    activity.findViewById<AppCompatTextView>(R.id.v_printer_status).text = activity.getString(R.string.printer_connection_failed)
            } }
        }
    }
}
