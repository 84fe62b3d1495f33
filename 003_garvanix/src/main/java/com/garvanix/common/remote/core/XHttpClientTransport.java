/*
 * Supplies client-side connections for the "xhttp" protocol: getConnection builds an
 * XHttpClientConnection for a ServiceURL and hands it the transport's locale when one is set. It
 * never accepts incoming connections: isListeningAt always reports false and both listenAt methods
 * do nothing.
 */
package com.garvanix.common.remote.core;

import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IListener;
import com.garvanix.common.remote.ITransport;
import com.garvanix.common.remote.ServiceURL;

import java.io.IOException;
import java.util.Locale;

public class XHttpClientTransport extends HttpClientTransport implements ITransport {
    /**
     * Null until setLocale is called; while it is null, new connections are not given a locale by
     * this class.
     */
    Locale locale;
    @Override
    public IConnection getConnection(final ServiceURL url) throws IOException {
        try{
            final IConnection c= new XHttpClientConnection(url);
            if(locale!=null) c.setLocale(locale);
            return c;
        }catch(IOException e){
            // Rethrows with the URL's transport address appended so the failing endpoint shows in
            // the message; the new exception does not keep the original as its cause.
            throw new IOException(e.getMessage() + " [url]: " + url.getTransportUrl());
        }
    }
    @Override
    public String getProtocol() {
        return "xhttp";
    }
    @Override
    public boolean isListeningAt(int port) {
        return false;
    }
    @Override
    public void listenAt(final int port, final IListener listener) throws IOException {

    }
    @Override
    public void listenAt(final IListener listener) throws IOException {

    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale=locale;
    }
}
