/*
 * Collects the items of an RDS answer and writes them in write(). Items are kept as bytes so that
 * each can be prefixed with its byte length, and a set error replaces the whole item list.
 */
package flex.rds.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * An RDS response: "count:" followed by each item as "length:bytes", or "-1:message" when an
 * error is set.
 */
public class RdsResponse {

    private HttpServletResponse httpServletResponse;
    private List<byte[]> metaData = new ArrayList<byte[]>();
    private String error;

    public RdsResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    public void addMetaData(String value) {
        // A null string becomes an empty item, written as 0:.
        addMetaData(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    public void addMetaData(byte[] value) {
        metaData.add(value);
    }

    public void setError(String message) {
        error = message;
    }

    public void setError(String message, Throwable cause) {
        setError(message);
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    public void write() throws IOException {
        httpServletResponse.setContentType("text/html");
        OutputStream out = httpServletResponse.getOutputStream();
        // An error wins over any items added before or after it, and it has no length prefix, so
        // the message runs to the end of the body.
        if (error != null) {
            out.write(("-1:" + error).getBytes(StandardCharsets.UTF_8));
        } else {
            out.write((metaData.size() + ":").getBytes(StandardCharsets.US_ASCII));
            for (byte[] item : metaData) {
                // A 25-byte item is written as 25: followed by its bytes.
                out.write((item.length + ":").getBytes(StandardCharsets.US_ASCII));
                out.write(item);
            }
        }
        out.flush();
    }
}
