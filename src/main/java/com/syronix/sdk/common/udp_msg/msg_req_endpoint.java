/*
 * Packs one node id into eight big-endian bytes and reads it back from a given offset, so its
 * encoded length is always eight.
 */
package com.syronix.sdk.common.udp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class msg_req_endpoint {
    public long Node_id;

    public byte[] Encode(){
        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

        bb.putLong(Node_id);
        return bb.array();
    }

    public int GetEncodeBytesLen(){
        return 8;
    }

    public void Decode(byte[] r_bytes,int start_pos){
        Node_id = ByteBuffer.wrap(r_bytes,start_pos,8).order(ByteOrder.BIG_ENDIAN).getLong();
    }
}
