/*
 * Holds the SDK's connection settings in static fields that SetConfig replaces together and the
 * getters read back, and logs timestamped lines to standard output. main parses its six arguments
 * into these settings and node_conf.node_id first, and only then calls node_conf.start, so code
 * the node starts sees every setting already set.
 */
package com.syronix.sdk;

import com.syronix.sdk.node.node_conf;

import java.time.LocalDateTime;

/**
 * The SDK's settings and its start: main takes the settings and the node id, then runs the node
 * until the process ends.
 */
public class MinerSdk {
    private static String server_host;
    private static int server_port;
    private static String api_endpoint;
    private static long package_id;
    private static String package_version;

    public static void SetConfig(String server_host_, int server_port_, String api_endpoint_, long package_id_,
            String package_version_) {
        server_host = server_host_;
        server_port = server_port_;
        api_endpoint = api_endpoint_;
        package_id = package_id_;
        package_version = package_version_;
    }

    public static String getServerHost() {
        return server_host;
    }

    public static int getServerPort() {
        return server_port;
    }

    public static String getApiEndpoint() {
        return api_endpoint;
    }

    public static long getPackageId() {
        return package_id;
    }

    public static String getPackageVersion() {
        return package_version;
    }

    public static String getOsType() {
        // Read from the JVM's os.name property on each call, so it names the machine running the
        // SDK.
        return System.getProperty("os.name");
    }

    public static void Log(String msg) {
        System.out.println(LocalDateTime.now() + " " + msg);
    }

    public static void main(String[] args) {
        // Any other count prints the usage and exits with status 2. A non-numeric port, package id
        // or node id makes parseInt or parseLong throw NumberFormatException.
        if (args.length != 6) {
            Log("usage: MinerSdk <server_host> <server_udp_port> <api_endpoint> <package_id> <package_version> <node_id>");
            System.exit(2);
        }
        SetConfig(args[0], Integer.parseInt(args[1]), args[2], Long.parseLong(args[3]), args[4]);
        node_conf.node_id = Long.parseLong(args[5]);
        node_conf.start();
    }
}
