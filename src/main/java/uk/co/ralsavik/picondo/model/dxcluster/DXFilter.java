/*
 * Decides per spot whether DXClusterClient keeps it; true accepts it.
 */
package uk.co.ralsavik.picondo.model.dxcluster;

public interface DXFilter {
    boolean accept(DXSpot spot);
}
