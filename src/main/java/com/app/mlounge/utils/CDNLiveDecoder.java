package com.app.mlounge.utils;

import java.nio.charset.StandardCharsets;

public class CDNLiveDecoder {
    // Digit alphabet used for base conversion
    private static final String CHARSET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/";

    /**
     * Converts value from base fromBase to base toBase
     */
    private static String baseConvert(String value, int fromBase, int toBase) {
        String fromAlphabet = CHARSET.substring(0, fromBase);
        String toAlphabet = CHARSET.substring(0, toBase);

        // Step 1: Compute the numeric value
        long numeric = 0;
        StringBuilder reversedValue = new StringBuilder(value).reverse();

        for (int i = 0; i < reversedValue.length(); i++) {
            char digit = reversedValue.charAt(i);
            int digitValue = fromAlphabet.indexOf(digit);
            if (digitValue != -1) {
                numeric += (long) digitValue * (long) Math.pow(fromBase, i);
            }
        }

        // Step 2: Convert the numeric value to base toBase
        if (numeric == 0) return "0";

        StringBuilder result = new StringBuilder();
        while (numeric > 0) {
            result.insert(0, toAlphabet.charAt((int) (numeric % toBase)));
            numeric = numeric / toBase;
        }

        return result.toString();
    }

    /**
     * Декодирует base64 строку, обрабатывая как URL-safe, так и обычный base64
     * URL-safe base64 использует '-' вместо '+' и '_' вместо '/'
     * Также может не содержать padding (=)
     */
    private static String base64Decode(String base64String) {
        try {
            // Сначала пробуем как URL-safe base64 (заменяем - на +, _ на /)
            String normalized = base64String.replace('-', '+').replace('_', '/');

            // Добавляем padding если нужно (base64 должен быть кратен 4)
            while (normalized.length() % 4 != 0) {
                normalized += "=";
            }

            byte[] decoded = android.util.Base64.decode(normalized, android.util.Base64.DEFAULT);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Если не получилось, пробуем как обычный base64
            try {
                byte[] decoded = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
                return new String(decoded, StandardCharsets.UTF_8);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Декодирует полезную нагрузку eval по её аргументам
     */
    public static String decode(String encodedStr, String radixChars, int offset, int base) {
        char limiter = radixChars.charAt(base);
        Logger.d("CDNLiveDecoder", "decode() - encoded length: " + encodedStr.length() + 
                ", delimiter: " + radixChars + ", base: " + base + ", delimChar: '" + limiter + "', offset: " + offset);

        java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
        int idx = 0;
        int segmentIdx = 0;

        while (idx < encodedStr.length()) {
            StringBuilder segment = new StringBuilder();

            // Читаем сегмент до limiter
            while (idx < encodedStr.length() && encodedStr.charAt(idx) != limiter) {
                segment.append(encodedStr.charAt(idx));
                idx++;
            }

            // Заменяем символы в сегменте используя radixChars
            String numberStr = segment.toString();
            for (int i = 0; i < radixChars.length(); i++) {
                numberStr = numberStr.replace(String.valueOf(radixChars.charAt(i)), String.valueOf(i));
            }

            // Если есть число в этом сегменте, добавляем байт
            if (!numberStr.isEmpty()) {
                try {
                    // Конвертируем из base в base 10
                    String convertedNumber = baseConvert(numberStr, base, 10);
                    // Вычитаем offset
                    int charCode = (int) (Long.parseLong(convertedNumber) - offset);
                    if (charCode >= 0 && charCode <= 255) {
                        byteStream.write(charCode);
                    } else if (charCode >= 0) {
                        // Для кодов выходящих за пределы байта, добавляем как UTF-8
                        byteStream.write(String.valueOf((char) charCode).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    Logger.e("CDNLiveDecoder", "Failed segment #" + segmentIdx + ": '" + segment + "'", e);
                }
            }
            segmentIdx++;

            if (idx < encodedStr.length()) {
                idx++; // пропускаем limiter
            }
        }

        // Конвертируем байты обратно в строку UTF-8
        String result = new String(byteStream.toByteArray(), StandardCharsets.UTF_8);
        Logger.d("CDNLiveDecoder", "Decoded " + segmentIdx + " segments, result length: " + result.length());
        return result;
    }

    /**
     * Собирает URL потока из base64-констант декодированного скрипта
     */
    private static String extractBase64AssembledUrl(String decoded) {
        try {
            // Ищем все объявления const с base64 строками
            java.util.Map<String, String> consts = new java.util.LinkedHashMap<>();
            java.util.regex.Pattern constPattern = java.util.regex.Pattern.compile(
                "const\\s+(\\w+)\\s*=\\s*'([A-Za-z0-9+/=_-]+)'"
            );
            java.util.regex.Matcher constMatcher = constPattern.matcher(decoded);

            while (constMatcher.find()) {
                String name = constMatcher.group(1);
                String value = constMatcher.group(2);
                // Только если это не слишком короткая строка (минимум 2 символа)
                if (value.length() >= 2) {
                    consts.put(name, value);
                }
            }

            Logger.d("CDNLiveDecoder", "Found " + consts.size() + " base64 const variables");

            if (consts.isEmpty()) {
                return null;
            }

            // Ищем функцию декодирования base64
            java.util.regex.Pattern decodeFuncPattern = java.util.regex.Pattern.compile(
                "function\\s+(\\w+)\\s*\\(\\w+\\)\\s*\\{[^}]*replace\\([^)]*-[^)]*\\+"
            );
            java.util.regex.Matcher decodeFuncMatcher = decodeFuncPattern.matcher(decoded);
            String decodeFuncName = null;

            if (decodeFuncMatcher.find()) {
                decodeFuncName = decodeFuncMatcher.group(1);
                Logger.d("CDNLiveDecoder", "Found base64 decode function: " + decodeFuncName);
            }

            // Ищем конкатенации - например, const PQfVY = RerqndYVUU(XbRDNp) + RerqndYVUU(QrjnyQdJ);
            if (decodeFuncName != null) {
                java.util.regex.Pattern concatPattern = java.util.regex.Pattern.compile(
                    "const\\s+(\\w+)\\s*=\\s*(" + java.util.regex.Pattern.quote(decodeFuncName) +
                    "\\(\\w+\\)(?:\\s*\\+\\s*" + java.util.regex.Pattern.quote(decodeFuncName) +
                    "\\(\\w+\\))+)\\s*;"
                );
                java.util.regex.Matcher concatMatcher = concatPattern.matcher(decoded);

                java.util.List<String> foundUrls = new java.util.ArrayList<>();

                while (concatMatcher.find()) {
                    String varName = concatMatcher.group(1);
                    String concatExpression = concatMatcher.group(2);

                    // Разбираем выражение конкатенации - ищем все вызовы decodeFuncName(ConstName)
                    java.util.regex.Pattern callPattern = java.util.regex.Pattern.compile(
                        java.util.regex.Pattern.quote(decodeFuncName) + "\\((\\w+)\\)"
                    );
                    java.util.regex.Matcher callMatcher = callPattern.matcher(concatExpression);

                    StringBuilder assembled = new StringBuilder();
                    boolean allDecoded = true;

                    while (callMatcher.find()) {
                        String constName = callMatcher.group(1);
                        String encodedValue = consts.get(constName);
                        if (encodedValue != null) {
                            String decodedPart = base64Decode(encodedValue);
                            if (decodedPart != null) {
                                assembled.append(decodedPart);
                            } else {
                                allDecoded = false;
                                break;
                            }
                        } else {
                            allDecoded = false;
                            break;
                        }
                    }

                    if (allDecoded && assembled.length() > 0) {
                        String url = assembled.toString();
                        Logger.d("CDNLiveDecoder", "Assembled URL from " + varName + ": " +
                                url.substring(0, Math.min(100, url.length())) + "...");
                        foundUrls.add(url);
                    }
                }

                // Выбираем потоковый URL (содержит .m3u8 или ?token=)
                for (String url : foundUrls) {
                    if (url.contains(".m3u8") && url.contains("?token=")) {
                        Logger.d("CDNLiveDecoder", "✓ Found stream URL (base64 assembled, ?token=): " + url);
                        return url;
                    }
                }

                for (String url : foundUrls) {
                    if (url.contains(".m3u8")) {
                        Logger.d("CDNLiveDecoder", "✓ Found stream URL (base64 assembled, m3u8): " + url);
                        return url;
                    }
                }

                for (String url : foundUrls) {
                    if (url.startsWith("http")) {
                        Logger.d("CDNLiveDecoder", "✓ Found stream URL (base64 assembled, http): " + url);
                        return url;
                    }
                }
            }

            // Пробуем альтернативный подход - последовательная сборка
            Logger.d("CDNLiveDecoder", "Trying sequential base64 assembly fallback");
            java.util.List<String> parts = new java.util.ArrayList<>();

            for (java.util.Map.Entry<String, String> entry : consts.entrySet()) {
                String decodedPart = base64Decode(entry.getValue());
                if (decodedPart != null) {
                    parts.add(decodedPart);
                }
            }

            // Ищем начало "https" и строим URL отсюда
            for (int i = 0; i < parts.size(); i++) {
                if ("https".equals(parts.get(i)) || "http".equals(parts.get(i))) {
                    StringBuilder url = new StringBuilder();
                    for (int j = i; j < parts.size(); j++) {
                        url.append(parts.get(j));
                        String partial = url.toString();
                        if (partial.contains(".m3u8") && partial.contains("?token=")) {
                            Logger.d("CDNLiveDecoder", "✓ Found stream URL (sequential assembly, ?token=): " + partial);
                            return partial;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.e("CDNLiveDecoder", "Error in base64 URL extraction", e);
        }

        return null;
    }

    /**
     * Извлечение URL стрима
     */
    public static String extractPlaylistUrl(String htmlContent) {
        try {
            Logger.d("CDNLiveDecoder", "=== Starting extraction ===");
            Logger.d("CDNLiveDecoder", "HTML length: " + htmlContent.length());

            // Найти паттерн eval( с параметрами
            java.util.regex.Pattern evalPattern = java.util.regex.Pattern.compile(
                    "\\(\"([^\"]+)\",(\\d+),\"([^\"]+)\",(\\d+),(\\d+),(\\d+)\\)\\)</script>"
            );
            java.util.regex.Matcher matcher = evalPattern.matcher(htmlContent);

            if (matcher.find()) {
                String encoded = matcher.group(1);
                int u = Integer.parseInt(matcher.group(2));
                String r = matcher.group(3);
                int e = Integer.parseInt(matcher.group(4));
                int t = Integer.parseInt(matcher.group(5));
                int s = Integer.parseInt(matcher.group(6));

                Logger.d("CDNLiveDecoder", "✓ Found eval params: payload=" + encoded.length() +
                        " u=" + u + " delim=" + r + " offset=" + e + " base=" + t + " r=" + s);

                // Декодировать
                String decoded = decode(encoded, r, e, t);
                if (decoded == null || decoded.isEmpty()) {
                    Logger.e("CDNLiveDecoder", "✗ Decode returned empty result");
                    return null;
                }

                Logger.d("CDNLiveDecoder", "✓ Decoded payload, length: " + decoded.length());
                Logger.d("CDNLiveDecoder", "Preview: " + decoded.substring(0, Math.min(300, decoded.length())));

                // Ищем currentPlaylistUrl в декодированном контенте
                java.util.regex.Pattern urlPattern = java.util.regex.Pattern.compile(
                        "currentPlaylistUrl\\s*=\\s*['\"]([^'\"]+)['\"]");
                java.util.regex.Matcher urlMatcher = urlPattern.matcher(decoded);

                if (urlMatcher.find()) {
                    String url = urlMatcher.group(1);
                    Logger.d("CDNLiveDecoder", "✓ Found playlist URL (currentPlaylistUrl): " + url);
                    return url;
                }

                // Пробуем собрать URL из base64-констант
                String assembledUrl = extractBase64AssembledUrl(decoded);
                if (assembledUrl != null && !assembledUrl.isEmpty()) {
                    return assembledUrl;
                }

                // Приоритет: ищем URLs с cdn-live-tv.ru и видимым token (самый точный)
                java.util.regex.Pattern cdnTokenPattern = java.util.regex.Pattern.compile(
                        "const\\s+[A-Za-z0-9_]+\\s*=\\s*['\"](https://cdn-live-tv\\.ru/[^'\"]+\\?token=[^'\"]+)['\"]");
                java.util.regex.Matcher tokenMatcher = cdnTokenPattern.matcher(decoded);

                if (tokenMatcher.find()) {
                    String url = tokenMatcher.group(1);
                    Logger.d("CDNLiveDecoder", "✓ Found stream URL (cdn-live-tv.ru with token): " + url);
                    return url;
                }

                // Ищем m3u8 URLs с токенами
                java.util.regex.Pattern m3u8Pattern = java.util.regex.Pattern.compile(
                        "(https?://[^\\s'\"<>]+\\.m3u8\\?token=[^\\s'\"<>]+)");
                java.util.regex.Matcher m3u8Matcher = m3u8Pattern.matcher(decoded);

                if (m3u8Matcher.find()) {
                    String url = m3u8Matcher.group(1);
                    Logger.d("CDNLiveDecoder", "✓ Found stream URL (m3u8 with token): " + url);
                    return url;
                }

                // Fallback: любой приемлемый m3u8 URL
                java.util.regex.Pattern fallbackPattern = java.util.regex.Pattern.compile(
                        "(https?://[^\\s'\"<>]+\\.m3u8[^\\s'\"<>]*)");
                java.util.regex.Matcher fallbackMatcher = fallbackPattern.matcher(decoded);

                while (fallbackMatcher.find()) {
                    String url = fallbackMatcher.group(1);
                    if (!url.contains("/thieves/") && !url.contains("flyx.m3u8")) {
                        Logger.d("CDNLiveDecoder", "✓ Found stream URL (fallback m3u8): " + url);
                        return url;
                    }
                }

                Logger.e("CDNLiveDecoder", "✗ No valid playlist URL found in decoded output");
            } else {
                Logger.e("CDNLiveDecoder", "✗ eval function pattern not found in HTML");
                if (htmlContent.contains("eval(function")) {
                    int idx = htmlContent.indexOf("eval(function");
                    Logger.d("CDNLiveDecoder", "eval( found at index " + idx + ": " +
                            htmlContent.substring(idx, Math.min(htmlContent.length(), idx + 200)));
                }
            }

        } catch (Exception e) {
            Logger.e("CDNLiveDecoder", "Exception during extraction", e);
        }

        Logger.d("CDNLiveDecoder", "=== Extraction failed ===");
        return null;
    }
}
