/*
 * Turns received packets into objects: parseHeader reads CRLF-separated header lines, then parseIQ
 * or parseNotification strips one known wrapper element from the body and passes the rest to a
 * provider from ProviderManager. parseIQ pairs the reply with its request through IQManager by
 * transaction id and, on a non-200 status, attaches a CliGateError built by parserError. The JSON
 * helpers rewrite response objects in place.
 */
package com.sybenex.android.mop.cligate.util;

import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.IQManager;
import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.parser.JSONArray;
import com.sybenex.android.mop.cligate.parser.JSONObject;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.provider.NotificationProvider;
import com.sybenex.android.mop.cligate.provider.ProviderManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PacketParserUtils {

	/**
	 * Matches the "f:" header line: center$userId;alias
	 */
	private static final Pattern PATTERN_HEADER_F = Pattern
			.compile("f:\\s*([\\d]+)\\$([\\w\\-]+);*(.+)*");

	/**
	 * Matches the content of a Reply element.
	 */
	private static final Pattern PATTERN_REPLY = Pattern
			.compile("<Reply[.]*>(.*?)<\\/Reply>");
	private static final Pattern PATTERN_MESSAGE = Pattern
			.compile("<Message[.]*>(.*?)<\\/Message>");

	public static Packet.Header parseHeader(String header) {
		Packet.Header retHeader = new Packet.Header();

		// Lines are dispatched on their prefix; unmatched lines are ignored, and fields with no
		// line are left unset.
		for (String line : header.split("\r\n")) {
			// For "STS/1.0 200 OK" the second space-separated token gives status 200.
			if (line.startsWith("STS/1.0")) {
				// status
				retHeader.setStatus(Integer.parseInt(line.split(" ")[1]));
			} else if (line.startsWith("POST")) {
				retHeader.setUri(line.split(" ")[1].trim());
			} else if (line.startsWith("s")) {
				// The transaction id is the number before the first "R": "s: 123R4" gives 123, and
				// without an "R" none is set.
				String transStr = line.split(":")[1].trim();

				if (transStr.contains("R")) {
					retHeader.setTransactionId(Long.parseLong(transStr
							.split("R")[0]));
				}
			} else if (line.startsWith("f")) {
				// For "f: 3$abc-1;nick" the groups give center 3, user id "abc-1" and alias
				// "nick".
				Matcher m = PATTERN_HEADER_F.matcher(line);
				if (m.matches()) {
					retHeader.setFromUserCenter(Integer.parseInt(m.group(1)));

					if (m.groupCount() > 1) {
						retHeader.setFromUserId(m.group(2));
					}
					if (m.groupCount() > 2) {
						retHeader.setFromUserAlias(m.group(3));
					}
				}
			} else if (line.startsWith("l")) {
				retHeader.setContentLength(Integer.parseInt(line.split(":")[1]
						.trim()));
			}
		}

		return retHeader;
	}

	/**
	 * Parses the reply body of a pending IQ. On status 200 the provider
	 * builds the result, otherwise the pending IQ gets the parsed error.
	 */
	public static IQ parseIQ(Packet.Header header, XmlPullParser parser, String body) {
		IQ iq = null;
		IQ result = null;
		IQProvider iqProvider = null;

		// The pending IQ is removed before parsing, so it is consumed even if parsing fails; with
		// none for this transaction id the method returns null.
		iq = IQManager.getInstance().removePendingIQ(header.getTransactionId());

		if (iq != null) {
			iqProvider = (IQProvider) ProviderManager.getInstance()
					.getIQProvider(iq.getName());
			CliGateError error = null;
			String reply = null;
			// Any exception, including one from parserError or the provider, is printed and
			// swallowed, and whatever result holds at that point is returned.
			try {
				if (header.getStatus() == 200) {
					String tmp = body.trim();
					// The closing tag is one character longer than the opening one, hence length -
					// (tag length + 1): "<Reply>x</Reply>" has length 16 and substring(7, 8)
					// yields "x". Self-closing forms become empty, and other bodies pass through
					// trimmed.
					if (tmp.startsWith("<Reply>") && tmp.endsWith("</Reply>")) {
						final int replyTagLength = "<Reply>".length();
						tmp = tmp.substring(replyTagLength, tmp.length()
								- (replyTagLength + 1));
					} else if (tmp.startsWith("<Reply/>")) {
						tmp = "";
					} else if (tmp.startsWith("<Value>")
							&& tmp.endsWith("</Value>")) {
						final int replyTagLength = "<Value>".length();
						tmp = tmp.substring(replyTagLength, tmp.length()
								- (replyTagLength + 1));
					} else if (tmp.startsWith("<Value/>")) {
						tmp = "";
					}

					reply = tmp;
					result = iqProvider.parseIQ(parser, reply);
				} else {
					// On an error status the request object itself is returned, with the error
					// parsed from the whole body.
					result = iq;
					error = parserError(parser, body);
				}
				result.setTransactionId(iq.getTransactionId());
				result.setHeader(header);
				result.setError(error);
			} catch (Exception e) {
				// report error
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Notification에 해당되는 body(XML)를 파싱한다. Notification의 이름은 message의 body에서
	 * 파싱하는 것이 아니라 header의 uri에서 추출한다.
	 */
	public static Notification parseNotification(Packet.Header header,
			XmlPullParser parser, String body) {
		Notification notification = null;
		NotificationProvider notificationProvider = (NotificationProvider) ProviderManager
				.getInstance().getNotificationProvider(header.getUri());

		// An unregistered URI returns null before the body is read.
		if (notificationProvider == null) {
			return null;
		}

		try {
			String tmp = body.trim();
			// Unwraps one outer Message, Request or Value element using the same length arithmetic
			// as parseIQ.
			if (tmp.startsWith("<Message>") && tmp.endsWith("</Message>")) {
				final int msgTagLength = "<Message>".length();
				tmp = tmp.substring(msgTagLength, tmp.length()
						- (msgTagLength + 1));
			} else if (tmp.startsWith("<Message/>")) {
				tmp = "";
			} else if (tmp.startsWith("<Request>") && tmp.endsWith("</Request>")) {
				final int msgTagLength = "<Request>".length();
				tmp = tmp.substring(msgTagLength, tmp.length()
						- (msgTagLength + 1));
			} else if (tmp.startsWith("<Request/>")) {
				tmp = "";
			} else if (tmp.startsWith("<Value>") && tmp.endsWith("</Value>")) {
				final int msgTagLength = "<Value>".length();
				tmp = tmp.substring(msgTagLength, tmp.length()
						- (msgTagLength + 1));
			} else if (tmp.startsWith("<Value/>")) {
				tmp = "";
			}

			notification = notificationProvider.parseNotification(parser, tmp);
			notification.setHeader(header);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return notification;
	}

	public static void parsePermissions(final JSONObject body) {
		// Normalises Permissions to an array: {"Permissions":{"Permission":"read"}} becomes
		// {"Permissions":["read"]}, an existing array is lifted one level, and any other value
		// becomes an empty array.
		if (body.has("Permissions")) {
			Object obj = (Object) body.optJSONObject("Permissions").opt(
					"Permission");

			if (obj instanceof JSONArray) {
				body.put("Permissions", (JSONArray) obj);
			} else if (obj instanceof String) {
				JSONArray array = new JSONArray();
				array.put(obj);
				body.put("Permissions", array);
			} else {
				body.put("Permissions", new JSONArray());
			}
		}
	}

	/**
	 * 에러 발생시 에러 내용을 생성한다.
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static CliGateError parserError(XmlPullParser parser, String xml)
			throws IOException, XmlPullParserException {
		CliGateError error = null;

		// Walks every event of the XML; each Error start tag creates a new CliGateError, so the
		// last one wins, and null is returned if there is none.
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				// The code attribute is required: when it is absent, getAttributeValue returns
				// null and Integer.parseInt throws NumberFormatException to the caller.
				if ("Error".equals(parser.getName())) {
					// error 태그 생성...
					error = new CliGateError(Integer.parseInt(parser
							.getAttributeValue("", "code")));

					String tmp = parser.getAttributeValue("", "server");
					// Optional attributes are set only when non-empty, but a non-numeric server,
					// module or line value still throws.
					if (!StringUtils.isEmpty(tmp)) {
						error.setServer(Integer
								.parseInt(parser.getAttributeValue("", "server")));
					}

					tmp = parser.getAttributeValue("", "module");
					if (!StringUtils.isEmpty(tmp)) {
						error.setModule(Integer
								.parseInt(parser.getAttributeValue("", "module")));
					}

					tmp = parser.getAttributeValue("", "line");
					if (!StringUtils.isEmpty(tmp)) {
						error.setLine(Integer.parseInt(parser.getAttributeValue(
								"", "line")));
					}

					tmp = parser.getAttributeValue("", "text");
					if (!StringUtils.isEmpty(tmp)) {
						error.setText(parser.getAttributeValue("", "text"));
					}

				}
			}

			eventType = parser.next();
		}

		return error;
	}

	/**
	 * UserId를 GameAccountId로 변경한다.
	 */
	public static void userIdToGameAccountId(final JSONObject response,
			final boolean isTarget) {
		// Moves the entry by putting what remove returns for the old key under the new key;
		// isTarget selects the TargetUserId pair.
		if (isTarget) {
			response.put("TargetGameAccountId",
					response.remove("TargetUserId"));
		} else {
			response.put("GameAccountId", response.remove("UserId"));
		}
	}
}
