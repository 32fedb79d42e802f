package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the cloud text-recognition service (general text at /ocr/general_basic, handwriting at
 * /ocr/handwriting; both use the same engine here): the form field "image" (base64 picture) is read by Debian's
 * tesseract (chi_sim+eng). Answer: {"words_result_num":n,"words_result":[{"words":"line"}...]}; an empty or
 * unreadable picture, or one with no text, gets {"error_code":...,"error_msg":...}.
 */
class OcrService implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String image = CloudServer.form(new String(CloudServer.readBody(exchange), StandardCharsets.UTF_8)).get("image");
        List<String> lines = recognize(image == null ? new byte[0] : Base64.getMimeDecoder().decode(image));
        if (lines == null) {
            CloudServer.answer(exchange, 200, error(216201, "image format error"));
        } else if (lines.isEmpty()) {
            CloudServer.answer(exchange, 200, error(282810, "image recognize error"));
        } else {
            List<Map<String, String>> words = new ArrayList<>();
            for (String line : lines) {
                Map<String, String> item = new HashMap<>();
                item.put("words", line);
                words.add(item);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("words_result_num", words.size());
            result.put("words_result", words);
            CloudServer.answer(exchange, 200, result);
        }
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("error_code", code);
        result.put("error_msg", message);
        return result;
    }

    /** the picture's text lines; null when the bytes are no picture */
    static List<String> recognize(byte[] picture) throws IOException {
        if (CloudServer.readImage(picture) == null) {
            return null;
        }
        File file = CloudServer.tempFile(picture, ".img");
        List<String> lines = new ArrayList<>();
        for (String line : CloudServer.tesseract(file).split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        file.delete();
        return lines;
    }
}
