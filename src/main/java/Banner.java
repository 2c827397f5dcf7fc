import javax.microedition.lcdui.Image;

/** Рекламный баннер */
public final class Banner {

    /** Изображение */
    Image image;

    /** Url */
    String url;

    /** Создание баннера */
    public Banner(String title, Image image, String url) {
        // Only the image and url are kept; the title argument is not stored.
        this.image = image;
        this.url = url;
    }
}
