/*
 * Runs one banner fetch on its own thread: it asks the AdSource for an ad, hands the result to
 * AdManager.addBanner, and reports event 55 on a first load. On failure it clears the loading
 * flag. Only when no banner is held yet does it report 60 for a SecurityException or 58 for
 * anything else.
 */
import java.io.IOException;

/** Нить загрузки баннера */
final class LoadTask implements Runnable {

    /** Признак первой загрузки */
    private final boolean firstLoad;

    /** Конструктор LoadTask */
    LoadTask(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    /** Запускает нить */
    public void run() {

        try {
            AdSource server = AdManager.getServer();
            Object banner = server.fetchAds();
            AdManager.addBanner(banner);
            if (firstLoad) {
                HG.reportEvent(55);
            }
        } catch (Exception e) {
            AdManager.clearLoadThread(null);

            if (AdManager.getBanners() != null && AdManager.getBanners().size() > 0) {
                return;
            }

            if (e instanceof IOException) {
                AdManager.report(58);
            } else
            if (e instanceof SecurityException) {
                AdManager.report(60);
            } else {
                AdManager.report(58);
            }
        }
    }
}
