/*
 * Receives DXClusterClient events on the reader, reconnect or calling thread.
 */
package uk.co.ralsavik.picondo.model.dxcluster;

public interface DXClusterListener {
    void onSpotReceived(DXSpot spot);
    void onConnected();
    void onDisconnected();
    void onError(Exception e);
    void onMessage(String message);
}
