package com.syronix.sdk.node.endpoint;

import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.node.node;
import com.syronix.sdk.node.node_conf;
import com.syronix.sdk.stub.server_stub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.syronix.sdk.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class EndpointMgrTest {
    @Test
    void redialsWithTheNewestConnectKeyAndStopsWhenClosed(@TempDir Path dir) throws Exception {
        // The endpoint list is renewed every 3 s, the connection redialed after 1 s.
        server_stub stub = startStub(dir, params(1, 3));
        node_conf.node_id = 9;
        // endpoint_mgr takes its params from node_conf.current_node_params when constructed, so
        // they are set before the node is built.
        node_conf.current_node_params = new msg_resp_node_params();
        node_conf.current_node_params.JsonDecode(params(1, 3));
        node n = new node();
        n.start();
        waitFor("the registration", () -> count(stub, "node 9 registered") == 1);
        waitFor("a heartbeat", () -> count(stub, "heartbeat from node 9") >= 1);

        // A new stand-in on the same ports has forgotten the connect key: the node is refused
        // until its next endpoint list brings the new key.
        long lists = count(stub, "endpoint list sent");
        // Switching right after a fresh list leaves nearly the full 3 s before the next one, so
        // the old key is still in use when the node redials.
        waitFor("the next endpoint list", () -> count(stub, "endpoint list sent") > lists);
        stub.close();
        server_stub restarted = new server_stub(dir.resolve("node_params.json"), stub.udp_port, stub.tcp_port, stub.http_port);
        waitFor("the refusal", () -> count(restarted, "node 9 refused") >= 1);
        waitFor("the registration", () -> count(restarted, "node 9 registered") == 1);
        waitFor("a heartbeat", () -> count(restarted, "heartbeat from node 9") >= 1);

        n.close();
        waitFor("the closed connection", () -> count(restarted, "connection of node 9 closed") >= 1);
        long heart_beats = count(restarted, "heartbeat from node 9");
        // 2.5 s spans two heartbeat intervals and two redial intervals. A changed count would mean
        // a connection thread still runs.
        Thread.sleep(2500);
        assertEquals(heart_beats, count(restarted, "heartbeat from node 9"));
        // A single registration shows the closed node did not dial again.
        assertEquals(1, count(restarted, "node 9 registered"));
        restarted.close();
    }
}
