/*
 * Plain data holder pairing an upgrade flag with the remote version, using public mutable fields.
 */
package com.syronix.sdk;

import com.syronix.sdk.node.version.version;

public class UpgradeInfo {
    public boolean need_upgrade; // 是否需要升级
    public version remote_version; // 远程version
}
