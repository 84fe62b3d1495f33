package com.garvanix.common.xml;

import com.garvanix.common.SuperException;

/**
 * Exception indicate error during exporting java object to XML document.
 */
public class XMLExportException extends SuperException {

    /**
     * These constructors only forward to SuperException; the class adds no state of its own.
     */
    public XMLExportException(){ super(); }

    public XMLExportException(String message){ super(message); }

    public XMLExportException(Throwable e){ super(e); }

    public XMLExportException(String message, Throwable e){ super(message, e); }
}
