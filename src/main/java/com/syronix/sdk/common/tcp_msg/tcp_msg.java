/*
 * Defines the message frame: a 16-byte big-endian header of body length, client id and message
 * type, followed by the body. Static helpers build a frame from a whole array or from a slice,
 * read a header back, and XOR a body with a one-byte mask derived from a key. An instance pairs a
 * decoded header with its body, as tcp_buffer_conn.readMsg returns it.
 */
package com.syronix.sdk.common.tcp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class tcp_msg {
    /**
     * 4 bytes body length, 8 bytes client id and 4 bytes message type.
     */
    public static final int TCP_MSG_HEADER_SIZE = 16;
    public tcp_header_msg msg_header;

    public byte[] msg_body;

    public static final int SEC_MSG_TYPE_SERVER_TO_NODE_CLOSE_CLIENT = 10008;
    public static final int SEC_MSG_TYPE_NODE_TO_SERVER_CLOSE_CLIENT = 10009;
    public static final int SEC_MSG_TYPE_NODE_TO_SERVER_CHAN_CONSUME = 10031;
    public static final int SEC_MSG_TYPE_SERVER_TO_NODE_CHAN_CONSUME = 10032;
    public static final int SEC_MSG_TYPE_NODE_TO_SERVER_HEART_BEAT = 10010;
    public static final int SEC_MSG_TYPE_NODE_TO_SERVER_UPDATE_NODE_INFO = 10014;
    public static final int MSG_TYPE_NODE_TO_SERVER_GET_SEC_KEY = 10040;
    public static final int MSG_TYPE_SERVER_TO_NODE_GET_SEC_KEY_RESP = 10041;
    public static final int SEC_MSG_TYPE_NODE_TO_SERVER_NODE_INFO_REQ = 10051;
    public static final int SEC_MSG_TYPE_SERVER_TO_NODE_NODE_INFO_RESP = 10052;

    public int encrypt_key;

    public static class tcp_header_msg{
        public long client_id;
        public int msg_type;
        public int msg_body_len;
    }

    public static byte[] EncodeTcpMsg(long client_id, int msg_type, byte[] msg_body) {
        ByteBuffer buffer;
        // A null body yields a header-only frame whose length field is 0; an empty array produces
        // the same bytes.
        if (msg_body == null) {
            buffer = ByteBuffer.allocate(TCP_MSG_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer = ByteBuffer.allocate(TCP_MSG_HEADER_SIZE + msg_body.length).order(ByteOrder.BIG_ENDIAN);
        }

        if (msg_body != null) {
            buffer.putInt(msg_body.length);
        } else {
            buffer.putInt(0);
        }
        buffer.putLong(client_id);
        buffer.putInt(msg_type);
        if (msg_body != null) {
            buffer.put(msg_body);
        }
        return buffer.array();
    }
    /**
     * Copies only msg_body_len bytes starting at msg_body_offset, so a frame can be built from
     * part of a larger buffer; the header carries the slice length, not the array length.
     */
    public static byte[] EncodeTcpMsg(long client_id, int msg_type, byte[] msg_body,int msg_body_offset,int msg_body_len) {
        ByteBuffer buffer;
        if (msg_body == null) {
            buffer = ByteBuffer.allocate(TCP_MSG_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer = ByteBuffer.allocate(TCP_MSG_HEADER_SIZE + msg_body_len).order(ByteOrder.BIG_ENDIAN);
        }

        if (msg_body != null) {
            buffer.putInt(msg_body_len);
        } else {
            buffer.putInt(0);
        }
        buffer.putLong(client_id);
        buffer.putInt(msg_type);
        if (msg_body != null) {
            buffer.put(msg_body,msg_body_offset,msg_body_len);
        }
        return buffer.array();
    }


    /**
     * Reads the fields in the order EncodeTcpMsg writes them and needs 16 bytes from start_pos.
     */
    public static tcp_header_msg DecodeTcpMsgHeader(byte[] r_bytes, int start_pos) {
        int index = start_pos;
        tcp_header_msg tcp_h = new tcp_header_msg();
        tcp_h.msg_body_len = ByteBuffer.wrap(r_bytes, index, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        index += 4;
        tcp_h.client_id = ByteBuffer.wrap(r_bytes, index, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        index += 8;
        tcp_h.msg_type = ByteBuffer.wrap(r_bytes, index, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        return tcp_h;
    }

    /**
     * Changes msg_body in place; a null or empty body is left alone.
     */
    public static void SecEncryptTcpMsgBody(int encrypt_key, byte[] msg_body) {
        if (msg_body != null && msg_body.length > 0) {
            // The mask is the key's remainder by 128, cast to a byte. Example: key 300 gives 44,
            // and key -5 gives -5, that is 0xFB. XOR is its own inverse, so masking twice with the
            // same key restores the body, and SecDecryptTcpMsgBody applies the same steps.
            byte xor_mask = (byte) (encrypt_key % 128);
            for (int i = 0; i < msg_body.length; ++i) {
                msg_body[i] = (byte) (msg_body[i] ^ xor_mask);
            }
        }
    }

    public static void SecDecryptTcpMsgBody(int encrypt_key, byte[] msg_body) {
        if (msg_body != null && msg_body.length > 0) {
            byte xor_mask = (byte) (encrypt_key % 128);
            for (int i = 0; i < msg_body.length; ++i) {
                msg_body[i] = (byte) (msg_body[i] ^ xor_mask);
            }
        }
    }
}
