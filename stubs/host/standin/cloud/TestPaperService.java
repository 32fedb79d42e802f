package standin.cloud;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the cloud test-paper service that erases handwriting (/ocr/test_paper): body {"image":"base64"}.
 * Coloured ink (saturated pixels: the red and blue pens of marking and answers) is turned white; black print
 * stays. Answer {"code":0,"data":{"media_id":"base64 of the cleaned page, PNG"}}; an unreadable picture gets
 * {"code":1,"msg":"image format error"}.
 */
class TestPaperService implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String base64 = JsonParser.parseString(new String(CloudServer.readBody(exchange), StandardCharsets.UTF_8))
                .getAsJsonObject().get("image").getAsString();
        BufferedImage image = CloudServer.readImage(Base64.getMimeDecoder().decode(base64));
        Map<String, Object> result = new HashMap<>();
        if (image == null) {
            result.put("code", 1);
            result.put("msg", "image format error");
        } else {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                    int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                    if (max > 60 && max - min > max / 4) {
                        image.setRGB(x, y, 0xFFFFFFFF);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            Map<String, String> data = new HashMap<>();
            data.put("media_id", Base64.getEncoder().encodeToString(out.toByteArray()));
            result.put("code", 0);
            result.put("data", data);
        }
        CloudServer.answer(exchange, 200, result);
    }
}
