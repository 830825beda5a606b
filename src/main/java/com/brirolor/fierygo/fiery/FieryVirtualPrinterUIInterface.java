package com.brirolor.fierygo.fiery;

public interface FieryVirtualPrinterUIInterface {
    /**
     * Virtual printers arrive as one String, not a list, so any splitting is left to the
     * implementation.
     */
    boolean didReceiveVirtualPrinters(String Virtual_printer);
}
