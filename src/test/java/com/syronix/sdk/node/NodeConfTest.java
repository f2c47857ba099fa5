/*
 * Tests how node_conf handles node params. A changed update replaces the running node, and an
 * equal one keeps it. Params with a zero interval never become current. An interrupt ends start()
 * while it waits to retry a refused params request.
 */
package com.syronix.sdk.node;

import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.stub.server_stub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        // restart fetches the params, after which the node asks for its endpoint list and
        // registers.
        node_conf.restart();
        waitFor("the first node's endpoint list", () -> count(stub, "endpoint list sent") == 1);
        waitFor("the first node's registration", () -> count(stub, "node 5 registered") == 1);
        msg_resp_node_params first = node_conf.current_node_params;

        // Equal params must leave the current params object in place.
        node_conf.onParamsUpdate(decode(params(1, 60)), false);
        assertSame(first, node_conf.current_node_params);

        // Only the heartbeat interval differs, 2 instead of 1, and that alone is enough for a
        // replacement.
        msg_resp_node_params changed = decode(params(2, 60));
        node_conf.onParamsUpdate(changed, false);
        assertSame(changed, node_conf.current_node_params);
        // With a 60 s update interval, the old node's timer cannot send this second list, so it
        // comes from the new node.
        waitFor("the new node's endpoint list", () -> count(stub, "endpoint list sent") == 2);
        // The replaced node leaves no connection behind.
        waitFor("the old connection closed", () -> count(stub, "connection of node 5 closed") == 1);
        waitFor("the new node's registration", () -> count(stub, "node 5 registered") == 2);
        stub.close();
    }

    @Test
    void paramsWithAZeroValueAreRefused(@TempDir Path dir) throws Exception {
        // A heartbeat interval of 0 must not become current, and restart must return after that
        // single request.
        server_stub stub = startStub(dir, params(0, 60));
        msg_resp_node_params before = node_conf.current_node_params;
        node_conf.restart();
        assertEquals(1, count(stub, "node params sent"));
        assertSame(before, node_conf.current_node_params);
        stub.close();
    }

    /**
     * Kept so assertInterruptEnds can interrupt the thread running start.
     */
    private static Thread start_thread;

    private static FutureTask<Void> startInThread() {
        // FutureTask records whether start threw, and get rethrows that as ExecutionException.
        FutureTask<Void> start = new FutureTask<>(node_conf::start, null);
        start_thread = new Thread(start);
        start_thread.start();
        return start;
    }

    private static void assertInterruptEnds(FutureTask<Void> start) throws Exception {
        start_thread.interrupt();
        // Throws if start() threw or still runs.
        start.get(5, TimeUnit.SECONDS);
    }

    @Test
    void anInterruptWhileStartWaitsToRetryEndsIt(@TempDir Path dir) throws Exception {
        // The initial request is refused and start() waits to retry.
        server_stub stub = startStub(dir, params(0, 60));
        FutureTask<Void> start = startInThread();
        waitFor("the initial request", () -> count(stub, "node params sent") == 1);
        assertInterruptEnds(start);

        // The update loop's request is refused and it waits to retry.
        Files.writeString(dir.resolve("node_params.json"), params(1, 60));
        start = startInThread();
        waitFor("the initial request", () -> count(stub, "node params sent") == 2);
        // The update loop's next request will read these zero params.
        Files.writeString(dir.resolve("node_params.json"), params(0, 60));
        // Waits at least the minimum update interval, so the loop's next request can come.
        Thread.sleep(node_conf.min_update_node_params_interval_secs * 1000L);
        waitFor("the update request", () -> count(stub, "node params sent") == 3);
        assertInterruptEnds(start);
        stub.close();
    }
}
