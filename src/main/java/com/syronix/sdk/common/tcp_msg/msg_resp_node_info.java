/*
 * Carries the reply to a node-info request as a 4-byte big-endian status, an 8-byte err_sleep_secs
 * and a message written as a one-byte length followed by its bytes. The negative constants name
 * error statuses a reply may carry.
 */
package com.syronix.sdk.common.tcp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class msg_resp_node_info {
    public static final int MSG_RESP_NODEINFO_STATUS_ERR = -1;
    public static final int MSG_RESP_NODEINFO_STATUS_ERR_TOKEN = -2;
    public static final int MSG_RESP_NODEINFO_STATUS_ERR_ID = -3;
    public static final int MSG_RESP_NODEINFO_STATUS_ERR_VERSION = -4;
    public static final int MSG_RESP_NODEINFO_STATUS_ERR_BLOCKED = -5;

    public int status;
    public String msg;
    public long err_sleep_secs;

    public int GetEncodeBytesLen() {
        // 4 bytes for status, 8 for err_sleep_secs and 1 for the length byte, then the message.
        // Example: msg "ok" gives 15.
        int total_len = 4 + 8 + 1;
        if (msg != null) {
            total_len += msg.length();
        }
        return total_len;
    }

    public byte[] Encode() {
        int total_len = GetEncodeBytesLen();
        ByteBuffer buff = ByteBuffer.allocate(total_len).order(ByteOrder.BIG_ENDIAN);
        buff.putInt(status);
        buff.putLong(err_sleep_secs);
        if (msg == null) {
            buff.put((byte) 0);
        } else {
            buff.put((byte) msg.length());
            buff.put(msg.getBytes());
        }
        return buff.array();
    }

    public void Decode(byte[] r_bytes, int start_pos) {
        int index = start_pos;
        status = ByteBuffer.wrap(r_bytes, index, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        index += 4;

        err_sleep_secs = ByteBuffer.wrap(r_bytes, index, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        index += 8;

        // A zero length leaves msg as it was, which is null on a fresh object.
        int msg_len = r_bytes[index] & 0xFF;
        ++index;
        if (msg_len > 0) {
            msg = new String(r_bytes, index, msg_len);
        }
    }
}
