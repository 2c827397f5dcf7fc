/*
 * Keeps a static queue of ad banners that background LoadTask threads fill, draws the current
 * banner in a strip below the game area, and opens its link when clicked. start must run first: it
 * stores the midlet, creates the banner vector and the AdSource, then starts the first load.
 * loadThread doubles as the loading flag. It is set when a thread starts and cleared when a banner
 * arrives or a load fails. refreshLayout shrinks GameState.screenHeight by the banner height in
 * portrait mode and, every 90 seconds, either starts a new load or records an event.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Система показа баннеров  */
public final class AdManager {

    /** Источник рекламных баннеров */
    private static AdSource server;

    /** Мидлет */
    private static HG midlet;

    /** Запущена ли подсистема */
    private static boolean started;

    /** Время обновления баннера */
    private static long nextRefreshTime = -1;

    /** Вектор баннеров */
    private static Vector banners;

    /** Нить */
    private static Thread loadThread;

    /**
     *  Запускает систему  
     *  @param midlet основной класс мидлета
     *  @param canvas основной класс программы
     */
    public static void start(HG midlet, GameState canvas) {
        // refreshLayout returns early while this is still null, so layout calls made before start
        // do nothing.
        AdManager.midlet = midlet;
        banners = new Vector();

        HttpFetcher.readProperty("hg-ad-system", midlet);

        try {
            String url = HttpFetcher.readProperty("hg-ad-server-url", midlet);

            // Any failure in loading this class, in the cast or in setUrl lands in the catch,
            // which records event 57 instead of 54, and no load is started.
            server = (AdSource) Class.forName("o").newInstance();
            server.setUrl(url);

            recordEvent(54);
            startLoading(true);
        } catch (Exception e) {
            recordEvent(57);
        }
    }

    public static void loadAds() {
        startLoading(false);
    }

    /**
     * Создает нить загрузки
     *  @param first признак первой загрузки
     */
    public static void startLoading(boolean first) {
        // Each call replaces loadThread, so isLoading reflects only the latest thread; earlier
        // threads keep running and still call addBanner.
        loadThread = new Thread(new LoadTask(first));
        loadThread.start();
    }

    /** Проверка, идёт ли загрузка баннера.  
     * @return признак загрузки нового баннера */
    public static boolean isLoading() {
        // A null result from fetchAds leaves the flag set, because addBanner ignores null
        // entirely.
        return loadThread != null;
    }

    /** Возвращает AdSource */
    static AdSource getServer() {
        return server;
    }

    /** Добавляет баннер в очередь */
    static void addBanner(Object obj) {
        if (obj != null) {
            // A non-Banner object is not stored, but it still goes through the size check below.
            if (obj instanceof Banner) {
                banners.addElement(obj);
            }

            // Event 58 is recorded only when nothing has ever been stored, that is, when a
            // non-Banner arrived first.
            if (banners.size() <= 0) {
                recordEvent(58);
            } else {
                // This keeps at most one banner. With one stored and a second added, the size
                // becomes 2, element 0 is removed, and the new banner sits at index 0.
                if (banners.size() > 1) {
                    banners.removeElementAt(0);
                }

                loadThread = null;
            }
        }
    }

    /** Возвращает значение из файла JAD   
     *  @param key ключ значения 
     *  @return значение 
     */
    protected static String getProperty(String key) {
        return HttpFetcher.readProperty(key, midlet);
    }

    /** Регистрация события */
    private static void recordEvent(int event) {
        // Besides reporting, this sets HG.eventPending, which handleClick checks to allow clicks
        // in landscape.
        HG.reportEvent(event);    
        HG.eventPending = true;
    }

    /** Показать баннер */
    public static void paintBanner(Graphics g) {
        if (banners == null || banners.isEmpty()) {
            return;
        }

        Banner banner = (Banner) banners.elementAt(0);

        if (banner == null) {
            return;
        }

        int bannerHeight = banner.image.getHeight();

        g.setColor(0);
        // GameState.screenHeight marks the top of the banner strip. For example, on a 240x320
        // display with a 50-pixel banner in portrait, it is 270, the black band covers 270 to 320,
        // and the image is centred at x 120.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight + bannerHeight);
        g.fillRect(0, GameState.screenHeight, GameState.screenWidth, bannerHeight);
        g.drawImage(banner.image, GameState.screenWidth >> 1, GameState.screenHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /** Рисует баннер */
    public static int  paintBannerAt(Graphics g, int y) {
        if (banners == null || banners.isEmpty()) {
            return 0;
        }

        Banner banner = (Banner) banners.elementAt(0);

        if (banner == null || banner.image == null) {
            return 0;
        }

        int bannerHeight = banner.image.getHeight();
        // With null graphics this only measures; callers get the height to reserve, or 0 when
        // there is nothing to show.
        if (g != null) {
            g.drawImage(banner.image, GameState.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        return bannerHeight;
    }

    /** Обновить баннер */
    public static void refresh() {
        refreshLayout(false);
    }

    public static void refreshLayout(boolean mainCanvas) {
        if (midlet == null) {
            return;
        }

        Display display = Display.getDisplay(midlet);
        Displayable d = display.getCurrent();
        // The full height is set first, so the mainCanvas, landscape and no-banner paths all leave
        // the whole display to the game; only portrait subtracts the banner.
        GameState.screenHeight = d.getHeight();

        if (mainCanvas) {
            return;
        }

        if (banners == null || banners.isEmpty()) {
            return;
        }

        Banner first = (Banner) banners.elementAt(0);
        if (first == null) {
            return;
        }

        int bannerHeight = first.image.getHeight();
        boolean portrait = d.getHeight() > d.getWidth();

        if (portrait) {
            GameState.screenHeight = d.getHeight() - bannerHeight;
        }

        // nextRefreshTime starts at -1, so the first expiry only arms a 90-second timer. Each
        // later expiry re-arms it and then either loads a new banner in portrait or, in landscape,
        // clears HG.eventQueue and records event 56.
        if (nextRefreshTime < System.currentTimeMillis()) {
            if (nextRefreshTime != -1) {
                if (portrait) {
                    nextRefreshTime = System.currentTimeMillis() + 90000L;
                    startLoading(false);
                } else {
                    nextRefreshTime = System.currentTimeMillis() + 90000L;
                    HG.eventQueue.removeAllElements();
                    recordEvent(56);
                }
            } else {
                nextRefreshTime = System.currentTimeMillis() + 90000L;
            }
        }
    }

    /** Обработчик нажатия */
    public static void handleClick() {
        
        if (banners == null || banners.isEmpty()) {
            return;
        }

        Display display = Display.getDisplay(midlet);
        Displayable d = display.getCurrent();
        boolean portrait = d.getHeight() > d.getWidth();    

        // In portrait a click always opens the banner; in landscape it does so only while an event
        // is pending. Opening also starts the next load.
        if (HG.eventPending || portrait) {
            String url = ((Banner) banners.elementAt(0)).url;
            openUrl(url);
            startLoading(false);
        }
    }

    /** Открывает URL */
    public static void openUrl(String url) {

        if (url == null) {
            return;
        }

        try {
            // Under MIDP, a true result means the midlet must exit before the request is served,
            // hence destroyApp. Exceptions are dropped, so a failed request does nothing.
            if (midlet.platformRequest(url)) {
                midlet.destroyApp(false);
            }
        } catch (Exception e) {}
    }

    /** Вернуть вектор баннеров.
     * @return вектор баннеров 
     */
    static Vector getBanners() {
        return banners;
    }

    /**
     * Зарегистрировать событие 
     * @param event код события
     */
    static void report(int event) {
        recordEvent(event);
    }

    /** Очистка нити
     * @return null
     */
    static Thread clearLoadThread(Thread t) {
        // The argument is unused, and the return value is always null.
        loadThread = null;

        return null;
    }
}
