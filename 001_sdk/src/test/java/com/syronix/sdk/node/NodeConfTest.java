package com.syronix.sdk.node;

import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.stub.server_stub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.syronix.sdk.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class NodeConfTest {
    private static msg_resp_node_params decode(String params_json) throws Exception {
        msg_resp_node_params params = new msg_resp_node_params();
        params.JsonDecode(params_json);
        return params;
    }

    @Test
    void changedParamsReplaceTheNodeAndUnchangedOnesDoNot(@TempDir Path dir) throws Exception {
        server_stub stub = startStub(dir, params(1, 60));
        node_conf.node_id = 5;
        node_conf.restart();
        waitFor("the first node's endpoint list", () -> count(stub, "endpoint list sent") == 1);
        waitFor("the first node's registration", () -> count(stub, "node 5 registered") == 1);
        msg_resp_node_params first = node_conf.current_node_params;

        node_conf.onParamsUpdate(decode(params(1, 60)), false);
        assertSame(first, node_conf.current_node_params);

        msg_resp_node_params changed = decode(params(2, 60));
        node_conf.onParamsUpdate(changed, false);
        assertSame(changed, node_conf.current_node_params);
        waitFor("the new node's endpoint list", () -> count(stub, "endpoint list sent") == 2);
        // The replaced node leaves no connection behind.
        waitFor("the old connection closed", () -> count(stub, "connection of node 5 closed") == 1);
        waitFor("the new node's registration", () -> count(stub, "node 5 registered") == 2);
        stub.close();
    }

    @Test
    void paramsWithAZeroValueAreRefused(@TempDir Path dir) throws Exception {
        server_stub stub = startStub(dir, params(0, 60));
        msg_resp_node_params before = node_conf.current_node_params;
        node_conf.restart();
        assertEquals(1, count(stub, "node params sent"));
        assertSame(before, node_conf.current_node_params);
        stub.close();
    }
}
