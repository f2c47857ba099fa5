/*
 * Frames UDP messages as a four-byte big-endian message type followed by an optional body, and
 * reads the type back from the start of a received buffer. The constants name the request and
 * reply types exchanged with the server.
 */
package com.syronix.sdk.common.udp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class udp_msg {
    public final static int HEADER_SIZE = 4;
    public final static int MSG_TYPE_NODE_TO_SERVER_NODE_PARAMS_REQ = 100015;
    public final static int MSG_TYPE_SERVER_TO_NODE_NODE_PARAMS_RESP = 100016;
    public final static int MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ = 100020;
    public final static int MSG_TYPE_SERVER_TO_NODE_ENDPOINT_RESP = 100021;

    public static byte[] EncodeMsg(int msg_type, byte[] msg_body) {
        int msg_body_len = 0;
        // A null or empty body yields a bare four-byte header, as sent for the node-params
        // request.
        if (msg_body != null) {
            msg_body_len = msg_body.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + msg_body_len).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(msg_type);

        if (msg_body_len != 0) {
            buffer.put(msg_body);
        }

        return buffer.array();
    }

    public static int DecodeMsgHeader(byte[] msg_header) {
        return ByteBuffer.wrap(msg_header, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN).getInt();
    }


}
