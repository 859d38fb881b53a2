/*
 * Appends XML-like elements to a caller's StringBuilder. Content is appended verbatim, so the
 * caller must supply text that is already valid markup; a null check chooses between a
 * self-closing tag and an element with content.
 */
package com.sybenex.android.mop.cligate.util;

public class StringUtils {
    public static void hugToArrayTag(StringBuilder stringBuilder, String tag,
            String content) {
        // Null content gives "<tag />"; otherwise hugToArrayTag(sb, "Ids", "<Id>1</Id>") appends
        // <Ids type="array"><Id>1</Id></Ids>.
        if (content == null) {
            stringBuilder.append("<").append(tag).append(" />");
        } else {
            stringBuilder.append("<").append(tag).append(" type=\"array\">");
            stringBuilder.append(content);
            stringBuilder.append("</").append(tag).append(">");
        }
    }

    public static void hugToCloseTag(StringBuilder stringBuilder, String name) {
        stringBuilder.append("</").append(name).append('>');
    }

    public static void hugToOpenTag(StringBuilder stringBuilder, String name) {
        stringBuilder.append('<').append(name).append('>');
    }

    public static void hugToTag(StringBuilder stringBuilder, String tag,
            int value) {
        // Numbers go through String.valueOf, so the int and long overloads never produce the
        // self-closing form.
        hugToTag(stringBuilder, tag, String.valueOf(value), false);
    }

    public static void hugToTag(StringBuilder stringBuilder, String tag,
            long value) {
        hugToTag(stringBuilder, tag, String.valueOf(value), false);
    }

    public static void hugToTag(StringBuilder stringBuilder, String tag,
            String content) {
        hugToTag(stringBuilder, tag, content, false);
    }

    /**
     * 서버로 hug를 전송할 포맷으로 데이터를 변경한다.
     * 
     * @param stringBuilder 생성할 데이터의 stringBuilder
     * @param tag 삽입할 tag
     * @param content 삽입할 내용
     */
    public static void hugToTag(StringBuilder stringBuilder, String tag,
            String content, boolean isCDATA) {

        // Null gives a self-closing tag; with isCDATA the content sits inside a CDATA section, so
        // hugToTag(sb, "Name", "a&b", true) appends <Name><![CDATA[a&b]]></Name>.
        if (content == null) {
            stringBuilder.append("<").append(tag).append(" />");
        } else {
            stringBuilder.append("<").append(tag).append(">");
            if (isCDATA) {
                stringBuilder.append("<![CDATA[").append(content).append(
                        "]]>");
            } else {
                stringBuilder.append(content);
            }
            stringBuilder.append("</").append(tag).append(">");
        }
    }

    public static String byteArrayToHex(byte[] rawData) {
        return "";
    }

    /**
     * 문자열이 비었는지 확인.
     * 
     * @param value 확인할 문자열
     * @return 비었으면 true, 아니면 false.
     */
    public static boolean isEmpty(String value) {
        // Only null and zero length count as empty; whitespace such as " " does not.
        return value == null || value.length() == 0;
    }
}
