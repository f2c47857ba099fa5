package com.syronix.sdk;

import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.node.node_conf;
import com.syronix.sdk.stub.server_stub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.syronix.sdk.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class MinerSdkTest {
    @Test
    void mainStartsTheNodeWhichRegistersAtItsEndpoint(@TempDir Path dir) throws Exception {
        String params_json = params(1, 1);
        server_stub stub = startStub(dir, params_json);
        // main does not return while the node runs, so it gets its own daemon thread, which cannot
        // keep the JVM alive after the test.
        Thread main = new Thread(() -> MinerSdk.main(new String[]{
                server_stub.HOST, "" + stub.udp_port, "http://" + server_stub.HOST + ":" + stub.http_port, "7", "1.0.0", "42"}));
        main.setDaemon(true);
        main.start();

        waitFor("the endpoint list", () -> server_stub.HOST.equals(node_conf.node_ipv4));
        // 42 is the sixth argument given to main.
        assertEquals(42, node_conf.node_id);
        msg_resp_node_params expected = new msg_resp_node_params();
        expected.JsonDecode(params_json);
        assertFalse(node_conf.paramsDiff(expected, node_conf.current_node_params));
        assertEquals(1, count(stub, "endpoint list sent to node 42 at 127.0.0.1"));

        // The stand-in accepts node info only with the connect key it gave that node id.
        waitFor("the registration", () -> count(stub, "node 42 registered with connect key ") == 1);
        waitFor("two heartbeats", () -> count(stub, "heartbeat from node 42") >= 2);
        stub.close();
    }
}
