package com.dradalio.posmojo.ui

import com.dradalio.libs.posprinterservice.PrinterAgent
import com.dradalio.libs.posprinterservice.TemplateCommand
import com.dradalio.posmojo.sqlite.PosPrinterRepository
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Loads the active printers and prepares a printer agent and a template command for each one.
 */

internal class MainActivityInitPrinterLoader(val activity: MainActivity, val repository: PosPrinterRepository) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MainActivity>): Unit = with(context) {
        // printers is replaced on each run, while agents and commands are appended to their lists.
        activity.printers = repository.findAllActivePrinter()
        // Adds one agent and one template command per printer, keeping the three lists aligned by
        // index.
        for (i in 0 until activity.printers.size) {
            val printer = activity.printers[i]
            activity.printerAgents.add(PrinterAgent(activity.baseContext, printer))
            // Each template uses the app's printing font size and the agent built for this
            // printer.
            activity.templateCommands.add(
                TemplateCommand(activity.baseContext,
                    activity.appSetting.fontSizePrinting,
                    activity.printerAgents[i]))
        }

        /**
         * display sub printer button only if there is any printer available
         */
        uiThread(MainActivityInitPrinterUi(this@MainActivityInitPrinterLoader))
    }
}
