package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's purchase client: credit packs and bonus codes, confirmed by the purchase server over HTTP.
 */
public final class Levels {
    public static String[] names = new String[]{"0", "0", "0"};
    public static String[] levelIds = new String[3];
    public static String levelsBase = null;
    private static String payload = null;
    private static String destination = null;

    /**
     * Reads the pack names ("0" = not offered), the pack ids and the purchase address from /res/packs.txt.
     */
    public static void loadLevels() {
        PropertyFile packs = new PropertyFile("packs.txt");
        for (int i = 0; i < names.length; ++i) {
            String name = packs.get("name" + i);
            names[i] = name != null && name.length() > 0 ? name : "0";
            levelIds[i] = packs.get("id" + i);
        }
        levelsBase = packs.get("url");
    }

    /**
     * Records what checkNetwork sends and where. An empty payload or destination records nothing.
     */
    public static void sendRequest(String payload, String destination) {
        if (payload == null || payload.length() == 0 || destination == null || destination.length() == 0) {
            Levels.payload = null;
            Levels.destination = null;
            return;
        }
        Levels.payload = payload;
        Levels.destination = destination;
    }

    /**
     * Posts the recorded request and returns true only when the server answers 200 with the body "OK".
     * A missing request, a failed connection or any other answer counts as not paid.
     */
    public static boolean checkNetwork() {
        String body = payload;
        String url = destination;
        payload = null;
        destination = null;
        if (body == null) {
            return false;
        }
        // An empty path is "/" (siteUrl has none); the emulator's JDK would send it empty through a proxy.
        if (url.indexOf('/', url.indexOf("://") + 3) < 0) {
            url = url + "/";
        }

        HttpConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain");
            output = connection.openOutputStream();
            output.write(body.getBytes());
            output.close();
            output = null;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return false;
            }

            input = connection.openInputStream();
            StringBuffer answer = new StringBuffer();
            int c;
            while ((c = input.read()) != -1 && answer.length() < 16) {
                answer.append((char) c);
            }
            return answer.toString().trim().equals("OK");
        } catch (Exception exception) {
            return false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }
        }
    }
}
