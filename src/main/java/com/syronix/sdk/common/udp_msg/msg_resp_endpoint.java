/*
 * Encodes and decodes the endpoint reply: a length-prefixed node IPv4 string, a length-prefixed
 * connect key, a four-byte big-endian endpoint count, then each endpoint record back to back.
 * Decoding hands each record to endpoint.Decode and advances by that record's encoded length, so
 * both classes must agree on the layout.
 */
package com.syronix.sdk.common.udp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class msg_resp_endpoint {
    public String Node_ipv4;
    public String Connect_key;
    public endpoint[] Endpoints;

    public byte[] Encode(){
        // Record sizes are summed first so the buffer is allocated at exactly the size Encode
        // fills.
        int endpoints_encode_len = 0;
        for (int i = 0; i < Endpoints.length; i++) {
            endpoints_encode_len += Endpoints[i].GetEncodeBytesLen();
        }

        ByteBuffer bb = ByteBuffer.allocate(1+Node_ipv4.length()+1+Connect_key.length()+4+endpoints_encode_len).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte)Node_ipv4.length());
        bb.put(Node_ipv4.getBytes());

        bb.put((byte)Connect_key.length());
        bb.put(Connect_key.getBytes());

        bb.putInt(Endpoints.length);

        for (int i = 0; i < Endpoints.length; i++) {
            bb.put(Endpoints[i].Encode());
        }

        return bb.array();
    }

    public void Decode(byte[] r_bytes,int start_pos){
        int index = start_pos;

        int ipv4_len = r_bytes[index];
        index += 1;

        Node_ipv4 = new String(r_bytes,index,ipv4_len);
        index += ipv4_len;

        int ck_len = r_bytes[index];
        index += 1;

        Connect_key = new String(r_bytes,index,ck_len);
        index += ck_len;

        int endpoints_size =ByteBuffer.wrap(r_bytes,index,4).order(ByteOrder.BIG_ENDIAN).getInt();
        index += 4;

        // each encoded endpoint takes at least 1+1+1+4 bytes
        int min_endpoint_len = 1+1+1+4;
        // With 70 bytes left after the count field, at most 70 / 7 = 10 endpoints are accepted, so
        // a corrupt count cannot force a huge array allocation.
        if(endpoints_size < 0 || endpoints_size > (r_bytes.length - index) / min_endpoint_len){
            throw new IndexOutOfBoundsException("endpoints size out of range: "+endpoints_size);
        }

        Endpoints = new endpoint[endpoints_size];

        for(int j=0 ; j<endpoints_size;j++){
            endpoint ep = new endpoint();
            ep.Decode(r_bytes,index);
            index += ep.GetEncodeBytesLen();

            Endpoints[j] = ep;
        }
    }
}
