// Stand-in for the ACRCloud music recogniser: answers from the file's own ID3v1 tag, in ACRCloud's JSON shape; no network.
package com.acrcloud.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ACRCloudRecognizer {
    public ACRCloudRecognizer(Map<String, Object> config) {}

    /**
     * Neither the constructor's config nor the seconds argument is used here; ACRCloud's SDK uses
     * the config to reach its service and the seconds as where in the file to start.
     */
    public String recognizeByFile(String path, int seconds) {
        ObjectNode root = new ObjectMapper().createObjectNode();
        byte[] tag = new byte[128];
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            if (f.length() >= 128) { f.seek(f.length() - 128); f.readFully(tag); }
        } catch (IOException e) {
            tag[0] = 0;
        }
        String title = field(tag, 3);
        if (!new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG") || title.isEmpty()) {
            root.putObject("status").put("msg", "No result").put("code", 1001);
            return root.toString();
        }
        root.putObject("status").put("msg", "Success").put("code", 0);
        ObjectNode music = root.putObject("metadata").putArray("music").addObject();
        music.put("title", title);
        music.putObject("album").put("name", field(tag, 63));
        music.putArray("artists").addObject().put("name", field(tag, 33));
        return root.toString();
    }

    private static String field(byte[] tag, int offset) {
        String s = new String(tag, offset, 30, StandardCharsets.ISO_8859_1);
        int end = s.indexOf('\0');
        return (end < 0 ? s : s.substring(0, end)).trim();
    }
}
