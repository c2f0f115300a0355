/*
 * Downloads a URL over HTTP or HTTPS, directly or through a Proxy, and returns the body wrapped in
 * a stream that logs progress as the caller reads it. The connection is opened, given the
 * accept-any-certificate context from trustAllContext when asked, given timeouts, and only then
 * asked for its status. Any IOException or GeneralSecurityException becomes a FentatraException
 * naming the URL.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Proxy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP downloads.
 */
public final class HttpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Used both for connecting and for each wait for data: 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private HttpUtils() {
    }

    /**
     * @param url      The address to download.
     * @param proxy    The HTTP proxy to go through, or null to connect directly.
     * @param insecure Whether to skip the checks of the server's TLS certificate and host name.
     * @return The body of a 2xx answer, as a stream that logs its progress while it is read.
     */
    public static InputStream downloadWithProgress(String url, Proxy proxy, boolean insecure) {
        try {
            URL target = new URL(url);
            // The proxy's host and port become a java.net.Proxy of type HTTP; a null proxy opens
            // the connection without one.
            HttpURLConnection connection = (HttpURLConnection) (proxy == null ? target.openConnection()
                    : target.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                    new InetSocketAddress(proxy.getHost(), proxy.getPort()))));
            // Only HTTPS connections are changed, so for plain HTTP the insecure flag has no
            // effect.
            if (insecure && connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(trustAllContext().getSocketFactory());
                https.setHostnameVerifier((hostname, session) -> true);
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request and waits for the answer, so the timeouts have to
            // be set before this call.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                // On a non-2xx status the connection is released before throwing, since no stream
                // reaches the caller.
                connection.disconnect();
                throw new FentatraException("Unable to download " + url + ": HTTP " + status);
            }
            // getContentLengthLong gives -1 when the server sends no length, which makes
            // ProgressInputStream report in MiB.
            return new ProgressInputStream(connection.getInputStream(), url, connection.getContentLengthLong());
        } catch (IOException | GeneralSecurityException e) {
            throw new FentatraException("Unable to download " + url + ": " + e.getMessage(), e);
        }
    }

    private static SSLContext trustAllContext() throws GeneralSecurityException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustAll}, null);
        return context;
    }

    /**
     * Logs each tenth of a download of known length, or each MiB of one of unknown length.
     */
    private static class ProgressInputStream extends FilterInputStream {
        private final String url;
        private final long length;
        private long read;
        private long nextReport;

        ProgressInputStream(InputStream in, String url, long length) {
            super(in);
            this.url = url;
            this.length = length;
            this.nextReport = step();
        }

        /**
         * For a known length the step is a tenth, but at least one byte: 25 bytes give 2, 5 bytes
         * give 1.
         */
        private long step() {
            return length > 0 ? Math.max(1, length / 10) : 1024 * 1024;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count(1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Neither end of stream (-1) nor a zero-length read (0) is counted.
            if (n > 0) {
                count(n);
            }
            return n;
        }

        private void count(int n) {
            read += n;
            // A single large read may pass several steps, yet it logs one line and sets the next
            // report from the current total. With length 1000 the step is 100, so a read taking
            // the total from 90 to 350 logs 35%, and the next report waits for 450.
            if (read >= nextReport) {
                if (length > 0) {
                    LOGGER.info("Downloading " + url + ": " + (read * 100 / length) + "%");
                } else {
                    LOGGER.info("Downloading " + url + ": " + (read / (1024 * 1024)) + " MiB");
                }
                nextReport = read + step();
            }
        }
    }
}
