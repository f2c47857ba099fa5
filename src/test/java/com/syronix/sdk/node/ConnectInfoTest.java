package com.syronix.sdk.node;

import com.syronix.sdk.MinerSdk;
import com.syronix.sdk.stub.server_stub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.syronix.sdk.StubSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class ConnectInfoTest {
    @Test
    void returnsTheHostPortAndConnectKeyOfTheNode(@TempDir Path dir) throws Exception {
        server_stub stub = startStub(dir, params(1, 1));
        ConnectInfo info = ConnectInfo.GetConnectionInfo(7, "token", 42, "tracking", "1.0.0");
        assertEquals(0, info.error_code, info.error_msg);
        assertEquals(server_stub.HOST, info.host);
        assertEquals(stub.tcp_port, info.port);
        assertFalse(info.ConnectKey.isEmpty());
        assertEquals(info.ConnectKey, ConnectInfo.GetConnectionInfo(7, "token", 42, "", "1.0.0").ConnectKey);
        stub.close();
    }

    @Test
    void reportsEachErrorCode(@TempDir Path dir) throws Exception {
        server_stub stub = startStub(dir, params(1, 1));
        assertEquals(ConnectInfo.MSG_RESP_CONNECTION_INFO_STATUS_BAD_REQUEST_DATA,
                ConnectInfo.GetConnectionInfo(7, "", 42, "tracking", "1.0.0").error_code);
        ConnectInfo no_version = ConnectInfo.GetConnectionInfo(7, "token", 42, "tracking", null);
        assertEquals(ConnectInfo.MSG_RESP_CONNECTION_INFO_STATUS_VERSION_ERROR, no_version.error_code);
        assertEquals("version is missing", no_version.error_msg);
        // A refused request leaves ConnectKey empty, not null.
        assertEquals("", no_version.ConnectKey);

        String api_endpoint = MinerSdk.getApiEndpoint();
        MinerSdk.SetConfig(MinerSdk.getServerHost(), MinerSdk.getServerPort(), api_endpoint + "/missing", 7, "1.0.0");
        assertEquals(-1001, ConnectInfo.GetConnectionInfo(7, "token", 42, "tracking", "1.0.0").error_code);

        stub.close();
        // The endpoint is restored first, so only the closed server causes this failure.
        MinerSdk.SetConfig(MinerSdk.getServerHost(), MinerSdk.getServerPort(), api_endpoint, 7, "1.0.0");
        assertEquals(-1000, ConnectInfo.GetConnectionInfo(7, "token", 42, "tracking", "1.0.0").error_code);
    }
}
