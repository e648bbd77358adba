/*
 * Parses an RDS request body into string items when the object is built. The whole body is read
 * first, then the leading count, then for each item its type and byte-length tokens before its
 * bytes are decoded as UTF-8. getMetaString serves the items by position, and any framing error
 * fails the constructor with an IOException.
 */
package flex.rds.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * An RDS request: the body is "count:" followed by count items, each "STR:length:bytes".
 */
public class RdsRequest {

    private HttpServletRequest httpServletRequest;
    private List<String> metaStrings = new ArrayList<String>();
    private byte[] body;
    private int pos;

    public RdsRequest(HttpServletRequest httpServletRequest) throws IOException {
        this.httpServletRequest = httpServletRequest;
        body = httpServletRequest.getInputStream().readAllBytes();
        int count = Integer.parseInt(readToken());
        for (int i = 0; i < count; i++) {
            readToken(); // item type, "STR"
            int length = Integer.parseInt(readToken());
            // Lengths count bytes, not characters. The check keeps each item inside the body, so a
            // length of 9 with one byte left fails here.
            if (length < 0 || pos + length > body.length) {
                throw new IOException("Malformed RDS request: item " + i + " is longer than the body");
            }
            metaStrings.add(new String(body, pos, length, StandardCharsets.UTF_8));
            pos += length;
        }
    }

    /**
     * Returns the trimmed text from pos up to the next ':' and moves pos past that colon. Reaching
     * the end without a colon is an error.
     */
    private String readToken() throws IOException {
        int start = pos;
        while (pos < body.length && body[pos] != ':') {
            pos++;
        }
        if (pos == body.length) {
            throw new IOException("Malformed RDS request: ':' expected");
        }
        return new String(body, start, pos++ - start, StandardCharsets.US_ASCII).trim();
    }

    /**
     * @throws IndexOutOfBoundsException when the request has no item at that index
     */
    public String getMetaString(int index) {
        return metaStrings.get(index);
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }
}
