package com.syronix.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syronix.sdk.MinerSdk;
import com.syronix.sdk.common.tcp_msg.msg_req_node_info;
import com.syronix.sdk.common.tcp_msg.msg_resp_node_info;
import com.syronix.sdk.common.tcp_msg.sec_key;
import com.syronix.sdk.common.tcp_msg.tcp_buffer_conn;
import com.syronix.sdk.common.tcp_msg.tcp_msg;
import com.syronix.sdk.common.udp_msg.endpoint;
import com.syronix.sdk.common.udp_msg.msg_req_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_endpoint;
import com.syronix.sdk.common.udp_msg.udp_msg;
import com.syronix.sdk.node.ConnectInfo;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the node's server, for tests and local runs; it is not the real server. On
 * 127.0.0.1 it answers the UDP node params request from a JSON file (read again on each request)
 * and the endpoint list request with itself as the one endpoint; on that endpoint's TCP port it
 * gives each connection a session key and accepts the node info when its connect key is the one
 * it gave that node id; over HTTP it answers POST /api/node/connection_info. The connect keys
 * live as long as the stand-in. A port of 0 takes any free port.
 * Start: server_stub <params_file> <udp_port> <tcp_port> <http_port>
 */
@SuppressWarnings("unchecked")
public class server_stub {
    public static final String HOST = "127.0.0.1";

    public final int udp_port;
    public final int tcp_port;
    public final int http_port;
    /** Every line the stand-in logged, oldest first. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private final Path params_file;
    private final Map<Long, String> connect_keys = new ConcurrentHashMap<>();
    private final DatagramSocket udp_socket;
    private final ServerSocket tcp_server;
    private final HttpServer http_server;
    private final Set<Socket> tcp_conns = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    public server_stub(Path params_file, int udp_port, int tcp_port, int http_port) throws Exception {
        InetAddress host = InetAddress.getByName(HOST);
        this.params_file = params_file;
        udp_socket = new DatagramSocket(new InetSocketAddress(host, udp_port));
        tcp_server = new ServerSocket(tcp_port, 50, host);
        http_server = HttpServer.create(new InetSocketAddress(host, http_port), 0);
        http_server.createContext("/api/node/connection_info", this::answerConnectionInfo);
        this.udp_port = udp_socket.getLocalPort();
        this.tcp_port = tcp_server.getLocalPort();
        this.http_port = http_server.getAddress().getPort();

        new Thread(this::serveUdp, "server_stub_udp").start();
        new Thread(this::acceptTcp, "server_stub_tcp").start();
        http_server.start();
        log("listening on " + HOST + ", udp " + this.udp_port + ", tcp " + this.tcp_port + ", http " + this.http_port);
    }

    public void close() {
        udp_socket.close();
        http_server.stop(0);
        try {
            tcp_server.close();
        } catch (Exception e) {}
        for (Socket conn : tcp_conns) {
            try {
                conn.close();
            } catch (Exception e) {}
        }
    }

    private void log(String line) {
        lines.add(line);
        MinerSdk.Log("server_stub: " + line);
    }

    private String connectKey(long node_id) {
        return connect_keys.computeIfAbsent(node_id, id -> UUID.randomUUID().toString().replace("-", ""));
    }

    private void serveUdp() {
        byte[] buffer = new byte[64 * 1024];
        while (!udp_socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp_socket.receive(packet);
                byte[] reply = answerUdp(packet);
                if (reply != null) {
                    udp_socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!udp_socket.isClosed()) {
                    log("udp request failed: " + e);
                }
            }
        }
    }

    private byte[] answerUdp(DatagramPacket packet) throws Exception {
        int msg_type = udp_msg.DecodeMsgHeader(packet.getData());
        if (msg_type == udp_msg.MSG_TYPE_NODE_TO_SERVER_NODE_PARAMS_REQ) {
            byte[] params = Files.readAllBytes(params_file);
            log("node params sent: " + new String(params, StandardCharsets.UTF_8).trim());
            return udp_msg.EncodeMsg(udp_msg.MSG_TYPE_SERVER_TO_NODE_NODE_PARAMS_RESP, params);
        }
        if (msg_type == udp_msg.MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ) {
            msg_req_endpoint req = new msg_req_endpoint();
            req.Decode(packet.getData(), udp_msg.HEADER_SIZE);

            endpoint ep = new endpoint();
            ep.Region = "local";
            ep.Is_center = true;
            ep.Host = HOST;
            ep.Port = tcp_port;
            msg_resp_endpoint resp = new msg_resp_endpoint();
            resp.Node_ipv4 = packet.getAddress().getHostAddress();
            resp.Connect_key = connectKey(req.Node_id);
            resp.Endpoints = new endpoint[]{ep};
            log("endpoint list sent to node " + req.Node_id + " at " + resp.Node_ipv4);
            return udp_msg.EncodeMsg(udp_msg.MSG_TYPE_SERVER_TO_NODE_ENDPOINT_RESP, resp.Encode());
        }
        log("udp message type " + msg_type + " not answered");
        return null;
    }

    private void acceptTcp() {
        while (!tcp_server.isClosed()) {
            try {
                Socket socket = tcp_server.accept();
                tcp_conns.add(socket);
                new Thread(() -> serveTcp(socket), "server_stub_conn").start();
            } catch (Exception e) {
                if (!tcp_server.isClosed()) {
                    log("tcp accept failed: " + e);
                }
            }
        }
    }

    private void serveTcp(Socket socket) {
        long node_id = -1;
        try {
            tcp_buffer_conn conn = new tcp_buffer_conn(socket);
            while (true) {
                tcp_msg msg = conn.readMsg();
                int msg_type = msg.msg_header.msg_type;
                if (msg_type == tcp_msg.MSG_TYPE_NODE_TO_SERVER_GET_SEC_KEY) {
                    sec_key key = new sec_key();
                    key.Encrypt_key = 1 + random.nextInt(1 << 30);
                    conn.writeMsg(0, tcp_msg.MSG_TYPE_SERVER_TO_NODE_GET_SEC_KEY_RESP, key.Encode(), true);
                    conn.setEncryptKey(key.Encrypt_key);
                } else if (msg_type == tcp_msg.SEC_MSG_TYPE_NODE_TO_SERVER_NODE_INFO_REQ) {
                    tcp_msg.SecDecryptTcpMsgBody(conn.encrypt_key, msg.msg_body);
                    msg_req_node_info info = new msg_req_node_info();
                    info.Decode(msg.msg_body, 0);
                    node_id = info.node_id;
                    msg_resp_node_info resp = new msg_resp_node_info();
                    if (info.connect_key != null && info.connect_key.equals(connect_keys.get(node_id))) {
                        resp.msg = "ok";
                        log("node " + node_id + " registered with connect key " + info.connect_key);
                    } else {
                        resp.status = msg_resp_node_info.MSG_RESP_NODEINFO_STATUS_ERR_TOKEN;
                        resp.msg = "connect key not known for this node";
                        resp.err_sleep_secs = 1;
                        log("node " + node_id + " refused, connect key " + info.connect_key);
                    }
                    conn.writeEncryptMsg(0, tcp_msg.SEC_MSG_TYPE_SERVER_TO_NODE_NODE_INFO_RESP, resp.Encode(), true);
                } else if (msg_type == tcp_msg.SEC_MSG_TYPE_NODE_TO_SERVER_HEART_BEAT) {
                    log("heartbeat from node " + node_id);
                } else {
                    log("tcp message type " + msg_type + " from node " + node_id + " not answered");
                }
            }
        } catch (Exception e) {
            log("connection of node " + node_id + " closed");
        } finally {
            tcp_conns.remove(socket);
            try {
                socket.close();
            } catch (Exception e) {}
        }
    }

    private void answerConnectionInfo(HttpExchange exchange) {
        try (exchange) {
            int code = 200;
            JSONObject resp = new JSONObject();
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    throw new Exception("method " + exchange.getRequestMethod());
                }
                JSONObject req = (JSONObject) JSONValue.parseWithException(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String token = (String) req.get("token");
                String version = (String) req.get("version");
                if (token == null || token.isEmpty()) {
                    resp.put("meta_status", ConnectInfo.MSG_RESP_CONNECTION_INFO_STATUS_BAD_REQUEST_DATA);
                    resp.put("meta_message", "token is missing");
                } else if (version == null || version.isEmpty()) {
                    resp.put("meta_status", ConnectInfo.MSG_RESP_CONNECTION_INFO_STATUS_VERSION_ERROR);
                    resp.put("meta_message", "version is missing");
                } else {
                    long node_id = (Long) req.get("node_id");
                    resp.put("meta_status", 1);
                    resp.put("meta_message", "ok");
                    resp.put("host", HOST);
                    resp.put("port", tcp_port);
                    resp.put("connect_key", connectKey(node_id));
                }
            } catch (Exception e) {
                code = 400;
                resp.put("meta_status", ConnectInfo.MSG_RESP_CONNECTION_INFO_STATUS_BAD_REQUEST_DATA);
                resp.put("meta_message", "bad request: " + e);
            }
            log("connection_info answered " + code + ": " + resp.toJSONString());
            byte[] body = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            log("connection_info reply failed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            MinerSdk.Log("usage: server_stub <params_file> <udp_port> <tcp_port> <http_port>");
            System.exit(2);
        }
        new server_stub(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                Integer.parseInt(args[3]));
    }
}
