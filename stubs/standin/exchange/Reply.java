// Part of the stand-in Exchange ActiveSync server (see StandInServer): not the real product.
package standin.exchange;

import org.kxml2.kdom.Element;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to one request: an HTTP status, headers and a body.
 */
final class Reply {
    int status = 200;
    final Map<String, String> headers = new LinkedHashMap<>();
    byte[] body = new byte[0];

    static Reply wbxml(Element root) throws IOException {
        Reply reply = new Reply();
        reply.headers.put("Content-Type", "application/vnd.ms-sync.wbxml");
        reply.body = Wbxml.write(root);
        return reply;
    }

    static Reply status(int status) {
        Reply reply = new Reply();
        reply.status = status;
        return reply;
    }
}
