package harborlink;

import java.util.List;

/**
 * The little JSON the server replacement writes: objects, arrays, strings and numbers.
 */
final class Json {

	private final String text;

	private Json(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/** An object from key, value, key, value, ... */
	static Json obj(Object... keyValues) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < keyValues.length; i += 2) {
			if (i > 0) {
				b.append(',');
			}
			b.append(quote(keyValues[i].toString())).append(':').append(value(keyValues[i + 1]));
		}
		return new Json(b.append('}').toString());
	}

	static Json arr(List<?> items) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				b.append(',');
			}
			b.append(value(items.get(i)));
		}
		return new Json(b.append(']').toString());
	}

	private static String value(Object v) {
		if (v instanceof Json || v instanceof Number) {
			return v.toString();
		}
		return quote(String.valueOf(v));
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
