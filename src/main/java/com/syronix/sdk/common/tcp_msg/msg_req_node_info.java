/*
 * Builds and parses a node-info request: two 8-byte big-endian ids followed by eight strings, each
 * written as a one-byte length and then its bytes, with a zero length standing for null. The OS
 * type, package id and package version start from MinerSdk values when the object is created, and
 * the other fields are set by the caller. GetEncodeBytesLen must count the same fields Encode
 * writes so the buffer fills exactly. Decode must read them in Encode's order: connect_key,
 * tracking_id, token, package_version, os_type, os_name, os_version, product.
 */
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
        // The fixed part is 8 bytes each for package_id and node_id plus one length byte for each
        // of the eight strings, even a null one; the string bytes are added below. Example: with
        // every string null the total is 16 + 8 = 24 bytes.
        int total_bytes_len = 8 + 8 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
        if (package_version != null) {
            total_bytes_len += package_version.getBytes().length;
        }
        if (connect_key != null) {
            total_bytes_len += connect_key.getBytes().length;
        }
        if (tracking_id != null) {
            total_bytes_len += tracking_id.getBytes().length;
        }
        if (token != null) {
            total_bytes_len += token.getBytes().length;
        }
        if (os_type != null) {
            total_bytes_len += os_type.getBytes().length;
        }
        if (os_name != null) {
            total_bytes_len += os_name.getBytes().length;
        }
        if (os_version != null) {
            total_bytes_len += os_version.getBytes().length;
        }
        if (product != null) {
            total_bytes_len += product.getBytes().length;
        }
        return total_bytes_len;
    }

    public byte[] Encode() {
        int total_bytes_len = GetEncodeBytesLen();
        // Each string must encode to at most 255 bytes to fit its one-byte length prefix.
        ByteBuffer buffer = ByteBuffer.allocate(total_bytes_len).order(ByteOrder.BIG_ENDIAN);
        // package_id is written before node_id, the reverse of their declaration order; Decode
        // reads them in this same order.
        buffer.putLong(package_id);
        buffer.putLong(node_id);
        // Null and an empty string both encode as a single zero byte, so Decode cannot tell them
        // apart.
        if (connect_key == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) connect_key.getBytes().length);
            buffer.put(connect_key.getBytes());
        }

        if (tracking_id == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) tracking_id.getBytes().length);
            buffer.put(tracking_id.getBytes());
        }

        if (token == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) token.getBytes().length);
            buffer.put(token.getBytes());
        }

        if (package_version == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) package_version.getBytes().length);
            buffer.put(package_version.getBytes());
        }

        if (os_type == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) os_type.getBytes().length);
            buffer.put(os_type.getBytes());
        }

        if (os_name == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) os_name.getBytes().length);
            buffer.put(os_name.getBytes());
        }

        if (os_version == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) os_version.getBytes().length);
            buffer.put(os_version.getBytes());
        }

        if (product == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) product.getBytes().length);
            buffer.put(product.getBytes());
        }

        return buffer.array();

    }

    /**
     * Walks the layout Encode writes, advancing index past each field; r_bytes must hold the whole
     * record from start_pos or an index exception is thrown partway, leaving some fields already
     * set.
     */
    public void Decode(byte[] r_bytes, int start_pos) {
        int index = start_pos;
        package_id = ByteBuffer.wrap(r_bytes, index, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        index += 8;

        node_id = ByteBuffer.wrap(r_bytes, index, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        index += 8;

        // The & 0xFF reads the length byte as 0 to 255 instead of a signed -128 to 127, so a
        // 200-byte string is not read as length -56.
        int connect_key_len = r_bytes[index] & 0xFF;
        ++index;
        // On a zero length the field is left as it was, so os_type and package_version keep the
        // MinerSdk values set at construction instead of becoming null.
        if (connect_key_len > 0) {
            connect_key = new String(r_bytes, index, connect_key_len);
            index += connect_key_len;
        }


        int tracking_id_len = r_bytes[index] & 0xFF;
        ++index;
        if (tracking_id_len > 0) {
            tracking_id = new String(r_bytes, index, tracking_id_len);
            index += tracking_id_len;
        }

        int token_len = r_bytes[index] & 0xFF;
        ++index;
        if (token_len > 0) {
            token = new String(r_bytes, index, token_len);
            index += token_len;
        }

        int package_version_len = r_bytes[index] & 0xFF;
        ++index;
        if (package_version_len > 0) {
            package_version = new String(r_bytes, index, package_version_len);
            index += package_version_len;
        }

        int os_type_len = r_bytes[index] & 0xFF;
        ++index;
        if (os_type_len > 0) {
            os_type = new String(r_bytes, index, os_type_len);
            index += os_type_len;
        }

        int os_name_len = r_bytes[index] & 0xFF;
        ++index;
        if (os_name_len > 0) {
            os_name = new String(r_bytes, index, os_name_len);
            index += os_name_len;
        }

        int os_version_len = r_bytes[index] & 0xFF;
        ++index;
        if (os_version_len > 0) {
            os_version = new String(r_bytes, index, os_version_len);
            index += os_version_len;
        }

        int product_len = r_bytes[index] & 0xFF;
        ++index;
        // Last field, so index is not advanced.
        if (product_len > 0) {
            product = new String(r_bytes, index, product_len);
        }
    }
}
