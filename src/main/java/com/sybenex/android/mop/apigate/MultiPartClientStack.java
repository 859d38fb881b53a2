/*
 * Implements Volley's HTTP stack on top of HttpURLConnection, adding a streamed
 * multipart/form-data body for MultiPartRequest. executeRequest merges the headers, gets a
 * configured connection from openConnection, and lets setConnectionParametersForRequest choose the
 * method and write any body. Only then does it read the response status. If the response has a
 * body, the connection stays open and is disconnected only when the caller closes the returned
 * UrlConnectionInputStream; otherwise it is disconnected before returning. Multipart bodies write
 * the text fields first, then each file read through the application ContentResolver, all
 * separated by the boundary that MultiPartRequest also puts in the Content-Type header.
 */
package com.sybenex.android.mop.apigate;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;

import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

class MultiPartClientStack extends BaseHttpStack {

    /**
     * Body delimiters must match the boundary declared by MultiPartRequest.getBodyContentType, so
     * both derive from MultiPartRequest.BOUNDARY; if they differ, the server cannot split the
     * parts.
     */
    private final static String FILE_UPLOAD_DELIMITER = "--" + MultiPartRequest.BOUNDARY;
    /**
     * Serves both as the chunk length for chunked streaming and as the read buffer size when
     * copying file content.
     */
    private final static int FILE_UPLOAD_BUFFER_SIZE = 4 * 1024;
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final int HTTP_CONTINUE = 100;

    /**
     * When null, HTTPS connections keep the platform's default socket factory.
     */
    private final SSLSocketFactory mSslSocketFactory;

    public MultiPartClientStack() {
        this(null);
    }

    /**
     * @param sslSocketFactory SSL factory to use for HTTPS connections
     */
    public MultiPartClientStack(SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
    }

    /**
     * HEAD responses, 1xx, 204 and 304 carry no body; e.g. a GET answered with 204 yields false,
     * so executeRequest returns headers only and disconnects at once.
     */
    private boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Request.Method.HEAD
                && !(HTTP_CONTINUE <= responseCode && responseCode < 200)
                && responseCode != 204
                && responseCode != 304;
    }

    /**
     * Returns the input stream of the given {@link HttpURLConnection}, or its error stream
     * if the input stream cannot be opened.
     */
    private InputStream inputStreamFromConnection(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException ioe) {
            // getInputStream throws for error statuses such as 404, so the error body is read
            // instead; the error stream may be null when the server sent no data.
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }

    /**
     * Wrapper for a {@link HttpURLConnection}'s InputStream which disconnects
     * the connection on stream close.
     */
    class UrlConnectionInputStream extends FilterInputStream {
        /**
         * Kept so that closing the stream also releases the connection that produced it.
         */
        private final HttpURLConnection mConnection;

        UrlConnectionInputStream(HttpURLConnection connection) {
            super(inputStreamFromConnection(connection));
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            super.close();
            mConnection.disconnect();
        }
    }

    @Override
    public com.android.volley.toolbox.HttpResponse executeRequest(Request<?> request,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        String url = request.getUrl();
        // Request headers are added after the additional ones, so the request's value wins when
        // both maps use the same key.
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(additionalHeaders);
        map.putAll(request.getHeaders());
        URL parsedUrl = new URL(url);
        // Opened outside the try, so a failure here leaves nothing to disconnect.
        HttpURLConnection connection = openConnection(parsedUrl, request);
        boolean keepConnectionOpen = false;
        try {
            for (String headerName : map.keySet()) {
                connection.setRequestProperty(headerName, map.get(headerName));
            }
            // Must run before getResponseCode, because reading the status sends the request; the
            // method and body cannot be changed after that.
            setConnectionParametersForRequest(connection, request);
            // Initialize HttpResponse with data from the HttpURLConnection.
            int responseCode = connection.getResponseCode();
            if (responseCode == -1) {
                // -1 is returned by getResponseCode() if the response code could not be retrieved.
                // Signal to the caller that something was wrong with the connection.
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            // The finally block disconnects here, because keepConnectionOpen is still false.
            if (!hasResponseBody(request.getMethod(), responseCode)) {
                return new com.android.volley.toolbox.HttpResponse(responseCode,
                        convertHeaders(connection.getHeaderFields()));
            }
            // Ownership of the connection passes to the returned stream, and the caller must close
            // it to disconnect.
            keepConnectionOpen = true;
            // getContentLength is -1 when the server gives no Content-Length, for example with a
            // chunked response.
            return new com.android.volley.toolbox.HttpResponse(responseCode,
                    convertHeaders(connection.getHeaderFields()),
                    connection.getContentLength(), new UrlConnectionInputStream(connection));
        } finally {
            if (!keepConnectionOpen) {
                connection.disconnect();
            }
        }
    }

    /**
     * Create an {@link HttpURLConnection} for the specified {@code url}.
     */
    private HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Opens an {@link HttpURLConnection} with parameters.
     */
    private HttpURLConnection openConnection(URL url, Request<?> request) throws IOException {
        HttpURLConnection connection = createConnection(url);

        // The same value bounds the connect phase and each read separately, not the whole
        // exchange.
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Disables the response cache so that every call reaches the network.
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // use caller-provided custom SslSocketFactory, if any, for HTTPS
        if ("https".equals(url.getProtocol()) && mSslSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mSslSocketFactory);
        }

        return connection;
    }

    private void setConnectionParametersForRequest(HttpURLConnection connection,
                                                   Request<?> request) throws IOException, AuthFailureError {
        // Only the five listed method codes are handled; any other code, such as PATCH, throws
        // before anything is sent.
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST: {
                // This is the deprecated way that needs to be handled for backwards compatibility.
                // If the request's post body is null, then the assumption is that the request is
                // GET.  Otherwise, it is assumed that the request is a POST.
                byte[] postBody = request.getPostBody();
                // A null body leaves the connection at its default GET method with no output.
                if (postBody != null) {
                    // Prepare output. There is no need to set Content-Length explicitly,
                    // since this is handled by HttpURLConnection using the size of the prepared
                    // output stream.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getPostBodyContentType());
                    // Closing the stream after the write completes the body before the response
                    // code is read.
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(postBody);
                    out.close();
                }
                break;
            }
            case Request.Method.GET:
                // Not necessary to set the request method because connection defaults to GET but
                // being explicit here.
                connection.setRequestMethod("GET");
                break;
            case Request.Method.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case Request.Method.POST:
                connection.setRequestMethod("POST");
                // POST and PUT are the only methods that may carry a body here.
                addBodyIfExists(connection, request);
                break;
            case Request.Method.PUT:
                connection.setRequestMethod("PUT");
                addBodyIfExists(connection, request);
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Writes the request body. MultiPartRequest builds its body from its upload maps and never
     * uses getBody; other requests send getBody as raw bytes.
     */
    private void addBodyIfExists(HttpURLConnection connection, Request<?> request)
            throws IOException, AuthFailureError {
        if (request instanceof MultiPartRequest) {

            MultiPartRequest mulitpartRequest = (MultiPartRequest) request;

            Map<String, String> textUploads = mulitpartRequest.getStringUploads();
            Map<String, Uri> fileUploadsWithUri = mulitpartRequest.getFileUploadsWithUri();
            // This text field is not sent as a field of its own; its value becomes the filename,
            // and the MIME type source, of every file part.
            String filename = textUploads.get("attachment_filename");
            // only if there is data to upload
            if (textUploads.size() > 0 || fileUploadsWithUri.size() > 0) {

                // When both maps are empty, no output stream is opened and no Content-Type is set,
                // so the request goes without a body.
                connection.setDoOutput(true);
                // Chunked mode lets file data stream without a known total length or full
                // buffering; it has to be set before getOutputStream.
                connection.setChunkedStreamingMode(FILE_UPLOAD_BUFFER_SIZE);
                connection.addRequestProperty(HEADER_CONTENT_TYPE,
                        request.getBodyContentType());
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // data
                for (String field : textUploads.keySet()) {
                    if (TextUtils.equals("attachment_filename", field)) {
                        continue;
                    }

                    // Each text part is delimiter, CRLF, headers, blank line, value, CRLF; e.g.
                    // field a with value 1 writes "--BOUNDARY\r\nContent-Disposition: form-data;
                    // name=\"a\"\r\n\r\n1\r\n".
                    out.write(toBytes(FILE_UPLOAD_DELIMITER));
                    out.write(toBytes("\r\n"));
                    out.write(toBytes(setValue(field, textUploads.get(field))));
                }

                // file : uri
                for (String field : fileUploadsWithUri.keySet()) {
                    final Uri uri = fileUploadsWithUri.get(field);
                    // Entries with a null Uri produce no part at all.
                    if (uri == null) {
                        continue;
                    }

                    out.write(toBytes(FILE_UPLOAD_DELIMITER));
                    out.write(toBytes("\r\n"));
                    // If no attachment_filename was given, String.format writes the text null as
                    // the filename.
                    out.write(toBytes(setFile(field, filename, Utils.getMimeType(filename))));
                    // setFile ends its header with one CRLF, and this second CRLF makes the blank
                    // line that separates the headers from the file bytes.
                    out.write(toBytes("\r\n"));

                    final ContentResolver contentResolver = NcPlatformSdk.getApplicationContext().getContentResolver();
                    final InputStream in = contentResolver.openInputStream(uri);
                    if (in != null) {

                        try {
                            while (true) {
                                byte[] fileContent = new byte[FILE_UPLOAD_BUFFER_SIZE];
                                final int readLength = in.read(fileContent, 0, fileContent.length);
                                // read returns -1 at end of stream. The input is closed in finally.
                                if (readLength <= 0) {
                                    break;
                                }

                                // Only the bytes actually read are written, so a short final read
                                // such as 100 of 4096 bytes adds no padding.
                                out.write(fileContent, 0, readLength);
                            }
                        } finally {
                            // The file stream is closed even if writing to the connection throws.
                            in.close();
                        }

                        // Ends the file part so that the next delimiter starts on its own line.
                        out.write(toBytes("\r\n"));
                    }
                }

                // Together these write the closing delimiter "--BOUNDARY--\r\n", which marks the
                // end of the whole body.
                out.write(toBytes(FILE_UPLOAD_DELIMITER));
                out.write(toBytes("--"));
                out.write(toBytes("\r\n"));

                out.flush();
                // Closing the stream sends the final zero-length chunk.
                out.close();
            }

            // Multipart requests never reach the getBody path below, even when both maps are
            // empty.
            return;
        }

        byte[] body = request.getBody();
        // A null body sends no output and no Content-Type header.
        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, request.getBodyContentType());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(body);
            out.close();
        }
    }

    /**
     * Flattens multi-valued headers into one Header per value; e.g. two Set-Cookie values become
     * two entries with the same name.
     */
    private List<Header> convertHeaders(Map<String, List<String>> responseHeaders) {
        List<Header> headers = new ArrayList<Header>(responseHeaders.size());
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            // Http Connection may return null header name
            // if the response is the HTTP status line.
            String name = entry.getKey();
            if (name != null) {
                for (String value : entry.getValue()) {
                    headers.add(new Header(name, value));
                }
            }
        }
        return headers;
    }

    /**
     * Builds a text part's headers, a blank line, the value, and the CRLF that ends the part.
     */
    private String setValue(String field, String value) {
        return "Content-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value + "\r\n";
    }

    /**
     * Ends with a single CRLF, so the caller has to add the blank line before the content.
     */
    private String setFile(String field, String filename, String contentType) {
        return String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n", field, filename, contentType);
    }

    /**
     * A null value turns into zero bytes, and every string is encoded as UTF-8.
     */
    private byte[] toBytes(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return "".getBytes("UTF-8");
        }

        return value.getBytes("UTF-8");
    }

}
