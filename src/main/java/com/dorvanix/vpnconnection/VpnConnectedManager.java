/*
 * Lazily built singleton that turns an integer protocol type into a V2Ray or SSR protocol object
 * and forwards connection calls to it. Order matters: set the type, call init with a context, then
 * connect, stop, reconnect or updateListener, which use the protocol without a null check. destroy
 * stops a running link, tears the protocol down and drops the singleton.
 */
package com.dorvanix.vpnconnection;

import android.content.Context;

import com.github.shadowsocks.utils.LogUtil;

public class VpnConnectedManager {

  private static final String TAG = VpnConnectedManager.class.getSimpleName();

  // 协议类型
  private int protocolType = -1;
  // 连接协议
  private IVpnConnectProtocol protocol;

  private VpnConnectedManager() {
  }

  public void setProtocolType(int protocolType) {
    this.protocolType = protocolType;
  }

  public int getProtocolType() {
    return protocolType;
  }

  public static VpnConnectedManager getInstance() {
    // Double-checked locking; the volatile instance field lets the unlocked first check see a
    // fully built manager.
    if (null == instance) {
      synchronized (VpnConnectedManager.class) {
        if (null == instance) {
          instance = new VpnConnectedManager();
        }
      }
    }
    return instance;
  }

  public void init(Context context) {
    if (protocol != null) {
      return;
    }
    // These checks only log and init carries on; type -1 or any unknown value falls to the SSR
    // branch.
    if (protocolType == -1) {
      LogUtil.e(TAG, "请先设置协议类型 call method setProtocolType(VpnConnectedManager.ProtocolType)");
    }
    if (context == null) {
      LogUtil.e(TAG, "请参数错误 context 为null");
    }
    // 默认采用 ssr 协议连接
    if (VpnConnectedManager.ProtocolType.V2RAY == protocolType) {
      protocol = new VpnConnectProtocolV2ray(context);
    } else {
      protocol = new VpnConnectProtocolSSR(context);
    }
    protocol.initProtocol();
  }

  /** 更新连接的监听 */
  public void updateListener(ConnectListener listener) {
    protocol.setConnectListener(listener);
  }

  /**
   * 是否开启
   *
   * @return booleam
   */
  public boolean isRunning() {
    return getConnectionState() == 2;
  }

  /** 获取当前的连接状态 1:连接中 2：已连接 3:断开中 4:未连接 */
  public int getConnectionState() {
    // Without init the state reads 4, so isRunning returns false.
    if (protocol == null) {
      return 4;
    }
    return protocol.getConnectionState();
  }

  /** 是否已经初始化 */
  public boolean hasInit() {
    if (protocol == null) {
      return false;
    }
    return protocol.inited();
  }

  /** 重连 */
  public void reconnect() {
    protocol.reconnect();
  }

  public void stop() {
    protocol.stopConnect();
  }

  public void connect() {
    protocol.startConnect();
  }

  public void destroy() {
    if (isRunning()) {
      stop();
    }
    if (protocol != null) protocol.destroyProtocol();
    // The next getInstance builds a new manager with type -1, so setProtocolType and init are
    // needed again.
    instance = null;
  }

  /**
   * 连接协议类型
   */
  public static class ProtocolType {
    /**
      * shadowsocks r
     */
    public static final int SSR = 0x0001;
    /**
     * v2ray
     */
    public static final int V2RAY = 0x0002;
  }

  private static volatile VpnConnectedManager instance;
}
