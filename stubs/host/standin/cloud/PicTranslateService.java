package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the cloud picture-translation service (/trans/picture). Debian's apertium translates the pairs of
 * the app's list it serves, both ways: en and spa (apertium-eng-spa), fra and spa (apertium-fr-es), spa and pt
 * (apertium-es-pt), spa and it (apertium-spa-ita). Every other pair, auto included, is PLAIN: no served package
 * translates it, so the recognised text is answered untranslated. Multipart
 * request: "image" (the picture), from, to, appid, salt, cuid, mac, version, paste, erase, sign. The sign is checked
 * as the service does: md5(appid + md5(image) + salt + cuid + mac + secret key of the app id), here the app's own
 * placeholder account. The text is recognised with tesseract and answered as the source, its translation (or itself)
 * as the target: {"error_code":"0","error_msg":"success","data":{"from","to","sumSrc","sumDst","pasteImg": the picture
 * unchanged, base64}}. A wrong sign, or an empty, unreadable or textless picture, gets a non-"0" error_code.
 */
class PicTranslateService implements HttpHandler {

    private static final Map<String, String> ACCOUNTS = new HashMap<>();
    /** app's from and to codes ("from>to") to the apertium mode that translates them */
    private static final Map<String, String> MODES = new HashMap<>();

    static {
        ACCOUNTS.put("YOUR_TRANSLATE_APP_ID", "YOUR_TRANSLATE_SECRET_KEY");
        MODES.put("en>spa", "eng-spa");
        MODES.put("spa>en", "spa-eng");
        MODES.put("fra>spa", "fr-es");
        MODES.put("spa>fra", "es-fr");
        MODES.put("spa>pt", "es-pt");
        MODES.put("pt>spa", "pt-es");
        MODES.put("spa>it", "spa-ita");
        MODES.put("it>spa", "ita-spa");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = CloudServer.multipart(exchange, CloudServer.readBody(exchange));
        byte[] image = parts.containsKey("image") ? parts.get("image") : new byte[0];
        String appId = text(parts, "appid");
        String sign = md5((appId + md5(image) + text(parts, "salt") + text(parts, "cuid") + text(parts, "mac")
                + ACCOUNTS.get(appId)).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> result = new HashMap<>();
        List<String> lines = null;
        if (!ACCOUNTS.containsKey(appId) || !sign.equals(text(parts, "sign"))) {
            result.put("error_code", "54001");
            result.put("error_msg", "Invalid Sign");
        } else if ((lines = OcrService.recognize(image)) == null || lines.isEmpty()) {
            result.put("error_code", "69003");
            result.put("error_msg", "content recognize error");
        } else {
            String text = String.join("\n", lines);
            Map<String, String> data = new HashMap<>();
            data.put("from", text(parts, "from"));
            data.put("to", text(parts, "to"));
            data.put("sumSrc", text);
            data.put("sumDst", translate(text, text(parts, "from"), text(parts, "to")));
            data.put("pasteImg", Base64.getEncoder().encodeToString(image));
            result.put("error_code", "0");
            result.put("error_msg", "success");
            result.put("data", data);
        }
        CloudServer.answer(exchange, 200, result);
    }

    /** the text translated by apertium for the pairs in MODES; other pairs answer it unchanged */
    private static String translate(String text, String from, String to) throws IOException {
        String pair = MODES.get(from + ">" + to);
        if (pair == null) {
            return text;
        }
        return CloudServer.run(text.getBytes(StandardCharsets.UTF_8), "apertium", pair).trim();
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "";
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
