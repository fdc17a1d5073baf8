import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;

/**
 * Minimal HTTP client implemented on top of a secure socket connection.
 * Used for HTTPS requests that are routed through an alternate host.
 * Only the {@code Content-Length} and {@code Transfer-Encoding: chunked}
 * response framings are understood.
 */
public final class SimpleHttpConnection extends InputStream implements HttpConnection {

    /**
     * When it passes StringUtil.isUrl, sendRequest opens the socket to this instead of host, but
     * the Host header still names host.
     */
    private String alternateHost = null;
    private String host = null;
    private String file = null;
    private String protocol = null;
    private String requestMethod = GET;
    /**
     * Holds -1 until readStatusLine parses a status line.
     */
    private int responseCode = -1;
    private String responseMessage = null;
    /**
     * Holds -1 until a content-length header is read, so getLength returns -1 when the header is
     * absent or the send failed.
     */
    private int contentLength = -1;
    /**
     * Each element is a String[2] of {name, value} in insertion order; a repeated name is kept and
     * sent more than once.
     */
    private Vector requestHeaders = null;
    /**
     * Each element is {lower-cased name, trimmed value} in arrival order, which is what the
     * index-based getters walk.
     */
    private Vector responseHeaders = null;
    /** Request body sent after the headers, if any. */
    protected byte[] requestBody = null;
    /**
     * Set before any network I/O, so a send that throws is not retried; later getters then see
     * responseCode -1.
     */
    private boolean requestSent = false;
    private boolean connected = false;
    private StringBuffer lineBuffer = null;
    private boolean chunked = false;
    /**
     * Bytes allowed in the current chunk when chunked, otherwise in the whole body.
     */
    private int bodyLength = 0;
    /**
     * Counts bytes consumed within the current bodyLength; reset to 0 for each new chunk.
     */
    private int bytesRead = 0;
    private boolean endOfBody = false;
    private byte[] singleByte = new byte[1];
    private SocketConnection socket;
    private InputStream socketInput;
    private OutputStream socketOutput;
    private OutputStream bodyStream = null;
    /**
     * Starts at 1 and only decreases, so the teardown in close runs at most once.
     */
    private byte closeCount = 1;

    /**
     * Private so that openConnection is the only way to create one.
     */
    private SimpleHttpConnection(String protocol, String host, String file, String alternateHost) {
        this.protocol = protocol;
        this.host = host;
        this.file = file;
        this.alternateHost = alternateHost;
        this.requestHeaders = new Vector(6);
        this.responseHeaders = new Vector(10);
        this.lineBuffer = new StringBuffer(32);
    }

    /** @see HttpConnection#getResponseCode() */
    public final int getResponseCode() throws IOException {
        sendRequest();
        return responseCode;
    }

    /** @see HttpConnection#getResponseMessage() */
    public final String getResponseMessage() throws IOException {
        sendRequest();
        return responseMessage;
    }

    /** @see HttpConnection#getExpiration() */
    public final long getExpiration() {
        return getHeaderFieldDate("expires", 0);
    }

    /** @see HttpConnection#getDate() */
    public final long getDate() {
        return getHeaderFieldDate("date", 0);
    }

    /** @see HttpConnection#getLastModified() */
    public final long getLastModified() {
        return getHeaderFieldDate("last-modified", 0);
    }

    /** @see HttpConnection#getHeaderField(String) */
    public final String getHeaderField(String name) throws IOException {
        sendRequest();
        return findHeader(name, responseHeaders);
    }

    /** @see HttpConnection#getHeaderFieldInt(String, int) */
    public final int getHeaderFieldInt(String name, int def) throws IOException {
        sendRequest();
        try {
            // A missing header gives parseInt(null), which throws NumberFormatException and so
            // returns def.
            return Integer.parseInt(getHeaderField(name));
        } catch (Exception e) {
            return def;
        }
    }

    /** @see HttpConnection#getHeaderFieldDate(String, long) */
    public final long getHeaderFieldDate(String name, long def) {
        return 0L;
    }

    /** @see HttpConnection#getHeaderField(int) */
    public final String getHeaderField(int index) throws IOException {
        sendRequest();
        // Index is the header's position in arrival order; anything out of range gives null.
        if (index >= 0 && index < responseHeaders.size()) {
            return ((String[]) responseHeaders.elementAt(index))[1];
        }
        return null;
    }

    /** @see HttpConnection#getHeaderFieldKey(int) */
    public final String getHeaderFieldKey(int index) throws IOException {
        sendRequest();
        if (index >= 0 && index < responseHeaders.size()) {
            return ((String[]) responseHeaders.elementAt(index))[0];
        }
        return null;
    }

    /** @see javax.microedition.io.ContentConnection#getType() */
    public final String getType() {
        try {
            // An IOException from sending the request becomes null here, the same as an absent
            // header.
            return getHeaderField("content-type");
        } catch (IOException e) {
            return null;
        }
    }

    /** @see javax.microedition.io.ContentConnection#getEncoding() */
    public final String getEncoding() {
        try {
            return getHeaderField("content-encoding");
        } catch (IOException e) {
            return null;
        }
    }

    /** @see javax.microedition.io.ContentConnection#getLength() */
    public final long getLength() {
        try {
            sendRequest();
        } catch (IOException e) {
        }
        return contentLength;
    }

    /** @see HttpConnection#setRequestMethod(String) */
    public final void setRequestMethod(String method) {
        // Affects the request only if called before sendRequest; "HEAD" also makes readHeaders
        // expect no body.
        requestMethod = method;
    }

    private static String findHeader(String name, Vector headers) {
        if (headers != null && !headers.isEmpty()) {
            int count = headers.size();
            for (int i = 0; i < count; i++) {
                String[] header = (String[]) headers.elementAt(i);
                if (header != null && header.length == 2) {
                    // Compares names case-insensitively and returns the first match.
                    if (header[0].toLowerCase().equals(name.toLowerCase())) {
                        return header[1];
                    }
                }
            }
            return null;
        }
        return null;
    }

    /** @see HttpConnection#setRequestProperty(String, String) */
    public final void setRequestProperty(String name, String value) {
        // Appends rather than replaces, so setting the same name twice sends two header lines.
        requestHeaders.addElement(new String[]{name, value});
    }

    /** @see HttpConnection#openDataInputStream() */
    public final DataInputStream openDataInputStream() throws IOException {
        sendRequest();
        return new DataInputStream(openInputStream());
    }

    /** @see HttpConnection#openInputStream() */
    public final InputStream openInputStream() throws IOException {
        sendRequest();
        // The connection itself is the body stream, so closing the returned stream closes the
        // whole connection.
        return this;
    }

    /** @see HttpConnection#openDataOutputStream() */
    public final DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    /** @see HttpConnection#openOutputStream() */
    public final OutputStream openOutputStream() {
        if (bodyStream == null) {
            // One body stream is created and returned for every later call.
            bodyStream = new RequestBodyStream(this);
        }
        return bodyStream;
    }

    /** Sends the request once, then reads the status line and response headers. */
    protected final void sendRequest() throws IOException {
        if (requestSent || connected) {
            return;
        }
        requestSent = true;
        String connectTarget = alternateHost;
        // Falls back to host unless the alternate host passes StringUtil.isUrl.
        if (!StringUtil.isUrl(connectTarget)) {
            connectTarget = host;
        }
        // A target with no colon gets the HTTPS default port, so a bare name becomes name:443.
        if (connectTarget.indexOf(":") == -1) {
            connectTarget = StringUtil.concat(connectTarget, ":443");
        }
        StringBuffer requestText = new StringBuffer(256);
        String path;
        // This exact comparison sends the absolute URL as the request target; otherwise only the
        // file part is sent.
        if ("https://".equals(protocol)) {
            path = getURL();
        } else {
            path = file;
        }
        if (StringUtil.isEmpty(path)) {
            path = "/";
        }
        requestText.append(requestMethod).append(" ");
        requestText.append(path);
        requestText.append(" ").append("HTTP/1.1").append("\r\n");
        // Host is appended at send time, after any caller headers.
        setRequestProperty("Host", host);
        // Content-Length is added only when a body exists and the caller has not already set that
        // header under any letter case.
        if (requestBody != null && StringUtil.isEmpty(findHeader("Content-Length", requestHeaders))) {
            setRequestProperty("Content-Length", Integer.toString(requestBody.length));
        }
        int headerCount = requestHeaders.size();
        for (int i = 0; i < headerCount; i++) {
            String[] header = (String[]) requestHeaders.elementAt(i);
            requestText.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        requestText.append("\r\n");
        // The true flag asks Connector for timeout exceptions. DELAY 0 turns off Nagle-style
        // batching so the small request goes out at once.
        socket = (SocketConnection) Connector.open(StringUtil.concat("ssl://", connectTarget), Connector.READ_WRITE, true);
        socket.setSocketOption(SocketConnection.DELAY, 0);
        socketInput = new BufferedInput(socket.openDataInputStream());
        socketOutput = socket.openOutputStream();
        socketOutput.write(requestText.toString().getBytes());
        if (requestBody != null && requestBody.length > 0) {
            socketOutput.write(requestBody);
            // The body is dropped once written, so it is never sent a second time.
            requestBody = null;
        }
        connected = true;
        socketOutput.flush();
        readStatusLine();
        readHeaders();
        // An interim 100 Continue is skipped by reading one more status line and header block;
        // only one such response is skipped.
        if (responseCode == 100) {
            readStatusLine();
            readHeaders();
        }
    }

    private void readHeaders() throws IOException {
        String line = null;
        String header = null;
        String value = null;
        int separator = 0;
        while (true) {
            try {
                line = readLine(socketInput);
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            }
            // An empty line ends the header block.
            if (StringUtil.isEmpty(line)) {
                break;
            }
            separator = line.indexOf(':');
            if (separator < 0) {
                // A line without a colon, or with nothing before it, makes the whole response
                // fail.
                throw new IOException("");
            }
            header = line.substring(0, separator).toLowerCase();
            if (header.length() == 0) {
                throw new IOException("");
            }
            // "Name:" with nothing after the colon stores an empty value; otherwise the text after
            // the colon is trimmed.
            if (line.length() > separator + 1) {
                value = line.substring(separator + 1).trim();
            } else {
                value = "";
            }
            if (header.equals("transfer-encoding") && value.toLowerCase().equals("chunked")) {
                chunked = true;
            }
            if (header.equals("content-length")) {
                contentLength = StringUtil.parseInt(value);
            }
            responseHeaders.addElement(new String[]{header, value});
        }
        // A chunked body starts with its first chunk size, a HEAD response has no body, and any
        // other body uses Content-Length.
        if (chunked) {
            bodyLength = readChunkSize();
        } else if (requestMethod.equals("HEAD")) {
            bodyLength = 0;
        } else {
            bodyLength = contentLength;
        }
        // A zero-length body is marked finished now, so the first read returns -1 without touching
        // the socket.
        if (bodyLength == 0) {
            endOfBody = true;
        }
    }

    private void readStatusLine() throws IOException {
        String statusLine = readLine(socketInput);
        // Tolerates one blank line before the status line.
        if (StringUtil.isEmpty(statusLine)) {
            statusLine = readLine(socketInput);
        }
        if (statusLine == null) {
            throw new IOException("");
        }
        String[] parts = StringUtil.split(statusLine, " ");
        // For "HTTP/1.1 404 Not Found", parts[1] is "404" and responseMessage keeps the whole
        // line.
        if (parts.length >= 2 && parts[0].startsWith("HTTP")) {
            responseCode = StringUtil.parseInt(parts[1]);
            responseMessage = statusLine;
            return;
        }
        throw new IOException(statusLine);
    }

    /**
     * Reads one byte at a time, drops every CR and ends the line at LF. Each byte becomes one
     * char, so multi-byte text is not decoded.
     */
    private String readLine(InputStream in) throws IOException {
        int ch = 0;
        lineBuffer.setLength(0);
        try {
            while ((ch = in.read()) >= 0) {
                if (ch == 13) {
                    continue;
                }
                if (ch == 10) {
                    return lineBuffer.toString();
                }
                lineBuffer.append((char) ch);
            }
            // The stream ended before an LF, so any partial line is discarded.
            return null;
        } finally {
            // Clears the shared buffer even when read throws, so the next call starts empty.
            lineBuffer.setLength(0);
        }
    }

    private int readChunkSize() throws IOException {
        try {
            String line;
            try {
                line = readLine(socketInput);
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            }
            if (line == null) {
                throw new IOException("");
            }
            int digitCount = 0;
            // Only the leading hex digits count, so "1a;name=v" gives 26; a line with no hex
            // digits gives parseInt("") and then an IOException.
            while (digitCount < line.length() && Character.digit(line.charAt(digitCount), 16) != -1) {
                digitCount++;
            }
            return Integer.parseInt(line.substring(0, digitCount), 16);
        } catch (NumberFormatException nfe) {
            throw new IOException("");
        }
    }

    /** @see InputStream#read() */
    public final int read() throws IOException {
        if (read(singleByte, 0, 1) > 0) {
            // Masking maps bytes 0x80 to 0xFF to 128 to 255, so only end of stream returns -1.
            return singleByte[0] & 0xFF;
        }
        return -1;
    }

    /** @see InputStream#read(byte[]) */
    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /** @see InputStream#read(byte[], int, int) */
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (endOfBody) {
            return -1;
        }
        // The current length is used up. A plain body ends here; a chunked body must next show the
        // CRLF that closes the chunk, then the next size line.
        if (bytesRead == bodyLength) {
            if (!chunked) {
                endOfBody = true;
                return -1;
            }
            if (!(socketInput.read() == 13 && socketInput.read() == 10)) {
                throw new IOException("");
            }
            bodyLength = readChunkSize();
            // A zero-size chunk ends the body; any trailer lines after it are not read.
            if (bodyLength == 0) {
                endOfBody = true;
                return -1;
            }
            bytesRead = 0;
        }
        // Reads no further than the current chunk, for example 10 bytes when 90 of 100 are done
        // and 64 are requested.
        int toRead = Math.min(length, bodyLength - bytesRead);
        int actuallyRead = socketInput.read(buffer, offset, toRead);
        bytesRead += actuallyRead;
        // The socket ended before the announced length arrived, so the body is marked finished and
        // the read fails.
        if (actuallyRead == -1) {
            endOfBody = true;
            throw new IOException("");
        }
        return actuallyRead;
    }

    /** @see InputStream#available() */
    public final int available() {
        // Always reports 0, since the count of ready bytes is not tracked.
        return 0;
    }

    /** @see InputStream#close() */
    public final void close() throws IOException {
        if (closeCount <= 0) {
            return;
        }
        closeCount = (byte) (closeCount - 1);
        endOfBody = true;
        singleByte = null;
        responseHeaders.removeAllElements();
        responseHeaders = null;
        requestHeaders.removeAllElements();
        requestHeaders = null;
        lineBuffer = null;
        alternateHost = null;
        host = null;
        file = null;
        protocol = null;
        requestMethod = null;
        responseCode = -1;
        responseMessage = null;
        contentLength = -1;
        requestBody = null;
        // The nested finally blocks still try the output and input stream closes when an earlier
        // close throws.
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {
            socket = null;
            try {
                if (socketOutput != null) {
                    socketOutput.close();
                }
            } finally {
                socketOutput = null;
                try {
                    if (socketInput != null) {
                        socketInput.close();
                    }
                } finally {
                    socketOutput = null;
                }
            }
        }
    }

    /** @see InputStream#mark(int) */
    public final synchronized void mark(int readlimit) {
    }

    /** @see InputStream#reset() */
    public final synchronized void reset() {
    }

    /** @see InputStream#markSupported() */
    public final boolean markSupported() {
        // Mark and reset do nothing, so callers must not rely on rereading the body.
        return false;
    }

    /** @see HttpConnection#getURL() */
    public final String getURL() {
        // Built from protocol, host and file; the alternate host is not part of it.
        return StringUtil.buildUrl(protocol, host, file);
    }

    /** @see HttpConnection#getProtocol() */
    public final String getProtocol() {
        return protocol;
    }

    /** @see HttpConnection#getHost() */
    public final String getHost() {
        return host;
    }

    /** @see HttpConnection#getFile() */
    public final String getFile() {
        return "";
    }

    /** @see HttpConnection#getRef() */
    public final String getRef() {
        return null;
    }

    /** @see HttpConnection#getQuery() */
    public final String getQuery() {
        return "";
    }

    /** @see HttpConnection#getPort() */
    public final int getPort() {
        return 0;
    }

    /** @see HttpConnection#getRequestMethod() */
    public final String getRequestMethod() {
        return requestMethod;
    }

    /** @see HttpConnection#getRequestProperty(String) */
    public final String getRequestProperty(String name) {
        // Finds the first value for the name, matched case-insensitively; after sending, this
        // includes the added Host and Content-Length.
        return findHeader(name, requestHeaders);
    }

    /**
     * Returns null if protocol, host or file is empty. HTTPS requests with an alternate host
     * use the socket-based connection; all others are opened through {@link Connector},
     * addressed to the alternate host when one is given.
     */
    public static HttpConnection openConnection(String protocol, String host, String file, String alternateHost) throws IOException {
        boolean secure;
        HttpConnection connection;
        if (StringUtil.isEmpty(protocol) || StringUtil.isEmpty(host) || StringUtil.isEmpty(file)) {
            connection = null;
        } else {
            secure = "https://".equals(protocol.toLowerCase());
            // Only HTTPS with a usable alternate host takes the hand-written socket path.
            if (StringUtil.isUrl(alternateHost) && secure) {
                connection = new SimpleHttpConnection(protocol, host, file, alternateHost);
            } else {
                // Otherwise the URL is addressed to the alternate host when it passes isUrl, and
                // to host when it does not.
                String urlText = StringUtil.buildUrl(protocol, StringUtil.isUrl(alternateHost) ? alternateHost : host, file);
                if (secure) {
                    // The cast checks that Connector actually returned an HTTPS connection for a
                    // secure URL.
                    connection = (HttpsConnection) Connector.open(urlText, Connector.READ_WRITE, true);
                } else {
                    connection = (HttpConnection) Connector.open(urlText, Connector.READ_WRITE, true);
                }
            }
        }
        return connection;
    }

}
