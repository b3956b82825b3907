// Stand-in for the Premiumer billing library's PremiumerListener (only the callbacks the app uses).
package io.github.tslamic.prem;

public interface PremiumerListener {
    void onShowAds();

    void onHideAds();
}
