package com.brirolor.fierygo.fiery;

public interface FieryVirtualPrinterUIInterface {
    /**
     * ip is the address of the server whose virtual printers have arrived.
     */
    boolean didReceiveVirtualPrinters(String ip);
}
