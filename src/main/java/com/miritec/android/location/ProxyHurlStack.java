/*
 * Volley stack whose every connection is opened through one fixed HTTP proxy.
 */
package com.miritec.android.location;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * A HurlStack whose connections go through an HTTP proxy.
 */
class ProxyHurlStack extends HurlStack {
    private final Proxy proxy;

    ProxyHurlStack(String host, int port) {
        // The host name is not looked up here. The address stays unresolved until a connection is
        // made through the proxy.
        proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection(proxy);
    }
}
