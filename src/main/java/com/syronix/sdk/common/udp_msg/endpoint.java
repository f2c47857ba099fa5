/*
 * Serializes one endpoint record to bytes and reads it back: a center flag byte, a length-prefixed
 * region string, a length-prefixed host string, then a four-byte big-endian port.
 */
package com.syronix.sdk.common.udp_msg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class endpoint {
    public String Region;
    public boolean Is_center;

    public String Host;
    public int Port;

    public byte[] Encode(){
        ByteBuffer bb = ByteBuffer.allocate(1+1+Region.length()+1+Host.length()+4).order(ByteOrder.BIG_ENDIAN);

        if(Is_center){
            bb.put((byte)1);
        }else{
            bb.put((byte)0);
        }

        bb.put((byte)Region.length());
        bb.put(Region.getBytes());

        bb.put((byte)Host.length());
        bb.put(Host.getBytes());

        bb.putInt(Port);

        return bb.array();
    }

    /**
     * Gives the size Encode allocates, so a caller walking packed records can step to the next
     * one; region "eu" and host "h1" give 1+1+2+1+2+4 = 11.
     */
    public int GetEncodeBytesLen(){
        return 1+1+Region.length()+1+Host.length()+4;
    }

    public void Decode(byte[] r_bytes,int start_pos){
        int index = start_pos;
        // Any flag byte other than 1 reads as false.
        if(r_bytes[start_pos]==1){
            Is_center = true;
        }else{
            Is_center = false;
        }
        index += 1;

        int region_len = r_bytes[index];
        index += 1;

        Region = new String(r_bytes,index,region_len);
        index += region_len;

        int host_len = r_bytes[index];
        index += 1;

        Host = new String(r_bytes,index,host_len);
        index += host_len;

        Port = ByteBuffer.wrap(r_bytes,index,4).order(ByteOrder.BIG_ENDIAN).getInt();
    }
}
