package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the live-update server of the free version (UpdateService.UPDATE_URL_LITE and
 * UPDATE_URL_FILEUPG), written from UpdateService's reading code. It serves a folder of dat files
 * (default stubs/update-files) and computes every answer from them:
 * <ul>
 * <li>{@code get_version.asp} (POST): the highest release version found in the signature files;</li>
 * <li>{@code LISTUPG.CAT}: the V2-coded catalogue, a 6-byte "VIRIT" header, one 256-byte entry per
 * file (lower-case name, md5 in lower-case hex at byte 195, size little-endian at bytes 248-251)
 * and 6 spare bytes, so that its length is 12 + 256 x entries as UpdateService counts it;</li>
 * <li>{@code <NAME>.CRT}: the file zipped under its own name, V2-coded.</li>
 * </ul>
 * Files are read on every request, so a test may change the folder while the server runs.
 */
public class UpdateServer {

	private static final int ENTRY = 256;
	private static final int ENTRY_MD5 = 195;
	private static final int ENTRY_SIZE = 248;

	private final HttpServer server;
	private final File folder;
	/** While set, the catalogue's answer stops halfway and the connection drops, as a lost connection would. */
	public volatile boolean dropCatalogue;

	public UpdateServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to put in UPDATE_URL_LITE and UPDATE_URL_FILEUPG, ending with '/'. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		if (name.equals("get_version.asp") && exchange.getRequestMethod().equals("POST")) {
			body = Integer.toString(version()).getBytes(StandardCharsets.US_ASCII);
		} else if (name.equals("LISTUPG.CAT")) {
			body = catalogue();
			if (dropCatalogue) {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body, 0, body.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
		} else if (name.endsWith(".CRT")) {
			for (File f : datFiles()) {
				if ((f.getName().toUpperCase() + ".CRT").equals(name))
					body = crt(f);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private File[] datFiles() {
		File[] files = folder.listFiles((dir, n) -> n.endsWith(".dat"));
		return files == null ? new File[0] : files;
	}

	/**
	 * The release version of the signature files: each is a 512-byte V1-coded header "VIRIT ANDROID"
	 * and a V1-coded body whose third block (directory entry at 2 + 9 x 2) holds day, month, year and
	 * the 4-byte little-endian version.
	 */
	private int version() throws IOException {
		int version = 0;
		for (File f : datFiles()) {
			byte[] data = Files.readAllBytes(f.toPath());
			decodeV1(data);
			if (data.length < 512 + 29 || !new String(data, 0, 13, StandardCharsets.US_ASCII).equals("VIRIT ANDROID")
					|| (data[512] & 0xff | (data[513] & 0xff) << 8) < 3)
				continue;
			int at = 512 + readInt(data, 512 + 2 + 9 * 2) + 3;
			if (at >= 512 && at + 4 <= data.length)
				version = Math.max(version, readInt(data, at));
		}
		return version;
	}

	private byte[] catalogue() throws IOException {
		File[] files = datFiles();
		byte[] cat = new byte[12 + ENTRY * files.length];
		System.arraycopy("VIRIT".getBytes(StandardCharsets.US_ASCII), 0, cat, 0, 5);
		for (int i = 0; i < files.length; i++) {
			int at = 6 + ENTRY * i;
			byte[] name = files[i].getName().toLowerCase().getBytes(StandardCharsets.US_ASCII);
			byte[] content = Files.readAllBytes(files[i].toPath());
			System.arraycopy(name, 0, cat, at, name.length);
			System.arraycopy(md5(content).getBytes(StandardCharsets.US_ASCII), 0, cat, at + ENTRY_MD5, 32);
			for (int b = 0; b < 4; b++)
				cat[at + ENTRY_SIZE + b] = (byte) (content.length >> (8 * b));
		}
		encodeV2(cat);
		return cat;
	}

	private static byte[] crt(File f) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(f.getName()));
			out.write(Files.readAllBytes(f.toPath()));
			out.closeEntry();
		}
		byte[] data = zip.toByteArray();
		encodeV2(data);
		return data;
	}

	private static int readInt(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** CryptoUtility's V1 coding of dat files, read side. */
	private static void decodeV1(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (((((byte) (data[i] + 34)) ^ 32) - 87) ^ 68);
	}

	/** CryptoUtility's V2 coding of catalogue and upgrade files, write side. */
	private static void encodeV2(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (((((byte) (data[i] ^ 69)) + 86) ^ 33) - 33);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args.length > 0 ? args[0] : "stubs/update-files"));
		System.out.println("Update server on " + server.url() + " serving " + server.folder.getAbsolutePath());
	}
}
