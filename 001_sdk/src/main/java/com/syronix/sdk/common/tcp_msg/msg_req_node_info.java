package com.syronix.sdk.common.tcp_msg;

import com.syronix.sdk.MinerSdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class msg_req_node_info {
    public long node_id;
    public String connect_key;
    public String tracking_id;
    public String token;

    public String os_type = MinerSdk.getOsType();
    public String os_version;
    public long package_id = MinerSdk.getPackageId();
    public String package_version = MinerSdk.getPackageVersion();
    public String os_name;
    public String product;

    public int GetEncodeBytesLen() {
        int total_bytes_len = 8 + 8 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
        if (package_version != null) {
            total_bytes_len += package_version.length();
        }
        if (connect_key != null) {
            total_bytes_len += connect_key.length();
        }
        if (tracking_id != null) {
            total_bytes_len += tracking_id.length();
        }
        if (token != null) {
            total_bytes_len += token.length();
        }
        if (os_type != null) {
            total_bytes_len += os_type.length();
        }
        if (os_name != null) {
            total_bytes_len += os_name.length();
        }
        if (os_version != null) {
            total_bytes_len += os_version.length();
        }
        if (product != null) {
            total_bytes_len += product.length();
        }
        return total_bytes_len;
    }

    public byte[] Encode() {
        int total_bytes_len = GetEncodeBytesLen();
        ByteBuffer buffer = ByteBuffer.allocate(total_bytes_len).order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(package_id);
        buffer.putLong(node_id);
        if (connect_key == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) connect_key.length());
            buffer.put(connect_key.getBytes());
        }

        if (tracking_id == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) tracking_id.length());
            buffer.put(tracking_id.getBytes());
        }

        if (token == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) token.length());
            buffer.put(token.getBytes());
        }

        if (package_version == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) package_version.length());
            buffer.put(package_version.getBytes());
        }

        if (os_type == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) os_type.length());
            buffer.put(os_type.getBytes());
        }

        if (os_name == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) os_name.length());
            buffer.put(os_name.getBytes());
        }

        if (os_version == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) os_version.length());
            buffer.put(os_version.getBytes());
        }

        if (product == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) product.length());
            buffer.put(product.getBytes());
        }

        return buffer.array();

    }

    public void Decode(byte[] r_bytes, int start_pos) {
        int index = start_pos;
        package_id = ByteBuffer.wrap(r_bytes, index, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        index += 8;

        node_id = ByteBuffer.wrap(r_bytes, index, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        index += 8;

        int connect_key_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (connect_key_len > 0) {
            connect_key = new String(r_bytes, index, connect_key_len);
            index += connect_key_len;
        }


        int tracking_id_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (tracking_id_len > 0) {
            tracking_id = new String(r_bytes, index, tracking_id_len);
            index += tracking_id_len;
        }

        int token_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (token_len > 0) {
            token = new String(r_bytes, index, token_len);
            index += token_len;
        }

        int package_version_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (package_version_len > 0) {
            package_version = new String(r_bytes, index, package_version_len);
            index += package_version_len;
        }

        int os_type_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (os_type_len > 0) {
            os_type = new String(r_bytes, index, os_type_len);
            index += os_type_len;
        }

        int os_name_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (os_name_len > 0) {
            os_name = new String(r_bytes, index, os_name_len);
            index += os_name_len;
        }

        int os_version_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (os_version_len > 0) {
            os_version = new String(r_bytes, index, os_version_len);
            index += os_version_len;
        }

        int product_len = (int) ByteBuffer.wrap(r_bytes, index, 1).order(ByteOrder.BIG_ENDIAN).get();
        ++index;
        if (product_len > 0) {
            product = new String(r_bytes, index, product_len);
        }
    }
}
