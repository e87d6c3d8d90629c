package app.zenteno.com.chatmurcianys.classes;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the now-playing title of a Shoutcast/Icecast stream. The request asks for ICY metadata
 * ("Icy-MetaData: 1"); the server then inserts a metadata block after every icy-metaint bytes of
 * audio, e.g. StreamTitle='Artist - Song';StreamUrl='';
 */
public class IcyStreamMeta {

    private URL streamUrl;
    private Map<String, String> metadata;

    public IcyStreamMeta() {
    }

    public void setStreamUrl(URL streamUrl) {
        this.metadata = null;
        this.streamUrl = streamUrl;
    }

    /** "Artist - Song" as the stream sends it, or "" when the stream has no title. */
    public String getStreamTitle() throws IOException {
        Map<String, String> data = getMetadata();
        String title = data.get("StreamTitle");
        return title != null ? title.trim() : "";
    }

    public void refreshMeta() throws IOException {
        retrieveMetadata();
    }

    private Map<String, String> getMetadata() throws IOException {
        if (metadata == null) {
            refreshMeta();
        }
        return metadata;
    }

    private synchronized void retrieveMetadata() throws IOException {
        metadata = new HashMap<>();
        HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setRequestProperty("Connection", "close");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        try (InputStream stream = con.getInputStream()) {
            String metaInt = con.getHeaderField("icy-metaint");
            if (metaInt == null) {
                // the server sends no metadata
                return;
            }
            int interval = Integer.parseInt(metaInt.trim());
            // skip the audio bytes before the first metadata block
            long skipped = 0;
            while (skipped < interval) {
                long n = stream.skip(interval - skipped);
                if (n <= 0) {
                    if (stream.read() == -1) return;
                    n = 1;
                }
                skipped += n;
            }
            int length = stream.read() * 16;
            if (length <= 0) return;
            byte[] block = new byte[length];
            int read = 0;
            while (read < length) {
                int n = stream.read(block, read, length - read);
                if (n == -1) break;
                read += n;
            }
            metadata = parseMetadata(new String(block, 0, read, StandardCharsets.UTF_8).trim());
        } finally {
            con.disconnect();
        }
    }

    private static Map<String, String> parseMetadata(String metaString) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)='(.*?)';").matcher(metaString);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
        }
        return values;
    }
}
