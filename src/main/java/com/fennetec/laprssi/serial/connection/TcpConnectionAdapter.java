/*
 * Adapts a TcpClient to the ConnectionAdapter contract so a TCP host can serve as a connection.
 * Each connect call starts the client, reads the host address and port from the application, and
 * opens the socket. Connect, receive and disconnect events are forwarded to the adapter's
 * listener. A failed connect or send reports onConnectFailed, then disconnects and stops the
 * client.
 */
package com.fennetec.laprssi.serial.connection;

import android.content.Context;

import java.net.Socket;

import timber.log.Timber;

public class TcpConnectionAdapter extends ConnectionAdapter {

  public static final String TAG = TcpConnectionAdapter.class.getSimpleName();

  private String ipAddress;
  /**
   * Read once at construction so getHostPort has a value before connect; ipAddress stays null
   * until the first connect.
   */
  private int port = getApplication().getTcpHostPort();
  private TcpClient tcpClient = new TcpClient(new TcpClient.TcpConnectionListener() {
    @Override
    public void onDisconnected() {
      getListener().onDisconnect();
    }

    @Override
    public void onDataReceived(byte[] data, String hostIp) {
      getListener().onReceivedData(data);
    }

    @Override
    public void onConnected(String hostName, String hostAddress, Socket socket) {
      getListener().onConnect();
    }
  });

  public TcpConnectionAdapter(Context context, ConnectionAdapterListener listener) {
    super(context, listener);
  }

  public String getHostAddress() {
    return ipAddress;
  }

  public int getHostPort() {
    return port;
  }

  @Override
  public void connect() {
    tcpClient.start();
    // Re-read on every connect, so a changed host setting takes effect on the next connection.
    ipAddress = getApplication().getTcpHostAddress();
    port = getApplication().getTcpHostPort();

    Timber.i("Connecting to " + ipAddress + ":" + port);
    tcpClient.connect(ipAddress, port, new TcpClient.ConnectionCallback() {

      @Override
      public void onConnectionFailed(String hostIp, Exception e) {
        getListener().onConnectFailed();
        // Stopping the client here means a later connect must start it again, which connect does
        // first.
        disconnect();
      }

      @Override
      public void onConnected(String hostName, String hostIp) {
        getListener().onConnect();
      }
    });
  }

  @Override
  public void disconnect() {
    Timber.i("Disconnected from " + ipAddress + ":" + port);
    tcpClient.disconnect();
    tcpClient.stop();
  }

  @Override
  public void write(byte[] data) {
    tcpClient.send(data, new TcpClient.SendCallback() {
      @Override
      public void onSuccess(byte[] data, String ipAddress) {
      }

      @Override
      public void onFailed(byte[] data, String ipAddress, Exception e) {
        getListener().onConnectFailed();
        disconnect();
      }
    });
  }

  @Override
  public void onDestroy() {
    // Only stops the client, without the disconnect call or log line that disconnect adds.
    tcpClient.stop();
  }
}
