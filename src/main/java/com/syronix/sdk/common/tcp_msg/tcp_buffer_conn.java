/*
 * Wraps a socket's streams to send and receive messages framed by tcp_msg. The writers prefix a
 * body with the 16-byte header and flush only when asked, and writeEncryptMsg first XORs the body
 * with encrypt_key, which setEncryptKey sets. readMsg blocks until a whole header and then a whole
 * body have arrived. No method here synchronizes; write_lock is a public object callers can hold
 * around writes.
 */
package com.syronix.sdk.common.tcp_msg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class tcp_buffer_conn{
    public Socket socket_conn;
    private InputStream inputStream;
    private OutputStream outputStream;
    public int encrypt_key;
    public final Object write_lock=new Object();
    public tcp_buffer_conn(Socket tc) throws Exception{
        try {
            socket_conn=tc;
            inputStream=tc.getInputStream();
            outputStream=tc.getOutputStream();
        }catch (Exception e){
            socket_conn.close();
            throw e;
        }
    }

    public void write(byte[] raw_bytes) throws Exception {
        outputStream.write(raw_bytes);
    }

    /**
     * One read may return fewer bytes than the array holds; end of stream (-1) or zero becomes an
     * exception.
     */
    public int read(byte[] raw_bytes) throws Exception {
        int read_n=inputStream.read(raw_bytes);
        if (read_n<=0){
            throw new Exception("read_n error,read_n:"+read_n);
        }
        return read_n;
    }


    public void writeMsg(long client_id, int msg_type, byte[] msg_body, boolean to_flush) throws Exception {
        outputStream.write(tcp_msg.EncodeTcpMsg(client_id, msg_type, msg_body));
        if (to_flush) {
            outputStream.flush();
        }
    }
    public void writeMsg(long client_id, int msg_type, byte[] msg_body,int offset,int len,boolean to_flush) throws Exception {
        outputStream.write(tcp_msg.EncodeTcpMsg(client_id, msg_type, msg_body,offset,len));
        if (to_flush) {
            outputStream.flush();
        }
    }

    /**
     * The body is XORed in place, so the caller's array holds the masked bytes after this call.
     */
    public void writeEncryptMsg(long client_id, int msg_type, byte[] msg_body, boolean to_flush) throws Exception {
        tcp_msg.SecEncryptTcpMsgBody(this.encrypt_key, msg_body);
        outputStream.write(tcp_msg.EncodeTcpMsg(client_id, msg_type, msg_body));
        if (to_flush) {
            outputStream.flush();
        }
    }

    public tcp_msg readMsg() throws Exception {
        tcp_msg result = new tcp_msg();
        byte[] header_buff = new byte[tcp_msg.TCP_MSG_HEADER_SIZE];
        int header_read_left = tcp_msg.TCP_MSG_HEADER_SIZE;
        int header_read_offset = 0;
        // InputStream.read may return fewer bytes than asked, so the loop repeats until all 16
        // header bytes are in; -1 at end of stream ends in an exception.
        do {
            int read_n = inputStream.read(header_buff, header_read_offset, header_read_left);
            if (read_n <= 0) {
                throw new Exception("readMsg header read_n<=0 error , read_n:" + read_n);
            }
            if (read_n > header_read_left) {
                throw new Exception("readMsg header read_n > header_read_left");
            }
            header_read_offset += read_n;
            header_read_left -= read_n;
        } while (header_read_left > 0);
        result.msg_header = tcp_msg.DecodeTcpMsgHeader(header_buff, 0);
        // A zero or negative body length leaves msg_body null and returns the header alone.
        if (result.msg_header.msg_body_len > 0) {
            result.msg_body = new byte[result.msg_header.msg_body_len];
            int read_left =result.msg_header.msg_body_len;
            int read_offset = 0;
            do {
                // Same partial-read loop as the header, filling msg_body from read_offset until
                // read_left reaches zero.
                int body_read_n = inputStream.read(result.msg_body, read_offset, read_left);
                if (body_read_n <= 0) {
                    throw new Exception("readMsg read error,body_read_n:" + body_read_n);
                }
                if (body_read_n > read_left) {
                    throw new Exception("readMsg body_read_n > read_left");
                }
                read_left -= body_read_n;
                read_offset += body_read_n;
            } while (read_left > 0);
        }
        return result;
    }

    public void setEncryptKey(int encrypt_key_) {
        this.encrypt_key = encrypt_key_;
    }

    /**
     * Each close is tried separately and its failure ignored, so the socket is still closed even
     * if a stream close throws.
     */
    public void close() {
        try {
            inputStream.close();
        }catch (Exception e){}
        try {
            outputStream.close();
        }catch (Exception e){}

        try {
            socket_conn.close();
        }catch (Exception e){}
    }
}
