/*
 * Wraps one int key and converts it to and from four big-endian bytes; Decode reads them starting
 * at start_pos.
 */
package com.syronix.sdk.common.tcp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class sec_key {
    public int Encrypt_key;

    public byte[] Encode() {
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(Encrypt_key).array();
    }

    public void Decode(byte[] r_bytes, int start_pos) {
        Encrypt_key = ByteBuffer.wrap(r_bytes, start_pos, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }
}
