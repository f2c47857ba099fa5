/*
 * Round-trips the message classes through Encode and Decode without a network. The endpoint
 * request and list go inside udp_msg packets, node params go through JSON, and node info and its
 * reply go through tcp_msg with encryption. It also checks that an endpoint list claiming more
 * endpoints than its bytes hold is refused.
 */
package com.syronix.sdk.common;

import com.syronix.sdk.common.tcp_msg.msg_req_node_info;
import com.syronix.sdk.common.tcp_msg.msg_resp_node_info;
import com.syronix.sdk.common.tcp_msg.tcp_msg;
import com.syronix.sdk.common.udp_msg.endpoint;
import com.syronix.sdk.common.udp_msg.msg_req_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.common.udp_msg.udp_msg;
import com.syronix.sdk.node.node_conf;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class MessagesTest {
    private static endpoint endpoint(String region, boolean is_center, String host, int port) {
        endpoint ep = new endpoint();
        ep.Region = region;
        ep.Is_center = is_center;
        ep.Host = host;
        ep.Port = port;
        return ep;
    }

    private static msg_resp_endpoint endpointList(endpoint... endpoints) {
        msg_resp_endpoint resp = new msg_resp_endpoint();
        resp.Node_ipv4 = "127.0.0.1";
        resp.Connect_key = "key42";
        resp.Endpoints = endpoints;
        return resp;
    }

    @Test
    void udpMessagesRoundTrip() throws Exception {
        msg_req_endpoint req = new msg_req_endpoint();
        // 2^40 is beyond int range, so the round trip shows that all 64 bits of the node id
        // survive.
        req.Node_id = 1L << 40;
        byte[] packet = udp_msg.EncodeMsg(udp_msg.MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ, req.Encode());
        // DecodeMsgHeader gives the type, and the body is decoded from HEADER_SIZE on.
        assertEquals(udp_msg.MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ, udp_msg.DecodeMsgHeader(packet));
        msg_req_endpoint req_back = new msg_req_endpoint();
        req_back.Decode(packet, udp_msg.HEADER_SIZE);
        assertEquals(req.Node_id, req_back.Node_id);

        packet = udp_msg.EncodeMsg(udp_msg.MSG_TYPE_SERVER_TO_NODE_ENDPOINT_RESP,
                endpointList(endpoint("eu", true, "10.0.0.1", 7001), endpoint("", false, "h", 65535)).Encode());
        msg_resp_endpoint resp = new msg_resp_endpoint();
        resp.Decode(packet, udp_msg.HEADER_SIZE);
        assertEquals("127.0.0.1", resp.Node_ipv4);
        assertEquals("key42", resp.Connect_key);
        assertEquals(2, resp.Endpoints.length);
        assertEquals("eu", resp.Endpoints[0].Region);
        assertTrue(resp.Endpoints[0].Is_center);
        assertEquals("10.0.0.1", resp.Endpoints[0].Host);
        assertEquals(7001, resp.Endpoints[0].Port);
        assertFalse(resp.Endpoints[1].Is_center);
        assertEquals("h", resp.Endpoints[1].Host);
        assertEquals(65535, resp.Endpoints[1].Port);

        msg_resp_node_params params = new msg_resp_node_params();
        params.tcp_buffer_size = 1;
        params.udp_buffer_size = 2;
        params.update_interval_secs = 3;
        params.node_heart_beat_interval_secs = 4;
        params.endpoint_dial_timeout_secs = 5;
        params.endpoint_min_reconnect_interval_secs = 6;
        params.endpoint_update_interval_secs = 7;
        msg_resp_node_params params_back = new msg_resp_node_params();
        params_back.JsonDecode(params.JsonEncode());
        // Each field has its own value, so a field swapped or lost in JSON would make paramsDiff
        // report a difference.
        assertFalse(node_conf.paramsDiff(params, params_back));
    }

    @Test
    void endpointCountBeyondTheBytesLeftIsRefused() {
        byte[] body = endpointList(endpoint("eu", true, "h", 1)).Encode();
        // The count's offset in the body, with each string written as one length byte and then its
        // characters: 1 + 9 + 1 + 5 = 16.
        int count_pos = 1 + "127.0.0.1".length() + 1 + "key42".length();
        // putInt writes the four count bytes big-endian. A count of 2 with the bytes of only one
        // endpoint left must throw rather than read past the array.
        ByteBuffer.wrap(body).putInt(count_pos, 2);
        assertThrows(IndexOutOfBoundsException.class, () -> new msg_resp_endpoint().Decode(body, 0));
        // A negative count must be refused the same way.
        ByteBuffer.wrap(body).putInt(count_pos, -1);
        assertThrows(IndexOutOfBoundsException.class, () -> new msg_resp_endpoint().Decode(body, 0));
    }

    @Test
    void tcpNodeInfoRoundTripsEncrypted() {
        msg_req_node_info info = new msg_req_node_info();
        info.node_id = 9;
        info.connect_key = "key9";
        info.tracking_id = "t";
        info.os_version = "6.1";
        // A non-ASCII name checks that the string bytes round-trip, not just their characters.
        info.os_name = "Système";
        info.product = "p";
        byte[] body = info.Encode();
        // Encrypts body in place with key 1234. The same array is decrypted with the same key
        // below, which restores the plain bytes.
        tcp_msg.SecEncryptTcpMsgBody(1234, body);
        byte[] raw = tcp_msg.EncodeTcpMsg(0, tcp_msg.SEC_MSG_TYPE_NODE_TO_SERVER_NODE_INFO_REQ, body);
        tcp_msg.tcp_header_msg header = tcp_msg.DecodeTcpMsgHeader(raw, 0);
        assertEquals(tcp_msg.SEC_MSG_TYPE_NODE_TO_SERVER_NODE_INFO_REQ, header.msg_type);
        // The header's body length counts only the bytes after the fixed-size header.
        assertEquals(raw.length - tcp_msg.TCP_MSG_HEADER_SIZE, header.msg_body_len);
        tcp_msg.SecDecryptTcpMsgBody(1234, body);
        msg_req_node_info info_back = new msg_req_node_info();
        info_back.Decode(body, 0);
        assertEquals(9, info_back.node_id);
        assertEquals("key9", info_back.connect_key);
        assertEquals("t", info_back.tracking_id);
        // token is never set, so decoding must give null back, not an empty string.
        assertNull(info_back.token);
        assertEquals(info.package_id, info_back.package_id);
        assertEquals(info.package_version, info_back.package_version);
        assertEquals(info.os_type, info_back.os_type);
        assertEquals("Système", info_back.os_name);
        assertEquals("6.1", info_back.os_version);
        assertEquals("p", info_back.product);

        msg_resp_node_info resp = new msg_resp_node_info();
        resp.status = msg_resp_node_info.MSG_RESP_NODEINFO_STATUS_ERR_TOKEN;
        // err_sleep_secs is the wait endpoint_mgr returns after a refused node info.
        resp.err_sleep_secs = 5;
        resp.msg = "refused";
        msg_resp_node_info resp_back = new msg_resp_node_info();
        resp_back.Decode(resp.Encode(), 0);
        assertEquals(resp.status, resp_back.status);
        assertEquals(5, resp_back.err_sleep_secs);
        assertEquals("refused", resp_back.msg);
    }
}
