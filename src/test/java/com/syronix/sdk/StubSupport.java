package com.syronix.sdk;

import com.syronix.sdk.stub.server_stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the server stand-in on free ports and points MinerSdk's settings at it.
 */
public class StubSupport {
    /**
     * Only the heartbeat and endpoint list intervals vary. The dial timeout is always 2 s and the
     * minimum reconnect interval 1 s. For example, params(1, 3) sends a heartbeat every second and
     * renews the endpoint list every 3 seconds.
     */
    public static String params(int heart_beat_secs, int endpoint_update_secs) {
        return "{\"tcp_buffer_size\":65536,\"udp_buffer_size\":65536,\"update_interval_secs\":30,"
                + "\"node_heart_beat_interval_secs\":" + heart_beat_secs + ",\"endpoint_dial_timeout_secs\":2,"
                + "\"endpoint_min_reconnect_interval_secs\":1,\"endpoint_update_interval_secs\":" + endpoint_update_secs + "}";
    }

    public static server_stub startStub(Path dir, String params_json) throws Exception {
        Path file = dir.resolve("node_params.json");
        Files.writeString(file, params_json);
        server_stub stub = new server_stub(file, 0, 0, 0);
        // Package id 7 and version 1.0.0 are fixed for every test.
        MinerSdk.SetConfig(server_stub.HOST, stub.udp_port, "http://" + server_stub.HOST + ":" + stub.http_port, 7, "1.0.0");
        return stub;
    }

    /**
     * Matches by prefix, so "node 5 registered" also counts the full line with its connect key.
     */
    public static long count(server_stub stub, String line_start) {
        return stub.lines.stream().filter(line -> line.startsWith(line_start)).count();
    }

    /**
     * Polls every 50 ms and fails the test once about 20 seconds have passed. A condition that is
     * already true returns at once.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
