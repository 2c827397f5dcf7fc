/*
 * Downloads a URL by HTTP GET with up to three attempts, returning either the body as a
 * StringBuffer or a decoded Image. The same class extracts tag values from simple XML-like text
 * and reads JAD properties with null on any failure. lastResponseCode, attemptCount and log are
 * static, so all fetching threads share them, and each fetch resets them. When all attempts fail,
 * an IOException leaves through rethrow, which lets a checked exception pass out of a method that
 * declares none.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** Загрузчик данных по HTTP */
public final class HttpFetcher {

    /** Код ответа последней операции */
    private static int lastResponseCode = -999;

    /** Количество подключений */
    private static int attemptCount = 1;

    /** Журнал попыток подключения */
    private static Vector log;

    /** Парсинг XML строки */
    public static Hashtable parseTags(String tags[], StringBuffer text) {

        String s = text.toString();
        Hashtable hashtable = new Hashtable(tags.length);
        int j = tags.length;
        
        // Tags are scanned from last to first. A tag that is not found is simply absent from the
        // table.
        while (--j >= 0) {
            // First form: the value runs from after "tag>" to the next "</tag". For "url" in
            // "<url>abc</url>", the match is at 1, so start is 1+3+1=5 and end is 8, giving "abc".
            int start = s.indexOf(tags[j] + ">");
            int end = -1;

            if (start != -1) {
                start += tags[j].length() + ">".length();
                end = s.indexOf("</" + tags[j], start);
            }

            // The self-closing fallback is tried only when "tag>" is absent. start skips "<", the
            // name and two more characters; end stops one character before "/>". For "t" in
            // <t="v"/>, start is 4 and end is 5, giving "v".
            if (start == -1 && end == -1) {
                start = s.indexOf("<" + tags[j]);
                if (start != -1) {
                    start += tags[j].length() + 3;
                    end = s.indexOf("/>", start) - 1;
                }
            }

            // A missing "/>" makes end -2, so that tag is skipped, and empty ranges are never
            // stored.
            if (start != -1 && end != -1 && start < end) {
                hashtable.put(tags[j], s.substring(start, end));
            }
        }

        return hashtable;
    }

    /** Загрузка информации */
    public static Object fetch(String appendedUrl) {
        return fetchResource(appendedUrl, 0);
    }

    /** Загрузка ресурса: текста или изображения (whatToFetch == 1) */
    public static Object fetchResource(String appendedUrl, int whatToFetch) {
        try {

            HttpConnection conn = null;
            Object result = null;
            DataInputStream dis = null;
            boolean fetched = false;
            String additionalErrorInfo = "";
            log = new Vector();
            attemptCount = 1;

            for (int attempt = 0; attempt < 3; attempt++) {

                try {
                    attemptCount++;
                    log.addElement("getConnectionString(" + attempt + ")");

                    // This is reset before each attempt, so it stays -999 when opening the
                    // connection or sending the request fails before any response.
                    lastResponseCode = -999;

                    conn = (HttpConnection) Connector.open(appendedUrl, Connector.READ_WRITE);
                    conn.setRequestMethod(HttpConnection.GET);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    lastResponseCode = conn.getResponseCode();
                    if (lastResponseCode == HttpConnection.HTTP_OK) {

                        StringBuffer strBuff = null;
                        dis =  new DataInputStream(conn.openDataInputStream());

                        // Case 1 decodes an image from the stream. Any other value reads raw
                        // bytes, each cast to one char, so multibyte text is not decoded.
                        switch (whatToFetch) {
                            default:

                                strBuff = new StringBuffer();
                                int i;
                                while ((i = dis.read()) != -1) {
                                    strBuff.append((char)i);
                                }

                                result = strBuff;
                                break;

                            case 1:
                                result = Image.createImage(dis);
                                break;
                        }
                        // Set only once the whole body is read, so an exception during the read
                        // leads to the next attempt.
                        fetched = true;
                    }
                } catch (Exception e) {
                        additionalErrorInfo = " " + e;
                        try {
                            additionalErrorInfo = (conn != null ? conn.getResponseMessage() : "") + additionalErrorInfo;
                        } catch (Exception e2) {
                            // The response message can fail as the request did; the closing below
                            // and the next attempt still run.
                        }
                }

                // Streams and connections are closed after every attempt, successful or not,
                // before deciding whether to retry.
                try {
                    if (dis != null) {
                        dis.close();
                    }

                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    additionalErrorInfo += " " + e;
                }

                if (fetched) {
                    break;
                }
            }

            if (!fetched) {
                throw new IOException();
            }

            return result;
        } catch (Throwable t) {
            // The generic cast lets IOException and other checked exceptions leave undeclared, so
            // LoadTask still sees their real type.
            throw rethrow(t);
        }
    }

    /** Чтение параметров файла JAD
     *  @param key ключ 
     *  @param midlet ссылка на мидлет
     *  @return значение параметра
     */
    public static String readProperty(String key, HG midlet) {

        // A null, empty or "null" key returns null without asking the midlet, and exceptions from
        // getAppProperty also yield null.
        if (key == null || key.equals("") || key.equals("null")) {
            return null;
        }

        try {
            return midlet.getAppProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /** Пробрасывает исключение без объявления в сигнатуре */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
