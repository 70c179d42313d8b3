// Stand-in for the Tapjoy SDK's TJViewListener: told as a Tapjoy view (the offer wall) opens and closes.
package com.tapjoy;

public interface TJViewListener {
    void onViewWillOpen(int viewType);

    void onViewDidOpen(int viewType);

    void onViewWillClose(int viewType);

    void onViewDidClose(int viewType);
}
