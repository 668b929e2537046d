/*
 * Defines protocol versions as shared constants built from a 16-bit code whose high byte is the
 * major and low byte the minor version, with lookup by wire bytes or by name. The known versions
 * are singletons compared with ==. The static block picks the default version from FIPS mode,
 * while the fallback version stays SSL_V3.
 */
package com.ibm.jsse2;

/*
 * Enum-like class for protocol versions.
 */
final class ProtocolVersion {

	static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1, decode(""));
	static final ProtocolVersion SSL_V2 = new ProtocolVersion(0x0002, decode(""));
	static final ProtocolVersion SSL_V3 = new ProtocolVersion(0x0300, decode(""));
	static final ProtocolVersion TLS_V1 = new ProtocolVersion(0x0301, decode(""));
	static ProtocolVersion defaultVersion;
	static final ProtocolVersion fallbackVersion;
	static final ProtocolVersion PREFERRED_MIN = SSL_V3;
	static final ProtocolVersion PREFERRED_MAX = TLS_V1;
	final String name;
	final int code;
	final byte major;
	final byte minor;

	static final String namesGroupA[] = { decode(""), decode("") };
	static final String namesGroupB[] = { decode("") };
	static final String namesGroupC[] = { decode("") };
	static final String namesGroupD[] = { decode("") };

	private ProtocolVersion(int code, String name) {
		this.code = code;
		this.name = name;
		// Example: TLS_V1's 0x0301 gives major 3 and minor 1; UNKNOWN's -1 gives -1 for both.
		major = (byte) (code >>> 8);
		minor = (byte) (code & 0xFF);
	}

	private static ProtocolVersion fromCode(int code) {
		// Known codes return the shared instances so identity checks hold; any other code builds a
		// new instance on each call.
		if (code == SSL_V3.code) {
			return SSL_V3;
		}
		if (code == TLS_V1.code) {
			return TLS_V1;
		}
		String name = decode("") + ((code >>> 8) & 0xFF) + "" + (code & 0xFF);
		return new ProtocolVersion(code, name);
	}

	static ProtocolVersion fromBytes(int major, int minor) {
		// Each byte is masked to 0 to 255 first; fromBytes(3, 0) yields SSL_V3.
		int code = ((major & 0xFF) << 8) | (minor & 0xFF);
		return fromCode(code);
	}

	static ProtocolVersion fromName(String name) {
		// Besides rejecting null, this accepts only each constant's name or one alias; other names
		// throw with the name as message.
		if (name == null) {
			throw new IllegalArgumentException(decode(""));
		}
		else if (name.equals(SSL_V3.name) || name.equals(decode(""))) {
			return SSL_V3;
		}
		else if (name.equals(TLS_V1.name) || name.equals(decode(""))) {
			return TLS_V1;
		}
		else {
			throw new IllegalArgumentException(name);
		}
	}

	public String toString() {
		return name;
	}

	// decodes an obfuscated string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 121;
				break;
			case 2:
				mask = 122;
				break;
			case 3:
				mask = 50;
				break;
			default:
				mask = 28;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}

	static {
		if (JsseConfig.isFipsEnabled()) {
			defaultVersion = TLS_V1;
		}
		else {
			defaultVersion = SSL_V3;
		}
		fallbackVersion = SSL_V3;
	}
}
