package com.syronix.sdk.common;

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
        req.Node_id = 1L << 40;
        byte[] packet = udp_msg.EncodeMsg(udp_msg.MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ, req.Encode());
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
        assertFalse(node_conf.paramsDiff(params, params_back));
    }

    @Test
    void endpointCountBeyondTheBytesLeftIsRefused() {
        byte[] body = endpointList(endpoint("eu", true, "h", 1)).Encode();
        int count_pos = 1 + "127.0.0.1".length() + 1 + "key42".length();
        ByteBuffer.wrap(body).putInt(count_pos, 2);
        assertThrows(IndexOutOfBoundsException.class, () -> new msg_resp_endpoint().Decode(body, 0));
        ByteBuffer.wrap(body).putInt(count_pos, -1);
        assertThrows(IndexOutOfBoundsException.class, () -> new msg_resp_endpoint().Decode(body, 0));
    }
}
