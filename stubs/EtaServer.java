/*
 * Stand-in for the servers the plugin fetches from, which cannot be had here: the ETA server
 * (eta-server.example), its ET data server (etdata-server.example), PDBsum (www.ebi.ac.uk) and the
 * hosts of the connection check. A plain HTTP server for the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): every http:// URL arrives here with its host
 * and path and is answered from FOLDER/<host>/<path>, a query string being one more path level
 * (GetPage.pl?pdbcode=0a01 is FOLDER/www.ebi.ac.uk/.../GetPage.pl/pdbcode=0a01). A host's bare root
 * gets a short page of its own. The ETA server's /eta/output/cytoscapeindex/<id> is computed: one
 * "path/pdbid" line for each protein in FOLDER/eta-server.example/eta/output/<path>/ that has a
 * <pdbid>.template beside a <pdbid>.mpdb, and not found while there is none.
 *
 * Start: java stubs/EtaServer.java PORT FOLDER
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class EtaServer {
	private static final String ETA_HOST = "eta-server.example";
	private static final String INDEX = "/eta/output/cytoscapeindex/";

	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("serving " + folder + " on port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket, folder);
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
	}

	private static void answer(Socket socket, File folder) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = in.readLine(), line, host = "";
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			if (line.toLowerCase().startsWith("host:")) host = line.substring(5).trim().replaceFirst(":\\d+$", "");
		}
		if (requestLine == null) return;
		URI uri = URI.create(requestLine.split(" ")[1]);
		if (uri.getHost() != null) host = uri.getHost();
		String path = uri.getPath() == null ? "" : uri.getPath();
		byte[] body = null;
		if (path.isEmpty() || path.equals("/")) {
			body = ("<html><body>" + host + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
		} else if (host.equals(ETA_HOST) && path.startsWith(INDEX)) {
			body = index(new File(folder, ETA_HOST + "/eta/output"));
		} else {
			File file = new File(folder, host + path + (uri.getQuery() == null ? "" : "/" + uri.getQuery()));
			if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) body = Files.readAllBytes(file.toPath());
		}
		System.out.println(requestLine + " (" + host + ") -> " + (body == null ? 404 : 200));
		OutputStream out = socket.getOutputStream();
		String status = body == null ? "404 Not Found" : "200 OK";
		if (body == null) body = "not found\n".getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// one "path/pdbid" line per submitted protein, or null while there is none
	private static byte[] index(File output) {
		StringBuilder sb = new StringBuilder();
		File[] dirs = output.listFiles(File::isDirectory);
		for (File dir : dirs == null ? new File[0] : dirs) {
			File[] templates = dir.listFiles((d, name) -> name.endsWith(".template"));
			for (File template : templates == null ? new File[0] : templates) {
				String pdbid = template.getName().replaceFirst("\\.template$", "");
				if (new File(dir, pdbid + ".mpdb").isFile()) sb.append(dir.getName()).append('/').append(pdbid).append('\n');
			}
		}
		return sb.length() == 0 ? null : sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
