/*
 * Holds three connection settings and converts them to and from a JSON object keyed by field name
 * and a fixed 16-byte big-endian record. Encode and Decode share one order, client_id then
 * tcp_msg_chan_size then server_client_chan_size, so a record from one reads back unchanged
 * through the other.
 */
package com.syronix.sdk.common.tcp_msg;

import org.json.simple.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class client_param {
    public long client_id;
    public int tcp_msg_chan_size;
    public int server_client_chan_size;

    public int GetEncodeBytesLen() {
        // 8 bytes for the long plus 4 for each int, 16 in total; Encode sizes its buffer from
        // this.
        return 8 + 4 + 4;
    }


    public JSONObject GetJsonObject() {
        JSONObject obj=new JSONObject();
        obj.put("client_id",client_id);
        obj.put("tcp_msg_chan_size",tcp_msg_chan_size);
        obj.put("server_client_chan_size",server_client_chan_size);
        return obj;
    }

    public void DecodeJsonObject(JSONObject obj){
        // json-simple yields whole numbers as Long, hence the Long casts; a missing key gives null
        // and the unboxing throws.
        client_id=(Long) obj.get("client_id");
        tcp_msg_chan_size=((Long) obj.get("tcp_msg_chan_size")).intValue();
        server_client_chan_size=((Long) obj.get("server_client_chan_size")).intValue();
    }

    public byte[] Encode() {
        ByteBuffer buffer = ByteBuffer.allocate(GetEncodeBytesLen()).order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(client_id);
        buffer.putInt(tcp_msg_chan_size);
        buffer.putInt(server_client_chan_size);
        return buffer.array();
    }

    public void Decode(byte[] r_bytes, int start_pos) {
        client_id = ByteBuffer.wrap(r_bytes, start_pos, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        start_pos += 8;
        tcp_msg_chan_size = ByteBuffer.wrap(r_bytes, start_pos, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        start_pos += 4;
        server_client_chan_size = ByteBuffer.wrap(r_bytes, start_pos, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }
}
